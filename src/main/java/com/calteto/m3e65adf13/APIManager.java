package com.calteto.m3e65adf13;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Station API calls. Callers run them on their own background threads.
 */
public class APIManager {
    /**
     * GETs the API base URL followed by name, e.g. "NowPlaying". No server, an HTTP error or a body
     * that is not a JSON object gives null.
     */
    public static JSONObject getDataFromServer(String name) {
        try (InputStream in = new URL(ConfigSingleton.getInstance().getApiUrl() + name).openStream()) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
