/*
 * Static helpers that wire the app the way the device would. launch creates a real AudioService
 * and registers its binder, so the screen's bindService reaches it. open also registers durations
 * for the asset and URL sources with ShadowMediaPlayer and then runs the playlist manager.
 * Robolectric only records started services, so deliverToAudioService and
 * runNextPlaylistManagerIntent take them from the shadow application's queue and run them by hand.
 * Every helper idles the main looper after acting, so callbacks and broadcasts have arrived when
 * it returns.
 */
package com.ixsanor.tahaajmal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the parts the way the device does: the bound AudioService, and the started services,
 * which Robolectric only records. The media decoder is the host's part, so the sources get their
 * durations here.
 */
final class TestSupport {
    /**
     * Every registered source gets this duration, 125000 ms (2 min 5 s), with no preparation
     * delay.
     */
    static final int TRACK_MILLIS = 125000;
    /**
     * Media info is keyed by data source, so these strings only take effect when they equal what
     * the app hands to the player.
     */
    static final String REMOTE_TRACK = "http://localhost:8000/remote_track.mp3";
    static final String STREAM = "http://localhost:8000/stream";

    /**
     * Replaced on every launch; deliverToAudioService uses it, so calling that before launch fails
     * with a NullPointerException.
     */
    static AudioService service;

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Creates the real AudioService that binding hands out, then starts the screen.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), service.onBind(null));
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    /**
     * Starts the screen with its playlist in place; the Station screen gets it from its manager.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        for (String asset : new String[]{"track1.mp3", "track2.mp3", "track3.mp3", "intro.mp3"}) {
            // Assets are registered by their file descriptor source; a missing asset makes openFd
            // throw an IOException and fails the test.
            try (AssetFileDescriptor afd = app().getAssets().openFd(asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            }
        }
        for (String url : new String[]{REMOTE_TRACK, STREAM}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }
        ActivityController<T> controller = launch(screen);
        // Runs after launch because the screen's creation starts the manager; if nothing was
        // started, it returns at once.
        runPlaylistManagerIntents();
        return controller;
    }

    /**
     * Hands the AudioService intents the app started to the service, and lets the player and the
     * broadcasts run. Returns those intents.
     */
    static List<Intent> deliverToAudioService() {
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        // Drains the whole started-service queue: intents for other components are taken out and
        // dropped, not kept for later.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Start ids count 1, 2, 3 within one call and begin again at 1 on the next call.
                service.onStartCommand(intent, 0, delivered.size() + 1);
                delivered.add(intent);
            }
        }
        idle();
        return delivered;
    }

    /**
     * Hands the next started playlist-manager intent to a new manager, as the system would, and
     * lets the broadcasts it sends arrive.
     */
    static Intent runNextPlaylistManagerIntent() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Intents for services whose class name does not end in _PlaylistManager are dropped on
        // the way, and an empty queue gives null.
        while (intent != null && !intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
            intent = shadowOf(app()).getNextStartedService();
        }
        if (intent != null) {
            runIntentService(intent);
        }
        return intent;
    }

    /**
     * Runs the playlist-manager intents the app has started, and those that their answers start.
     */
    static void runPlaylistManagerIntents() throws Exception {
        // Each run may start further manager intents, so the loop repeats until the queue is
        // empty; it also drops any AudioService intents queued meanwhile.
        while (runNextPlaylistManagerIntent() != null) {
        }
    }

    /**
     * The entry of a row's context menu (a long press) in the given group.
     */
    static MenuItem contextMenuItem(Activity activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's view fills a new menu as a long press would. A row that is not laid out gives
        // a null view holder here, and a group with no entry returns null.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void selectContextMenuItem(Activity activity, int row, int group) {
        activity.onContextItemSelected(contextMenuItem(activity, row, group));
        idle();
    }

    static AudioItem item(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The item is the adapter's own object, so tests that change its fields (such as uri)
        // change what the screen acts on.
        return (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(row);
    }

    static void runIntentService(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // buildService with create runs only onCreate. onHandleIntent is protected, so it is
        // called by reflection on the test thread, not on the IntentService worker thread.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idling lets the broadcasts sent by the handler reach their receivers.
        idle();
    }
}
