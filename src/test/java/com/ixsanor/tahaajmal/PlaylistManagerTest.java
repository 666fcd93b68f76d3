/*
 * Drives the playlist manager services of the Audio94106 and Audio94107 screens through their
 * intents and checks what they report. Each test sends LOAD, EXPAND, SAVE or CANCEL intents,
 * either queued by a screen or built here. It then reads the results from three places: the
 * broadcasts the app sent, the status getStatus returns, and the playlist file in the app's files
 * directory. The helpers at the end do the shared work. expandIntent builds the extras an
 * expansion needs. run routes an intent to the right manager class. firstBroadcast and
 * lastBroadcast search the sent broadcasts, and startedActions drains the started-service queue.
 */
package com.ixsanor.tahaajmal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers: load, expand, save and cancel, as the Station screen drives them and
 * by their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are this prefix plus ".action.X" and broadcast names are this prefix plus
     * ".broadcast.X". The extras use the one EXTRA prefix for both managers, so the Audio94106
     * tests use it too.
     */
    private static final String MANAGER = "com.example.player.Audio94107.PlaylistManager";
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";
    /**
     * The Station manager's file in the app's files directory; the same name goes in the FILENAME
     * extra.
     */
    private static final String FILE = "Audio94107_playlist.json";

    @Test
    public void theFirstStartExpandsShowingProgressThenSavesTheList() throws Exception {
        ActivityController<Audio94107> controller = TestSupport.launch(Audio94107.class);
        Audio94107 activity = controller.get();
        // The first queued intent is the load the screen starts on first launch. It reports
        // NOT_FOUND, and the screen shows progress on the refresh item while it expands instead.
        TestSupport.runNextPlaylistManagerIntent();
        assertEquals(PlaylistStatus.NOT_FOUND.name(), lastBroadcast(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNotNull("the refresh item shows progress while expanding", refreshItem(activity).getActionView());

        // The second queued intent is that expansion. When it ends, the status is SAVED, the file
        // exists, the progress view is gone and the list holds three rows.
        TestSupport.runNextPlaylistManagerIntent();
        assertNotNull(lastBroadcast(MANAGER + ".broadcast.PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, Audio94107_PlaylistManager.getStatus(activity));
        assertTrue(new File(activity.getFilesDir(), FILE).exists());
        assertNull(refreshItem(activity).getActionView());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainAndStopSavesTheList() throws Exception {
        ActivityController<Audio94107> controller = TestSupport.open(Audio94107.class);
        Audio94107 activity = controller.get();
        new File(activity.getFilesDir(), FILE).delete();

        // Progress shows as soon as refresh is clicked, before the EXPAND intent has run; it
        // clears once that intent finishes.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem(activity).getActionView());
        Intent expand = TestSupport.runNextPlaylistManagerIntent();
        assertEquals(MANAGER + ".action.EXPAND", expand.getAction());
        assertNull(refreshItem(activity).getActionView());

        // Deleting the file again means the file read at the end can only come from the SAVE that
        // stopping the screen starts, not from the expansion's own save.
        new File(activity.getFilesDir(), FILE).delete();
        controller.pause().stop();
        assertEquals(MANAGER + ".action.SAVE", TestSupport.runNextPlaylistManagerIntent().getAction());
        assertEquals(3, new JSONObject(read(new File(activity.getFilesDir(), FILE))).getJSONArray("tracks").length());
    }

    @Test
    public void aSavedListLoadsWithinADayAndIsStaleAfter() throws Exception {
        Activity activity = TestSupport.open(Audio94107.class).get();
        File file = new File(activity.getFilesDir(), FILE);
        // Loads the file the screen already has, which is under a day old, so the status is FRESH
        // and all three tracks come back.
        run(new Intent(MANAGER + ".action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.FRESH, Audio94107_PlaylistManager.getStatus(TestSupport.app()));
        assertNotNull(lastBroadcast(MANAGER + ".broadcast.PLAYLIST_LOADED"));
        assertEquals(3, Audio94107_PlaylistManager.getCurrentPlaylist().size());

        JSONObject json = new JSONObject(read(file));
        // 25 * 3600 * 1000L is 90,000,000 ms, 25 hours back and just past one day (86,400,000 ms),
        // so the same file now loads as STALE. The L makes the product a long.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        run(new Intent(MANAGER + ".action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.STALE.name(), lastBroadcast(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The screen answers a list that was not loaded by expanding it again.
        assertTrue(startedActions().contains(MANAGER + ".action.EXPAND"));
    }

    @Test
    public void aCancelStopsTheExpansion() throws Exception {
        // An empty playlist; assertSame below shows the cancel leaves this exact object as the
        // current one.
        Playlist template = new Playlist.PlaylistBuilder("id", "name").build();
        Audio94107_PlaylistManager.setCurrentPlaylist(template);
        Audio94107_PlaylistManager manager = Robolectric.buildService(Audio94107_PlaylistManager.class).create().get();
        // The cancel comes through onStartCommand with start id 1 before the expansion is handed
        // to onHandleIntent directly, so the cancel is in place before the expansion begins.
        manager.onStartCommand(new Intent(MANAGER + ".action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent("Audio94107"));
        TestSupport.idle();
        // The ERROR broadcast carries the CANCELLED_EXPANDING status and the id of the playlist
        // being expanded.
        Intent error = firstBroadcast(MANAGER + ".broadcast.ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("id", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNull(firstBroadcast(MANAGER + ".broadcast.PLAYLIST_EXPANDED"));
        assertSame(template, Audio94107_PlaylistManager.getCurrentPlaylist());
        assertFalse(Audio94107_PlaylistManager.isLoadingOrExpanding(manager));
        // The cancel is reported once and its status stays.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio94107_PlaylistManager.getStatus(manager));
        // The first and the last ERROR broadcast must be the same intent, so any second ERROR
        // report would fail here.
        assertSame(error, lastBroadcast(MANAGER + ".broadcast.ERROR"));
    }

    @Test
    public void aSavedFileThatIsNotAPlaylistEndsInALoadingError() throws Exception {
        // Each screen has its own action prefix and file name, both derived from the screen name.
        for (String screen : new String[]{"Audio94106", "Audio94107"}) {
            String manager = "com.example.player." + screen + ".PlaylistManager";
            String file = screen + "_playlist.json";
            // Not JSON at all, then JSON with a timestamp but no tracks.
            for (String content : new String[]{"not a playlist", "{\"timestamp\": " + System.currentTimeMillis() + "}"}) {
                Files.write(new File(TestSupport.app().getFilesDir(), file).toPath(), content.getBytes(StandardCharsets.UTF_8));
                run(new Intent(manager + ".action.LOAD").putExtra(EXTRA + "FILENAME", file));
                // The message names the screen and the content, so a failure shows which of the
                // four cases broke.
                assertEquals(screen + " " + content, PlaylistStatus.ERROR_LOADING.name(),
                        lastBroadcast(manager + ".broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            }
        }
        // After both failed loads, neither manager still counts as loading or expanding.
        assertFalse(Audio94106_PlaylistManager.isLoadingOrExpanding(TestSupport.app()));
        assertFalse(Audio94107_PlaylistManager.isLoadingOrExpanding(TestSupport.app()));
    }

    @Test
    public void anEntryThatAnswers404FailsTheExpansionAndNothingIsSaved() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        // Every path answers 404 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> exchange.sendResponseHeaders(404, -1));
        server.start();
        try {
            // Set before the service is built, because StationAt's resources read this field when
            // the expansion looks up its track files.
            StationAt.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/station.pls";
            Audio94107_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
            // StationAt rather than the plain manager, so the second track entry points at the 404
            // server. Stopping the server in finally frees the port even when the expansion
            // throws.
            Robolectric.buildService(StationAt.class).create().get().onHandleIntent(expandIntent("Audio94107"));
            TestSupport.idle();
        } finally {
            server.stop(0);
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio94107_PlaylistManager.getStatus(TestSupport.app()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), lastBroadcast(MANAGER + ".broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(lastBroadcast(MANAGER + ".broadcast.PLAYLIST_EXPANDED"));
        // expandIntent asks for SAVE_AFTER_EXPANDING, yet a failed expansion leaves no file
        // behind.
        assertFalse(new File(TestSupport.app().getFilesDir(), FILE).exists());
    }

    /** The Station manager with its station playlist at another URL. */
    public static class StationAt extends Audio94107_PlaylistManager {
        /**
         * Static because Robolectric builds the service instance, so the test can only pass the
         * URL through the class.
         */
        static String url;

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // Wraps the real resources with the same assets, metrics and configuration, overriding
            // only getStringArray.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Only the track files array is replaced, by "intro.mp3" followed by the
                    // server URL; every other id goes to the real resources.
                    return id == R.array.Audio94107_track_files ? new String[]{"intro.mp3", url} : resources.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void whileTheManagerExpandsTheScreenAsksNothingAndShowsProgress() throws Exception {
        // commit writes synchronously, so the EXPANDING status is already in the manager's
        // preferences when the screen starts and reads it.
        TestSupport.app().getSharedPreferences(MANAGER, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        Audio94107 activity = TestSupport.launch(Audio94107.class).get();
        // startedActions drains every started service, and the string check catches a manager
        // action of either screen.
        assertFalse(startedActions().toString().contains("PlaylistManager"));
        assertNotNull(refreshItem(activity).getActionView());
    }

    @Test
    public void theTracksScreenManagerLoadsExpandsAndSavesByItsOwnIntents() throws Exception {
        String manager = "com.example.player.Audio94106.PlaylistManager";
        Audio94106_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio94106/list", "Tracks").build());
        // run routes this intent to the Audio94106 manager because the action names Audio94106.
        run(expandIntent("Audio94106").setAction(manager + ".action.EXPAND"));
        assertEquals("Audio94106/list", lastBroadcast(manager + ".broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNotNull(lastBroadcast(manager + ".broadcast.PLAYLIST_SAVED"));
        // Loads back the file the expansion just saved, which gives three tracks and the FRESH
        // status.
        run(new Intent(manager + ".action.LOAD").putExtra(EXTRA + "FILENAME", "Audio94106_playlist.json"));
        assertNotNull(lastBroadcast(manager + ".broadcast.PLAYLIST_LOADED"));
        assertEquals(3, Audio94106_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio94106_PlaylistManager.getStatus(TestSupport.app()));
    }

    /**
     * Resource ids are looked up by the names "<screen>_track_files", "_track_titles",
     * "_track_descriptions" and "_track_types" of type array. getIdentifier gives 0 when a name is
     * missing.
     */
    private static Intent expandIntent(String screen) {
        Context context = TestSupport.app();
        String prefix = "com.example.player." + screen + ".PlaylistManager";
        return new Intent(prefix + ".action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", context.getResources().getIdentifier(screen + "_track_files", "array", context.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier(screen + "_track_titles", "array", context.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier(screen + "_track_descriptions", "array", context.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(screen + "_track_types", "array", context.getPackageName()))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static void run(Intent intent) throws Exception {
        // Any action that does not name Audio94106 goes to the Audio94107 manager class.
        String manager = intent.getAction().contains("Audio94106") ? Audio94106_PlaylistManager.class.getName() : Audio94107_PlaylistManager.class.getName();
        TestSupport.runIntentService(intent.setClassName(TestSupport.app(), manager));
    }

    private static List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so this empties the queue and a
        // second call finds nothing.
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Returns the first broadcast with this action in send order, or null when there is none.
     */
    private static Intent firstBroadcast(String action) {
        for (Intent intent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns the most recent broadcast with this action, or null; the assertNull checks rely on
     * that null.
     */
    private static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static MenuItem refreshItem(Activity activity) {
        // While progress shows, this item's action view is non-null.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static String read(File file) throws Exception {
        // Decodes as UTF-8, the charset the tests write with.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
