// Stand-in for the app's transit server (the real one can't be had here): a small HTTP server on
// 127.0.0.1 that answers every URL api.ServerConfig builds, computing each answer from the sample
// city in sample-city.json (beside this class) and the request's parameters. Vehicles move along
// their line's trace by the clock. Point the app at it with -Dcityss.server=<getBaseUrl()>.
package transitserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class TransitServer {

    /** The sample data set, read from the class path (or from stubs/transitserver/ when run from the source tree). */
    public static final String SAMPLE = "sample-city.json";

    private final Map<String, Object> data;
    private final Map<String, Stop> stops = new LinkedHashMap<>();
    private final Map<String, Line> lines = new LinkedHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile LongSupplier clock = System::currentTimeMillis;
    private HttpServer server;
    private ExecutorService executor;
    /** Gson reads numbers as Double; whole ones are written back without a fraction. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .registerTypeAdapter(Double.class, (JsonSerializer<Double>) (d, type, context) ->
                    new JsonPrimitive(d == Math.rint(d) && Math.abs(d) < 1e15 ? (Number) d.longValue() : d))
            .create();

    private String baseUrl;

    public TransitServer() {
        this(readSample());
    }

    /** A server over other data in the same format as sample-city.json. */
    public TransitServer(String json) {
        data = map(GSON.fromJson(json, Object.class));
        for (Object o : list(data.get("stops"))) {
            Stop s = new Stop(map(o));
            stops.put(s.id, s);
        }
        for (Object o : list(data.get("lines"))) {
            Line l = new Line(map(o));
            lines.put(l.id, l);
        }
    }

    // ------------------------------------------------------------------ life cycle

    /** Binds 127.0.0.1 on a free port and returns the base URL, e.g. "http://127.0.0.1:40123/". */
    public synchronized String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        if (server != null) return baseUrl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "transitserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The base URL for the app's "cityss.server" property; null before start(). */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Every request served so far, as "METHOD /path?query". */
    public List<String> getRequests() {
        return Collections.unmodifiableList(requests);
    }

    /** Replaces the clock (milliseconds) that moves the vehicles, e.g. to freeze it in a test. */
    public void setClock(LongSupplier millis) {
        clock = millis;
    }

    public static void main(String[] args) throws IOException {
        TransitServer s = new TransitServer();
        System.out.println(s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        System.out.println("Run the app with -Dcityss.server=" + s.getBaseUrl() + " ; Ctrl+C stops.");
    }

    private static String readSample() {
        try (InputStream in = TransitServer.class.getResourceAsStream(SAMPLE)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Path p = Path.of("stubs", "transitserver", SAMPLE);
            return Files.readString(Files.exists(p) ? p : Path.of(SAMPLE), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("transit server: no " + SAMPLE, e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host + "/" : baseUrl;
            String accept = ex.getRequestHeaders().getFirst("Accept-Language");
            if (!q.containsKey("lang") && accept != null && accept.length() >= 2) q.put("lang", accept.substring(0, 2));
            if (path.equals("device/location") != ex.getRequestMethod().equals("POST")) {
                code = 405;
                body = error("method " + ex.getRequestMethod() + " not allowed on /" + path);
            } else {
                body = answer(path, q, base);
                if (body == null) {
                    code = 404;
                    body = error("no such resource: /" + path);
                }
            }
        } catch (NotFound e) {
            code = 404;
            body = error(e.getMessage());
        } catch (IllegalArgumentException e) {
            code = 400;
            body = error(e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            body = error(e.toString());
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> q, String base) {
        long now = clock.getAsLong();
        switch (path) {
            case "cities": return cities(q, base);
            case "city": return cityData(base);
            case "experiences": return experiences();
            case "lines/trace": return trace(q);
            case "city/version": return obj("v", str(data.get("v")));
            case "vehicles": return vehicles(now);
            case "stops/nearby": return stopsNearby(q, now);
            case "stops/arrivals": return arrivals(q, now);
            case "lines/nearby": return linesNearby(q);
            case "lines/variants": return variants(q);
            case "lines/stops": return lineStops(q, now);
            case "timetables": return timetables(q);
            case "timetables/walking": return walkTimetables(q);
            case "sales-points": return salesPoints(q);
            case "experiences/detail": return experienceDetail(q);
            case "notifications": return notifications();
            case "device/location": return deviceLocation(q);
            case "walking-route": return walkingRoute(q);
            default: return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.put(k, v);
        }
        return q;
    }

    // ------------------------------------------------------------------ E1, E2, E3, E4: city list, city data, experiences, traces

    private Object cities(Map<String, String> q, String base) {
        double[] c = pos(data.get("center"));
        Map<String, Object> city = obj("v", str(data.get("v")), "id", str(data.get("id")), "url", base, "nom", texts(data.get("nom")));
        List<Map<String, Object>> list = new ArrayList<>(List.of(city));
        Double lat = optDouble(q, "lat"), lon = optDouble(q, "lon");
        if (lat != null && lon != null) {
            city.put("distance_m", Math.round(dist(lat, lon, c[0], c[1])));
            list.sort(Comparator.comparingDouble(m -> ((Number) m.get("distance_m")).doubleValue()));
        }
        return obj("cities", list);
    }

    private Object cityData(String base) {
        double[] c = pos(data.get("center"));
        double margin = num(data.get("bounds_margin_deg"));
        double n = -90, s = 90, e = -180, w = 180;
        List<double[]> all = new ArrayList<>();
        for (Stop st : stops.values()) all.add(new double[]{st.lat, st.lon});
        for (Line l : lines.values()) all.addAll(List.of(l.pts));
        for (double[] p : all) {
            n = Math.max(n, p[0]); s = Math.min(s, p[0]);
            e = Math.max(e, p[1]); w = Math.min(w, p[1]);
        }
        Map<String, Object> coord = obj(
                "base_lat", String.valueOf(Math.round(c[0])),   // CityData parses it with Integer.parseInt
                "lim_N", fmt(n + margin), "lim_S", fmt(s - margin), "lim_E", fmt(e + margin), "lim_W", fmt(w - margin),
                "cnt_lat", fmt(c[0]), "cnt_lon", fmt(c[1]), "padding", str(data.get("padding")),
                "lat_nodo_ori", fmt(c[0]), "lon_nodo_ori", fmt(c[1]));
        List<Object> lineas = new ArrayList<>();
        for (Line l : lines.values()) {
            lineas.add(obj("id", l.id, "col", l.color, "nom", l.name, "com", l.code,
                    "trz", l.traceable ? "1" : "0", "img", l.img));
        }
        List<Object> prdas = new ArrayList<>();
        for (Stop st : stops.values()) {
            List<Object> pc = new ArrayList<>();
            for (Line l : lines.values()) {
                int seq = l.stops.indexOf(st.id);
                if (seq >= 0) pc.add(List.of(l.id, String.valueOf(seq + 1), st.code));
            }
            prdas.add(obj("id", st.id, "lat", fmt(st.lat), "lon", fmt(st.lon), "img", str(data.get("stop_img")),
                    "txt", texts(st.nom), "pc", pc));
        }
        List<Object> promo = new ArrayList<>();
        for (Object o : list(data.get("promotions"))) {
            Map<String, Object> p = map(o);
            double[] at = pos(p.get("pos"));
            promo.add(obj("id", p.get("id"), "lat", fmt(at[0]), "lon", fmt(at[1]), "img", p.get("img"),
                    "txt", texts(p.get("title"), p.get("snippet"))));
        }
        List<Object> pintr = new ArrayList<>();
        for (Object o : list(data.get("points_of_interest"))) {
            Map<String, Object> p = map(o);
            double[] at = pos(p.get("pos"));
            pintr.add(obj("id", p.get("id"), "lat", fmt(at[0]), "lon", fmt(at[1]), "img", p.get("img"),
                    "txt", texts(p.get("title"))));
        }
        List<Object> img = new ArrayList<>();
        for (Object o : list(data.get("images"))) img.add(obj("id", map(o).get("id"), "d", image(str(map(o).get("id")))));
        Map<String, Object> city = obj("v", str(data.get("v")), "id", str(data.get("id")), "nom", texts(data.get("nom")), "url_base", base,
                "coord", coord, "lineas", lineas, "promo", promo, "pintr", pintr, "prdas", prdas, "img", img,
                "rutas_pie", list(data.get("walks")).isEmpty() ? "0" : "1");
        if (data.get("twitter") != null) city.put("twi", str(data.get("twitter")));
        return city;
    }

    private Object experiences() {
        List<Object> expm = new ArrayList<>();
        for (Object o : list(data.get("experiences"))) {
            Map<String, Object> x = map(o);
            expm.add(obj("id", x.get("id"), "n", texts(x.get("nom")), "img", x.get("img"), "horas", x.get("hours"),
                    "precio", x.get("price"), "adulto", x.get("adult"), "nino", x.get("child"), "dias", x.get("days"),
                    "d", x.get("entries")));
        }
        List<Object> expd = new ArrayList<>();
        for (Object o : list(data.get("experience_entries"))) {
            Map<String, Object> x = map(o);
            double[] at = x.get("pos") == null ? null : pos(x.get("pos"));
            Map<String, Object> m = obj("id", x.get("id"), "lat", at == null ? "" : fmt(at[0]), "lon", at == null ? "" : fmt(at[1]),
                    "pop", Boolean.TRUE.equals(x.get("hidden")) ? "0" : "1", "tipo", x.get("type"), "d", texts(x.get("title")));
            if (x.get("img") != null) m.put("img", x.get("img"));
            expd.add(m);
        }
        return obj("expm", expm, "expd", expd);
    }

    private Object trace(Map<String, String> q) {
        Line l = lines.get(required(q, "line"));
        if (l == null) return obj();   // the app's "no data"
        int dir = "2".equals(q.get("variant")) ? 2 : 1;
        List<Object> puntos = new ArrayList<>();
        for (int k = 0; k < l.pts.length; k++) {
            double[] p = l.pts[dir == 1 ? k : l.pts.length - 1 - k];
            puntos.add(obj("Lat", fmt(p[0]), "Lon", fmt(p[1])));
        }
        return obj("Respuesta", obj("Trazado", obj("Pos", puntos.size(), "Ruta", obj("Punto", puntos))));
    }

    // ------------------------------------------------------------------ E5-E8: vehicles and arrivals

    private Object vehicles(long now) {
        List<Object> list = new ArrayList<>();
        for (Line l : lines.values()) {
            for (int k = 0; k < l.vehicles; k++) {
                Veh v = vehicle(l, k, now);
                // The reported (GPS) position lies a few metres off the trace; R is the point on the trace.
                double off = 4 + 3 * Math.sin(now / 7000.0 + v.id), rad = Math.toRadians(v.bearing + 90);
                double lat = v.lat + off * Math.cos(rad) / 111320.0;
                double lon = v.lon + off * Math.sin(rad) / (111320.0 * Math.cos(Math.toRadians(v.lat)));
                list.add(obj("Vehiculo", String.valueOf(v.id), "Concesion", l.id, "Latitud", fmt(lat), "Longitud", fmt(lon),
                        "RLatitud", fmt(v.lat), "RLongitud", fmt(v.lon), "angulo", String.format(Locale.ROOT, "%.1f", v.bearing)));
            }
        }
        return obj("Vehiculos", list);
    }

    /** Stops of one line (or of every line) with the vehicles coming to each; ParadaCercana marks the stop nearest to lat/lon. */
    private Object stopsNearby(Map<String, String> q, long now) {
        String lineId = q.get("line");
        List<Line> which = new ArrayList<>();
        if (lineId == null || lineId.isEmpty()) which.addAll(lines.values());
        else if (lines.containsKey(lineId)) which.add(lines.get(lineId));
        else return obj();
        String lang = lang(q);
        Double lat = optDouble(q, "lat"), lon = optDouble(q, "lon");
        List<String> ids = new ArrayList<>();
        for (Line l : which) for (String id : l.stops) if (!ids.contains(id)) ids.add(id);
        String nearest = null;
        if (lat != null && lon != null) {
            double best = Double.MAX_VALUE;
            for (String id : ids) {
                double d = dist(lat, lon, stops.get(id).lat, stops.get(id).lon);
                if (d < best) { best = d; nearest = id; }
            }
        }
        List<Object> paradas = new ArrayList<>();
        for (String id : ids) {
            Stop st = stops.get(id);
            List<Arrival> arr = new ArrayList<>();
            int bus = 0;
            for (Line l : which) {
                if (!l.stops.contains(id)) continue;
                for (int k = 0; k < l.vehicles; k++) {
                    Veh v = vehicle(l, k, now);
                    Arrival a = arrival(v, l.stopDist.get(id));
                    arr.add(a);
                    if (Math.abs(v.d - l.stopDist.get(id)) < 40) bus = 1;
                }
            }
            arr.sort(Comparator.comparingDouble(a -> a.wait));
            List<Object> veh = new ArrayList<>();
            for (Arrival a : arr) veh.add(obj("Concesion", a.v.line.number, "IdVehiculo", a.v.id, "Tiempo", a.tiempo()));
            paradas.add(obj("Numero", Integer.parseInt(id), "IDParada", Integer.parseInt(id), "NombreParada", text(st.nom, lang),
                    "PComercial", st.code, "Latitud", st.lat, "Longitud", st.lon, "ParadaCercana", id.equals(nearest) ? 1 : 0,
                    "Bus", bus, "Id_estado", st.alert == null ? 1 : 0, "Estado", st.alert == null ? "" : text(st.alert, lang),
                    "Vehiculo", veh));
        }
        return obj("Respuesta", obj("Parada", paradas));
    }

    /** The next pass of every vehicle of the lines through the stop, soonest first ("NULO" = no filter). */
    private Object arrivals(Map<String, String> q, long now) {
        String stopId = required(q, "stop");
        String lineF = q.getOrDefault("line", "NULO"), vehF = q.getOrDefault("vehicle", "NULO");
        String sync = String.format(Locale.ROOT, "%tT", ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone()));
        List<Arrival> arr = new ArrayList<>();
        for (Line l : lines.values()) {
            if (!l.stops.contains(stopId) || (!"NULO".equals(lineF) && !lineF.isEmpty() && !lineF.equals(l.id))) continue;
            for (int k = 0; k < l.vehicles; k++) {
                Veh v = vehicle(l, k, now);
                if (!"NULO".equals(vehF) && !vehF.isEmpty() && !vehF.equals(String.valueOf(v.id))) continue;
                arr.add(arrival(v, l.stopDist.get(stopId)));
            }
        }
        arr.sort(Comparator.comparingDouble(a -> a.wait));
        List<Object> list = new ArrayList<>();
        for (Arrival a : arr) {
            list.add(obj("NombreLinea", a.v.line.code, "IdVehiculo", a.v.id, "Tiempo", a.tiempo(),
                    "Sync", a.v.moving ? 1 : 0, "Comercial", a.v.line.id, "TSync", sync));
        }
        return obj("Respuesta", obj("Vehiculo", list));
    }

    // ------------------------------------------------------------------ E9-E12: lines, variants, stops of a variant, timetables

    /** Each direction of every line with a stop within nearby_m of lat/lon, nearest first. */
    private Object linesNearby(Map<String, String> q) {
        double lat = reqDouble(q, "lat"), lon = reqDouble(q, "lon");
        String company = q.get("company");
        List<Object> out = new ArrayList<>();
        if (company != null && !company.isEmpty() && !company.equals(str(data.get("company")))) return obj("Lineas", out);
        String lang = lang(q);
        double radius = num(data.get("nearby_m"));
        List<Object[]> found = new ArrayList<>();
        for (Line l : lines.values()) {
            double best = Double.MAX_VALUE;
            for (String id : l.stops) best = Math.min(best, dist(lat, lon, stops.get(id).lat, stops.get(id).lon));
            if (best <= radius) found.add(new Object[]{best, l});
        }
        found.sort(Comparator.comparingDouble(a -> (Double) a[0]));
        for (Object[] f : found) {
            Line l = (Line) f[1];
            for (int dir = 1; dir <= l.directions; dir++) {
                out.add(obj("Color", l.color.replace("#", ""), "Comercial", l.id, "NombreLinea", variantName(l, dir, lang),
                        "NumeroLinea", l.number + "-" + dir));
            }
        }
        return obj("Lineas", out);
    }

    private Object variants(Map<String, String> q) {
        String id = required(q, "concesion");
        Line l = lines.get(id);
        List<Object> v = new ArrayList<>();
        if (l != null) {
            for (int dir = 1; dir <= l.directions; dir++) v.add(obj("Codigo", dir, "Linea", l.number, "NombreVariante", variantName(l, dir, lang(q))));
        }
        return obj("Respuesta", obj("Comercial", id, "Variantes", obj("Variante", v)));
    }

    /**
     * Stops of a line direction ("1-2" = line 1, direction 2; "1" = direction 1) or of a walking route ("P1").
     * With lat/lon: the stop nearest the position is "1", the ones before it "0", the ones after "2". Without:
     * the stop each vehicle of that direction is at or heading to is "1", the rest "2".
     */
    private Object lineStops(Map<String, String> q, long now) {
        String code = required(q, "line");
        String lang = lang(q);
        List<String> ids = null;
        String color = "#455A64";
        Line line = null;
        int dir = 1;
        for (Object o : list(data.get("walks"))) {
            if (!code.equals(map(o).get("id"))) continue;
            ids = new ArrayList<>();
            for (Object s : list(map(o).get("stops"))) ids.add(str(s));
        }
        if (ids == null) {
            String[] parts = code.split("-");
            for (Line l : lines.values()) if (parts[0].equals(String.valueOf(l.number)) || parts[0].equals(l.id)) line = l;
            if (line == null) return obj("Paradas", List.of());
            dir = parts.length > 1 && parts[1].equals("2") ? 2 : 1;
            ids = new ArrayList<>(line.stops);
            if (dir == 2) Collections.reverse(ids);
            color = line.color;
        }
        String[] state = new String[ids.size()];
        java.util.Arrays.fill(state, "2");
        Double lat = optDouble(q, "lat"), lon = optDouble(q, "lon");
        if (lat != null && lon != null) {
            int best = 0;
            for (int k = 1; k < ids.size(); k++) {
                if (dist(lat, lon, stops.get(ids.get(k)).lat, stops.get(ids.get(k)).lon)
                        < dist(lat, lon, stops.get(ids.get(best)).lat, stops.get(ids.get(best)).lon)) best = k;
            }
            for (int k = 0; k < ids.size(); k++) state[k] = k < best ? "0" : k == best ? "1" : "2";
        } else if (line != null) {
            for (int k = 0; k < line.vehicles; k++) {
                Veh v = vehicle(line, k, now);
                boolean thisWay = v.moving ? v.dir == dir : (dir == 1 ? v.d < 1 : v.d > line.length - 1);
                if (!thisWay) continue;
                for (int i = 0; i < ids.size(); i++) {
                    double s = line.stopDist.get(ids.get(i));
                    if (dir == 1 ? s >= v.d - 1 : s <= v.d + 1) { state[i] = "1"; break; }
                }
            }
        }
        List<Object> out = new ArrayList<>();
        for (int k = 0; k < ids.size(); k++) {
            Stop st = stops.get(ids.get(k));
            out.add(obj("Activo", state[k], "Color", state[k].equals("0") ? "#9E9E9E" : color, "Nombre", text(st.nom, lang),
                    "PComercial", st.code, "Parada", st.id));
        }
        return obj("Paradas", out);
    }

    /** Departures of both directions of a line: per service day, every (round trip / vehicles in service) minutes. */
    private Object timetables(Map<String, String> q) {
        Line l = lines.get(required(q, "line"));
        List<Object> out = new ArrayList<>();
        if (l == null) return obj("Horarios", out);
        if (l.vehicles == 0) return obj("Horarios", null);   // no service: no timetables published
        String lang = lang(q);
        double run = l.length / l.speed, cycle = 2 * (run + l.layover);
        for (int dir = 1; dir <= 2; dir++) {
            List<Object> tip = new ArrayList<>();
            for (Object o : list(data.get("service"))) {
                Map<String, Object> sv = map(o);
                int inService = (int) Math.max(1, Math.round(l.vehicles * num(sv.get("share"))));
                int every = (int) Math.ceil(cycle / inService / 60);
                int offset = dir == 1 ? 0 : (int) Math.ceil((run + l.layover) / 60);
                tip.add(obj("Tipologia", text(sv.get("day"), lang),
                        "Hora", departures(minutes(str(sv.get("first"))) + offset, minutes(str(sv.get("last"))), every)));
            }
            String first = dir == 1 ? l.stops.get(0) : l.stops.get(l.stops.size() - 1);
            out.add(obj("ID", l.number + "-" + dir, "Linea_ID", l.code + ": " + variantName(l, dir, lang),
                    "Nodo", text(stops.get(first).nom, lang), "Tipologias", tip));
        }
        return obj("Horarios", out);
    }

    private Object walkTimetables(Map<String, String> q) {
        String lang = lang(q);
        List<Object> out = new ArrayList<>();
        for (Object o : list(data.get("walks"))) {
            Map<String, Object> w = map(o);
            List<Object> tip = new ArrayList<>();
            for (Object s : list(w.get("service"))) {
                Map<String, Object> sv = map(s);
                tip.add(obj("Tipologia", text(sv.get("day"), lang), "Hora",
                        departures(minutes(str(sv.get("first"))), minutes(str(sv.get("last"))), (int) num(sv.get("every_min")))));
            }
            String first = str(list(w.get("stops")).get(0));
            out.add(obj("ID", w.get("id"), "Linea_ID", text(w.get("nom"), lang), "Nodo", text(stops.get(first).nom, lang),
                    "Tipologias", tip));
        }
        return obj("Horarios", out);
    }

    // ------------------------------------------------------------------ E13-E17

    private Object salesPoints(Map<String, String> q) {
        double lat = reqDouble(q, "lat"), lon = reqDouble(q, "lon"), radius = reqDouble(q, "radius");
        List<Object[]> found = new ArrayList<>();
        for (Object o : list(data.get("sales_points"))) {
            double[] p = pos(map(o).get("pos"));
            double d = dist(lat, lon, p[0], p[1]);
            if (d <= radius) found.add(new Object[]{d, map(o)});
        }
        found.sort(Comparator.comparingDouble(a -> (Double) a[0]));
        List<Object> out = new ArrayList<>();
        for (Object[] f : found) {
            Map<?, ?> m = (Map<?, ?>) f[1];
            double[] p = pos(m.get("pos"));
            out.add(obj("Lat", fmt(p[0]), "Lon", fmt(p[1]), "Nombre", m.get("nom"), "Direccion", m.get("addr")));
        }
        return obj("Puntos", out);
    }

    /** One experience entry: position, the stop nearest to it (within 500 m), its banner and title + description. */
    private Object experienceDetail(Map<String, String> q) {
        String code = required(q, "code");
        for (Object o : list(data.get("experience_entries"))) {
            Map<String, Object> x = map(o);
            if (!code.equals(x.get("id"))) continue;
            Map<String, Object> out = obj();
            if (x.get("pos") == null) {
                out.put("lat", "");
                out.put("lon", "");
            } else {
                double[] at = pos(x.get("pos"));
                out.put("lat", fmt(at[0]));
                out.put("lon", fmt(at[1]));
                Stop near = nearestStop(at[0], at[1]);
                if (dist(at[0], at[1], near.lat, near.lon) <= 500) out.put("prd", near.id);
            }
            out.put("img", image(x.get("img") != null ? str(x.get("img")) : "exp_banner"));
            out.put("txt", texts(x.get("title"), x.get("info")));
            return out;
        }
        throw new NotFound("no experience entry " + code);
    }

    /** The data's notifications, then one alert (error style) per stop that has an alert. */
    private Object notifications() {
        List<Object> out = new ArrayList<>();
        for (Object o : list(data.get("notifications"))) {
            Map<String, Object> n = map(o);
            out.add(obj("idNotificacion", (int) num(n.get("id")), "idEstado", n.get("state"), "color", n.get("color"),
                    "txt", texts(n.get("txt"))));
        }
        for (Stop st : stops.values()) {
            if (st.alert == null) continue;
            Map<String, Object> t = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map(st.alert).entrySet()) {
                t.put(e.getKey(), (e.getKey().equals("es") ? "Parada " : "Stop ") + "<b>" + text(st.nom, e.getKey()) + "</b>: " + e.getValue());
            }
            out.add(obj("idNotificacion", 1000 + Integer.parseInt(st.id), "idEstado", "0", "color", "#C62828", "txt", texts(t)));
        }
        return obj("Notificaciones", out);
    }

    private Object deviceLocation(Map<String, String> q) {
        double lat = reqDouble(q, "lat"), lon = reqDouble(q, "lon");
        Stop near = nearestStop(lat, lon);
        return obj("city", q.get("city"), "device", q.get("device"), "nearestStop", near.id,
                "distance_m", Math.round(dist(lat, lon, near.lat, near.lon)));
    }

    /** An L-shaped walk: along the parallel to the destination's longitude, then along that meridian. */
    private Object walkingRoute(Map<String, String> q) {
        // The reply follows the Google Directions API JSON layout (routes, legs, steps, encoded
        // polylines, status). Unlike that service, the route here ignores streets: it is at most
        // two straight legs, and each duration is only distance divided by walk_speed_mps.
        double[] a = {reqDouble(q, "fromLat"), reqDouble(q, "fromLon")}, b = {reqDouble(q, "toLat"), reqDouble(q, "toLon")};
        String city = q.get("city");
        if (city != null && !city.isEmpty() && !city.equals(data.get("id"))) return obj("routes", List.of(), "status", "ZERO_RESULTS");
        boolean es = "es".equals(lang(q));
        double speed = num(data.get("walk_speed_mps"));
        double[] corner = {a[0], b[1]};
        List<double[][]> segs = new ArrayList<>();
        if (dist(a[0], a[1], corner[0], corner[1]) >= 1) segs.add(new double[][]{a, corner});
        if (dist(corner[0], corner[1], b[0], b[1]) >= 1) segs.add(new double[][]{segs.isEmpty() ? a : corner, b});
        if (segs.isEmpty()) segs.add(new double[][]{a, b});
        List<Object> steps = new ArrayList<>();
        List<double[]> all = new ArrayList<>();
        double total = 0;
        String prevHeading = null;
        for (double[][] sg : segs) {
            double d = dist(sg[0][0], sg[0][1], sg[1][0], sg[1][1]);
            total += d;
            String heading = sg[0][0] == sg[1][0] ? (sg[1][1] >= sg[0][1] ? "E" : "W") : (sg[1][0] >= sg[0][0] ? "N" : "S");
            String where = "<b>" + word(heading, es) + "</b>";
            String html;
            if (d < 1) html = es ? "Ya estás en tu destino" : "You are at your destination";
            else if (prevHeading == null) html = (es ? "Camina hacia el " : "Walk ") + where;
            else {
                boolean left = "ENWS".indexOf(heading) == ("ENWS".indexOf(prevHeading) + 1) % 4;
                html = es ? "Gira a la <b>" + (left ? "izquierda" : "derecha") + "</b> y camina hacia el " + where
                        : "Turn <b>" + (left ? "left" : "right") + "</b> and walk " + where;
            }
            prevHeading = heading;
            if (all.isEmpty()) all.add(sg[0]);
            all.add(sg[1]);
            steps.add(obj("distance", distance(d), "duration", duration(d / speed), "end_location", latLng(sg[1]),
                    "html_instructions", html, "polyline", obj("points", encode(List.of(sg[0], sg[1]))),
                    "start_location", latLng(sg[0]), "travel_mode", "WALKING"));
        }
        Map<String, Object> leg = obj("distance", distance(total), "duration", duration(total / speed),
                "start_location", latLng(a), "end_location", latLng(b), "steps", steps);
        Map<String, Object> bounds = obj("northeast", latLng(new double[]{Math.max(a[0], b[0]), Math.max(a[1], b[1])}),
                "southwest", latLng(new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1])}));
        return obj("routes", List.of(obj("bounds", bounds, "legs", List.of(leg), "overview_polyline", obj("points", encode(all)),
                "summary", "")), "status", "OK");
    }

    private static String word(String heading, boolean es) {
        int k = "NSEW".indexOf(heading);
        return (es ? new String[]{"norte", "sur", "este", "oeste"} : new String[]{"north", "south", "east", "west"})[k];
    }

    private static Map<String, Object> distance(double m) {
        String t = m < 1000 ? Math.round(m) + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000);
        return obj("text", t, "value", Math.round(m));
    }

    private static Map<String, Object> duration(double s) {
        return obj("text", Math.max(1, Math.round(s / 60)) + " min", "value", Math.round(s));
    }

    private static Map<String, Object> latLng(double[] p) {
        return obj("lat", p[0], "lng", p[1]);
    }

    /** Google's encoded polyline format (what PolyUtil.decode reads). */
    static String encode(List<double[]> pts) {
        StringBuilder b = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - pLat, b);
            encodeValue(lng - pLng, b);
            pLat = lat;
            pLng = lng;
        }
        return b.toString();
    }

    private static void encodeValue(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    // ------------------------------------------------------------------ the vehicle model

    /**
     * Vehicle k of a line runs the trace forward, waits layover_s at the end, runs it back, waits at the start;
     * the round trip of T seconds repeats by the clock, vehicles spread T/n apart.
     */
    private static Veh vehicle(Line l, int k, long nowMs) {
        Veh v = new Veh();
        v.line = l;
        v.id = l.number * 100 + k + 1;
        double run = l.length / l.speed;
        v.cycle = 2 * (run + l.layover);
        v.phase = ((nowMs / 1000.0) + k * v.cycle / l.vehicles) % v.cycle;
        if (v.phase < 0) v.phase += v.cycle;
        double p = v.phase;
        if (p < run) { v.moving = true; v.dir = 1; v.d = p * l.speed; }
        else if (p < run + l.layover) { v.dir = 2; v.d = l.length; }
        else if (p < 2 * run + l.layover) { v.moving = true; v.dir = 2; v.d = l.length - (p - run - l.layover) * l.speed; }
        else { v.dir = 1; v.d = 0; }
        double[] at = l.pointAt(v.d);
        v.lat = at[0];
        v.lon = at[1];
        v.bearing = l.bearingAt(v.d, v.dir);
        return v;
    }

    /** Seconds until the vehicle next passes the point s metres along the trace (either direction). */
    private static Arrival arrival(Veh v, double s) {
        Line l = v.line;
        double run = l.length / l.speed;
        double forward = s / l.speed, back = run + l.layover + (l.length - s) / l.speed;
        Arrival a = new Arrival();
        a.v = v;
        a.wait = Math.min(mod(forward - v.phase, v.cycle), mod(back - v.phase, v.cycle));
        a.waitingHere = !v.moving && Math.abs(v.d - s) < 1;
        return a;
    }

    private static double mod(double x, double m) {
        double r = x % m;
        return r < 0 ? r + m : r;
    }

    private static final class Veh {
        Line line;
        int id, dir;
        boolean moving;
        double d, phase, cycle, lat, lon, bearing;
    }

    private static final class Arrival {
        Veh v;
        double wait;
        boolean waitingHere;

        /** "MM:SS"; a vehicle waiting at this stop (its terminus) to depart is "00:00", which the app shows as an unconfirmed departure. */
        String tiempo() {
            if (waitingHere) return "00:00";
            long s = Math.round(wait);
            if (s < 60) return "01:00";
            return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
        }
    }

    private final class Stop {
        final String id, code;
        final double lat, lon;
        final Object nom, alert;

        Stop(Map<String, Object> m) {
            id = str(m.get("id"));
            code = str(m.get("code"));
            double[] p = pos(m.get("pos"));
            lat = p[0];
            lon = p[1];
            nom = m.get("nom");
            alert = m.get("alert");
        }
    }

    private final class Line {
        final String id, code, name, color, img;
        final int number, vehicles, directions;
        final boolean traceable;
        final double speed, layover, length;
        final double[][] pts;
        final double[] cum;
        final List<String> stops = new ArrayList<>();
        final Map<String, Double> stopDist = new LinkedHashMap<>();

        Line(Map<String, Object> m) {
            id = str(m.get("id"));
            number = Integer.parseInt(id);
            code = str(m.get("code"));
            name = str(m.get("nom"));
            color = str(m.get("col"));
            img = str(m.get("img"));
            vehicles = (int) num(m.get("vehicles"));
            directions = m.containsKey("directions") ? (int) num(m.get("directions")) : 2;
            traceable = !Boolean.FALSE.equals(m.get("traceable"));
            speed = num(m.get("speed_mps"));
            layover = num(m.get("layover_s"));
            List<Object> t = list(m.get("trace"));
            pts = new double[t.size()][];
            cum = new double[t.size()];
            for (int k = 0; k < t.size(); k++) {
                pts[k] = pos(t.get(k));
                if (k > 0) cum[k] = cum[k - 1] + dist(pts[k - 1][0], pts[k - 1][1], pts[k][0], pts[k][1]);
            }
            length = cum[cum.length - 1];
            for (Object o : list(m.get("stops"))) {
                String sid = str(o);
                stops.add(sid);
                Stop st = TransitServer.this.stops.get(sid);
                stopDist.put(sid, project(st.lat, st.lon));
            }
        }

        /** Distance along the trace of the trace point nearest to (lat, lon). */
        double project(double lat, double lon) {
            double best = Double.MAX_VALUE, along = 0;
            double kx = 111320.0 * Math.cos(Math.toRadians(lat)), ky = 110540.0;
            for (int k = 0; k + 1 < pts.length; k++) {
                double ax = (pts[k][1] - lon) * kx, ay = (pts[k][0] - lat) * ky;
                double bx = (pts[k + 1][1] - lon) * kx, by = (pts[k + 1][0] - lat) * ky;
                double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
                double f = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
                double px = ax + f * dx, py = ay + f * dy, d2 = px * px + py * py;
                if (d2 < best) { best = d2; along = cum[k] + f * (cum[k + 1] - cum[k]); }
            }
            return along;
        }

        double[] pointAt(double d) {
            int k = segment(d);
            double len = cum[k + 1] - cum[k], f = len == 0 ? 0 : (d - cum[k]) / len;
            return new double[]{pts[k][0] + f * (pts[k + 1][0] - pts[k][0]), pts[k][1] + f * (pts[k + 1][1] - pts[k][1])};
        }

        double bearingAt(double d, int dir) {
            int k = segment(d);
            double[] a = dir == 1 ? pts[k] : pts[k + 1], b = dir == 1 ? pts[k + 1] : pts[k];
            double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
            double y = Math.sin(dl) * Math.cos(la2), x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl);
            return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        }

        private int segment(double d) {
            int k = 0;
            while (k + 2 < pts.length && d > cum[k + 1]) k++;
            return k;
        }
    }

    private Stop nearestStop(double lat, double lon) {
        Stop best = null;
        for (Stop s : stops.values()) if (best == null || dist(lat, lon, s.lat, s.lon) < dist(lat, lon, best.lat, best.lon)) best = s;
        return best;
    }

    private String variantName(Line l, int dir, String lang) {
        String a = text(stops.get(l.stops.get(0)).nom, lang), b = text(stops.get(l.stops.get(l.stops.size() - 1)).nom, lang);
        return dir == 1 ? a + " - " + b : b + " - " + a;
    }

    // ------------------------------------------------------------------ helpers

    /** Haversine distance in metres. */
    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static List<String> departures(int from, int to, int every) {
        List<String> out = new ArrayList<>();
        for (int t = from; t <= to; t += Math.max(1, every)) out.add(String.format(Locale.ROOT, "%02d:%02d", t / 60, t % 60));
        return out;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private ZoneId zone() {
        Object tz = data.get("timezone");
        return tz == null ? ZoneId.systemDefault() : ZoneId.of(str(tz));
    }

    /** The "lang" parameter (or Accept-Language), else "en". */
    private static String lang(Map<String, String> q) {
        String l = q.get("lang");
        return l == null || l.isEmpty() ? "en" : l.toLowerCase(Locale.ROOT);
    }

    /** A text in the language, else English, else the first one. */
    private static String text(Object texts, String lang) {
        if (!(texts instanceof Map)) return texts == null ? "" : texts.toString();
        Map<?, ?> m = (Map<?, ?>) texts;
        Object t = m.containsKey(lang) ? m.get(lang) : m.containsKey("en") ? m.get("en") : m.values().iterator().next();
        return str(t);
    }

    /** The app's texts: [{"l": lang, "t": [part1, part2, ...]}], one entry per language of the first part. */
    private static List<Object> texts(Object... parts) {
        List<Object> out = new ArrayList<>();
        for (Object lang : map(parts[0]).keySet()) {
            List<Object> t = new ArrayList<>();
            for (Object p : parts) t.add(text(p, str(lang)));
            out.add(obj("l", lang, "t", t));
        }
        return out;
    }

    /** A PNG (base64) of the named image of the data: a plain block of its colour with a darker border. */
    private String image(String id) {
        for (Object o : list(data.get("images"))) {
            Map<String, Object> m = map(o);
            if (!id.equals(m.get("id"))) continue;
            List<Object> size = list(m.get("size"));
            return Base64.getEncoder().encodeToString(png((int) num(size.get(0)), (int) num(size.get(1)),
                    Integer.parseInt(str(m.get("col")).replace("#", ""), 16)));
        }
        return "";
    }

    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        boolean edge = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                        int c = edge ? (rgb >> 1) & 0x7F7F7F : rgb;
                        z.write(c >> 16);
                        z.write(c >> 8);
                        z.write(c);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (body.length >>> 24), (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length});
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.6f", d);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put(String.valueOf(kv[k]), kv[k + 1]);
        return m;
    }

    private static Map<String, Object> error(String msg) {
        return obj("error", msg);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    private static String str(Object o) {
        return o == null ? null : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : o.toString();
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(str(o));
    }

    private static double[] pos(Object o) {
        List<Object> l = list(o);
        return new double[]{num(l.get(0)), num(l.get(1))};
    }

    private static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing parameter " + name);
        return v;
    }

    private static double reqDouble(Map<String, String> q, String name) {
        try {
            return Double.parseDouble(required(q, name).replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("parameter " + name + " is not a number: " + q.get(name));
        }
    }

    private static Double optDouble(Map<String, String> q, String name) {
        return q.get(name) == null || q.get(name).isEmpty() ? null : reqDouble(q, name);
    }

    private static final class NotFound extends RuntimeException {
        NotFound(String msg) {
            super(msg);
        }
    }
}
