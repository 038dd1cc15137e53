package com.taltaro.cityss;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import api.ServerConfig;
import download.RouteDownloader;
import transitserver.TransitServer;

/** Test helper: the transit-server stand-in with the app pointed at it, and the main looper run while answers come. */
public final class TestSupport {

    /**
     * Kept in static fields, so one server per JVM is shared by every test class.
     */
    private static TransitServer server;
    private static final Map<String, TransitServer> towns = new HashMap<>();
    /**
     * Counts the fixes given so far; it sets each fix's elapsed time.
     */
    private static long fixes;

    private TestSupport() {
    }

    /**
     * Every redirect in this class goes through here: set the property named by
     * ServerConfig.SERVER_PROPERTY, then reset ServerConfig.
     */
    private static void pointAt(String base) {
        System.setProperty(ServerConfig.SERVER_PROPERTY, base);
        ServerConfig.reset();
    }

    /** Starts the stand-in over the sample city once and points ServerConfig's base at it. */
    public static TransitServer server() throws IOException {
        if (server == null) {
            server = new TransitServer();
            server.start();
        }
        // Re-points on every call, which undoes any redirect to a town, a failing path or a silent
        // port.
        pointAt(server.getBaseUrl());
        return server;
    }

    /** Starts a stand-in over a test town (towns/NAME.json, in the sample's format) once and points the app at it. */
    public static TransitServer town(String name) throws IOException {
        TransitServer town = towns.get(name);
        if (town == null) {
            // Loaded from the classpath; a missing resource gives a null stream, and readAllBytes
            // then throws NullPointerException.
            try (InputStream in = TestSupport.class.getResourceAsStream("/towns/" + name + ".json")) {
                town = new TransitServer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            town.start();
            towns.put(name, town);
        }
        pointAt(town.getBaseUrl());
        return town;
    }

    /** Runs the steps with the app pointed at a path that the stand-in doesn't serve, then at the sample city again. */
    public static void whileTheServerFails(Runnable steps) throws IOException {
        // The base ends in "/", so this yields ".../missing/", and requests then log as "GET
        // /missing/notifications".
        pointAt(server().getBaseUrl() + "missing/");
        try {
            steps.run();
        } finally {
            // Restores the sample city even when the steps throw.
            server();
        }
    }

    /**
     * Runs the steps with the app pointed at a port that takes requests and never answers; closing it
     * as they end fails the requests still waiting. Then points at the sample city again.
     */
    public static void whileTheServerIsSilent(Runnable steps) throws IOException {
        // Port 0 lets the system choose a free port. Connections queue, but nothing reads or
        // answers them, and try-with-resources closes the socket before finally re-points.
        try (ServerSocket silent = new ServerSocket(0)) {
            pointAt("http://127.0.0.1:" + silent.getLocalPort() + "/");
            steps.run();
        } finally {
            server();
        }
    }

    /**
     * A GPS fix, as the platform gives it to the app once the app has asked for updates; fixes are
     * stamped a minute apart, so the app's 10 s / 10 m request never drops one.
     */
    public static void place(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // Elapsed time advances one minute per fix: the first fix is stamped 1 min, the third 3
        // min.
        fix.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++fixes));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idles the looper so that the fix reaches listeners before this method returns.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (Volley answers on its own threads). */
    public static void waitFor(BooleanSupplier condition) {
        // A 20 s wall-clock limit; past it, the test fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each turn advances the looper's clock 50 ms and sleeps 5 ms of real time, so network
            // threads can post their answers.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Downloads the sample city from the stand-in through RouteDownloader, as the app does before its screens. */
    public static FragmentActivity downloadCity() throws IOException {
        server();
        return download();
    }

    /** Downloads a test town (see town) as the app does before its screens. */
    public static FragmentActivity downloadTown(String name) throws IOException {
        town(name);
        return download();
    }

    private static FragmentActivity download() {
        // A bare FragmentActivity serves as the host for the download.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<RouteDownloader.DownloadResult> results = new ArrayList<>();
        // The host is passed as both of these arguments, and each DownloadResult is added to the
        // list.
        new RouteDownloader().start(null, host, host, results::add, true);
        // Returns after the first result, without checking whether the download succeeded.
        waitFor(() -> !results.isEmpty());
        return host;
    }
}
