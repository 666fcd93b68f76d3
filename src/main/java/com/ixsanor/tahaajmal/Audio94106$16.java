package com.ixsanor.tahaajmal;

final class Audio94106$16 implements MetadataFetchTask.TrackCallback {
    final Audio94106 activity;
    final AudioItem audioItem;

    Audio94106$16(Audio94106 audio94106, AudioItem audioItem) {
        this.activity = audio94106;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        this.activity.showTrackInfo(this.audioItem, resolvedTrack);
    }

    @Override
    public final void onTrackError(String string, int n) {
        // The text is recorded in lastBadHtml only for failure codes -3 and -1; other codes are
        // dropped.
        switch (n) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.activity.lastBadHtml = string;
    }
}
