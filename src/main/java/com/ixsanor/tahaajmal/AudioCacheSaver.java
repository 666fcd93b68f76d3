/*
 * An IntentService that receives an AudioCacheMap as a parcelable extra, writes its JSON form to
 * the named file in getFilesDir() and broadcasts SAVED or ERROR with the filename. It uses the
 * same extra keys as AudioCacheLoader, which reads the file back.
 */
package com.ixsanor.tahaajmal;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes an AudioCacheMap as JSON to a file in getFilesDir(). The text goes to a temporary file
 * first, so an interrupted save leaves the previous file intact.
 */
public class AudioCacheSaver extends IntentService {
	
	private static final String BROADCAST_SAVED = "com.ixsanor.tahaajmal.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.ixsanor.tahaajmal.AudioCacheSaver.broadcast.ERROR";
	
	private static final String EXTRA_AUDIO_CACHE = "com.ixsanor.tahaajmal.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.ixsanor.tahaajmal.extra.FILENAME";
	
	private static final String TEMP_SUFFIX = ".tmp";
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Without a filename nothing is written and nothing is broadcast.
		if ((filename == null) || (filename.length() == 0))
			return;
		final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		boolean saved = false;
		// A missing map is reported as ERROR, the same as a failed write.
		if (map != null) {
			try {
				save(map.toJson().toString(), new File(getFilesDir(), filename));
				saved = true;
			} catch (IOException e) {
				saved = false;
			}
		}
		final Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
		result.putExtra(EXTRA_FILENAME, filename);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}
	
	private static void save(String text, File file) throws IOException {
		// The temporary file sits beside the target with .tmp appended, so the rename stays within
		// one directory.
		final File temp = new File(file.getPath() + TEMP_SUFFIX);
		final FileOutputStream stream = new FileOutputStream(temp);
		boolean written = false;
		try {
			final Writer writer = new OutputStreamWriter(stream, "UTF-8");
			writer.write(text);
			writer.flush();
			// sync pushes the bytes to the storage device before the rename, so the renamed file
			// never points at data that was not yet written.
			stream.getFD().sync();
			written = true;
		} finally {
			// The writer was flushed above, and closing the stream releases the file. If writing
			// threw, the partial temp file is deleted before the exception propagates.
			stream.close();
			if (!written)
				temp.delete();
		}
		// If the rename fails, the temp file is removed and the previous file is left as it was.
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to rename " + temp + " to " + file);
		}
	}
}
