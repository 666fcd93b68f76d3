package com.ixsanor.tahaajmal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Joins the parts the way the device does: the bound AudioService, and the started intent
 * services, which Robolectric only records.
 */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the real AudioService that binding hands out, then starts the screen.
     */
    static <T extends Activity> T launch(Class<T> screen) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), service.onBind(null));
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Hands the next started playlist-manager intent to a new manager, as the system would, and
     * lets the broadcasts it sends arrive.
     */
    static Intent runNextPlaylistManagerIntent() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
            intent = shadowOf(app()).getNextStartedService();
        }
        runIntentService(intent);
        return intent;
    }

    static void runIntentService(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
