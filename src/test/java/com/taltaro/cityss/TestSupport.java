package com.taltaro.cityss;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import api.ServerConfig;
import transitserver.TransitServer;

/** Test helper: the transit-server stand-in with the app pointed at it, and the main looper run while answers come. */
public final class TestSupport {

    private static TransitServer server;

    private TestSupport() {
    }

    /** Starts the stand-in once and points ServerConfig's base at it. */
    public static TransitServer server() throws java.io.IOException {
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
}
