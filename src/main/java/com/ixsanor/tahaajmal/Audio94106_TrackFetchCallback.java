/*
 * Passes the outcome of a MetadataFetchTask for one AudioItem to Audio94106. A resolved track goes
 * to showTrackInfo together with the item, and certain failures store the URL in lastBadHtml.
 */
package com.ixsanor.tahaajmal;

final class Audio94106_TrackFetchCallback implements MetadataFetchTask.TrackCallback {
    final Audio94106 activity;
    final AudioItem audioItem;

    Audio94106_TrackFetchCallback(Audio94106 audio94106, AudioItem audioItem) {
        this.activity = audio94106;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        this.activity.showTrackInfo(this.audioItem, resolvedTrack);
    }

    @Override
    public final void onTrackError(String url, int code) {
        // The text is recorded in lastBadHtml only for failure codes -3 and -1; other codes are
        // dropped.
        switch (code) {
            // The default branch comes first, but switch order does not matter. The two cases
            // listed below fall through to the assignment after the switch.
            default: {
                return;
            }
            case MetadataFetchTask.ERROR_FORMAT:
            case MetadataFetchTask.ERROR_CONNECTION:
        }
        this.activity.lastBadHtml = url;
    }
}
