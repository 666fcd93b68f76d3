/*
 * Launches each list screen through TestSupport.launch, with the real AudioService bound, and
 * reads the RecyclerView rows as they were rendered. It prints the rows with the toolbar title and
 * writes a PNG of the window under target/. The fixed qualifiers and the native graphics mode give
 * the views a real size, so the rows lay out and the bitmap has content. Audio94107 gets its
 * playlist from a playlist-manager IntentService: the test runs the LOAD intent, then the EXPAND
 * intent that follows it, before the rows exist.
 */
package com.ixsanor.tahaajmal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts each launcher screen as the app does and prints what it shows; the README's start
 * command. A screenshot of each goes to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void audio94106ShowsItsThreeTracks() throws Exception {
        Activity activity = TestSupport.launch(Audio94106.class).get();
        assertEquals(Arrays.asList("Morning Light", "Quiet Harbour", "Evening Road"), show(activity));
    }

    @Test
    public void audio94107ExpandsItsPlaylistThroughTheManager() throws Exception {
        Activity activity = TestSupport.launch(Audio94107.class).get();
        // Robolectric only records started services, so each playlist-manager intent is run by
        // hand, in the order the app started them.
        Intent load = TestSupport.runNextPlaylistManagerIntent();
        assertEquals("com.example.player.Audio94107.PlaylistManager.action.LOAD", load.getAction());
        Intent expand = TestSupport.runNextPlaylistManagerIntent();
        assertEquals("com.example.player.Audio94107.PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(Arrays.asList("Station Intro", "Remote Track", "Local Station Live"), show(activity));
    }

    /**
     * Prints the toolbar title and the rows, saves a screenshot and returns the row titles.
     */
    private static List<String> show(Activity activity) throws Exception {
        // Idling first finishes pending adapter updates and layout, so the children read below are
        // the final rows.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only the children attached to the RecyclerView are read, so rows that do not fit in the
        // 640dp-high window would be missing from the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        System.out.println(activity.getClass().getSimpleName() + ": " + toolbar.getTitle());
        for (String row : rows) {
            System.out.println("  " + row);
        }
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist, or
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
        // Any screen other than Audio94106 is checked against Audio94107's title string.
        assertEquals(RuntimeEnvironment.getApplication().getString(
                activity instanceof Audio94106 ? R.string.Audio94106_activity_title : R.string.Audio94107_activity_title),
                toolbar.getTitle());
        return rows;
    }
}
