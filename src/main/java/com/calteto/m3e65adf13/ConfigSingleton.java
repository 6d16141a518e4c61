package com.calteto.m3e65adf13;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * Holds the one MediaPlayer, the station settings and the sleep timer. PlayerService listens to
 * playback through the four listeners below.
 */
public class ConfigSingleton implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {
    private static ConfigSingleton instance;

    /**
     * Playback is wanted: true from startMedia until stopMedia, also while buffering or reconnecting.
     */
    public boolean isPlaying = false;

    private Context parentContext;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    private long countDownRemains;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) instance = new ConfigSingleton();
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        this.parentContext = context;
    }

    // The station settings come from res/values/settings.xml.
    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Prepares the stream asynchronously; onPrepared starts it and reports onPlay.
     */
    public void startMedia() {
        isPlaying = true;
        reconnectMedia();
    }

    public void stopMedia() {
        isPlaying = false;
        releaseMedia();
        if (onStopMediaListener != null) onStopMediaListener.onStop();
    }

    /**
     * Drops the current player, if any, and opens the stream again.
     */
    public void reconnectMedia() {
        releaseMedia();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        try {
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Gives up after ReconnectThread's tries: stops PlayerService.
     */
    public void forceStop() {
        parentContext.stopService(new Intent(parentContext, PlayerService.class));
    }

    private void releaseMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (onPlayMediaListener != null) onPlayMediaListener.onPlay();
    }

    // true: the error is handled, so MediaPlayer does not call onCompletion after it.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (onConnectionErrorListener != null) onConnectionErrorListener.onError();
        return true;
    }

    // A live stream only completes when it is cut.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isPlaying && onAudioCutListener != null) onAudioCutListener.onCompletion();
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        this.onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        this.onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        this.onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        this.onAudioCutListener = listener;
    }

    /**
     * The sleep timer: at zero it stops playback the way the Pause action does.
     */
    public void setCountDownTimer(long milliseconds, final Context context) {
        countDownRemains = milliseconds;
        // Assigned before start(), since start() calls onFinish at once for 0 ms.
        countDownTimer = new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                countDownRemains = 0;
                Intent intent = new Intent(context, PlayerService.class);
                intent.setAction(PlayerService.INTENT_PAUSE);
                context.startService(intent);
            }
        };
        countDownTimer.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = null;
    }
}
