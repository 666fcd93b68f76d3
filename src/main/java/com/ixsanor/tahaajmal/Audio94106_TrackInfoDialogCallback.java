/*
 * Receives tag data for one AudioItem, copies it into Audio94106's track-info fields and opens
 * dialog 2 to show them. The title and description always come from the item itself. Artist, album
 * and year come from the loaded tags.
 */
package com.ixsanor.tahaajmal;

final class Audio94106_TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio94106 activity;
    final AudioItem audioItem;

    Audio94106_TrackInfoDialogCallback(Audio94106 audio94106, AudioItem audioItem) {
        this.activity = audio94106;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Dialog 2 opens only after refreshTrackInfoFields, so it shows
        // the values set here.
        this.activity.removeDialog(3);
        this.activity.hideProgressIndicator();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, with artist, album and year left empty.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blanked on this path, so a value left from an earlier track is never shown.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoFields();
        this.activity.showingTrackInfo = true;
        // Here resetTrackInfoState runs after the fields are filled, whereas the fallback task
        // calls it before filling them.
        this.activity.resetTrackInfoState();
        this.activity.showDialog(2);
    }
}
