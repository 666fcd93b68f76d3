/*
 * An AudioService variant for soundboard clips that supplies its own action strings, player type
 * and notification id. It leaves the base class's load, error, focus and completion hooks empty.
 * onStartCommand maps each incoming action to the matching base playback method. play restarts a
 * clip that is already playing from its beginning. onPrepared switches the state to Playing and
 * refreshes the notification. Audio focus is requested as transient with ducking, and only while
 * not already focused.
 */
package com.ixsanor.tahaajmal;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * These strings are literals that onStartCommand compares against, so a change here must be
     * repeated there.
     */
    @Override
    public final String getPlayAction() {
        return "com.ixsanor.tahaajmal.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ixsanor.tahaajmal.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ixsanor.tahaajmal.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.ixsanor.tahaajmal.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ixsanor.tahaajmal.soundboard.action.REWIND";
    }

    /**
     * Left empty: loading, errors, focus changes and completion trigger nothing extra in this
     * service.
     */
    @Override
    protected final void onSourceLoaded(String trackName, long trackDuration) {

    }

    @Override
    protected final void onSourceUrl(String url) {

    }

    @Override
    protected final void onErrorRecovered() {

    }

    @Override
    protected final void onFocusLost() {

    }

    @Override
    protected final void onFocusGained() {

    }

    @Override
    protected final void onPlaybackComplete() {

    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    final void play(Intent intent) {
        // If a clip is already playing and the player reports SEEK_TO support, it is moved back to
        // 0 before the base play, so pressing play again restarts the clip.
        if (playbackState == PlaybackState.Playing && audioPlayer != null && audioPlayer.supports(PlaybackAction.SEEK_TO))
            audioPlayer.seekTo(0);

        super.play(intent);
    }

    /**
     * Called to indicate that the media source is ready to play.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);

        // For a track named "Bell", the text becomes "Bell (" plus the localized playing string
        // plus ")".
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the strings below, does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.ixsanor.tahaajmal.soundboard.action.PLAY".equals(action))
                play(intent);
            else if ("com.ixsanor.tahaajmal.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.ixsanor.tahaajmal.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.ixsanor.tahaajmal.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.ixsanor.tahaajmal.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.ixsanor.tahaajmal.soundboard.action.URL".equals(action))
                // Load media source from the URL passed in the intent
                loadUrl(intent);
            else if ("com.ixsanor.tahaajmal.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.ixsanor.tahaajmal.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        // If the system kills the service, it is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void updateFocusState() {
        // focusState changes only when the request is granted, so a refused request is tried again
        // on the next call. With ducking focus, other audio may keep playing at lower volume.
        if (focusState != FocusState.Focused && focusManager != null && focusManager.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            focusState = FocusState.Focused;
    }
}
