/*
 * Stand-in for the radio station's server, which cannot be had here. It is not part of the app.
 * Run: java stubs/Station.java [playlist] [seconds per track] [port]
 * (defaults: stubs/playlist.txt, 30, 8765: the port the app's res/values/settings.xml names).
 *
 * Each playlist line ("Artist - Title") is on air in turn for the given seconds, from the start
 * of this server, round and round. It serves on 127.0.0.1:
 *   /NowPlaying  {"current_track": {"title": ..., "artwork_url_large": ...}}, the track on air now
 *   /History     {"tracks": [{"title": ..., "artwork_url": ...}, ...]}, the tracks before it, newest first
 *   /logo.png and /artwork/N.png, the placeholder image beside this file
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Station {
    static final int HISTORY_SIZE = 10;

    static List<String> playlist;
    static long secondsPerTrack;
    static long startMillis = System.currentTimeMillis();
    static String base;

    public static void main(String[] args) throws IOException {
        Path playlistFile = Paths.get(args.length > 0 ? args[0] : "stubs/playlist.txt");
        secondsPerTrack = args.length > 1 ? Long.parseLong(args[1]) : 30;
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8765;
        base = "http://127.0.0.1:" + port;

        playlist = new ArrayList<>();
        for (String line : Files.readAllLines(playlistFile, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) playlist.add(line.trim());
        }
        byte[] image = Files.readAllBytes(playlistFile.resolveSibling("placeholder.png"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/NowPlaying", exchange -> {
            long now = trackNumber();
            send(exchange, "application/json", ("{\"current_track\": " + track(now, "artwork_url_large") + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/History", exchange -> {
            long now = trackNumber();
            StringBuilder tracks = new StringBuilder();
            for (long n = now - 1; n >= 0 && n >= now - HISTORY_SIZE; n--) {
                if (tracks.length() > 0) tracks.append(", ");
                tracks.append(track(n, "artwork_url"));
            }
            send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/logo.png", exchange -> send(exchange, "image/png", image));
        server.createContext("/artwork/", exchange -> send(exchange, "image/png", image));
        server.start();
        System.out.println("Station on " + base + ": " + playlist.size() + " tracks, " + secondsPerTrack + " s each");
    }

    /** How many tracks have started since this server started, less one: the one on air now. */
    static long trackNumber() {
        return (System.currentTimeMillis() - startMillis) / 1000 / secondsPerTrack;
    }

    static String track(long n, String artworkField) {
        int index = (int) (n % playlist.size());
        String title = playlist.get(index).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\": \"" + title + "\", \"" + artworkField + "\": \"" + base + "/artwork/" + index + ".png\"}";
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
