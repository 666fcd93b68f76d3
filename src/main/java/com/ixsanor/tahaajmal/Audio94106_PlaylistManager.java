/*
 * Background service that loads, expands and saves a playlist, handling one intent at a time on
 * its worker thread. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND
 * rebuilds the current playlist with tracks taken from string-array resources through a
 * PlaylistBuilder, and SAVE writes the current playlist to a file; each of these reports its
 * outcome as a broadcast. Results go into the static currentPlaylist, which the next EXPAND or
 * SAVE reads, so a LOAD or setCurrentPlaylist must come first. Progress is kept as a
 * PlaylistStatus both in a field and in shared preferences, where the static queries read it.
 */
package com.ixsanor.tahaajmal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94106_PlaylistManager extends IntentService {

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio94106_PlaylistManager(){
		super("Audio94106_PlaylistManager");
	}

	/**
	 * Reads the status last written by setStatus from the same preferences file, so callers can
	 * query it without a running service; returns UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.ixsanor.tahaajmal.Audio94106.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null)
				&& (sharedPreferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Marks an active load or save on the loader as cancelled unless the status is SAVING, and
		// cancels a started or running expansion, so that work sees the cancellation.
		if ((this.status != PlaylistStatus.SAVING) &&
				(this.loader != null) &&
				(this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state =
					Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((this.expander != null) &&
				(this.expander.isStarted() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// If no actual intent (e.g. null) then we're done
		if (intent == null) {
			return;
		}

		// Act upon the action
		final String action = intent.getAction();

		// LOAD
		if (Audio94106_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {

			// Set the current status of the playlist
			this.setStatus(PlaylistStatus.LOADING);

			// Get the parameters
			final String filename = intent.getStringExtra(
					Audio94106_PlaylistManager.EXTRA_FILENAME);
			// The default maximum age is DAY_IN_MILLISECS, one day; zero or less turns off the age
			// check in loadPlaylist.
			final long maxAgeMilliseconds = intent.getLongExtra(
					Audio94106_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					DAY_IN_MILLISECS);

			// Validate and act upon the parameters
			if ((filename != null) && !"".equals(filename)) {

				// Do the actual load
				Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);

				// Only report the result if the loading wasn't cancelled
				if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) &&
						((this.expander == null) || !this.expander.isCancelled())) {

					// A null playlist keeps the status that loadPlaylist set, such as STALE or
					// NOT_FOUND, and the NOT_LOADED broadcast carries that status.
					if (playlist != null) {

						// Broadcast that we've loaded the playlist successfully
						if (playlist != null) {
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(Audio94106_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes currentPlaylist before the broadcast, so
							// receivers can read it through getCurrentPlaylist.
							Audio94106_PlaylistManager.currentPlaylist = playlist;
							notifyIntent.putExtra(
									Audio94106_PlaylistManager.EXTRA_FILENAME,
									filename);
							this.sendBroadcast(notifyIntent);
						}
					}
					else {
						// Broadcast that no playlist could be loaded
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(Audio94106_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra(Audio94106_PlaylistManager.EXTRA_STATUS,
								this.status.name());
						notifyIntent.putExtra(Audio94106_PlaylistManager.EXTRA_FILENAME, filename);
						this.sendBroadcast(notifyIntent);
					}
				}
				else {
					// Store that the loading was cancelled
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Reached when the cancelled flag is set or the loader or expander reports
					// cancellation; the expander may be left over from an earlier EXPAND handled
					// by this instance.
					this.broadcastError(filename, null);
				}
			}
			else {
				// No valid parameters at all
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				// A null or empty filename loads nothing and reports ERROR_LOADING.
				this.broadcastError(filename, null);
			}
		}

		// EXPAND
		else if (Audio94106_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {

			// Store that we started expanding
			this.setStatus(PlaylistStatus.EXPANDING);

			// Validate the playlist and parameters
			Playlist source = Audio94106_PlaylistManager.currentPlaylist;
			// EXPAND works on the playlist from the last LOAD or setCurrentPlaylist; if there is
			// none, ERROR_EXPANDING is broadcast with no playlist id.
			if (source != null) {
				String sourceId = source.id;

				// Get the parameters
				int filesResourceId = intent.getIntExtra(Audio94106_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(Audio94106_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(Audio94106_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResourceId = intent.getIntExtra(Audio94106_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio94106_PlaylistManager.EXTRA_FILENAME);
				// Saving is requested only when the flag is true and the filename is not empty;
				// savePlaylist then rejects a null filename with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(Audio94106_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				// Validate and act upon the parameters
				Playlist expanded = null;
				// A cancel that arrives before expansion starts ends here with CANCELLED_EXPANDING
				// and the source id.
				if (this.cancelled) {

					// The user pressed the stop button
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// There was an error
					this.broadcastError(null, source.id);
					return;
				}
				else if (source != null) {

					final Resources resources = this.getResources();
					if (resources != null) {

						// Build the expanded playlist
						this.expander = new Playlist.PlaylistBuilder(
								source.id, source.name);

						// The builder sits in the expander field before the build, so
						// onStartCommand and onDestroy can cancel it while addTracks runs.
						if (this.expander != null) {

							// All four resource ids must be supplied; the default 0 is not a
							// resource id, and getStringArray throws Resources.NotFoundException
							// for it.
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] types = resources.getStringArray(typesResourceId);

							//  Now combine the track info with the expansions
							final Playlist.PlaylistBuilder builder = this.expander;
							// The expanded playlist keeps the source's id, name, artist, album,
							// description and artwork; only its tracks come from the resource
							// arrays.
							builder.artist = source.artist;
							builder.album = source.album;
							builder.description = source.description;
							builder.artworkUrl = source.artworkUrl;
							expanded = builder
									.addTracks(files, titles,
											descriptions, types)
									.build();
						}
					}
				}

				// If the user cancelled the expansion, report it
				if ((this.expander != null) && this.expander.isCancelled()) {

					// Store that we were cancelled
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Cancelled, problem or no playlist found
					this.broadcastError(null, sourceId);
				}
				else if (expanded != null) {

					// Store that we finished expanding
					this.setStatus(PlaylistStatus.EXPANDED);

					// Broadcast that we've expanded the playlist successfully
					if (expanded != null) {

						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(Audio94106_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist, so a later SAVE writes
						// the expanded version.
						Audio94106_PlaylistManager.currentPlaylist = expanded;
						notifyIntent.putExtra(
								Audio94106_PlaylistManager.EXTRA_PLAYLIST_ID,
								expanded.id);
						this.sendBroadcast(notifyIntent);
					}

					// Should we save the expanded playlist?
					if (saveAfterExpanding) {

						// Do the actual saving of the expanded playlist
						this.savePlaylist(expanded, filename);
					}
				}
				else {
					// Problem or no playlist found
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Reached when the builder was not cancelled but no expanded playlist was
					// produced.
					this.broadcastError(null, sourceId);
				}
			}
			else {
				// No playlist to expand
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		}

		// SAVE
		else if (Audio94106_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {

			// Store that we started saving
			this.setStatus(PlaylistStatus.SAVING);

			// Check the parameters and do the save
			this.savePlaylist(
					Audio94106_PlaylistManager.currentPlaylist,
					intent.getStringExtra(Audio94106_PlaylistManager.EXTRA_FILENAME));
		}

		// CANCEL (handled in onStartCommand)
		else if (Audio94106_PlaylistManager.ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
	 * arrives, while onHandleIntent would see it only after the running intent finishes. The
	 * intent still goes to the superclass, which queues it for onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check for a cancel request
		if ((intent != null) && Audio94106_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {

			// Tag ourselves as cancelled
			this.cancelled = true;
			// Make it so (if we're doing anything, it will finish up gracefully)
			if (this.loader != null) {
				this.loader.state =
						Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The static queries read the stored status rather than the field, so they work from any
	 * component.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio94106_PlaylistManager.getStatus(context) ==
				PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio94106_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio94106_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * currentPlaylist is static, so it outlives any service instance and is shared with callers of
	 * these accessors.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio94106_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio94106_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.ixsanor.tahaajmal.Audio94106.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * recent enough; otherwise returns null and leaves a status that gives the reason, except that
	 * a cancelled load keeps LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

		Playlist playlist = null;

		//  Load the playlist from the file (fast operation)
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {

				// Make sure the playlist is not too old, if there is a maximum age specified at all
				final long then = System.currentTimeMillis();
				this.loader.load(this, filename);

				// A cancelled load sets no status of its own, leaving LOADING, and returns null.
				// A failed one sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// Example: with a maximum of 86400000 and a timestamp 90000000 ms before then,
					// the age 90000000 exceeds the maximum, so the status is STALE and null is
					// returned. A timestamp later than then gives a negative age and is also
					// STALE.
					final long age = then - this.loader.timestampMillis;
					if ((maxAgeMilliseconds > 0) &&
							((age < 0) || (age > maxAgeMilliseconds))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.toPlaylist(this);
						// toPlaylist can mark the loader failed, so failure is checked again; the
						// playlist is still returned in that case.
						this.setStatus(this.loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					}
				} else if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) &&
				(filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps this playlist, so a cancel request acts on this save.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);

				// Store that we saved the playlist
				this.setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was successfully saved
				final Intent notifyIntent = new Intent();
				notifyIntent.setAction(
						Audio94106_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra(
						Audio94106_PlaylistManager.EXTRA_FILENAME,
						filename);
				this.sendBroadcast(notifyIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Store that we failed
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast that there was an error
		this.broadcastError(filename, null);
	}

	/**
	 * Every error broadcast carries the current status name; the filename and playlist id are
	 * added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent notifyIntent = new Intent();
		notifyIntent.setAction(Audio94106_PlaylistManager.BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(Audio94106_PlaylistManager.EXTRA_STATUS,
				this.status.name());
		if (filename != null) {
			notifyIntent.putExtra(Audio94106_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra(Audio94106_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(notifyIntent);
	}

	/**
	 * These names are private, so senders and receivers outside this class must use the same
	 * literal strings.
	 */
	private static final String ACTION_LOAD_PLAYLIST =
			"com.example.player.Audio94106.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =
			"com.example.player.Audio94106.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
			"com.example.player.Audio94106.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.example.player.Audio94106.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.example.player.Audio94106.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME =
			"com.example.player.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.example.player.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.example.player.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 milliseconds, the default maximum age for LOAD.
	 */
	static final int DAY_IN_MILLISECS = 86400000;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * LOAD and EXPAND set this and SAVE reads it; it is shared across instances and with the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last status set; broadcasts report it, while the static queries read the copy in
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
