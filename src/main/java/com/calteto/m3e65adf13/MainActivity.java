/*
 * Builds the main screen, points the shared ConfigSingleton at the application context and sends
 * PlayerService INTENT_START on every creation. Each button only sends an intent to PlayerService
 * or swaps the fragment in fragmentContainer. The Play label is set once from the wanted-playback
 * flag at creation; after that it changes only through audioReceiver, which is registered in
 * onResume and removed in onPause.
 */
package com.calteto.m3e65adf13;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The main screen: Alarm, Play and Song History, like the notification's actions, above the
 * fragment shown. Opened from the notification, the intent's action names the screen to show.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate, before onResume registers audioReceiver, the only other code that
     * writes its label.
     */
    Button playBtn;

    // The Play button's label follows PlayerService's broadcasts while the screen shows.
    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playBtn.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playBtn.setText("Pause");
            } else {
                // Given the filter built in onResume, only BROADCAST_AUDIO_STOP reaches this
                // branch.
                playBtn.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The settings must be there before the song history's first fetch.
        final ConfigSingleton config = ConfigSingleton.getInstance();
        // The application context outlives this activity, so getApiUrl, reconnectMedia and
        // forceStop keep working after the screen is gone.
        config.setParentContext(getApplicationContext());
        // Sent on every creation of the screen, ahead of any Play or Pause this screen can send.
        sendToService(PlayerService.INTENT_START);

        playBtn = findViewById(R.id.playBtn);
        // The label follows the wanted-playback flag, not the player, so a stream that is still
        // buffering shows Pause here rather than Buffering...
        playBtn.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time: while the stream buffers it is already true, so
                // a press sends INTENT_PAUSE.
                sendToService(config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });

        findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SleepFragment());
            }
        });

        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SongHistoryContentFragment());
            }
        });

        // Only the two notification actions pick a fragment; ACTION_MAIN or any other action
        // leaves the container empty.
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
            showFragment(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction())) {
            showFragment(new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        // onPause removes this same receiver from the same manager, so label updates arrive only
        // between onResume and onPause.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(audioReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(audioReceiver);
        super.onPause();
    }

    private void sendToService(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        // The action string alone tells PlayerService what each button asked for.
        startService(intent);
    }

    private void showFragment(Fragment fragment) {
        // replace drops whatever fragment is shown, so pressing Alarm twice gives a fresh
        // SleepFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}
