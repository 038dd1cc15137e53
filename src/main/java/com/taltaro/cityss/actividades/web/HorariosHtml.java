/*
 * Builds the HTML timetable page for a concession by filling placeholder tokens in asset templates
 * read through AssetReader. render fills the page template with the concession's name, colours and
 * string resources, then inserts the listing from buildListado. buildListado repeats a
 * per-timetable template and nests in it the stop and typology fragments that buildParadas and
 * buildTipologias produce. Each text value taken from the data is HTML-encoded before it is
 * inserted.
 */
package com.taltaro.cityss.actividades.web;

import android.content.Context;
import android.text.TextUtils;

import app.location.AssetReader;
import model.Concesion;

import com.taltaro.cityss.R;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Horario;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Tipologia;
import com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Parada;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class HorariosHtml {
    /**
     * Span template for one departure time: argument 1 is the CSS class and argument 2 the encoded
     * time. The trailing space separates consecutive spans.
     */
    private final String format = "<span class=\"%1$s\">%2$s</span> ";

    private String buildListado(List listaHorarios, Map mapParadas, Context context) {
        String template = new AssetReader().readAsset(context, "www/listado.txt");
        StringBuilder sb = new StringBuilder();
        // A null timetable list yields an empty listing. mapParadas is only read inside the loop,
        // so it can be null only when there are no timetables.
        Iterator it = listaHorarios != null ? listaHorarios.iterator() : java.util.Collections.emptyIterator();
        while (it.hasNext()) {
            Horario horario = (Horario) it.next();
            // Stops are looked up by the timetable's ID, and a missing entry leaves the stop
            // section empty.
            List<Parada> detalleParadaList = (List) mapParadas.get(horario.getID());
            sb.append(template.replace("[NOMBRELINEA]", TextUtils.htmlEncode(horario.getLineaID())).replace("[TEXTONODOSALIDA]", String.format(context.getString(R.string.textoPathHorarios), TextUtils.htmlEncode(String.valueOf(horario.getNodo())))).replace("[TIPOLOGIATXT]", buildTipologias(horario.getTipologias(), context)).replace("[PARADATXT]", detalleParadaList != null ? buildParadas(detalleParadaList, context) : ""));
        }
        return sb.toString();
    }

    private String buildParadas(List<Parada> listaParadas, Context context) {
        String template = new AssetReader().readAsset(context, "www/parada.txt");
        StringBuilder sb = new StringBuilder();
        for (Parada parada : listaParadas) {
            sb.append(template.replace("[TEXTOPARADA]", TextUtils.htmlEncode(parada.getNombre())).replace("[PCOMERCIAL]", TextUtils.htmlEncode(parada.getPComercial())));
        }
        return sb.toString();
    }

    /**
     * listaTipologias must not be null. Null entries, and entries without a typology name or hour
     * list, are skipped and produce no output.
     */
    private String buildTipologias(List<Tipologia> listaTipologias, Context context) {
        String template = new AssetReader().readAsset(context, "www/tipologia.txt");
        StringBuilder sb = new StringBuilder();
        for (Tipologia tipologia : listaTipologias) {
            if (!(tipologia == null || tipologia.getTipologia() == null || tipologia.getHora() == null)) {
                String tipologiaHtml = template.replace("[TEXTOTIPOLOGIA]", TextUtils.htmlEncode(tipologia.getTipologia()));
                StringBuilder horas = new StringBuilder();
                // Times alternate classes starting with "impar", because siguienteImpar flips
                // after every time. For the three times 07:00, 07:30 and 08:00 the classes are
                // impar, par, impar.
                boolean usarImpar = true;
                boolean siguienteImpar = true;
                for (String hora : tipologia.getHora()) {
                    if (usarImpar) {
                        horas.append(String.format(format, "impar", TextUtils.htmlEncode(hora)));
                        usarImpar = false;
                    } else {
                        horas.append(String.format(format, siguienteImpar ? "impar" : "par", TextUtils.htmlEncode(hora)));
                    }
                    siguienteImpar = !siguienteImpar;
                }
                sb.append(tipologiaHtml.replace("[PARIMPAR]", horas.toString()));
            }
        }
        return sb.toString();
    }

    String render(List listaHorarios, Map mapParadas, Concesion concesion, Context context) {
        String colorTexto = "000000";
        String template = new AssetReader().readAsset(context, "www/horarios.html");
        String nombreConcesion = TextUtils.htmlEncode(concesion.name);
        // The background colour is inserted as given, without HTML encoding.
        String colorFondo = concesion.code;
        // code (the line colour) must not be null here, since equals is called on it directly.
        if (!concesion.code.equals("BCE4F6") && !concesion.code.equals("FFDD00")) {
            colorTexto = "FFFFFF";
        }
        // The listing is substituted last, so placeholder tokens inside the timetable data are not
        // touched by the earlier replacements.
        return template.replace("[NOMBRECONCESION]", nombreConcesion).replace("[COLORFONDO]", colorFondo).replace("[COLORTEXTO]", colorTexto).replace("[CODIGOCONCESION]", TextUtils.htmlEncode(concesion.comment)).replace("[INFORMACION_ADICIONAL]", context.getString(R.string.infoAdicional)).replace("[NO_DISPONIBLE]", context.getString(R.string.NoDisponible)).replace("[PLANO_LINEA]", context.getString(R.string.PlanoLinea)).replace("[LISTADOTXT]", buildListado(listaHorarios, mapParadas, context));
    }
}
