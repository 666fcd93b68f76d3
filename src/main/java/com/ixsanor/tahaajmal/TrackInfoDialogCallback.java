/*
 * Fills the owning activity's track-info fields from a looked-up TrackInfo, together with the
 * item's own title and description, then shows the track-info dialog.
 */
package com.ixsanor.tahaajmal;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio94107 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio94107 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog is removed and the old state is reset before any field is set, so
        // nothing from the previous track carries over.
        owner.removeDialog(Audio94107.TRACK_INFO_PROGRESS_DIALOG);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDisplay();
        owner.showDialog(Audio94107.TRACK_INFO_DIALOG);
    }
}
