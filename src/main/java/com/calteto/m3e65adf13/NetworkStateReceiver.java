/*
 * Checks the active network itself on each broadcast and reconnects only when the network is up,
 * playback is wanted and the player is not playing, so a paused stream stays off.
 */
package com.calteto.m3e65adf13;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * When the network comes back, a stream that should play but does not is reconnected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();

        // A player that is still preparing counts as not playing, so it is replaced as well.
        if (networkInfo != null && networkInfo.isConnected() && config.getIsMusicPlaying() && !config.getMediaPlayerPlaying()) {
            config.reconnectMedia();
        }
    }
}
