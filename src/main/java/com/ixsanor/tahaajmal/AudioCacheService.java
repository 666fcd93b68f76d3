/*
 * Runs as an Android service that owns the in-memory audio cache map and coordinates helper
 * services that download audio files and save or load that map on disk. Clients either bind and
 * call the public methods, or send start intents whose action selects save, load, download or
 * delete. Work goes to FileDownloader, AudioCacheSaver and AudioCacheLoader through startService.
 * Their results come back as broadcasts, which the three inner receivers turn into item state
 * changes and rebroadcast under this service's own action names. The fields loadingFile,
 * savingFile, pendingFile and loadedFile track which cache file is in flight, so switching files
 * saves the current one before loading the next.
 */
package com.ixsanor.tahaajmal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ixsanor.tahaajmal.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	
	private static final String BROADCAST_DOWNLOADING = "com.ixsanor.tahaajmal.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.ixsanor.tahaajmal.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.ixsanor.tahaajmal.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.ixsanor.tahaajmal.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_SAVED = "com.ixsanor.tahaajmal.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_LOADED = "com.ixsanor.tahaajmal.AudioCache.broadcast.LOADED";
	private static final String BROADCAST_STATUS_CHANGE = "com.ixsanor.tahaajmal.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.ixsanor.tahaajmal.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_DELETED = "com.ixsanor.tahaajmal.AudioCache.broadcast.DELETED";
	
	private static final String ACTION_START = "com.ixsanor.tahaajmal.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.ixsanor.tahaajmal.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.ixsanor.tahaajmal.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.ixsanor.tahaajmal.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.ixsanor.tahaajmal.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.ixsanor.tahaajmal.AudioCache.action.DELETE";
	
	private static final String EXTRA_AUDIO_CACHE = "com.ixsanor.tahaajmal.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.ixsanor.tahaajmal.extra.FILENAME";
	private static final String EXTRA_FROM_URI = "com.ixsanor.tahaajmal.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ixsanor.tahaajmal.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.ixsanor.tahaajmal.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "com.ixsanor.tahaajmal.extra.OVERWRITE";
	private static final String EXTRA_ACCEPT_HEADER = "com.ixsanor.tahaajmal.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixsanor.tahaajmal.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixsanor.tahaajmal.extra.ERROR_MESSAGE";
	private static final String EXTRA_FILE = "com.ixsanor.tahaajmal.extra.FILE";
	private static final String EXTRA_STATUS = "com.ixsanor.tahaajmal.extra.STATUS";
	
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	private static final String DEFAULT_CACHE_FILENAME = "com.ixsanor.tahaajmal_cache.dat";
	
	private static final String DOWNLOADER_ACTION_CANCEL = "com.ixsanor.tahaajmal.FileDownloader.action.CANCEL";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.ixsanor.tahaajmal.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.ixsanor.tahaajmal.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.ixsanor.tahaajmal.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.ixsanor.tahaajmal.FileDownloader.broadcast.ERROR";
	
	private static final String SAVER_BROADCAST_SAVED = "com.ixsanor.tahaajmal.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.ixsanor.tahaajmal.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.ixsanor.tahaajmal.AudioCacheSaver.broadcast.ERROR";
	
	private static final String LOADER_BROADCAST_LOADED = "com.ixsanor.tahaajmal.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_CANCELLED = "com.ixsanor.tahaajmal.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.ixsanor.tahaajmal.AudioCacheLoader.broadcast.ERROR";
	
	/**
	 * The three receivers are registered in onCreate and unregistered and nulled in onDestroy, so
	 * a non-null value means registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Names the cache file whose contents are in the map. It stays empty until a load finishes and
	 * is set only by the loader receiver.
	 */
	private String loadedFile = "";
	private boolean loading;
	/**
	 * Names the file handed to AudioCacheLoader that has not yet answered, or is empty when idle;
	 * repeated requests for this same name are dropped.
	 */
	private String loadingFile;
	private boolean saving;
	/**
	 * Plays the same role as loadingFile, but for AudioCacheSaver.
	 */
	private String savingFile;
	/**
	 * Names the file to load once the current save reports back, or is empty when none is waiting.
	 */
	private String pendingFile = "";
	/**
	 * The whole map is replaced by the one parcelled back from a load and set to null in
	 * onDestroy, which is why every delegating method checks for null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private StatusListener listener;
	
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Hands binding clients a ServiceBinder built around this instance, so they can call its
		// public methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		
		// EMPTY is compared by reference, so the shared sentinel is never given a listener or
		// mutated; a fresh map takes its place.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap();
		
		// Each status change in the map is rebroadcast as STATUS_CHANGE and then passed to the
		// client's listener, if one was set.
		cache.setListener(new AudioCacheStore.StatusListener() {
			@Override
			public final void onStatusChanged(final String uri,
					final CacheState state) {
				broadcastStatus(uri, state);
				if (listener != null)
					listener.onStatusChanged(uri, state);
			}
		});
		
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Registering the saver receiver also resets the save tracking, so the instance
				// starts idle.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and later the receivers are registered as not exported, so broadcasts from
		// other apps do not reach them; the NOT_EXPORTED flag exists only from that release.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		
		// The receivers are removed before the final save, so this instance never hears the result
		// of that save.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
				
		// Persists the map under the name it was loaded from. When nothing was loaded, loadedFile
		// is empty and saveCache does nothing.
		saveCache(loadedFile);

		if (cache != null)
			cache.setListener(null);
		// After this the wrappers return their defaults (an empty item, NONE, "" or false) instead
		// of touching a map.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches by action. START only brings the service up. Save and load fall back to
		// DEFAULT_CACHE_FILENAME when the name extra is missing or empty. Download and delete take
		// their uri from EXTRA_FROM_URI.
		String action = intent.getAction();
		if (!action.equals(ACTION_START)) {
			if (action.equals(ACTION_SAVE_CACHE)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if ((file == null) || (file.length() == 0))
					file = DEFAULT_CACHE_FILENAME;
				saveCache(file);
			} else if (action.equals(ACTION_LOAD_CACHE)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if ((file == null) || (file.length() == 0))
					file = DEFAULT_CACHE_FILENAME;
				loadCache(file);
			} else {
				if (!action.equals(ACTION_SET_ITEM)) {
					if (action.equals(ACTION_DOWNLOAD)) {
						final String uri = intent.getStringExtra(EXTRA_FROM_URI);
						// Both flags default to false when the extra is absent.
						final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
						final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						startDownload(uri, overwrite, autoplay);
					} else if (action.equals(ACTION_DELETE)) {
						final String uri = intent.getStringExtra(EXTRA_FROM_URI);
						deleteItem(uri);
					}
				}
			}
		}
		// NOT_STICKY means the system does not recreate the service just to continue after its
		// process is killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when clients bind again
		// later.
		return true;
	}
	
	@Override
	public final CacheItem getItem(final String uri) {
		final CacheItem res;
		if (cache != null) {
			res = cache.getItem(uri);
        } else {
			// With the map gone, a lookup yields an empty item rather than null.
			res = CacheItem.empty();
        }
		return res;
	}

	@Override
	public final String getAudioCacheDir() {
		String res = "";
		if (cache != null) {
			res = cache.getAudioCacheDir();
		} 
		return res;
	}
	
	/**
	 * Hands the whole map to AudioCacheSaver inside the intent, which requires cache to be an
	 * AudioCacheMap because of the cast. A second request for the file already being saved is
	 * ignored until the saver reports back.
	 */
	private void saveCache(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cache != null) {
				if (!filename.equals(savingFile)) {
					final Context context = this;
					Intent intent = new Intent(context, AudioCacheSaver.class);
					intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
					intent.putExtra(EXTRA_FILENAME, filename);
					saving = true;
					savingFile = filename;
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Starts AudioCacheLoader for filename; the result arrives through AudioCacheLoaderReceiver,
	 * which swaps in the loaded map. A request matching loadingFile is dropped, and loading the
	 * pending file clears pendingFile.
	 */
	final void loadCache(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cache != null) {
				if (!filename.equals(loadingFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, filename);
					loading = true;
					loadingFile = filename;
					startService(intent);
					if (filename.equals(pendingFile))
						pendingFile = "";
				}
			}
		}
	}
	
	/**
	 * Switches the service to another cache file; filename must be non-null because its length is
	 * read first. With nothing loaded, it loads directly. With the same file already loaded, it
	 * only clears any pending switch. For example, with loadedFile "a.dat" and a request for
	 * "b.dat", pendingFile becomes "b.dat" and saveCache("a.dat") sets savingFile. When the saver
	 * reports "a.dat" as saved, cancelled or failed, the saver receiver calls loadCache("b.dat").
	 */
	public final void requestCache(String filename) {
		if (filename.length() > 0) {
			if ((loadedFile == null) || (loadedFile.length() == 0)) {
				loadCache(filename);
			} else {
				if (!filename.equals(loadedFile)) {
					// The current cache is saved first; the pending file is loaded once saving ends.
					pendingFile = filename;
					saveCache(loadedFile);
				} else {
					pendingFile = "";
				}
			}
		}
	}
		
	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns true when the file is already on disk or a download was started. Returns false when
	 * the map is gone, the uri is null or empty, or CachePreferences reports no cache available.
	 */
	public final boolean startDownload(final String uri,
			final boolean overwrite, final boolean autoplay) {
		boolean result = false;
		
		if (cache != null) {
			if (uri != null) {
				if (uri.length() > 0) {
					// A stored entry is reused only while its file still exists; an entry whose
					// file is missing falls through to a fresh download.
					if (!overwrite) {
						if (cache.isStored(uri)) {
							final String filename = cache.getPath(uri);
							final File file = new File(filename);
							if (file.exists()) {
								// Marks the item READY, broadcasts ALREADY_IN_CACHE with the path
								// and autoplay flag, and returns without starting FileDownloader.
								cache.setStatus(uri, CacheState.READY);
								final Intent intent = new Intent();
								intent.setAction(BROADCAST_ALREADY_IN_CACHE);
								intent.addCategory(CATEGORY_DEFAULT);
								intent.putExtra(EXTRA_FROM_URI, uri);
								intent.putExtra(EXTRA_TO_PATH, filename);
								intent.putExtra(EXTRA_AUTOPLAY, autoplay);
								sendBroadcast(intent);
								return true;
							}
						}
					}
					if (CachePreferences.isCacheAvailable()) {
						// QUEUED is set before FileDownloader starts. The item moves on to
						// DOWNLOADING, DOWNLOADED, CANCELLED or ERROR only through
						// FileDownloaderReceiver.
						cache.setStatus(uri, CacheState.QUEUED);
						final Context context;
						context = this;
						// Creates the cache directory and any missing parents, leaving an existing
						// directory as it is.
						new File(cache.getAudioCacheDir()).mkdirs();
						// The generated name is stored in the map first, so the target path sent
						// to FileDownloader is read back from there.
						final String filename = cache.generateFileName(uri);
						cache.setPath(uri, filename);
						Intent intent = new Intent(context, FileDownloader.class);
						intent.putExtra(EXTRA_FROM_URI, uri);
						intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
						// Asks for audio content and lists text/html as unacceptable. The
						// downloader always receives overwrite as false, whatever this method was
						// given.
						intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
						intent.putExtra(EXTRA_AUTOPLAY, autoplay);
						intent.putExtra(EXTRA_OVERWRITE, false);
						ArrayList<String> mimetypes = new ArrayList<String>();
						mimetypes.add("text/html");
						intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimetypes);
						startService(intent);
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Sends a cancel intent only for a QUEUED or DOWNLOADING item. The state becomes CANCELLED
	 * later, when FileDownloader broadcasts the cancellation.
	 */
	public final void cancelDownload(String uri) {
		
		if ((cache != null) && (uri != null)) {
			if (uri.length() > 0) {
				final CacheState state = cache.getStatus(uri);
				if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
					final Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, uri);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as the item is stored and the cache is available, before the background
	 * delete finishes. It also returns true when the path is null or empty, even though nothing
	 * changes then. The outcome of the delete is reported by a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String uri) {
		
		boolean result = false;
		
		if ((cache != null) && (uri != null)) {
			if (uri.length() > 0) {
				if (CachePreferences.isCacheAvailable()) {
					if (cache.isStored(uri)) {
						result = true;
						final String path = cache.getPath(uri);
						if (path != null) {
							if (path.length() > 0) {
								final File file = new File(path);
								if (file.exists()) {
									// FileDeleteTask deletes the path in the background and calls
									// back with the result. On success the entry is kept but
									// marked incomplete and READY.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onDeleted(boolean result) {
											if (result) {
												cache.setCompleted(uri, false);
												cache.setStatus(uri, CacheState.READY);
												final Intent i = new Intent();
												i.setAction(BROADCAST_DELETED);
												i.addCategory(CATEGORY_DEFAULT);
												i.putExtra(EXTRA_FROM_URI, uri);
												i.putExtra(EXTRA_TO_PATH, path);
												sendBroadcast(i);
											} else {
												// The error message names the path, while EXTRA_FILE
												// carries the uri.
												final String message = getString(R.string.unable_to_delete_file, path);
												final Intent i = new Intent();
												i.setAction(BROADCAST_ERROR);
												i.addCategory(CATEGORY_DEFAULT);
												i.putExtra(EXTRA_ERROR_MESSAGE, message);
												i.putExtra(EXTRA_FILE, uri);
												sendBroadcast(i);
											}
										}
									}).execute(path);
								} else {
									// A file that is already gone is handled like a successful
									// delete, but no DELETED broadcast is sent.
									cache.setCompleted(uri, false);
									cache.setStatus(uri, CacheState.READY);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
		
	@Override
	public final boolean hasItem(String uri) {
		boolean result = false;
		if (cache != null)
			result = cache.hasItem(uri);
		return result;
	}

	@Override
	public final boolean isStored(String uri) {
		boolean result = false;
		if (cache != null)
			result = cache.isStored(uri);
		return result;
	}

	@Override
	public final CacheState getStatus(String uri) {
		CacheState result = CacheState.NONE;
		if (cache != null)
			result = cache.getStatus(uri);
		return result;
	}

	@Override
	public final String getPath(String uri) {
		String result = "";
		if (cache != null)
			result = cache.getPath(uri);
		return result;
	}

	@Override
	public final String getTempPath(String uri) {
		String result = "";
		if (cache != null)
			result = cache.getTempPath(uri);
		return result;
	}

	@Override
	public final void setSize(String uri, int size) {
		
		if (cache != null)
			cache.setSize(uri, size);
	}

	@Override
	public final String generateFileName(String uri) {
		String result = "";
		if (cache != null)
			result = cache.generateFileName(uri);
		return result;
	}

	@Override
	public final void setPath(String uri, String path) {
		if (cache != null)
			cache.setPath(uri, path);
	}

	@Override
	public final void setItemStatus(String uri, int size, CacheState status) {
		if (cache != null)
			cache.setItemStatus(uri, size, status);
	}
	
	@Override
	public final void setStatus(String uri, CacheState status) {
		if (cache != null)
			cache.setStatus(uri, status);
	}
	
	@Override
	public final void setCompleted(String uri, boolean completed) {
		if (cache != null)
			cache.setCompleted(uri, completed);
	}
	
	// Broadcasting:
	
	final void broadcastCancelled(String file) {
		// Reports cancellation of a save or load, keyed by file name under EXTRA_FILENAME.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends a generic error with an empty EXTRA_FILE and no message, used when the source supplied
	 * none.
	 */
	final void sendError() {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}
	
	final void broadcastStatus(final String uri, final CacheState status) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(CATEGORY_DEFAULT);
		// The state is sent as its enum constant name.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, uri);
		sendBroadcast(intent);
	}
	
	/**
	 * Turns FileDownloader broadcasts into map state changes and this service's own broadcasts;
	 * events for uris not in the map are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			// This check stands apart from the if/else chain below, so a DOWNLOADING broadcast is
			// also tested against the other actions, but matches none of them.
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0)) {
					if (cache.hasItem(uri)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(uri, CacheState.DOWNLOADING);
						// Broadcast.
						final Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_DOWNLOADING);
						messageIntent.addCategory(CATEGORY_DEFAULT);
						messageIntent.putExtra(EXTRA_FROM_URI, uri);
						messageIntent.putExtra(EXTRA_TO_PATH, path);
						sendBroadcast(messageIntent);
					}
				}
			}
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((uri != null) && (uri.length() > 0)) {
					if (cache.hasItem(uri)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						cache.setCompleted(uri, true);
						cache.setStatus(uri, CacheState.DOWNLOADED);
						// Broadcast.
						final Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_DOWNLOADED);
						messageIntent.addCategory(CATEGORY_DEFAULT);
						messageIntent.putExtra(EXTRA_FROM_URI, uri);
						messageIntent.putExtra(EXTRA_TO_PATH, path);
						messageIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
						sendBroadcast(messageIntent);
					}
				}
			} else {
				if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
					final String uri = intent.getStringExtra(EXTRA_FROM_URI);
					if ((uri != null) && (uri.length() > 0)) {
						if (cache.hasItem(uri)) {
							// Unlike the other outcomes, no message broadcast is sent here; only
							// the item state changes.
							cache.setStatus(uri, CacheState.CANCELLED);
						}
					}
				} else {
					if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
						final String uri = intent.getStringExtra(EXTRA_FROM_URI);
						if ((uri != null) && (uri.length() > 0)) {
							if (cache.hasItem(uri)) {
								cache.setStatus(uri, CacheState.ERROR);
								final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
								// A non-empty message is relayed together with the uri; otherwise
								// a generic error goes out.
								if ((error != null) && (error.length() > 0)) {
									// Broadcast.
									final Intent messageIntent = new Intent();
									messageIntent.setAction(BROADCAST_ERROR);
									messageIntent.addCategory(CATEGORY_DEFAULT);
									messageIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
									messageIntent.putExtra(EXTRA_FILE, uri);
									sendBroadcast(messageIntent);
								} else {
									sendError();
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver results only for the file in savingFile, ignoring results for other
	 * names. Each outcome clears the save tracking and then starts any pending load, so a switch
	 * goes ahead even when the save failed or was cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action)) {
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null) {
					if (file.equals(savingFile)) {
						// Broadcast.
						final Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_SAVED);
						messageIntent.addCategory(CATEGORY_DEFAULT);
						messageIntent.putExtra(EXTRA_FILENAME, file);
						sendBroadcast(messageIntent);
						saving = false;
						savingFile = "";
						if ((pendingFile != null) && (pendingFile.length() > 0)) {
							loadCache(pendingFile);
							pendingFile = "";
						}
					}
				}
			} else {
				if (SAVER_BROADCAST_CANCELLED.equals(action)) {
					final String file = intent.getStringExtra(EXTRA_FILENAME);
					if (file != null) {
						if (file.equals(savingFile)) {
							broadcastCancelled(file);
							saving = false;
							savingFile = "";
							if ((pendingFile != null) && (pendingFile.length() > 0)) {
								loadCache(pendingFile);
								pendingFile = "";
							}
						}
					}
				} else {
					if (SAVER_BROADCAST_ERROR.equals(action)) {
						final String file = intent.getStringExtra(EXTRA_FILENAME);
						if (file != null) {
							if (file.equals(savingFile)) {
								sendError();
								saving = false;
								savingFile = "";
								if ((pendingFile != null) && (pendingFile.length() > 0)) {
									loadCache(pendingFile);
									pendingFile = "";
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results only for loadingFile. On success, the map parcelled in the
	 * broadcast replaces the current one and loadedFile takes the file's name. Cancel or error
	 * leaves the previous map and loadedFile untouched.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null) {
					if (file.equals(loadingFile)) {
						loadedFile = file;
						// Requires the extra to be an AudioCacheMap. The new map gets its own
						// listener below, with the same forwarding as the one set in onCreate.
						cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
						if (file.equals(pendingFile))
							pendingFile = "";
						cache.setListener(new StatusListener() {
							@Override
							public final void onStatusChanged(final String uri,
									final CacheState status) {
								broadcastStatus(uri, status);
								if (listener != null)
									listener.onStatusChanged(uri, status);
							}
						});
						// Broadcast.
						final Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_LOADED);
						messageIntent.addCategory(CATEGORY_DEFAULT);
						messageIntent.putExtra(EXTRA_FILENAME, file);
						sendBroadcast(messageIntent);
						loading = false;
						loadingFile = "";
					}
				}
			} else {
				if (LOADER_BROADCAST_CANCELLED.equals(action)) {
					final String file = intent.getStringExtra(EXTRA_FILENAME);
					if (file != null) {
						if (file.equals(loadingFile)) {
							broadcastCancelled(file);
							loading = false;
							loadingFile = "";
						}
					}
				} else {
					if (LOADER_BROADCAST_ERROR.equals(action)) {
						final String file = intent.getStringExtra(EXTRA_FILENAME);
						if (file != null) {
							if (file.equals(loadingFile)) {
								sendError();
								loading = false;
								loadingFile = "";
							}
						}
					}
				}
			}
		}
	}
}
