/*
 * Shows the track-info dialog with only the item's title and description, with artist, album, year
 * and shoutcast left empty.
 */
package com.ixsanor.tahaajmal;

final class TrackInfoFallbackTask implements Runnable {
    final Audio94107 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio94107 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio94107.TRACK_INFO_PROGRESS_DIALOG);
        owner.resetTrackInfoState();
        // Here prepareTrackInfoDisplay is called before the fields are set.
        // TrackInfoDialogCallback calls it after updateTrackInfoViews.
        owner.prepareTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio94107.TRACK_INFO_DIALOG);
    }
}
