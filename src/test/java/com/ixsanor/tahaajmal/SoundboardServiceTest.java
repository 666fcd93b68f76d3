/*
 * Drives SoundboardService directly through onStartCommand, with actions built from the ACTION
 * prefix, and checks the playback state, the player's position and data source, the foreground
 * notification text, audio focus and the binder. Before each test the bell URL gets a duration in
 * the shadow media player, and then the service is only created, not started or bound. Each send
 * uses a new start id and idles the main looper, so the player's prepare and start callbacks have
 * run before the assertions. Positions move only when a test advances the looper clock with
 * TestSupport.idleFor.
 */
package com.ixsanor.tahaajmal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.ixsanor.tahaajmal.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The soundboard service driven by its own start actions, over the shadow media player.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each test appends a command name such as "PLAY" or "STOP" to this prefix to form the intent
     * action.
     */
    private static final String ACTION = "com.ixsanor.tahaajmal.soundboard.action.";
    /**
     * Nothing is fetched from this address; the shadow player answers from the media info
     * registered for it in createService.
     */
    private static final Uri BELL = Uri.parse("http://localhost:8000/sounds/bell.mp3");

    private SoundboardService service;
    /**
     * Raised before every command, so each onStartCommand call carries a new id.
     */
    private int startId;

    @Before
    public void createService() {
        // Registers the bell with TRACK_MILLIS as its duration and a preparation delay of 0, so
        // preparing completes as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.app(), BELL),
                new ShadowMediaPlayer.MediaInfo(TestSupport.TRACK_MILLIS, 0));
        // create() runs only onCreate; every command arrives later through send.
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    @Test
    public void urlLoadsAndPlaysTheSourceWithItsNotificationFocusAndBinder() {
        send(new Intent(ACTION + "URL", BELL));
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.audioPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(TestSupport.app(), BELL), shadowOf(service.audioPlayer).getDataSource());
        // No EXTRA_TRACK_NAME was sent, so the notification names the track by the URL's last path
        // segment, bell.mp3, followed by the state.
        assertEquals("bell.mp3 (Playing)", notificationText());
        AudioManager audioManager = (AudioManager) TestSupport.app().getSystemService(Context.AUDIO_SERVICE);
        // The shadow audio manager keeps the last focus request; its hint shows that the service
        // asks for transient focus that allows ducking.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        // onBind returns a ServiceBinder whose serviceRef points back at this same service
        // instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(TestSupport.app(), SoundboardService.class));
        assertSame(service, binder.serviceRef.get());
    }

    @Test
    public void playRestartsWhilePlayingAndReloadsAfterStop() {
        send(new Intent(ACTION + "URL", BELL).putExtra(AudioService.EXTRA_TRACK_NAME, "Bell"));
        // Advancing the clock by 5000 ms moves the position to about 5000; the delta of 100 allows
        // for timing slack.
        TestSupport.idleFor(5000);
        assertEquals(5000, service.getCurrentPosition(), 100);
        // PLAY while already playing restarts from 0 and does not leave the position alone.
        send(ACTION + "PLAY");
        assertEquals(0, service.getCurrentPosition(), 100);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());

        send(ACTION + "STOP");
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        // After STOP, PLAY loads the last URL again, and the notification still uses the track
        // name that came with the URL.
        send(ACTION + "PLAY");
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(DataSource.toDataSource(TestSupport.app(), BELL), shadowOf(service.audioPlayer).getDataSource());
        assertEquals("Bell (Playing)", notificationText());
    }

    @Test
    public void pauseAndTheConditionalCommandsActOnlyInTheirState() {
        send(new Intent(ACTION + "URL", BELL));
        TestSupport.idleFor(3000);
        // While playing, PLAY_IF_PAUSED changes nothing, and the position stays at 3000.
        send(ACTION + "PLAY_IF_PAUSED");
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(3000, service.getCurrentPosition(), 100);

        send(ACTION + "PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertFalse(service.audioPlayer.isPlaying());
        // A second PAUSE_IF_PLAYING while paused is a no-op.
        send(ACTION + "PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Paused, service.getPlaybackState());

        send(ACTION + "PLAY_IF_PAUSED");
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.audioPlayer.isPlaying());
        assertEquals(3000, service.getCurrentPosition(), 100);
        send(ACTION + "PAUSE");
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertFalse(service.audioPlayer.isPlaying());

        send(ACTION + "STOP");
        // After STOP the player is gone, and PLAY_IF_PAUSED neither plays nor creates a new one.
        send(ACTION + "PLAY_IF_PAUSED");
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertNull(service.audioPlayer);
    }

    @Test
    public void rewindGoesBackToZeroAndSkipStops() {
        send(new Intent(ACTION + "URL", BELL));
        TestSupport.idleFor(4000);
        // REWIND seeks back to 0 and keeps playing.
        send(ACTION + "REWIND");
        assertEquals(0, service.getCurrentPosition(), 100);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());

        // SKIP ends playback as STOP does and drops the player.
        send(ACTION + "SKIP");
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertNull(service.audioPlayer);
    }

    @Test
    public void nullIntentAndUnknownActionsChangeNothing() {
        send(new Intent(ACTION + "URL", BELL));
        AudioService.AudioPlayer player = service.audioPlayer;
        // A null intent is ignored, and the answer is START_NOT_STICKY, so the system would not
        // recreate the service just to redeliver nothing.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, ++startId));
        // Both an action with another prefix and an unknown command under this prefix are ignored;
        // the same player keeps the same source.
        send("com.example.player.audio.action.STOP");
        send(ACTION + "SHUFFLE");
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertSame(player, service.audioPlayer);
        assertEquals(DataSource.toDataSource(TestSupport.app(), BELL), shadowOf(player).getDataSource());
    }

    private void send(String action) {
        send(new Intent(action));
    }

    /**
     * The looper is idled after each command so that posted callbacks and state changes have
     * landed.
     */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        TestSupport.idle();
    }

    private String notificationText() {
        // This is the notification most recently passed to startForeground; its EXTRA_TEXT carries
        // the track name and the state.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
