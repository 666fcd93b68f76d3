/*
 * Single-method listener through which read tags are delivered.
 */
package com.ixsanor.tahaajmal;

/**
 * Receives the tags of a file track; null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
