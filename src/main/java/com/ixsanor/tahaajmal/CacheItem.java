/*
 * Holds one cached download's source uri, local path, size and CacheState; empty() gives a new
 * item with blank strings, NONE state and completed false.
 */
package com.ixsanor.tahaajmal;

public class CacheItem {
	
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
	
	public String uri = "";
	public String path = "";
	public int size;
	public CacheState state = CacheState.NONE;
	// True once the file at path holds the whole download.
	public boolean completed;
	
	public static CacheItem empty() {
		return new CacheItem();
	}
}
