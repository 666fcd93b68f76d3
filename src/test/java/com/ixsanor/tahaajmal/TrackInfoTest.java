/*
 * Runs once for each list screen. It opens the screen with its playlist, picks track info (group
 * 6) from the first row's context menu, and checks the dialog that the lookup produces. AsyncTask
 * work is held in lookups and run by runLookups, so a test can act between the progress dialog
 * appearing and the lookup finishing. Tags are added to ShadowMediaMetadataRetriever for the
 * asset's data source, and the transform set in openScreen makes the descriptor the app opens
 * match it.
 */
package com.ixsanor.tahaajmal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The track-info entry of the context menu for a file track, on both list screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * "{0}" names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio94106.class}, {Audio94107.class}});
    }

    private final Class<? extends Activity> screen;
    private final List<Runnable> lookups = new ArrayList<>();
    private Activity activity;

    public TrackInfoTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void openScreen() throws Exception {
        // The lookups run when the test says; the file descriptor of an asset is known by its
        // offset, as the tags of the asset are.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // Two openFd calls on track1.mp3 give different descriptors but the same offset, so both
        // map to "asset@<offset>" and find the same tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        activity = TestSupport.open(screen).get();
    }

    @After
    public void restoreExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void aFileTrackShowsItsTagsAndHidesEmptyFields() throws Exception {
        AudioItem item = TestSupport.item(activity, 0);
        try (AssetFileDescriptor afd = activity.getAssets().openFd(item.uri)) {
            // The source is built from descriptor, start offset and length, the same form the tags
            // are looked up under.
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Ensemble");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        }
        // The title and description come from the item, and the artist and year from the tags; the
        // album has no tag, so its heading is hidden.
        Dialog dialog = requestTrackInfo();
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("Placeholder Ensemble", text(dialog, R.id.artist_text));
        assertEquals("2017", text(dialog, R.id.year_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void anAssetThatCannotBeOpenedTakesTheErrorPath() {
        AudioItem item = TestSupport.item(activity, 0);
        // An asset name that does not exist makes opening it fail during the lookup.
        item.uri = "missing.mp3";
        Dialog dialog = requestTrackInfo();
        // The screens differ here: Audio94106 shows a toast and leaves the progress dialog as the
        // latest one, while Audio94107 still opens the info dialog with the title and the tag
        // fields hidden.
        if (screen == Audio94106.class) {
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertTrue("no info dialog opens", dialog instanceof ProgressDialog);
        } else {
            assertEquals(item.title, text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        // The lookup is not run yet, so the progress dialog is still showing.
        TestSupport.selectContextMenuItem(activity, 0, 6);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancelling before the task runs means that, once it has run, no info dialog replaces the
        // progress dialog.
        progress.cancel();
        runLookups();
        assertFalse(progress.isShowing());
        assertTrue("no info dialog follows", ShadowDialog.getLatestDialog() == progress);
    }

    /**
     * Opens the context menu's track info (group 6) for the first row and lets the lookup finish.
     * Returns the last dialog shown.
     */
    private Dialog requestTrackInfo() {
        TestSupport.selectContextMenuItem(activity, 0, 6);
        runLookups();
        return ShadowDialog.getLatestDialog();
    }

    private void runLookups() {
        // A task queued while another runs is also run before returning.
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
            TestSupport.idle();
        }
        TestSupport.idle();
    }

    /**
     * Package-private so StationTrackInfoTest reads dialog fields the same way; a missing view
     * fails with a NullPointerException.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
