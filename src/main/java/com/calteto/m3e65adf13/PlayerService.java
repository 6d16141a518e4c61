/*
 * Runs playback as a started, unbound service that keeps one media-style notification and a
 * MediaSessionCompat in step with ConfigSingleton. onStartCommand dispatches on the intent action.
 * INTENT_START makes the service foreground, starts the updater thread and installs the playback
 * listeners. INTENT_PLAY, INTENT_PAUSE and INTENT_QUIT forward to ConfigSingleton or tear the
 * service down. The listeners from bindAudioEvents swap the notification's buttons, send local
 * broadcasts and set the session state. A Looper thread polls the NowPlaying data every 5 seconds
 * and rewrites title, text and large icon, loading bitmaps through a URL-keyed cache; every thread
 * shares one notification builder.
 */
package com.calteto.m3e65adf13;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    public static final String ACTION_MAIN = "com.calteto.m3e65adf13.player.action.main";
    /**
     * INTENT_START to INTENT_QUIT arrive in onStartCommand; INTENT_ALARM and INTENT_HISTORY are
     * actions of MainActivity intents fired from notification buttons.
     */
    public static final String INTENT_START = "com.calteto.m3e65adf13.player.intent.start";
    public static final String INTENT_PLAY = "com.calteto.m3e65adf13.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m3e65adf13.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.m3e65adf13.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.m3e65adf13.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.m3e65adf13.player.intent.history";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
     * process get them.
     */
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m3e65adf13.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m3e65adf13.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m3e65adf13.player.broadcast.audio.buffering";
    public static final String BROADCAST_UPDATE = "com.calteto.m3e65adf13.player.broadcast.update";

    /**
     * Both are built once in onCreate and reused as the first and third action of every
     * notification variant.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;
    /**
     * Shared by every notification variant: the get*Notification methods swap its actions and
     * status text, getUpdatedNotification its title, text and icon, so track info survives an
     * action swap and the reverse.
     */
    private NotificationCompat.Builder builder;
    /**
     * One ID for startForeground and every notify, so each update replaces the foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    private ConfigSingleton configSingleton;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Keyed by image URL string and consulted by getBitmapFromURL before each download.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * Updater thread; null until INTENT_START. Interrupting it is the stop signal its Runnable
     * checks on each tick.
     */
    private Thread thread = null;

    private MediaSessionCompat mSession;

    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs when the app's task is swiped away: stops media, removes the notification, stops the
     * updater and receivers, then kills the whole process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if (thread != null) thread.interrupt();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, e.g. after INTENT_QUIT already unregistered both; the catch keeps the
        // teardown going.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Must stay last: nothing after killProcess runs, and it ends every thread of the process,
        // ReconnectThread included.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        this.networkStateReceiver = new NetworkStateReceiver();
        this.phoneStateReceiver = new PhoneStateReceiver();

        // These receivers are unregistered on quit and in onTaskRemoved.
        registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(this.phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));

        this.configSingleton = ConfigSingleton.getInstance();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Routes back into onStartCommand as INTENT_QUIT; used as the MediaStyle cancel button.
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(INTENT_QUIT);
        PendingIntent pStopIntent = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmIntent = new Intent(this, MainActivity.class);
        alarmIntent.setAction(INTENT_ALARM);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All PendingIntents here use request code 0; they stay distinct because
        // Intent.filterEquals compares actions, and FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing one.
        this.alarmIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyIntent = new Intent(this, MainActivity.class);
        historyIntent.setAction(INTENT_HISTORY);
        historyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.historyIntent = PendingIntent.getActivity(this, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channel_string_id = "media_playback_channel";

        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channel_string_id, "Playback Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Its token is attached to the MediaStyle below so system media controls link to this
        // session.
        this.mSession = new MediaSessionCompat(this, "MusicService");

        this.mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        // Title and text stay empty until the updater thread fills them; actions are added later
        // by the get*Notification methods.
        this.builder = new NotificationCompat.Builder(this, channel_string_id)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(pStopIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);
        super.onCreate();
    }

    /**
     * Variant shown while stopped: the middle button sends INTENT_PLAY. Returns the shared builder
     * itself, so callers build from it at once.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(INTENT_PLAY);
        PendingIntent playIntent = PendingIntent.getService(this, 0, i, 0);

        // Without clearing, each call would append three more actions to the shared builder.
        this.builder.mActions.clear();

        return this.builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", this.alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", this.historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Same buttons as the Play variant, so another tap while buffering sends INTENT_PLAY again;
     * only the bold status text differs.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(INTENT_PLAY);
        PendingIntent playIntent = PendingIntent.getService(this, 0, i, 0);

        this.builder.mActions.clear();

        return this.builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", this.alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", this.historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Shown while playing: the middle button sends INTENT_PAUSE and the status reads Now Playing.
     */
    private synchronized NotificationCompat.Builder getPauseNotification(){
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(INTENT_PAUSE);
        PendingIntent pauseIntent = PendingIntent.getService(this, 0, i, 0);

        this.builder.mActions.clear();

        return this.builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", this.alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pauseIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", this.historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself; its only caller, updateNowPlaying, holds the lock. A null bitmap
     * from a failed download clears the large icon.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String message, Bitmap bitmap) {
        return this.builder.setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(bitmap);
    }

    // Synchronized with the get*Notification methods, so the updater thread never builds while the
    // main thread swaps the shared builder's actions.
    private synchronized void updateNowPlaying(String title, String message, Bitmap bitmap) {
        this.notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, message, bitmap).build());
    }

    /**
     * Each if tests a distinct action, so at most one branch runs per intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; then nothing runs and
        // START_STICKY is returned again.
        if (intent != null && intent.getAction() != null) {
            this.configSingleton.setParentContext(getBaseContext());

            if(intent.getAction().equals(INTENT_START)) {
                // startForeground comes first, so the service is foreground with the Play variant
                // before the updater and listeners start.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                startUpdaterThread();
                this.bindAudioEvents();
            }

            if (intent.getAction().equals(INTENT_PLAY)) {
                // Buffering is announced to local receivers and the session before startMedia, and
                // the notification switches to the buffering variant after it; the Pause variant
                // comes later from the onPlay listener.
                final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

                LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                this.mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING,
                        0L, 0).build()));

                this.configSingleton.startMedia();

                this.notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            // Only asks ConfigSingleton to stop; the notification, broadcast and session changes
            // come from the onStop listener.
            if(intent.getAction().equals(INTENT_PAUSE)) {
                this.configSingleton.stopMedia();
            }

            // Same teardown as onTaskRemoved minus the singleton reset and process kill: the
            // service stops but the process lives on.
            if(intent.getAction().equals(INTENT_QUIT)) {
                this.configSingleton.stopMedia();
                if (thread != null) thread.interrupt();
                try {
                    unregisterReceiver(networkStateReceiver);
                    unregisterReceiver(phoneStateReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopForeground(true);
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * Installs ConfigSingleton callbacks on each INTENT_START; they turn media events into
     * notification, local broadcast and session updates.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();

        this.configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());

                // false keeps the Play notification shown while the service leaves foreground
                // state.
                stopForeground(false);

                LocalBroadcastManager.getInstance(PlayerService.this.getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_STOPPED,
                        0L, 0).build()));
            }
        });

        this.configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(PlayerService.this.getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_PLAYING,
                        0L, 0).build()));
            }
        });

        this.configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // Only the notification and foreground state change here; no broadcast or session
                // update is sent.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        this.configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                // Receivers see buffering while a new ReconnectThread retries every 5 seconds;
                // each cut starts its own thread.
                LocalBroadcastManager.getInstance(PlayerService.this.getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                ReconnectThread reconnect = new ReconnectThread(configSingleton);
                reconnect.start();
            }
        });
    }

    /**
     * The poll runs on its own thread with a Looper, so network calls stay off the main thread;
     * the Handler binds to this Looper and runs the Runnable here, first 5 seconds after start and
     * then every 5 seconds.
     */
    private void startUpdaterThread() {
        thread = new Thread()
        {
            @Override
            public void run() {
                Looper.prepare();

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An interrupted updater (quit) posts nothing more and ends its Looper.
                        if(thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        // When not playing, title and text are blanked and the logo image is shown
                        // instead.
                        if(configSingleton.isPlaying) {
                            JSONObject nowplaying = APIManager.getDataFromServer("NowPlaying");

                            // A null response skips this tick and keeps the current notification.
                            if(nowplaying != null) {
                                try {
                                    final JSONObject track = nowplaying.getJSONObject("current_track");

                                    final String artist;
                                    final String title;
                                    // A missing key throws JSONException, caught below; the tick
                                    // is skipped and the next one is still scheduled.
                                    final String fullTitle = track.getString("title");

                                    // Titles come as "Artist - Title"
                                    if(!fullTitle.contains(" - ")) {
                                        title = fullTitle;
                                        artist = "";
                                    } else {
                                        // Examples: "A - B" gives artist A, title B; "A - B - C"
                                        // gives artist A, title B and drops C; "A - " splits to
                                        // [A] because trailing empty strings are dropped, so title
                                        // A, artist empty; " - " alone splits to an empty array,
                                        // so both are empty.
                                        String[] arr = fullTitle.split(" - ");

                                        if(arr.length == 0) {
                                            title = "";
                                            artist = "";
                                        } else if (arr.length == 1) {
                                            title = arr[0];
                                            artist = "";
                                        } else {
                                            title = arr[1];
                                            artist = arr[0];
                                        }
                                    }

                                    // Track artwork is used only when getLive() is true and
                                    // getArtwork() is set and not "none"; otherwise the logo URL
                                    // is loaded.
                                    if(configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(track.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager.getInstance(PlayerService.this.getApplicationContext()).sendBroadcast(new Intent(PlayerService.BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // An interrupt is seen only when the Runnable runs, so the Looper quits up
                        // to 5 seconds after it.
                        if(!thread.isInterrupted()) handler.postDelayed(this, 5000);
                        else Looper.myLooper().quit();
                    }
                }, 5000);

                Looper.loop();
            }
        };

        thread.start();
    }

    /**
     * Returns the cached bitmap for a URL or downloads and decodes it, caching the result. It runs
     * on the updater thread; on the main thread the network call would throw
     * NetworkOnMainThreadException.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        try {
            Bitmap cacheBitmap = cache.get(strURL);

            if(cacheBitmap != null) {
                return cacheBitmap;
            } else {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();
                cache.put(strURL, bitmap);
                return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On IOException nothing is cached, so the next tick tries the download again.
            return null;
        }
    }
}
