package com.ixsanor.tahaajmal;

/**
 * Forwards a track lookup for one item to the owning activity. Only format and connection errors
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
    public final void onTrackError(String url, int code) {
        // Format and connection errors store the url as lastErrorHtml. Every other code is ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_FORMAT:
            case MetadataFetchTask.ERROR_CONNECTION:
                owner.lastErrorHtml = url;
                break;
            default:
                break;
        }
    }
}
