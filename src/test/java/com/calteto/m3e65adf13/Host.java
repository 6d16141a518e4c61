package com.calteto.m3e65adf13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's part, for the launcher and the tests: starts MainActivity as the launcher icon or the
 * notification would, creates PlayerService once, delivers to it each intent the app starts it
 * with, and runs the loopers. The stream is registered with Robolectric's MediaPlayer shadow.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final DataSource stream = DataSource.toDataSource(app.getString(R.string.stream_url));
    ActivityController<MainActivity> activity;
    ServiceController<PlayerService> service;

    Host() {
        // Each start is a new process, with a new singleton.
        ConfigSingleton.resetInstance();
        // A live stream: it ends only when a test or an error cuts it. Preparing takes 500 ms.
        ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo((int) Duration.ofDays(1).toMillis(), 500));
    }

    Host launch(String action) {
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(action)).setup();
        service = Robolectric.buildService(PlayerService.class).create();
        deliver();
        return this;
    }

    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(String action) {
        app.startService(new Intent(app, PlayerService.class).setAction(action));
        deliver();
    }

    /** Runs the loopers for the given time, in steps of 100 ms, each waiting realMillis for real. */
    void run(Duration time, long realMillis) throws InterruptedException {
        for (long step = 0; step < time.toMillis() / 100; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(realMillis);
            deliver();
        }
    }

    /** Runs the loopers until done, for at most 30 s of the app's time. Network calls take real time. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; step < 300 && !done.getAsBoolean(); step++) run(Duration.ofMillis(100), 50);
    }

    /** For tests: serves path, body, path, body... on the port that the app's API URL names. */
    static HttpServer serve(Object... pathsAndBodies) throws IOException {
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            Object body = pathsAndBodies[i + 1];
            byte[] bytes = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
            server.createContext((String) pathsAndBodies[i], exchange -> {
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
        }
        server.start();
        return server;
    }
}
