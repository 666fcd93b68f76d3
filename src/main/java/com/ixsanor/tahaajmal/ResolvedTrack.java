/*
 * Turns the body of a status page into six integer figures and a song title. parse gives a new
 * instance or null, while empty() supplies one shared instance with zero figures and an empty
 * title.
 */
package com.ixsanor.tahaajmal;

/**
 * The figures of a live stream from its SHOUTCAST status page (/7.html), whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. The song
 * title may itself hold commas.
 */
final class ResolvedTrack {
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for no figures; callers compare against it by reference.
     */
    static ResolvedTrack empty() {
        return EMPTY;
    }

    /**
     * Returns null when the page is not a status page.
     */
    static ResolvedTrack parse(String html) {
        // Both tags are found without regard to case, and the closing tag must come after the
        // opening one.
        int start = html.toLowerCase().indexOf("<body>");
        int end = html.toLowerCase().indexOf("</body>");
        if (start == -1 || end < start) {
            return null;
        }
        // start + 6 skips the six characters of <body>. A limit of 7 keeps later commas inside the
        // title, so the body 5,1,9,32,5,128,Artist, Song gives the title "Artist, Song".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        // Fewer than seven fields, or any figure that is not an integer, makes the result null.
        if (fields.length < 7) {
            return null;
        }
        ResolvedTrack track = new ResolvedTrack();
        try {
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.status = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        track.songTitle = fields[6].trim();
        return track;
    }

    String getSongTitle() {
        return songTitle;
    }
}
