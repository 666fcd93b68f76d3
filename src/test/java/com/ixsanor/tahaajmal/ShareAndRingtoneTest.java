/*
 * Runs each test on both list screens and checks two features. One is sharing a track as plain
 * text. The other is setting a track as ringtone, notification or alarm sound through
 * SetRingtoneService. Before each test, external storage is mounted and write permission granted,
 * so a sound request reaches the service unless the test takes one of those away. Context menu
 * groups pick the action (1 ringtone, 2 notification, 3 alarm, 4 share), and item ids pick the
 * track position. setSound runs the started service and returns the copied file's Uri, which read
 * then opens.
 */
package com.ixsanor.tahaajmal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Sharing a track, and setting one as ringtone, notification or alarm sound, on both list
 * screens through SetRingtoneService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareAndRingtoneTest {

    /**
     * The name pattern labels each run with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio94106.class}, {Audio94107.class}});
    }

    private final Class<? extends Activity> screen;
    private Activity activity;

    public ShareAndRingtoneTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void openScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = TestSupport.open(screen).get();
    }

    @Test
    public void shareNamesTheStationThenTheTrackWithItsTagsAndUri() {
        // With nothing playing, the toolbar share names the station.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Local Station", sharedText());

        AudioItem item = TestSupport.item(activity, 0);
        item.artist = "Artist";
        item.year = "1999";
        // Sharing track 0 from its context menu adds the artist and year in parentheses.
        TestSupport.selectContextMenuItem(activity, 0, 4);
        assertEquals("Listening to " + item.title + " (Artist, 1999)", sharedText());

        // Once a remote file is playing, the toolbar share names that track and its URI instead of
        // its tags.
        item.type = AudioItem.TrackType.REMOTE_FILE;
        item.uri = TestSupport.REMOTE_TRACK;
        activity.findViewById(R.id.play).performClick();
        TestSupport.deliverToAudioService();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + item.title + " " + TestSupport.REMOTE_TRACK, sharedText());
    }

    @Test
    public void sharingATrackThatIsNotThereShowsTheError() {
        // Group 4 is share; item id 99 is a position with no track, which brings the error toast.
        activity.onContextItemSelected(menuItem(4, 99));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultWithACopyOfTheTrack() throws Exception {
        AudioItem item = TestSupport.item(activity, 0);
        // Both arrays are indexed by group - 1, so group 1 gives the ringtone type and folder,
        // group 2 the notification ones and group 3 the alarm ones.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            TestSupport.selectContextMenuItem(activity, 0, group);
            Uri copy = setSound();
            assertEquals(copy, RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]));
            // The copy's RELATIVE_PATH must lie under the folder for its sound type.
            try (Cursor row = activity.getContentResolver().query(copy, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                row.moveToFirst();
                assertTrue(row.getString(0).startsWith(folders[group - 1]));
            }
            // The copy holds exactly the bytes of the track's asset.
            try (InputStream asset = activity.getAssets().open(item.uri)) {
                assertArrayEquals(asset.readAllBytes(), read(copy));
            }
        }
    }

    @Test
    public void aRemoteFileIsCopiedFromTheNetwork() throws Exception {
        byte[] body = "remote audio bytes".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AudioItem item = TestSupport.item(activity, 0);
            item.type = AudioItem.TrackType.REMOTE_FILE;
            item.uri = "http://localhost:" + server.getAddress().getPort() + "/bell.mp3";
            // Group 3, the alarm sound, for a remote file, whose copy must hold the bytes the
            // server sent.
            TestSupport.selectContextMenuItem(activity, 0, 3);
            assertArrayEquals(body, read(setSound()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theWriteSettingsAndStorageStepsComeFirst() throws Exception {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings app op is refused and storage permission is denied with a rationale,
        // so both steps need the user.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        // Asking for the notification sound shows the write-settings dialog first.
        TestSupport.selectContextMenuItem(activity, 0, 2);
        clickPositive(R.string.write_settings_permission_request);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK once writing settings is allowed moves on to the storage rationale
        // dialog.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        clickPositive(R.string.file_save_permission_request);
        // The storage permission is requested with request code 2, the code the grant below
        // answers.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only after the grant does the screen start the service, for the notification type.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    @Test
    public void liveStreamsMissingStorageAndPhonesWithoutTelephonyAreRefused() {
        AudioItem item = TestSupport.item(activity, 0);
        // A live stream cannot become the alarm sound, and the toast names that sound type.
        item.type = AudioItem.TrackType.LIVE_STREAM;
        TestSupport.selectContextMenuItem(activity, 0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The asset type is restored, so the refusals below come only from telephony and storage.
        item.type = AudioItem.TrackType.ASSET;

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony, the context menu has no ringtone entry.
        assertNull("no ringtone entry", TestSupport.contextMenuItem(activity, 0, 1));
        // Asking for the ringtone directly is still refused, with the wifi message.
        activity.onContextItemSelected(menuItem(1, 0));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification sound is refused, and the toast names that sound
        // type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TestSupport.selectContextMenuItem(activity, 0, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    }

    private static RoboMenuItem menuItem(int group, int itemId) {
        // The item id stands for the track position and the group for the action, as the screens
        // read them.
        RoboMenuItem item = new RoboMenuItem(itemId);
        item.setGroupId(group);
        return item;
    }

    private String sharedText() {
        // Takes the next started activity and checks that it is a plain-text SEND before returning
        // its text.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void clickPositive(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the latest dialog shows the expected message before clicking its positive button.
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Runs the SetRingtoneService intent the screen started; returns the copy its RINGTONE_SET
     * broadcast names.
     */
    private static Uri setSound() throws Exception {
        Intent intent = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        TestSupport.runIntentService(intent);
        List<Intent> broadcasts = shadowOf(TestSupport.app()).getBroadcastIntents();
        // Reads the last broadcast sent, so the service's result must be the most recent
        // broadcast.
        Intent result = broadcasts.get(broadcasts.size() - 1);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        return Uri.parse(result.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads the copy through the content resolver, the way the screen would.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
