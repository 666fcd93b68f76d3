/*
 * Immutable holder of the three tag strings that TrackInfoCallback receives.
 */
package com.ixsanor.tahaajmal;

/**
 * Tags read from a track file; a missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
