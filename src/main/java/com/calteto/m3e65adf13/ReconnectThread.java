/*
 * Retries the media connection on its own Looper thread. Every 5 seconds it stops if the player is
 * playing, or else calls reconnectMedia, up to five times. On the sixth tick, about 30 seconds in,
 * it stops and force-stops the media and quits.
 */
package com.calteto.m3e65adf13;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton _config) {
        this.config = _config;
    }

    @Override
    public void run() {
        Looper.prepare();

        final int[] timesTried = {0};

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                if(!config.getMediaPlayerPlaying() && (timesTried[0] > 4)) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }

                // isInterrupted() here is this thread's, the same one Thread.currentThread()
                // interrupted above, since the Handler runs on it.
                if(!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0] += 1;

                    config.reconnectMedia();

                    handler.postDelayed(this, 5000);
                }

                // Playing again or given up: the Looper ends, and with it the thread.
                if(isInterrupted()) Looper.myLooper().quit();
            }
        }, 5000);

        Looper.loop();
    }
}
