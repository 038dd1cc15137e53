package com.taltaro.cityss;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import api.ServerConfig;
import download.RouteDownloader;
import transitserver.TransitServer;

/** Test helper: the transit-server stand-in with the app pointed at it, and the main looper run while answers come. */
public final class TestSupport {

    private static TransitServer server;

    private TestSupport() {
    }

    /** Starts the stand-in once and points ServerConfig's base at it. */
    public static TransitServer server() throws IOException {
        if (server == null) {
            server = new TransitServer();
            server.start();
        }
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
        ServerConfig.reset();
        return server;
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (Volley answers on its own threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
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
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<RouteDownloader.DownloadResult> results = new ArrayList<>();
        new RouteDownloader().start(null, host, host, results::add, true);
        waitFor(() -> !results.isEmpty());
        return host;
    }
}
