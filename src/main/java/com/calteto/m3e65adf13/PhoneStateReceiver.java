/*
 * Reads the call state extra; for ringing or off-hook while playback is wanted it calls stopMedia,
 * which also fires the stop listener. Idle, a missing extra or a stopped stream changes nothing.
 */
package com.calteto.m3e65adf13;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * A ringing or taken call stops playback.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();

        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.getIsMusicPlaying()) {
            config.stopMedia();
        }
    }
}
