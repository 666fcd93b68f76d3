package com.ixsanor.tahaajmal;

/**
 * Forwards a track lookup for one item to the owning activity. Only errors with codes -3 and -1
 * are kept.
 */
final class TrackFetchCallback implements MetadataFetchTask.TrackCallback {
    final Audio94107 owner;
    final AudioItem item;

    TrackFetchCallback(Audio94107 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        owner.showTrackInfoDialog(item, resolvedTrack);
    }

    @Override
    public final void onTrackError(String str, int i) {
        // Codes -3 and -1 store the message as lastErrorHtml. Every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                owner.lastErrorHtml = str;
                break;
            default:
                break;
        }
    }
}
