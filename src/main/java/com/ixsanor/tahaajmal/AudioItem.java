/*
 * A data holder for one track with public mutable fields, plus helpers that test its type and
 * compare two items. TrackType maps the strings used in resources to constants. matches and
 * areSame let the player tell whether a requested item is the one already loaded. The item is
 * Parcelable and writes its seven fields in a fixed order that the creator reads back in the same
 * order.
 */
package com.ixsanor.tahaajmal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type tells a bundled asset, a remote file, a live stream or a
 * playlist entry (.pls or .m3u) that expands into tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the values of the track-types resource arrays.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE_FILE("file"),
        LIVE_STREAM("stream"),
        PLAYLIST("playlist");

        /**
         * fromResourceName compares ignoring case, so "File" and "file" both give REMOTE_FILE.
         */
        final String resourceName;

        TrackType(String resourceName) {
            this.resourceName = resourceName;
        }

        static TrackType fromResourceName(String name) {
            for (TrackType type : values()) {
                if (type.resourceName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // An unknown name throws instead of defaulting to some type.
            throw new IllegalArgumentException("Unknown track type: " + name);
        }

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String uri;
    public String description;
    /**
     * Artist, album and year are not set by the constructor and stay null unless assigned, but
     * they are parcelled all the same.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        // An empty item is an ASSET with blank strings, so hasWebUri is false for it.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; a live stream never ends.
     */
    boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: same type, URI and title.
     */
    boolean matches(AudioItem other) {
        // Artist, album, year and description are ignored, so two items that differ only in
        // description match.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do, in either order.
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by constant name, not by resourceName, and the creator reads it back
        // with valueOf.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings land in title,
            // uri and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
