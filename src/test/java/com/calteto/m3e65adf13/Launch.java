/*
 * Runs the app in Robolectric for a chosen span of simulated time and reports what a user would
 * see. Host launches MainActivity with the action property's value, an optional Play click
 * follows, and then the loopers run in 100 ms steps, each paired with 100 ms of real sleep so that
 * network calls can finish. At the end, each notification's title, text, info text and action
 * titles are printed, and the decor view is drawn to a PNG.
 */
package com.calteto.m3e65adf13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host; not a test, it asserts nothing.
 * mvn -q test -Dtest=Launch -Dseconds=20 [-Daction=...INTENT_ALARM] [-Dplay]
 * -Dplay presses the Play button once the screen shows. Prints the notification and saves the
 * screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Without -Daction the launcher's ACTION_MAIN is used, which leaves the fragment container
        // empty.
        Host host = new Host().launch(System.getProperty("action", PlayerService.ACTION_MAIN));
        MainActivity activity = host.activity.get();

        if (System.getProperty("play") != null) activity.findViewById(R.id.playBtn).performClick();

        // With the default 20 s this gives 200 steps of 100 ms, each sleeping 100 ms for real, so
        // about 20 s of wall time plus the deliveries.
        host.run(Duration.ofSeconds(Long.getLong("seconds", 20)), 100);

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.get(Notification.EXTRA_TEXT)
                    + " / " + notification.extras.get(Notification.EXTRA_INFO_TEXT));
            for (Notification.Action action : notification.actions) System.out.println("  action: " + action.title);
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode lets draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
