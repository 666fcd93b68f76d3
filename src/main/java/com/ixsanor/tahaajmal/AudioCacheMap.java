/*
 * Holds the download state of cached audio: for each uri, a CacheItem with its file path, size,
 * CacheState and a completed flag. Setters create an item on first use, while getters fall back to
 * neutral values for an unknown uri. generateFileName derives a stable file path under the shared
 * external cache folder. The same contents travel as JSON through toJson and fromJson for the
 * saver and loader services, and as a Parcel so a map can ride in an intent extra. Only the status
 * setters notify the single StatusListener.
 */
package com.ixsanor.tahaajmal;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsanor.tahaajmal.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Items keyed by uri, in insertion order. The methods are synchronized because the activities'
 * background tasks read the map while the service changes it on the main thread. The listener is
 * always called outside the lock.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	
	/**
	 * A shared instance created with no items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	/**
	 * Relative to the external storage root; getAudioCacheDir joins it to
	 * Environment.getExternalStorageDirectory() on every call.
	 */
	private static final String CACHE_DIR = "Android/data/com.ixsanor.tahaajmal/cache/audio";
	private static final String TEMP_SUFFIX = ".part";
	
	private static final String JSON_ITEMS = "items";
	private static final String JSON_URI = "uri";
	private static final String JSON_PATH = "path";
	private static final String JSON_SIZE = "size";
	private static final String JSON_STATE = "state";
	private static final String JSON_COMPLETED = "completed";
	
	/**
	 * LinkedHashMap keeps insertion order, so toJson and writeToParcel list items in the order
	 * their uris were first set. That order survives both round trips.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Read inside the lock by the status setters and called after the lock is released. It is not
	 * carried by JSON or by the parcel.
	 */
	private StatusListener listener;
	
	public AudioCacheMap() {
	}
	
	// Setters ignore a null uri; any other uri not yet in the map gets a new item.
	private CacheItem obtain(String uri) {
		// Called only while holding the lock. The new item also records the uri, so the key and
		// item.uri agree.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			item.uri = uri;
			items.put(uri, item);
		}
		return item;
	}
	
	@Override
	public final synchronized CacheItem getItem(String uri) {
		final CacheItem item = items.get(uri);
		// An unknown uri yields CacheItem.empty() without adding anything to the map.
		return (item != null) ? item : CacheItem.empty();
	}
	
	@Override
	public final String getAudioCacheDir() {
		return new File(Environment.getExternalStorageDirectory(), CACHE_DIR).getPath();
	}
	
	@Override
	public final synchronized boolean hasItem(String uri) {
		// A null uri answers false without a lookup.
		return (uri != null) && items.containsKey(uri);
	}
	
	@Override
	public final synchronized boolean isStored(String uri) {
		final CacheItem item = items.get(uri);
		return (item != null) && item.completed;
	}
	
	@Override
	public final synchronized CacheState getStatus(String uri) {
		final CacheItem item = items.get(uri);
		// NONE covers both an unknown uri and an item whose state was never set.
		return ((item != null) && (item.state != null)) ? item.state : CacheState.NONE;
	}
	
	@Override
	public final synchronized String getPath(String uri) {
		final CacheItem item = items.get(uri);
		// Never returns null: a missing item or path gives "", which getTempPath tests for.
		return ((item != null) && (item.path != null)) ? item.path : "";
	}
	
	/**
	 * Returns "" rather than a bare ".part" when the item has no path.
	 */
	@Override
	public final String getTempPath(String uri) {
		final String path = getPath(uri);
		// Example: a path ending in abc.mp3 gives a temp path ending in abc.mp3.part.
		return (path.length() > 0) ? path + TEMP_SUFFIX : "";
	}
	
	@Override
	public final synchronized void setSize(String uri, int size) {
		// A null uri is ignored. Otherwise the item is created if needed, and a size change alone
		// notifies no listener.
		if (uri != null)
			obtain(uri).size = size;
	}
	
	/**
	 * The name is the SHA-1 of the uri in hex, so the same uri always maps to the same file. The
	 * extension of the uri's last path segment is kept, when it has a short alphanumeric one.
	 */
	@Override
	public final String generateFileName(String uri) {
		// A null uri is hashed as "", so every null input maps to the same name.
		final String source = (uri != null) ? uri : "";
		String name;
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			final byte[] hash = digest.digest(source.getBytes("UTF-8"));
			final StringBuilder builder = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Each byte gives two hex digits, high nibble first, and masking with 0xf drops
				// the sign extension: byte -1 becomes "ff". A SHA-1 digest is 20 bytes, so the
				// name has 40 characters.
				builder.append(Character.forDigit((b >> 4) & 0xf, 16));
				builder.append(Character.forDigit(b & 0xf, 16));
			}
			name = builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1 and UTF-8, so neither fallback is expected to
			// run. If one did, the name would be the hex of String.hashCode, at most 8 digits.
			name = Integer.toHexString(source.hashCode());
		} catch (UnsupportedEncodingException e) {
			name = Integer.toHexString(source.hashCode());
		}
		final String extension = getExtension(source);
		if (extension.length() > 0)
			name = name + "." + extension;
		// Returns a full path inside the cache folder, not a bare name. For example, a uri ending
		// /a/song.MP3 becomes the cache dir plus 40 hex digits plus .mp3.
		return new File(getAudioCacheDir(), name).getPath();
	}
	
	private static String getExtension(String uri) {
		String result = "";
		// getLastPathSegment ignores the query and the fragment, so a uri ending a.mp3?t=1 still
		// gives segment a.mp3. A uri with no path gives null.
		final String segment = Uri.parse(uri).getLastPathSegment();
		if (segment != null) {
			final int dot = segment.lastIndexOf('.');
			// The dot must not be the last character, so "song." has no extension, and neither
			// does a name without a dot.
			if ((dot >= 0) && (dot < segment.length() - 1)) {
				final String extension = segment.substring(dot + 1);
				// At most 5 letters or digits: "html5x" is too long and "tar-gz" contains a dash,
				// so both are dropped. Accepted extensions are lower-cased, so "MP3" becomes
				// "mp3".
				if ((extension.length() <= 5) && extension.matches("[A-Za-z0-9]+"))
					result = extension.toLowerCase();
			}
		}
		return result;
	}
	
	@Override
	public final synchronized void setPath(String uri, String path) {
		if (uri != null)
			obtain(uri).path = (path != null) ? path : "";
	}
	
	@Override
	public final void setItemStatus(String uri, int size, CacheState status) {
		final StatusListener current;
		synchronized (this) {
			// Returning here leaves the synchronized block, so the lock is released and no
			// listener is told.
			if (uri == null)
				return;
			final CacheItem item = obtain(uri);
			// Size and state are written under one hold of the lock, and a single notification
			// follows.
			item.size = size;
			item.state = status;
			// The listener is copied while the lock is held, so a concurrent setListener cannot
			// swap it between the read and the call.
			current = listener;
		}
		if (current != null)
			current.onStatusChanged(uri, status);
	}
	
	@Override
	public final void setStatus(String uri, CacheState status) {
		final StatusListener current;
		synchronized (this) {
			if (uri == null)
				return;
			obtain(uri).state = status;
			current = listener;
		}
		if (current != null)
			current.onStatusChanged(uri, status);
	}
	
	@Override
	public final synchronized void setCompleted(String uri, boolean completed) {
		// No notification for completion. isStored reads this flag, not the state.
		if (uri != null)
			obtain(uri).completed = completed;
	}
	
	@Override
	public final synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	// JSON, for AudioCacheSaver and AudioCacheLoader:
	
	final synchronized JSONObject toJson() {
		try {
			// Each item becomes an object holding uri, path, size, state name and completed. A
			// null path is written as "" and a null state as NONE.
			final JSONArray array = new JSONArray();
			for (CacheItem item : items.values()) {
				final JSONObject object = new JSONObject();
				object.put(JSON_URI, item.uri);
				object.put(JSON_PATH, (item.path != null) ? item.path : "");
				object.put(JSON_SIZE, item.size);
				object.put(JSON_STATE, ((item.state != null) ? item.state : CacheState.NONE).name());
				object.put(JSON_COMPLETED, item.completed);
				array.put(object);
			}
			final JSONObject json = new JSONObject();
			json.put(JSON_ITEMS, array);
			return json;
		} catch (JSONException e) {
			// put only throws for a null name or a non-finite double, and neither occurs here.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Throws JSONException when the items array or an item's uri is missing. Other missing fields
	 * take the values of CacheItem.empty(), and an unknown state name becomes NONE.
	 */
	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		final AudioCacheMap map = new AudioCacheMap();
		// getJSONArray throws when "items" is missing or is not an array, which AudioCacheLoader
		// reports as an ERROR broadcast.
		final JSONArray array = json.getJSONArray(JSON_ITEMS);
		for (int i = 0; i < array.length(); i++) {
			final JSONObject object = array.getJSONObject(i);
			final CacheItem item = CacheItem.empty();
			item.uri = object.getString(JSON_URI);
			item.path = object.optString(JSON_PATH, "");
			item.size = object.optInt(JSON_SIZE, 0);
			item.state = parseState(object.optString(JSON_STATE, ""));
			item.completed = object.optBoolean(JSON_COMPLETED, false);
			// A repeated uri replaces the earlier item but keeps that item's place in the order,
			// because re-inserting a key does not change LinkedHashMap insertion order.
			map.items.put(item.uri, item);
		}
		return map;
	}
	
	private static CacheState parseState(String name) {
		CacheState state = CacheState.NONE;
		if (name != null) {
			try {
				// valueOf needs the exact, case-sensitive constant name. An empty name or an
				// unknown one throws IllegalArgumentException and becomes NONE.
				state = CacheState.valueOf(name);
			} catch (IllegalArgumentException e) {
				state = CacheState.NONE;
			}
		}
		return state;
	}
	
	// Parcelable:
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public final synchronized void writeToParcel(Parcel dest, int flags) {
		// The count comes first, so the reading constructor knows how many five-field records
		// follow. The field order here must match that constructor exactly.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.size);
			dest.writeString(((item.state != null) ? item.state : CacheState.NONE).name());
			// A boolean travels as the int 1 or 0, and the reader treats any nonzero value as
			// true.
			dest.writeInt(item.completed ? 1 : 0);
		}
	}
	
	/**
	 * Reads fields back in the order writeToParcel wrote them. No listener is carried, so a map
	 * rebuilt from a parcel starts without one.
	 */
	private AudioCacheMap(Parcel in) {
		final int count = in.readInt();
		for (int i = 0; i < count; i++) {
			final CacheItem item = CacheItem.empty();
			item.uri = in.readString();
			final String path = in.readString();
			item.path = (path != null) ? path : "";
			item.size = in.readInt();
			item.state = parseState(in.readString());
			item.completed = in.readInt() != 0;
			items.put(item.uri, item);
		}
	}
	
	/**
	 * Parcelable requires this creator; getParcelableExtra in AudioCacheSaver rebuilds the map
	 * through it.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}
		
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
