/*
 * Checks PlayerService end to end under Robolectric: its notification, media session state, local
 * broadcasts, receivers, updater thread and reconnects. Before each test the app is launched, a
 * create listener records every MediaPlayer, and a receiver records the short names of four
 * service broadcasts. Play is then sent, so each test starts with a stream buffering. Network
 * tests start a local HttpServer on the API URL's port, and stopServer closes it after the test.
 */
package com.calteto.m3e65adf13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    Host host = new Host();
    /**
     * Filled by the shadow create listener; each reconnect adds one player, so its size is the
     * first start plus the reconnects.
     */
    List<MediaPlayer> players = new ArrayList<>();
    List<String> broadcasts = new ArrayList<>();
    ConfigSingleton config;
    HttpServer server;

    @Before
    public void launchAndPlay() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host.launch(PlayerService.ACTION_MAIN);
        config = ConfigSingleton.getInstance();

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the text after the last dot is kept; the assertions compare these as
                // buffering, play, stop and update.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);

        // Sent after the receiver is registered, so the first buffering broadcast is recorded.
        host.send(PlayerService.INTENT_PLAY);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing the port for the next test's server.
        if (server != null) server.stop(0);
    }

    NotificationManager manager() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification notification() {
        return shadowOf(manager()).getNotification(1337);
    }

    String info() {
        return notification().extras.get(Notification.EXTRA_INFO_TEXT).toString();
    }

    String middleAction() {
        // The middle action is the one that switches between Play and Pause.
        return notification().actions[1].title.toString();
    }

    int sessionState() {
        // Reads the service's private mSession field by reflection, so renaming that field breaks
        // this helper.
        MediaSessionCompat session = ReflectionHelpers.getField(host.service.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }

    @Test
    public void playBuffersThenPlaysAndPauseStops() throws Exception {
        // Right after Play, the stream is still in its 500 ms prepare.
        assertEquals("Buffering...", info());
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, sessionState());

        host.run(Duration.ofSeconds(1), 0);
        assertEquals("Now Playing", info());
        assertEquals("Pause", middleAction());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertTrue(config.getMediaPlayerPlaying());

        host.send(PlayerService.INTENT_PAUSE);
        assertEquals("Stopped", info());
        assertEquals("Play", middleAction());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertFalse(config.getMediaPlayerPlaying());
        // The list shows the whole sequence in order: buffering on Play, play once prepared, stop
        // on Pause.
        assertEquals(Arrays.asList("buffering", "play", "stop"), broadcasts);
    }

    @Test
    public void quitRemovesTheNotificationForGood() throws Exception {
        host.run(Duration.ofSeconds(1), 0);
        host.send(PlayerService.INTENT_QUIT);
        // The updater thread's next round is due 5 s after the start.
        host.run(Duration.ofSeconds(6), 20);

        assertEquals(0, shadowOf(manager()).size());
        // isStoppedBySelf shows that the service ended itself on QUIT rather than being stopped
        // from outside.
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertFalse(config.getMediaPlayerPlaying());
        // The receivers and the updater thread go with the service.
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent("android.intent.action.PHONE_STATE")));
        Thread updater = ReflectionHelpers.getField(host.service.get(), "thread");
        // join waits up to 5 s of real time, so an updater that does not exit fails the check
        // instead of hanging the test.
        updater.join(5000);
        assertFalse(updater.isAlive());
    }

    @Test
    public void swipingTheTaskAwayTearsEverythingDown() throws Exception {
        host.run(Duration.ofSeconds(1), 0);
        // Called directly, as the system does when the user swipes the task away.
        host.service.get().onTaskRemoved(null);

        assertFalse(config.getMediaPlayerPlaying());
        assertEquals(0, shadowOf(manager()).size());
        // A different instance shows that the singleton was reset, so the next getInstance builds
        // a fresh one.
        assertNotSame(config, ConfigSingleton.getInstance());
    }

    @Test
    public void nowPlayingShowsTitleArtistAndArtworkWhilePlaying() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/avatar.png"));
        // The JSON names artwork on this same server, so the /art.png handler serves the PNG
        // bytes. The service splits the artist-dash-title string into the title and text that are
        // checked below.
        server = Host.serve("/NowPlaying", "{\"current_track\": {\"title\": \"Some Artist - Some Title\", "
                + "\"artwork_url_large\": \"" + host.app.getString(R.string.api_url) + "art.png\"}}", "/art.png", png);
        // The large icon is set only after the artwork download finishes, and that download needs
        // the real sleeps that runUntil adds.
        host.runUntil(() -> notification().getLargeIcon() != null);

        assertEquals("Some Title", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Some Artist", notification().extras.getString(Notification.EXTRA_TEXT));
        // The logo is not served here: an icon shows that the track artwork was fetched.
        assertNotNull(notification().getLargeIcon());
        assertTrue(broadcasts.contains("update"));

        host.send(PlayerService.INTENT_PAUSE);
        // After Pause, a later updater round empties the title.
        host.runUntil(() -> "".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cutStreamIsRetriedFiveTimesThenGivenUp() throws Exception {
        host.run(Duration.ofSeconds(1), 0);
        // From here on, every setDataSource on the stream throws, so each retry fails at once.
        ShadowMediaPlayer.addException(host.stream, new IOException("station gone"));
        // A completion while playback is wanted counts as a cut and starts the retry loop.
        shadowOf(players.get(0)).invokeCompletionListener();
        // Tries at 5, 10, 15, 20 and 25 s; at 30 s it gives up.
        host.run(Duration.ofSeconds(29), 5);
        host.runUntil(() -> !config.getIsMusicPlaying());

        // The first player plus five retries gives six players.
        assertEquals(6, players.size());
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Play", middleAction());
        // The cut broadcasts buffering once before the final stop; later entries are not checked.
        assertEquals(Arrays.asList("buffering", "play", "buffering", "stop"), broadcasts.subList(0, 4));
        // forceStop's stopService call is what Robolectric records here as the next stopped
        // service.
        assertEquals(PlayerService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void playerErrorTurnsTheNotificationBackToPlay() throws Exception {
        host.run(Duration.ofSeconds(1), 0);
        // onError reports to the connection error listener and returns true, so no completion
        // follows this error.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);

        assertEquals("Play", middleAction());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void networkReturnReconnectsOnlyAWantedStream() throws Exception {
        // Still preparing: wanted, not playing.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(Duration.ofSeconds(1), 0);
        // The broadcast came during the prepare, so NetworkStateReceiver replaced the first
        // player; the second player plays once its own 500 ms prepare ends.
        assertEquals(2, players.size());
        assertTrue(config.getMediaPlayerPlaying());

        host.send(PlayerService.INTENT_PAUSE);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(Duration.ofSeconds(1), 0);
        // After Pause the wanted flag is false, so the same broadcast creates no player.
        assertEquals(2, players.size());
    }

    @Test
    public void ringingCallStopsPlaybackAndIdleDoesNot() throws Exception {
        host.run(Duration.ofSeconds(1), 0);
        Intent call = new Intent("android.intent.action.PHONE_STATE");

        // PhoneStateReceiver ignores IDLE, so the stream keeps playing.
        host.app.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        host.run(Duration.ofMillis(100), 0);
        assertTrue(config.getMediaPlayerPlaying());

        // putExtra overwrites the state on the same intent, so this broadcast carries only
        // RINGING.
        host.app.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        host.run(Duration.ofMillis(100), 0);
        assertFalse(config.getIsMusicPlaying());
        assertEquals("Play", middleAction());
    }
}
