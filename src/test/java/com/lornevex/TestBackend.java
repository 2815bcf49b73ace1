package com.lornevex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lornevex.rtianalytics.WebApp;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/** Starts the backend stand-in for a test and points the app's settings at it. */
public final class TestBackend {

    private TestBackend() {
    }

    /** Starts the stand-in on a free port and moves WebApp's server list and ALERT_URL to it. */
    public static BackendServer start() throws IOException {
        return start("stubs/backend/backend-data.txt");
    }

    public static BackendServer start(String dataFile) throws IOException {
        BackendServer backend = BackendServer.start(0, dataFile);
        String port = ":" + backend.port() + "/";
        WebApp app = WebApp.getInstance();
        app.ALERT_URL = app.ALERT_URL.replace(":8765/", port);
        for (int i = 0; i < app.server.length; i++) {
            app.server[i] = app.server[i].replace(":8765/", port);
        }
        return backend;
    }

    /** Runs the main looper until the condition holds (background requests finish on their own). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
