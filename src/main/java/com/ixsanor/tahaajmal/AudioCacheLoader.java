/*
 * An IntentService that reads the JSON file named by EXTRA_FILENAME from the app's private files
 * directory on its worker thread, builds an AudioCacheMap from it and broadcasts the outcome. On
 * success it sends the LOADED action with the filename and the map as a parcelable extra. A read
 * or parse failure sends ERROR with only the filename. An intent without a filename produces no
 * broadcast at all.
 */
package com.ixsanor.tahaajmal;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads an AudioCacheMap from a JSON file in getFilesDir(), as written by AudioCacheSaver. A file
 * that is not there yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {
	
	private static final String BROADCAST_LOADED = "com.ixsanor.tahaajmal.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "com.ixsanor.tahaajmal.AudioCacheLoader.broadcast.ERROR";
	
	private static final String EXTRA_AUDIO_CACHE = "com.ixsanor.tahaajmal.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.ixsanor.tahaajmal.extra.FILENAME";
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an empty filename returns with no broadcast, so a listener waiting on
		// that filename hears nothing.
		if (intent == null)
			return;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		if ((filename == null) || (filename.length() == 0))
			return;
		AudioCacheMap map = null;
		final File file = new File(getFilesDir(), filename);
		try {
			// A missing index is a first run: it loads as an empty cache.
			map = file.exists() ? AudioCacheMap.fromJson(new JSONObject(read(file))) : new AudioCacheMap();
		} catch (IOException e) {
			map = null;
		} catch (JSONException e) {
			map = null;
		}
		// The filename is echoed in both outcomes, so a receiver can tell which load has finished.
		final Intent result = new Intent((map != null) ? BROADCAST_LOADED : BROADCAST_ERROR);
		result.putExtra(EXTRA_FILENAME, filename);
		if (map != null)
			result.putExtra(EXTRA_AUDIO_CACHE, map);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the broadcast inside this app.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}
	
	private static String read(File file) throws IOException {
		// Decoded as UTF-8, the same encoding AudioCacheSaver writes. The file is read in
		// 4096-char chunks until read returns -1, and the reader is closed in finally even if
		// reading throws.
		final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			final StringBuilder builder = new StringBuilder();
			final char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1)
				builder.append(buffer, 0, count);
			return builder.toString();
		} finally {
			reader.close();
		}
	}
}
