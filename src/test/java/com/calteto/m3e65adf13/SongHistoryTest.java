/*
 * Robolectric tests of the song-history screen and of APIManager against a local HTTP server
 * started through Host. Each test launches the activity with an intent and runs the looper until
 * the ListView shows the served JSON tracks. It then checks the parsed titles, artists, artwork
 * URLs and image widths. The last test checks that a failed or unparsable fetch gives null. The
 * @After method stops whatever server a test started.
 */
package com.calteto.m3e65adf13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongHistoryTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own Host.
     */
    Host host = new Host();
    HttpServer server;

    @After
    public void stopServer() {
        // server stays null if a test fails before serving; stop(0) closes it without waiting for
        // open exchanges.
        if (server != null) server.stop(0);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    int imageWidth(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.songImage)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void historyListsTheServersTracksWithTheirImages() throws Exception {
        // A 24 px image, where the avatar placeholder is 48 px.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_history_black_24dp.png"));
        // The URL is built from the app's api_url, so the image request reaches this test's server
        // at /art.png.
        String artwork = host.app.getString(R.string.api_url) + "art.png";
        server = Host.serve("/History", "{\"tracks\": [{\"title\": \"Artist A - Title B\", \"artwork_url\": \"" + artwork + "\"}, "
                + "{\"title\": \"Whole Title\", \"artwork_url\": \"\"}]}", "/art.png", png);

        host.launch(PlayerService.INTENT_HISTORY);
        ListView list = host.activity.get().findViewById(R.id.lvMain);
        // The adapter is filled asynchronously, so the looper runs until both tracks are in.
        host.runUntil(() -> list.getAdapter().getCount() == 2);

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Title B", text(first, R.id.songTitle));
        assertEquals("Artist A", text(first, R.id.songArtist));
        assertEquals(artwork, ((Song) list.getAdapter().getItem(0)).imageUrl);
        // The image arrives after the row exists; a width of 24 shows the served PNG replaced the
        // placeholder.
        host.runUntil(() -> imageWidth(first) == 24);
        assertEquals(24, imageWidth(first));

        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Whole Title", text(second, R.id.songTitle));
        // "Whole Title" has no " - ", so it all becomes the title and the artist is empty.
        assertEquals("", text(second, R.id.songArtist));
        // Gives any image load time to finish, since the empty artwork_url must leave the 48 px
        // placeholder.
        host.run(java.time.Duration.ofSeconds(1), 20);
        assertEquals(48, imageWidth(second));
    }

    @Test
    public void aRefreshChangesTheListOnTheUiThreadOnly() throws Exception {
        server = Host.serve("/History", "{\"tracks\": [{\"title\": \"One\", \"artwork_url\": \"\"}]}");
        host.launch(PlayerService.INTENT_HISTORY);
        ListView list = host.activity.get().findViewById(R.id.lvMain);
        host.runUntil(() -> list.getCount() == 1);

        server.stop(0);
        server = Host.serve("/History", "{\"tracks\": [{\"title\": \"One\", \"artwork_url\": \"\"}, "
                + "{\"title\": \"Two\", \"artwork_url\": \"\"}]}");
        // The test relies on pause and resume starting a new fetch from the replaced server.
        host.activity.pause().resume();
        // Until the fetch's result runs on the UI thread, the list view and its adapter agree.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        // The wait loop ends once work is posted to the main looper, or after about 5 s; the
        // counts are compared before that work runs.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        host.runUntil(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());
    }

    @Test
    public void apiManagerGivesNullWhenTheServerFails() throws Exception {
        host.launch(PlayerService.ACTION_MAIN);
        // No server is running yet, so the request itself fails.
        assertNull(APIManager.getDataFromServer("History"));

        server = Host.serve("/History", "not json");
        assertNull(APIManager.getDataFromServer("History"));
        // The server has no /Missing context, so it answers 404.
        assertNull(APIManager.getDataFromServer("Missing"));
    }
}
