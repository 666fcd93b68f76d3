/*
 * Cache is available only while external storage is mounted; caching and starting queued downloads
 * are always on.
 */
package com.ixsanor.tahaajmal;

import android.os.Environment;

final class CachePreferences {
	
	private CachePreferences() {
	}
	
	static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	static boolean isCachingEnabled() {
		return true;
	}
	
	static boolean shouldStartQueuedDownloads() {
		return true;
	}
}
