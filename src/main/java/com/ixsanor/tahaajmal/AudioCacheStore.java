/*
 * The contract that AudioCacheMap fulfils: lookups by uri, setters that create entries, file-name
 * generation under the cache folder, and one StatusListener informed of state changes.
 */
package com.ixsanor.tahaajmal;

import com.ixsanor.tahaajmal.CacheItem.CacheState;

public interface AudioCacheStore {
	
	/**
	 * In AudioCacheMap it is called by setStatus and setItemStatus on every write of a state, even
	 * when the value is unchanged.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
	
	CacheItem getItem(String uri);
	
	String getAudioCacheDir();
	
	boolean hasItem(String uri);
	
	/**
	 * True when the item exists and its download is completed.
	 */
	boolean isStored(String uri);
	
	CacheState getStatus(String uri);
	
	String getPath(String uri);
	
	/**
	 * The path a download is written to before it is renamed to getPath(uri).
	 */
	String getTempPath(String uri);
	
	void setSize(String uri, int size);
	
	String generateFileName(String uri);
	
	void setPath(String uri, String path);
	
	void setItemStatus(String uri, int size, CacheState status);
	
	void setStatus(String uri, CacheState status);
	
	void setCompleted(String uri, boolean completed);
	
	void setListener(StatusListener listener);
}
