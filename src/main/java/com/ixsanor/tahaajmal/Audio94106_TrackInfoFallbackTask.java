/*
 * A Runnable that opens Audio94106's track-info dialog 2 for one AudioItem using only the item's
 * own text. It first removes dialog 3 and hides the progress indicator.
 */
package com.ixsanor.tahaajmal;

final class Audio94106_TrackInfoFallbackTask implements Runnable {
    final Audio94106 activity;
    final AudioItem audioItem;

    Audio94106_TrackInfoFallbackTask(Audio94106 audio94106, AudioItem audioItem) {
        this.activity = audio94106;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideProgressIndicator();
        // On this path the reset runs before any field is written.
        this.activity.resetTrackInfoState();
        this.activity.trackInfoTitle = this.audioItem.title;
        // Fallback path: dialog 2 shows only the item's title and description. The other fields
        // are blanked so values from an earlier track do not linger.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoFields();
        // The flag is set before showDialog, so it is already true while the dialog is being
        // built.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
