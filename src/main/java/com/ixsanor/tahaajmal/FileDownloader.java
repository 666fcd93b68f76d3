/*
 * Runs one download per queued intent on the IntentService worker thread. The response is streamed
 * into a .part file beside the target, then renamed onto the target, and each stage is announced
 * by a broadcast limited to this package. Cancel intents are recorded in cancelledUris on the main
 * thread in onStartCommand. The worker checks that set before it connects and after every buffer
 * write. Every outcome clears the URI's cancel mark, and a cancel or error also deletes the .part
 * file.
 */
package com.ixsanor.tahaajmal;

import android.app.IntentService;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file per intent, in the order the intents arrive. EXTRA_OVERWRITE is not read:
 * AudioCacheService decides whether to download before starting this service, and a download
 * always replaces the file at EXTRA_TO_PATH.
 */
public class FileDownloader extends IntentService {
	
	private static final String ACTION_CANCEL = "com.ixsanor.tahaajmal.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADED = "com.ixsanor.tahaajmal.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.ixsanor.tahaajmal.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_CANCELLED = "com.ixsanor.tahaajmal.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.ixsanor.tahaajmal.FileDownloader.broadcast.ERROR";
	
	private static final String EXTRA_FROM_URI = "com.ixsanor.tahaajmal.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ixsanor.tahaajmal.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.ixsanor.tahaajmal.extra.AUTOPLAY";
	private static final String EXTRA_ACCEPT_HEADER = "com.ixsanor.tahaajmal.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixsanor.tahaajmal.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixsanor.tahaajmal.extra.ERROR_MESSAGE";
	
	/**
	 * Writing to toPath plus this suffix keeps a half-written file off the target path; song.mp3
	 * downloads into song.mp3.part.
	 */
	private static final String TEMP_SUFFIX = ".part";
	private static final int BUFFER_SIZE = 8192;
	/**
	 * Timeouts in milliseconds, 15 and 30 seconds, so a stalled server ends as an IOException
	 * error instead of blocking the worker indefinitely.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	
	// Added on the main thread by a cancel request, read by the download running or waiting on the
	// worker thread.
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must be seen while a download is running, so it cannot wait in the queue
		// behind it. The intent is still queued, and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if ((uri != null) && (uri.length() > 0)) {
				cancelledUris.add(uri);
			}
		}
		// Passing every intent on, cancel included, lets IntentService queue it as usual.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void clearCancelled(String uri) {
		cancelledUris.remove(uri);
	}
	
	private boolean isCancelled(String uri) {
		return cancelledUris.contains(uri);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
			return;
		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
		if ((uri == null) || (uri.length() == 0))
			return;
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		
		// A cancel sent while this download waited in the queue stops it before it starts.
		if (isCancelled(uri)) {
			clearCancelled(uri);
			broadcastCancelled(uri);
			return;
		}
		
		// Sent before connecting, so listeners learn of the download while the connection is
		// opened.
		final Intent downloading = new Intent(BROADCAST_DOWNLOADING);
		downloading.putExtra(EXTRA_FROM_URI, uri);
		downloading.putExtra(EXTRA_TO_PATH, toPath);
		broadcast(downloading);
		
		final File target = new File(toPath);
		final File temp = new File(toPath + TEMP_SUFFIX);
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		String error = null;
		boolean cancelled = false;
		try {
			connection = connect(uri, accept);
			final int code = connection.getResponseCode();
			// Only 200 is accepted; any other code, such as 404 or 206, becomes an error whose
			// message carries the code.
			if (code != HttpURLConnection.HTTP_OK) {
				error = "Unable to download " + uri + ": the server answered " + code;
			} else {
				// A Content-Type of "text/html; charset=utf-8" reduces to text/html, and if that
				// is in the unacceptable list the body is never written.
				final String mimeType = getMimeType(connection.getContentType());
				if ((unacceptable != null) && (mimeType.length() > 0) && containsIgnoreCase(unacceptable, mimeType)) {
					error = "Unable to download " + uri + ": the server sent " + mimeType + " instead of the file";
				} else {
					final File dir = temp.getParentFile();
					// The mkdirs result is ignored because FileOutputStream throws an IOException
					// if the folder is still missing.
					if (dir != null)
						dir.mkdirs();
					in = connection.getInputStream();
					out = new FileOutputStream(temp);
					final byte[] buffer = new byte[BUFFER_SIZE];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						// Checked after each write of up to 8192 bytes, so a cancel takes effect
						// within one buffer and leaves a partial .part file that is deleted below.
						if (isCancelled(uri)) {
							cancelled = true;
							break;
						}
					}
					// Closed before the rename so every byte is written; setting out to null keeps
					// the finally block from closing it again.
					out.close();
					out = null;
					// Also catches a cancel that came after the last write, or with an empty body.
					cancelled = cancelled || isCancelled(uri);
					if (!cancelled) {
						// rename replaces an existing file; the delete is a fallback for the
						// file systems where it does not.
						if (!temp.renameTo(target)) {
							target.delete();
							if (!temp.renameTo(target))
								error = "Unable to save " + uri + " to " + toPath;
						}
					}
				}
			}
		} catch (IOException e) {
			error = "Unable to download " + uri + ": " + describe(e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (connection != null)
				connection.disconnect();
		}
		
		// Cleared whatever the outcome, so a cancel that came too late stops no later download.
		clearCancelled(uri);
		if (cancelled) {
			// Removes the partial file so no stale .part is left beside the target.
			temp.delete();
			broadcastCancelled(uri);
		} else if (error != null) {
			temp.delete();
			broadcastError(uri, error);
		} else {
			final Intent downloaded = new Intent(BROADCAST_DOWNLOADED);
			downloaded.putExtra(EXTRA_FROM_URI, uri);
			downloaded.putExtra(EXTRA_TO_PATH, toPath);
			// The autoplay flag from the request is echoed back with the URI and path.
			downloaded.putExtra(EXTRA_AUTOPLAY, autoplay);
			broadcast(downloaded);
		}
	}
	
	/**
	 * Only builds and configures the connection; the request is sent when getResponseCode is
	 * called. A null or empty accept keeps the default Accept header.
	 */
	private static HttpURLConnection connect(String uri, String accept) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		if ((accept != null) && (accept.length() > 0))
			connection.setRequestProperty("Accept", accept);
		return connection;
	}
	
	/**
	 * Drops parameters and spaces, so " audio/mpeg ; x=y" gives audio/mpeg; a null header gives an
	 * empty string, which onHandleIntent never rejects.
	 */
	private static String getMimeType(String contentType) {
		String result = "";
		if (contentType != null) {
			final int semicolon = contentType.indexOf(';');
			result = ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim();
		}
		return result;
	}
	
	private static boolean containsIgnoreCase(ArrayList<String> list, String value) {
		for (String item : list) {
			// Entries are trimmed and lower-cased under Locale.US, so " Text/HTML" matches
			// text/html; null entries are skipped.
			if ((item != null) && item.trim().toLowerCase(Locale.US).equals(value.toLowerCase(Locale.US)))
				return true;
		}
		return false;
	}
	
	private static String describe(Exception e) {
		final String message = e.getMessage();
		// Falls back to the exception's simple class name, such as SocketTimeoutException, when it
		// has no message.
		return ((message != null) && (message.length() > 0)) ? message : e.getClass().getSimpleName();
	}
	
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Nothing more can be done with a stream that fails to close.
			}
		}
	}
	
	private void broadcastCancelled(String uri) {
		final Intent intent = new Intent(BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, uri);
		broadcast(intent);
	}
	
	private void broadcastError(String uri, String message) {
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}
	
	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
