/*
 * Playback moves between Stopped, Preparing, Playing and Paused, and every change goes through
 * setState, which keeps the playlist's copy and a STATE_CHANGED broadcast in step. A play command
 * loads a playlist item, reloads a bare URL or resumes. Each load throws away the old MediaPlayer,
 * builds a new AudioPlayer and prepares it asynchronously; the prepared callback starts the sound
 * and posts the foreground notification. FocusManager pauses and resumes playback around
 * audio-focus changes, and on completion the playlist is asked for a next track before playback
 * stops. The protected hooks are where a subclass changes behaviour.
 */
package com.ixsanor.tahaajmal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, or a single source given by URL, with one MediaPlayer. Commands
 * arrive as start intents; every change of state, text, position or track goes out as a broadcast
 * that the list screens listen for.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Sent by name in EXTRA_STATE, so renaming a constant changes what receivers get.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * These extra and broadcast names are the contract with the receiving screens, and both sides
     * must use the exact same strings.
     */
    static final String EXTRA_TRACK_INDEX = "com.example.player.extra.TRACK_INDEX";
    static final String EXTRA_TRACK_NAME = "com.example.player.extra.TRACK_NAME";
    static final String EXTRA_PLAYER_TYPE = "com.example.player.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.example.player.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.example.player.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.example.player.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.example.player.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.example.player.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.example.player.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.example.player.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.example.player.broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "playback";

    /**
     * MediaPlayer that knows which operations its source allows.
     */
    static final class AudioPlayer extends MediaPlayer {
        /**
         * Fixed at construction from the item's type; a live source refuses seeks.
         */
        private final boolean live;

        AudioPlayer(boolean live) {
            this.live = live;
        }

        boolean supports(PlaybackAction action) {
            // Only the pair of a live source and SEEK_TO is refused; a non-live source allows
            // every action.
            return !(live && action == PlaybackAction.SEEK_TO);
        }
    }

    /**
     * Requests and gives up the audio focus, and reports its changes to the service hooks.
     */
    static final class FocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioService service;
        private final AudioManager audioManager;

        FocusManager(AudioService service) {
            this.service = service;
            audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        }

        boolean request(int durationHint) {
            // Focus is requested on the music stream, and only a GRANTED answer counts as success.
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a full GAIN counts as focused. Every loss, transient or duckable included, goes
            // to onFocusLost.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // The field is written before the hook is called, so the hook already sees the new
                // state.
                service.focusState = FocusState.Focused;
                service.onFocusGained();
            } else {
                service.focusState = FocusState.Unfocused;
                service.onFocusLost();
            }
        }
    }

    /**
     * Within this class it changes only through setState.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null when nothing is loaded. It is replaced by a new player on every load, never reused.
     */
    AudioPlayer audioPlayer;
    FocusState focusState = FocusState.Unfocused;
    FocusManager focusManager;
    /**
     * Where the next prepared track starts, in milliseconds.
     */
    public int startPosition;

    private Playlist playlist;
    private boolean reshuffle;
    /**
     * The playlist item now loaded, or null after loadUrl. play compares against it so the same
     * track is not reloaded.
     */
    private AudioItem currentItem;
    /**
     * Set only while a bare URL, not a playlist item, is the source; load clears it.
     */
    private String sourceUrl;
    private String trackName = "";
    private String nowPlayingText = "";
    /**
     * Takes the now-playing text only when a source finishes preparing, so during loading it still
     * shows the previous track.
     */
    private String notificationText = "";
    /**
     * True only for a pause caused by focus loss, so regaining focus resumes that pause and never
     * one the user asked for.
     */
    private boolean pausedForFocusLoss;

    /**
     * These are overridable methods, so a subclass can answer with its own strings; onStartCommand
     * compares against whatever they return.
     */
    public String getPlayAction() {
        return "com.example.player.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.example.player.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.example.player.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.example.player.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.example.player.audio.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate because looking up the system service needs the service's attached
        // context.
        focusManager = new FocusManager(this);
        // Notification channels exist from API 26 on; on earlier versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player, gives up focus and leaves the foreground before the service goes
        // away.
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognized action matches no branch, and the method just returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stop();
        else if (getSkipAction().equals(action))
            skip();
        else if (getRewindAction().equals(action))
            rewind();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    // ** Hooks that SoundboardService overrides

    protected void onSourceLoaded(String trackName, long trackDuration) {
        // The default only announces the track change. The name and duration are there for
        // overriding hooks.
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
    }

    /**
     * A bare URL has no title; it stands as the now-playing text until the source is loaded.
     */
    protected void onSourceUrl(String url) {
        setNowPlayingText(url);
    }

    protected void onErrorRecovered() {
        // After an error the state is Stopped, so this removes the foreground notification.
        updateNotification();
    }

    protected void onFocusLost() {
        if (playbackState == PlaybackState.Playing) {
            // pause(false) marks the pause as caused by focus loss, which lets onFocusGained
            // resume it later.
            pause(false);
        }
    }

    protected void onFocusGained() {
        if (pausedForFocusLoss && playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * The next track by the playlist's repeat and shuffle modes, if there is one.
     */
    protected void onPlaybackComplete() {
        // When next returns false nothing is loaded here, and onCompletion then stops the player.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            load(playlist.getCurrent());
        }
    }

    /**
     * The player type sent with the state broadcasts.
     */
    int getPlayerType() {
        // Overridable; this service reports 0.
        return 0;
    }

    /**
     * The id of this service's notification.
     */
    int getNotificationId() {
        return 1;
    }

    // ** Commands

    /**
     * Plays the track given by TRACK_INDEX, or else the current one. The track already loaded
     * resumes when paused and goes on when playing.
     */
    void play(Intent intent) {
        if (playlist != null) {
            // A missing or out-of-range TRACK_INDEX falls back to the current index, or to 0 when
            // no index is current. For example, an index of -1 with current 3 plays track 3, and
            // with current -1 it plays track 0.
            int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
            if (!playlist.isValidIndex(index)) {
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            AudioItem item = playlist.get(index);
            // Reload when a different track is asked for, or the same one after a stop. The same
            // track while Playing, Paused or Preparing falls through to the resume check below.
            if (item != null && (!AudioItem.areSame(item, currentItem) || playbackState == PlaybackState.Stopped)) {
                playlist.setCurrentIndex(index);
                load(item);
                return;
            }
        } else if (sourceUrl != null && playbackState == PlaybackState.Stopped) {
            loadSource(sourceUrl);
            return;
        }
        // Reached for the track already loaded, or for a URL source that is not stopped. Playing
        // and Preparing are left as they are.
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void pause(boolean requestedByUser) {
        if (playbackState == PlaybackState.Playing && audioPlayer != null) {
            audioPlayer.pause();
            // A user pause clears the focus-loss flag, so focus returning later will not resume
            // it.
            pausedForFocusLoss = !requestedByUser;
            setState(PlaybackState.Paused);
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            // pause(true) records this as a user pause, so regaining focus will not resume it.
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Only acts from Paused. If the intent names another index, play then loads that track
        // instead of resuming.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        // The player is released first, then focus is abandoned, then the state is changed.
        releasePlayer();
        if (focusManager != null) {
            focusManager.abandon();
        }
        focusState = FocusState.Unfocused;
        // Stopped is broadcast only on a real change, so repeated stops send no duplicate
        // broadcast, yet updateNotification always runs.
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        updateNotification();
    }

    /**
     * The next track of the playlist; without a playlist the sound is stopped.
     */
    void skip() {
        if (playlist == null) {
            stop();
        } else if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            load(playlist.getCurrent());
        }
    }

    /**
     * The previous track of the playlist; at its start, or without a playlist, back to 0.
     */
    void rewind() {
        // If previous returns false, the current track restarts by seeking to 0. That seek does
        // nothing unless the player is prepared and seekable.
        if (playlist != null && playlist.previous()) {
            load(playlist.getCurrent());
        } else {
            seekTo(0);
        }
    }

    /**
     * Loads and plays the source whose URL is the intent's data.
     */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        String name = intent.getStringExtra(EXTRA_TRACK_NAME);
        // Without a name, the URL's last path segment stands in: a URL ending /show/ep12.mp3 gives
        // ep12.mp3. It is null for a URL with no path.
        trackName = name != null ? name : Uri.parse(url).getLastPathSegment();
        // Clearing currentItem makes any later play of a playlist item count as a different track,
        // so that item is loaded.
        currentItem = null;
        sourceUrl = url;
        onSourceUrl(url);
        loadSource(url);
    }

    void seekTo(int position) {
        // isPrepared is false while Preparing or Stopped, so such seeks are dropped, not queued.
        // Live sources refuse them as well.
        if (isPrepared() && audioPlayer.supports(PlaybackAction.SEEK_TO)) {
            audioPlayer.seekTo(position);
        }
    }

    void updateFocusState() {
        // Focus is requested only when it is not already held. A refusal leaves focusState
        // unchanged, and the caller carries on either way.
        if (focusState != FocusState.Focused && focusManager != null && focusManager.request(AudioManager.AUDIOFOCUS_GAIN))
            focusState = FocusState.Focused;
    }

    // ** Loading

    private void load(AudioItem item) {
        currentItem = item;
        sourceUrl = null;
        // A null or empty title falls back to the uri as the displayed name.
        trackName = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        setNowPlayingText(trackName);
        // A live stream gets a player that refuses seeks, including the startPosition seek in
        // onPrepared.
        AudioPlayer player = preparePlayer(item.type.isLiveStream());
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.assetFolder : null;
                // Asset uris are relative to the playlist's asset folder when there is one: folder
                // music and uri a.mp3 open music/a.mp3.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // The descriptor may be closed as soon as setDataSource returns, which
                // try-with-resources does here.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd);
                }
            } else {
                player.setDataSource(item.uri);
            }
            startPreparing(player);
        } catch (IOException | RuntimeException e) {
            // Load failures go through onError, so they produce the same error broadcast and
            // Stopped state as a playback error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void loadSource(String url) {
        // A URL source always gets a player that allows seeking.
        AudioPlayer player = preparePlayer(false);
        try {
            // The context-taking overload resolves content and file uris as well as network ones.
            player.setDataSource(this, Uri.parse(url));
            startPreparing(player);
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private AudioPlayer preparePlayer(boolean live) {
        // The previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        audioPlayer = new AudioPlayer(live);
        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The player starts before onPrepared, so an override of onPrepared only reports.
        audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // startPosition is read when preparation ends, not when loading starts, and this
                // class never resets it.
                if (startPosition > 0 && audioPlayer.supports(PlaybackAction.SEEK_TO)) {
                    mediaPlayer.seekTo(startPosition);
                }
                mediaPlayer.start();
                // This anonymous listener takes the service's place as the prepared listener, so
                // the service's own onPrepared is called by hand.
                AudioService.this.onPrepared(mediaPlayer);
            }
        });
        // The service itself receives the completion, error and seek callbacks.
        audioPlayer.setOnCompletionListener(this);
        audioPlayer.setOnErrorListener(this);
        audioPlayer.setOnSeekCompleteListener(this);
        return audioPlayer;
    }

    private void startPreparing(AudioPlayer player) {
        // Preparing is broadcast before the asynchronous prepare begins, so screens can show a
        // loading state.
        setState(PlaybackState.Preparing);
        updateFocusState();
        // prepareAsync returns at once; the outcome arrives later through onPrepared or onError.
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (audioPlayer != null) {
            // Setting the field to null keeps the other methods, which check for null, away from a
            // released player.
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    private void resume() {
        updateFocusState();
        // Callers reach this only from Paused, a state set only in pause on a non-null player, so
        // audioPlayer is present here.
        audioPlayer.start();
        pausedForFocusLoss = false;
        setState(PlaybackState.Playing);
        updateNotification();
    }

    // ** Player callbacks

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called after the player has already started, by the listener installed in preparePlayer.
        setState(PlaybackState.Playing);
        // The notification text catches up with the now-playing text only now, once the source is
        // known to play.
        setNotificationText(nowPlayingText);
        updateNotification();
        onSourceLoaded(trackName, mediaPlayer.getDuration());
    }

    /**
     * When the hook starts no other track, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackComplete();
        // Stops only if the hook did not switch players. A load inside the hook replaced
        // audioPlayer, so the new track keeps going.
        if (audioPlayer == mediaPlayer) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The message names the track by formatting trackName into the audio_error string.
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error, trackName));
        sendBroadcast(intent);
        releasePlayer();
        setState(PlaybackState.Stopped);
        onErrorRecovered();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        // Reports the position the player actually reached, which can differ from the one
        // requested.
        intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        sendBroadcast(intent);
    }

    // ** State and notification

    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, updated here on every change.
            playlist.playbackState = state;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so receivers never get a null text.
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * While a track is loaded the service runs in the foreground with its notification; a stopped
     * service drops it.
     */
    void updateNotification() {
        if (playbackState == PlaybackState.Stopped) {
            // stopForeground(true) also removes the notification.
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playbackState == PlaybackState.Playing);
        if (playlist != null && playlist.ownerClassName != null) {
            // A tap opens the screen named by the playlist's ownerClassName, a class in this
            // package.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            // Request code 0 with an equal intent means each update gets back the same
            // PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag that API 31 and later
            // require.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        // Called on every update. With the same id, it replaces the shown notification with the
        // new one.
        startForeground(getNotificationId(), builder.build());
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        return intent;
    }

    // ** Queries

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A shuffled playlist gets a new play order only when a reshuffle was asked for.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && reshuffle && playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }
    }

    void setReshuffle(boolean reshuffle) {
        this.reshuffle = reshuffle;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackName() {
        return trackName;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        // Without a playlist these report sequential order and no repeat.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the new mode is dropped, and getRepeatMode keeps answering OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    int getCurrentPosition() {
        // -1 means there is no prepared player; it is not a position.
        return isPrepared() ? audioPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? audioPlayer.getDuration() : -1;
    }

    boolean isPrepared() {
        // Preparing does not count: position and duration are not valid until the player is
        // prepared.
        return audioPlayer != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the source comes over the network.
     */
    boolean isStreaming() {
        // The playlist item takes precedence over sourceUrl. Both http and https count, while
        // asset and local uris do not.
        String uri = currentItem != null ? currentItem.uri : sourceUrl;
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }
}
