/*
 * Drives MainActivity through Host and checks it against PlayerService: the fragment each launch
 * action shows, the notification the launcher leaves, the Play button's round trip through the
 * service broadcasts, and the sleep timer up to its end or its cancellation. Each test gets a new
 * Host, so the singleton starts fresh and preparing the stream takes 500 ms. Time passes only
 * through host.run, and after a click deliver must run before the service sees the intent.
 */
package com.calteto.m3e65adf13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Host host = new Host();

    /**
     * The fragment in fragmentContainer, or null when the launch action chose none.
     */
    Fragment shown() {
        return host.activity.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    <T extends View> T view(int id) {
        return host.activity.get().findViewById(id);
    }

    @Test
    public void launcherOpensTheMainScreenAndTheStoppedNotification() {
        host.launch(PlayerService.ACTION_MAIN);

        assertNull(shown());
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        // Before any Play, the service's foreground notification shows Stopped, with its three
        // actions in this order.
        assertEquals("Stopped", notification.extras.get(Notification.EXTRA_INFO_TEXT));
        assertEquals("Alarm", notification.actions[0].title);
        assertEquals("Play", notification.actions[1].title);
        assertEquals("Song History", notification.actions[2].title);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void notificationActionsOpenTheirScreens() {
        host.launch(PlayerService.INTENT_ALARM);
        assertTrue(shown() instanceof SleepFragment);

        // The second launch builds a new activity and service on the same Host, so the singleton
        // is not reset between the two launches.
        host.launch(PlayerService.INTENT_HISTORY);
        assertTrue(shown() instanceof SongHistoryContentFragment);
    }

    @Test
    public void playButtonSendsPlayAndPauseAndFollowsTheBroadcasts() throws Exception {
        host.launch(PlayerService.ACTION_MAIN);
        Button play = view(R.id.playBtn);

        play.performClick();
        // peek leaves the intent queued, so deliver still hands it to the service.
        assertEquals(PlayerService.INTENT_PLAY, shadowOf(host.app).peekNextStartedService().getAction());
        host.deliver();
        // Buffering shows straight after delivery, since preparing takes 500 ms of looper time.
        assertEquals("Buffering...", play.getText());

        host.run(Duration.ofSeconds(1), 0);
        // One second of idling passes the 500 ms prepare, so onPrepared starts playback and the
        // play broadcast relabels the button.
        assertEquals("Pause", play.getText());

        play.performClick();
        assertEquals(PlayerService.INTENT_PAUSE, shadowOf(host.app).peekNextStartedService().getAction());
        host.deliver();
        // The stop broadcast is what turns the label back, through the receiver's last branch.
        assertEquals("Play", play.getText());
    }

    /** Opens the sleep timer as the notification's Alarm does, plays, and starts a 1 min timer. */
    Button startOneMinuteTimer() {
        // Launching with INTENT_ALARM shows SleepFragment, whose picker and timer button are then
        // found through the activity.
        host.launch(PlayerService.INTENT_ALARM);
        ((Button) view(R.id.playBtn)).performClick();
        host.deliver();
        ((NumberPicker) view(R.id.minutePicker)).setValue(1);
        Button timer = view(R.id.sleepTimerBtn);
        timer.performClick();
        return timer;
    }

    @Test
    public void sleepTimerCountsDownResumesAndStopsPlaybackAtZero() throws Exception {
        startOneMinuteTimer();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        dialog.dismiss();

        // 2.5 s of looper time lets the one-second ticks bring the countdown down to 58 s; the
        // extra half second keeps the check clear of a tick boundary.
        host.run(Duration.ofMillis(2500), 0);
        assertEquals("00:00:58", ((TextView) view(R.id.sleepTimerView)).getText());
        assertEquals(View.INVISIBLE, view(R.id.minutePicker).getVisibility());

        // Reopened, the screen shows the running countdown.
        view(R.id.alarmBtn).performClick();
        host.run(Duration.ofSeconds(1), 0);
        assertEquals("Stop", ((Button) view(R.id.sleepTimerBtn)).getText());
        assertEquals(View.VISIBLE, view(R.id.sleepTimerView).getVisibility());

        // 2.5 + 1 + 58 = 61.5 s passes the 60 s mark, so onFinish sends INTENT_PAUSE, which stops
        // playback and resets the timer screen.
        host.run(Duration.ofSeconds(58), 0);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Start", ((Button) view(R.id.sleepTimerBtn)).getText());
        assertEquals(View.VISIBLE, view(R.id.minutePicker).getVisibility());
    }

    @Test
    public void stoppedSleepTimerLeavesPlaybackOn() throws Exception {
        Button timer = startOneMinuteTimer();
        ShadowDialog.getLatestDialog().dismiss();

        timer.performClick();
        assertEquals("Start", timer.getText());
        assertEquals(View.VISIBLE, view(R.id.minutePicker).getVisibility());
        // Stopping clears the singleton's timer, so its onFinish cannot send the pause.
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());

        // 61 s passes the point where the cancelled timer would have fired, yet the player still
        // plays.
        host.run(Duration.ofSeconds(61), 0);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }
}
