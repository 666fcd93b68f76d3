/*
 * Holds an ordered track list with a current position, and works out which track comes next under
 * sequential or shuffled play and the three repeat modes. PlaylistBuilder builds a Playlist from
 * string arrays. It expands .pls and .m3u entries into the tracks they list by reading assets or
 * HTTP URLs. build() then copies its fields into a new instance under the Playlist class lock, the
 * same lock sync() takes. PlaylistLoader writes a playlist to a JSON file in the files folder and
 * reads it back, and toPlaylist passes through a builder again. Both helper classes keep a
 * volatile state field that another thread can set to cancel.
 */
package com.ixsanor.tahaajmal;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index. Shuffle keeps the list order and plays through a
 * separate random order; repeat decides what follows the last track.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * A finished track repeats under ONE_TRACK; a manual step always moves on.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The id is what isSameAs and matches compare. The other descriptive fields are only carried
     * through build(), save and toPlaylist here.
     */
    String id;
    String name;
    String description;
    String artist;
    String album;
    String artworkUrl;
    String category;
    String author;
    String version;
    String assetFolder;
    String ownerClassName;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither build() nor save writes this field, so every newly built or loaded playlist starts
     * Stopped.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction. build() passes in its own copy, so tracks added to the builder later
     * never reach a playlist already built.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;
    /**
     * Positions into items in play order. It is used only in SHUFFLE mode, and playOrder redraws
     * it whenever its size differs from the track count.
     */
    private List<Integer> shuffleOrder = new ArrayList<>();

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Playlists are built on the managers' worker threads and read on the main thread. build() and
     * this method take the same lock, so a reader that calls sync() first sees every field the
     * builder wrote.
     */
    static synchronized void sync() {
    }

    /**
     * True when a track-type entry names a playlist (.pls or .m3u) that has to be expanded.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks the types array and checks a file name only where the files array reaches that
        // index, so a shorter files array never throws here.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.fromResourceName(types[i]) == AudioItem.TrackType.PLAYLIST
                    || (i < files.length && isPlaylistFile(files[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String uri) {
        // Lower-casing with a fixed locale makes the extension test case-insensitive, so
        // STATION.PLS also counts.
        String path = uri.toLowerCase(Locale.US);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    int size() {
        return items.size();
    }

    AudioItem get(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrent() {
        return get(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any invalid index, such as 7 in a five-track list, clears the current track instead of
        // being kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 guard stops "no current track" from matching an argument of -1.
        return index != -1 && index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        // Returns the first match, so with duplicates the earliest index wins. Returns -1 when
        // nothing matches.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so a null argument never matches. The first match
            // wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, possibly another copy or another version of it: the ids are equal.
     */
    boolean isSameAs(Playlist other) {
        // A null id never matches, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        // Equal ids and sizes are required before tracks are compared. Two lists with identical
        // tracks but different ids do not match.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || size() != ((Playlist) other).size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when both play their tracks in the same order.
     */
    boolean hasSameOrder(Playlist other) {
        // A sequential order is always 0..n-1, so two sequential playlists of equal size compare
        // equal. In SHUFFLE mode this call may draw a new order as a side effect.
        return other != null && playOrder().equals(other.playOrder());
    }

    /**
     * Draws a new random play order that starts at the current track.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the shuffle and put back at the front. With four
            // tracks and current index 2, the order might become [2, 0, 3, 1].
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With no current track nothing is put in front, and all indexes are shuffled.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * A shuffled playlist that has no order drawn for its tracks, however its mode was set, draws
     * one here.
     */
    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // A size mismatch covers both an order never drawn (empty) and a track list whose size
            // has changed since.
            if (shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new identity order is built on every call; nothing is cached in sequential mode.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track that follows in play order. Returns false, leaving the index alone, at the
     * end of the list unless every track repeats.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one needs a valid current track. Without one, the call falls through to normal
        // advancing.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1, so position becomes 0 and play starts at the
        // first track in order. For order [2, 0, 3, 1] with current track 3, position is 3 and the
        // next track is 1.
        int position = order.indexOf(currentIndex) + 1;
        // From track 1 in [2, 0, 3, 1], position becomes 4. Under ALL_TRACKS it wraps to track 2;
        // otherwise the call returns false.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track before in play order; from the first track only when every track
     * repeats.
     */
    boolean previous() {
        // Unlike next, ONE_TRACK does not hold the track here, and an empty list is only caught in
        // the wrap-around branch.
        List<Integer> order = playOrder();
        // With no current track, position is -2, which is handled like stepping back from the
        // first track: under ALL_TRACKS it lands on the last track in order.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Collects the fields and tracks of a playlist. addTracks expands playlist entries, reading
     * the .pls or .m3u file from the assets or from the network, so it runs on a worker thread and
     * can be cancelled from another one.
     */
    public static class PlaylistBuilder {
        /**
         * RUNNING lasts while a single playlist entry is being read, and FINISHED is set by
         * build(). After a cancel, addTracks and build() check before changing state, so CANCELLED
         * stays; only the opening assignment in addTracks overwrites it.
         */
        private enum State { IDLE, STARTED, RUNNING, FINISHED, CANCELLED }

        String id;
        String name;
        String description;
        String artist;
        String album;
        String artworkUrl;
        String category;
        String author;
        String version;
        String assetFolder;
        String ownerClassName;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() is called from a different thread than the one running
         * addTracks.
         */
        private volatile State state = State.IDLE;
        /**
         * Set by any entry that fails and never cleared, so one bad entry makes every later
         * build() of this builder return null.
         */
        private boolean failed;

        PlaylistBuilder(Context owner) {
            // Only the owner's class name is kept, not the Context itself.
            ownerClassName = owner.getClass().getName();
        }

        /**
         * Used by toPlaylist; ownerClassName stays null unless it is set afterwards.
         */
        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the four arrays, without expanding playlist entries.
         */
        PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The loop runs over files, so titles, descriptions and types must be at least as
            // long, or the array lookup throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.fromResourceName(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each playlist entry by the tracks it lists. An entry that
         * cannot be read fails the expansion: build() then gives no playlist. Stops early once
         * cancelled.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Overwrites any earlier state, including a CANCELLED set before this call.
            state = State.STARTED;
            // Cancellation is checked before each entry. An entry already being read is cut short
            // inside readEntries.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromResourceName(types[i]);
                // Either the PLAYLIST type or a .pls or .m3u extension is enough to expand an
                // entry.
                if (type == AudioItem.TrackType.PLAYLIST || isPlaylistFile(files[i])) {
                    state = State.RUNNING;
                    try {
                        items.addAll(readEntries(files[i], descriptions[i]));
                    } catch (IOException e) {
                        // The error is logged and the loop goes on to the next entry. Later tracks
                        // are still collected, even though build() will refuse the result.
                        e.printStackTrace();
                        failed = true;
                    }
                    // Going back to STARTED only when not cancelled keeps a cancel made during the
                    // read visible to the loop test.
                    if (!isCancelled()) {
                        state = State.STARTED;
                    }
                } else {
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                }
            }
            return this;
        }

        private List<AudioItem> readEntries(String uri, String description) throws IOException {
            List<String> lines = new ArrayList<>();
            HttpURLConnection connection = null;
            InputStream in;
            // Only the http and https prefixes are fetched over the network. Anything else is
            // opened as an asset.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                in = connection.getInputStream();
            } else {
                // A null or empty assetFolder means the uri is used as the asset path on its own.
                String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                in = AndromoApplication.getContext().getAssets().open(path);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                // A cancel stops reading mid-file, but the lines read so far are still parsed and
                // returned.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    lines.add(line.trim());
                }
            } finally {
                // The try-with-resources closes the reader and its stream first; disconnect then
                // releases the HTTP connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The format is chosen by content, not extension. Any line that is exactly [playlist]
            // after trimming selects .pls, and everything else is read as .m3u.
            return lines.contains("[playlist]") ? parsePls(lines, description) : parseM3u(lines, description);
        }

        /**
         * .pls: FileN= gives the URL, TitleN= its title.
         */
        private static List<AudioItem> parsePls(List<String> lines, String description) {
            List<AudioItem> entries = new ArrayList<>();
            for (String line : lines) {
                // Lines are already trimmed. The File prefix matches without regard to case and
                // needs at least one character before '='. For File2=<url>, the number is "2" and
                // the URL is everything after the first '='.
                if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
                    String number = line.substring(4, line.indexOf('='));
                    String title = "";
                    for (String other : lines) {
                        // Compares "Title", the number and '=' in full, a length of
                        // number.length()+6, so Title2= never matches Title21=. The last matching
                        // line wins, and with no Title line the title stays empty.
                        if (other.regionMatches(true, 0, "Title" + number + "=", 0, number.length() + 6)) {
                            title = other.substring(number.length() + 6);
                        }
                    }
                    entries.add(entry(line.substring(line.indexOf('=') + 1), title, description));
                }
            }
            return entries;
        }

        /**
         * .m3u: each URL line, with the title of the #EXTINF line before it.
         */
        private static List<AudioItem> parseM3u(List<String> lines, String description) {
            List<AudioItem> entries = new ArrayList<>();
            String title = "";
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    // The title is whatever follows the first comma, so #EXTINF:-1,Song gives
                    // Song. A line with no comma clears the title.
                    title = line.indexOf(',') != -1 ? line.substring(line.indexOf(',') + 1) : "";
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(entry(line, title, description));
                    title = "";
                }
            }
            return entries;
        }

        /**
         * A URL that names an audio file is a remote file; any other URL is a live stream.
         */
        private static AudioItem entry(String url, String title, String description) {
            String path = url.toLowerCase(Locale.US);
            // The query string is cut off before the extension test, so a.mp3?token=1 counts as a
            // file.
            int query = path.indexOf('?');
            if (query != -1) {
                path = path.substring(0, query);
            }
            boolean file = path.endsWith(".mp3") || path.endsWith(".ogg") || path.endsWith(".m4a")
                    || path.endsWith(".aac") || path.endsWith(".wav") || path.endsWith(".flac");
            // An empty title falls back to the URL itself.
            return new AudioItem(title.length() > 0 ? title : url, url, description,
                    file ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.LIVE_STREAM);
        }

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Null when an entry could not be expanded.
         */
        Playlist build() {
            synchronized (Playlist.class) {
                // A failed builder returns null even when cancelled. A cancelled builder that has
                // not failed still returns whatever it collected.
                if (failed) {
                    return null;
                }
                // Copies the list, so adding to this builder later does not change the returned
                // playlist. currentIndex starts at -1 and playbackState at Stopped.
                Playlist playlist = new Playlist(new ArrayList<>(items));
                playlist.id = id;
                playlist.name = name;
                playlist.description = description;
                playlist.artist = artist;
                playlist.album = album;
                playlist.artworkUrl = artworkUrl;
                playlist.category = category;
                playlist.author = author;
                playlist.version = version;
                playlist.assetFolder = assetFolder;
                playlist.ownerClassName = ownerClassName;
                playlist.loadMode = loadMode;
                playlist.playlistMode = playlistMode;
                playlist.repeatMode = repeatMode;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
                return playlist;
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. The file carries the
     * time it was saved, so a loader can tell how old it is before building the playlist.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Another thread may set CANCELLED while a load or save runs.
         */
        volatile State state = State.IDLE;
        /**
         * Milliseconds since the epoch at save time, set by load from the file's timestamp key.
         */
        long timestampMillis;

        private Playlist playlist;
        /**
         * Set only by a successful load. toPlaylist reads it, so load must reach LOADED before
         * toPlaylist is called.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        /**
         * Used for saving; the no-argument constructor is used for loading.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is not a playlist leaves the
         * loader failed.
         */
        void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            // Resolved inside the app's private files folder.
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // The whole file is read into one array sized from its length.
            byte[] data = new byte[(int) file.length()];
            try (InputStream in = new FileInputStream(file)) {
                int read = 0;
                // Loops because read may return fewer bytes than asked for. A cancel takes effect
                // between chunks.
                while (read < data.length && state != State.CANCELLED) {
                    int count = in.read(data, read, data.length - read);
                    // An end of stream before the array is full becomes an IOException and leaves
                    // the state LOADING.
                    if (count < 0) {
                        throw new IOException("Unexpected end of " + file.getPath());
                    }
                    read += count;
                }
            }
            // A cancelled load returns quietly, with json unset and the state still CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // A missing or non-numeric timestamp also counts as not a playlist, because
                // getLong throws JSONException.
                timestampMillis = json.getLong("timestamp");
                state = State.LOADED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        Playlist toPlaylist(Context context) {
            try {
                // optString with a null fallback keeps absent keys null instead of turning them
                // into empty strings.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.description = json.optString("description", null);
                builder.artist = json.optString("artist", null);
                builder.album = json.optString("album", null);
                builder.artworkUrl = json.optString("artworkUrl", null);
                builder.category = json.optString("category", null);
                builder.author = json.optString("author", null);
                builder.version = json.optString("version", null);
                builder.assetFolder = json.optString("assetFolder", null);
                builder.ownerClassName = json.optString("ownerClassName", null);
                // The three modes and each track type are required. A missing key throws
                // JSONException, and an unknown name throws IllegalArgumentException; both end in
                // FAILED and a null result.
                builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                builder.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // Tracks go straight into the builder's list instead of through addTracks, so
                    // no entry is expanded again.
                    builder.items.add(item);
                }
                Playlist result = builder.build();
                // Restores the position after build(). A saved -1, or an index past the track
                // count, becomes -1 through setCurrentIndex.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                return null;
            }
        }

        /**
         * Writes a temporary file first and renames it, so a reader never sees half a playlist.
         */
        void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            try {
                JSONObject out = new JSONObject();
                // Wall-clock time at save, which load reads back into timestampMillis.
                out.put("timestamp", System.currentTimeMillis());
                // JSONObject.put removes a key whose value is null, so unset fields are absent
                // from the file and come back as null through optString.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("artist", playlist.artist);
                out.put("album", playlist.album);
                out.put("artworkUrl", playlist.artworkUrl);
                out.put("category", playlist.category);
                out.put("author", playlist.author);
                out.put("version", playlist.version);
                out.put("assetFolder", playlist.assetFolder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("loadMode", playlist.loadMode.name());
                out.put("playlistMode", playlist.playlistMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // The shuffle order is not written, so a shuffled playlist draws a new one after
                // loading.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("uri", item.uri);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                File file = new File(context.getFilesDir(), fileName);
                // The temporary file sits in the same folder as the target, so the rename stays
                // within one folder.
                File temp = new File(context.getFilesDir(), fileName + ".tmp");
                try (OutputStream stream = new FileOutputStream(temp)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                // When the rename fails, the temporary file stays on disk and the state stays
                // SAVING.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file.getPath());
                }
                state = State.SAVED;
            } catch (JSONException e) {
                // JSON errors are marked FAILED and rethrown as IOException, so callers deal with
                // a single exception type.
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
