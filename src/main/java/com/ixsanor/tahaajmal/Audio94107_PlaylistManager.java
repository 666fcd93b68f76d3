/*
 * Runs playlist work in the background for three actions: LOAD reads a saved playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. The result lives in the static currentPlaylist and is read with
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static getStatus helpers can read it from another context. Outcomes go
 * out as broadcasts. A CANCEL intent is caught in onStartCommand, which sets flags that
 * onHandleIntent checks once its work returns.
 */
package com.ixsanor.tahaajmal;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94107_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; in this class only a successful load or expand
     * replaces it, and it is always set before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the IntentService worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio94107_PlaylistManager() {
        super("Audio94107_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads without failure or cancellation and is young
     * enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                // A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
                // onHandleIntent then reports the cancellation or the not-loaded result.
                if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    return null;
                }
                long ageMillisecs = now - this.playlistLoader.timestampMillis;
                // A maxAge of zero or less turns the age check off. Otherwise the file's timestamp
                // must lie between now minus maxAge and now. With the default of 86400000 ms, a
                // file saved 2 hours earlier (age 7200000) is FRESH, while one saved 25 hours
                // earlier is STALE. A timestamp in the future gives a negative age, which also
                // counts as STALE.
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    Playlist result = this.playlistLoader.toPlaylist(this);
                    // Building the playlist can fail on its own, so isFailed is checked again
                    // here; the built result is still returned either way.
                    setStatus(this.playlistLoader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    playlist = result;
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last wrote to the shared preferences file, from any
     * instance. It returns UNKNOWN if no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.example.player.Audio94107.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, is rejected as ERROR_SAVING with an error
     * broadcast that has no playlist id. On success the status is SAVED and PLAYLIST_SAVED carries
     * the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Writes the field and the preference together, using commit so the write is synchronous.
     * broadcastError reads the field, so setStatus must always be called before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.example.player.Audio94107.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the file name and playlist id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audio94107.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the stored status rather than a live field, so they show the last status
     * written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is mid-save is not cancelled while status is SAVING, so destroying the
        // service does not cut a save short. Otherwise a loading or saving loader is marked
        // cancelled, and a started or running expander is stopped.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.player.Audio94107.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name stops the load before any file access.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked before the result. The request is reported as
                // CANCELLED_LOADING if the service flag, the loader or a leftover expander is
                // marked cancelled, even if a playlist was loaded.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status stays FRESH, as set by loadPlaylist. The playlist is stored
                        // before the broadcast so receivers that call getCurrentPlaylist see the
                        // new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    // The status extra is STALE, NOT_FOUND or ERROR_LOADING, which tells receivers
                    // why nothing was loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.example.player.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if ("com.example.player.Audio94107.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = currentPlaylist;
                // EXPAND needs a current playlist. Without one it ends as ERROR_EXPANDING with no
                // id.
                if (existingPlaylist != null) {
                    String playlistId = existingPlaylist.id;
                    // All four ids default to 0 and all four arrays are read below, so the caller
                    // must supply valid string-array ids for each.
                    int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs the flag set and a name that is not empty. A
                    // null name still passes this test, and savePlaylist then rejects it as
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancelled request is reported here and goes no further
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the existing id and name, then takes its
                            // description, category, author and version before the resource tracks
                            // are added.
                            this.playlistExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.playlistExpander;
                                builder.description = existingPlaylist.description;
                                builder.category = existingPlaylist.category;
                                builder.author = existingPlaylist.author;
                                builder.version = existingPlaylist.version;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, since onStartCommand may cancel the expander while
                    // addTracks or build is running.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.player.Audio94107.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist or no file name, savePlaylist replaces SAVING
                // with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.player.Audio94107.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before IntentService queues it.
        // That lets CANCEL reach a load or expand that is already running. The cancelled flag is
        // only ever set to true, so it stays set for the rest of this instance's life. The CANCEL
        // intent is still passed to super and later reaches onHandleIntent, where nothing is done
        // with it.
        if (intent != null && "com.example.player.Audio94107.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
