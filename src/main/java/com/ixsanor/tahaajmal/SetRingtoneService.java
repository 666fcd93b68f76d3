/*
 * Handles each intent on the IntentService worker thread. It reads the track, asset folder and
 * sound type from the extras, inserts a media store row, streams the audio into it, makes it the
 * system default for that type, and broadcasts the result. The broadcast is limited to this app's
 * package and always carries the sound type back. It also carries either the new content URI as a
 * string or the error message.
 */
package com.ixsanor.tahaajmal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset or a remote file) into the shared ringtones, notifications or
 * alarms folder through the media store, which registers it, and makes it the default sound of
 * that type.
 * The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.example.player.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.example.player.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.example.player.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = "com.example.player.SetRingtoneService.RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = "com.example.player.SetRingtoneService.ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.example.player.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.example.player.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra defaults to TYPE_RINGTONE. The same value picks the folder and the
        // IS_ flags in copyToSharedStorage.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = copyToSharedStorage(item, folder, type);
            // Runs only after the copy has finished, so the default only ever points at a fully
            // written entry. A runtime exception here is caught below and reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            // String.valueOf turns a null message into the text "null" rather than putting a null
            // extra.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(result);
    }

    /**
     * The media store registers the copy in the shared folder of its sound type, then the track
     * is written into it.
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        ContentValues values = new ContentValues();
        // The display name is the URI's last path segment, so sounds/bell.mp3 gives bell.mp3. The
        // fallback name is used only when there is no segment.
        String name = Uri.parse(item.uri).getLastPathSegment();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name != null ? name : "sound.mp3");
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // Exactly one IS_ flag is true for each of the three known types. Any other type sets none
        // of them and still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A null from insert means the provider refused the row. It becomes an IOException, so the
        // caller reports ERROR.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store refused " + item.uri);
        }
        // The folder prefix applies only to assets; a remote item's uri is opened as given.
        String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        // Try-with-resources closes both streams, including the output stream, which finishes the
        // write into the media store entry.
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            // Copies in fixed chunks and writes only the count read each time, so the final
            // partial chunk is not padded.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return uri;
    }
}
