/*
 * Runs the same playback checks on both list screens, Audio94106 and Audio94107, through a
 * parameterized Robolectric runner. Each test opens the screen with TestSupport and reads the
 * running AudioService from it. Taps and clicks go to views, and the intents they send are then
 * delivered to that service. The tests check the service state, the on-screen controls, toasts,
 * saved mode preferences and the foreground notification, and advance the main looper clock with
 * idleFor for timing checks.
 */
package com.ixsanor.tahaajmal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsanor.tahaajmal.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Both list screens as players over the real AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The name pattern puts the screen class into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio94106.class}, {Audio94107.class}});
    }

    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService service;

    public PlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void openScreen() throws Exception {
        // The service is read from TestSupport only after the screen is opened.
        controller = TestSupport.open(screen);
        activity = controller.get();
        service = TestSupport.service;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        List<Intent> sent = tapRow(1);
        // The last intent delivered must be the service's play action, carrying row index 1.
        Intent play = sent.get(sent.size() - 1);
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(rowTitle(1), text(R.id.track_title));
        // The total time shows the track length in m:ss, here 125 s.
        assertEquals("2:05", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));

        // After 3.5 s of looper time, the clock shows whole seconds, 0:03, and the seek bar must
        // be within 1000 ms of 3000.
        TestSupport.idleFor(3500);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertTrue(visible(R.id.play));
        View time = activity.findViewById(R.id.time_current);
        boolean hidden = false;
        // Samples four half-second steps because the blink phase is not known; any INVISIBLE
        // moment counts.
        for (int tick = 0; tick < 4; tick++) {
            TestSupport.idleFor(500);
            hidden |= time.getVisibility() == View.INVISIBLE;
        }
        assertTrue("the time blinks while paused", hidden);

        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        // Resuming must leave the time label visible even if the blink had hidden it.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(rowTitle(0), service.getNowPlayingText());
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheTitle() {
        tapRow(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        // The stop intent from the menu must be delivered by hand before the state is checked.
        TestSupport.deliverToAudioService();
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOnThisPlaylist() {
        tapRow(0);
        click(R.id.next);
        assertEquals(rowTitle(1), service.getCurrentItem().title);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(rowTitle(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(rowTitle(0), service.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousMoveTheListWhenTheServicePlaysAnotherPlaylist() {
        // With a different playlist in the service, next and previous move the selection in this
        // screen's list, and nothing plays.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isSelected());
        click(R.id.prev);
        assertTrue(row(0).isSelected());
        assertFalse(row(1).isSelected());
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void theEndOfTheLastTrackWrapsWhenAllTracksRepeat() {
        // One tap turns on one-track repeat, as the shuffle test below shows, so a second tap is
        // expected to reach all-tracks repeat.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        int last = list().getAdapter().getItemCount() - 1;
        tapRow(last);
        // Idling one second past the track length lets the last track end, and repeat-all wraps
        // playback to row 0.
        TestSupport.idleFor(TestSupport.TRACK_MILLIS + 1000);
        assertEquals(rowTitle(0), service.getCurrentItem().title);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertTrue(row(0).isSelected());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the seek listener as a user drag (fromUser true) to 30 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        TestSupport.idle();
        // Allows 100 ms for the position to advance while idling.
        assertEquals(30000, service.getCurrentPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesIndicatorsAndMenus() {
        // Records the indicator's colour before toggling, to check that it changes.
        int offColour = colour(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTrue(offColour != colour(R.id.indicator_shuffle));

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        // Both active indicators share the same colour.
        assertEquals(colour(R.id.indicator_shuffle), colour(R.id.indicator_repeat));

        // Menu items set the modes directly. onPrepareOptionsMenu is then called by hand, so the
        // check marks reflect the saved values.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void aSavedShuffleModeShufflesTheTracksOfANewScreen() throws Exception {
        // commit writes synchronously, so the fresh screen opened next can read the shuffle mode.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        controller = TestSupport.open(screen);
        activity = controller.get();
        service = TestSupport.service;
        int last = list().getAdapter().getItemCount() - 1;
        tapRow(last);
        Set<String> played = new HashSet<>();
        played.add(service.getCurrentItem().title);
        // Starts at the last row and presses next last times; every track must come up exactly
        // once.
        for (int track = 0; track < last; track++) {
            click(R.id.next);
            played.add(service.getCurrentItem().title);
        }
        // In list order nothing follows the last track; a drawn order starts at it and plays all.
        assertEquals(last + 1, played.size());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // Nothing has played yet, so the toast reports no current track.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingKeepsTheNowPlayingTitle() throws Exception {
        tapRow(1);
        String title = text(R.id.track_title);
        // recreate destroys and rebuilds the activity. The playlist manager intents it starts are
        // run so the new instance can show the title.
        controller.recreate();
        activity = controller.get();
        TestSupport.runPlaylistManagerIntents();
        assertEquals(title, text(R.id.track_title));
        assertEquals(rowTitle(1), title);
    }

    @Test
    public void playingShowsTheNotificationAndTakesTheAudioFocus() {
        tapRow(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(rowTitle(0), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Playback must request AUDIOFOCUS_GAIN, and the service must record that it holds focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        assertEquals(FocusState.Focused, service.focusState);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // The row must be laid out: a position without a view holder returns null here and throws.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    private List<Intent> tapRow(int index) {
        row(index).performClick();
        // Returns the intents the tap delivered to the service, the play request being the last.
        return TestSupport.deliverToAudioService();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.deliverToAudioService();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int colour(int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private android.content.SharedPreferences modes() {
        // PLAYLIST_MODE and REPEAT_MODE are stored in this private preference file.
        return activity.getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
    }
}
