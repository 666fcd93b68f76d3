/*
 * A Runnable for the failure path of a track-info request: Audio94106 drops dialog 3 and the user
 * sees a long toast with the unable_to_get_track_info text.
 */
package com.ixsanor.tahaajmal;

import android.widget.Toast;

final class Audio94106_TrackInfoErrorTask implements Runnable {
    final Audio94106 activity;

    Audio94106_TrackInfoErrorTask(Audio94106 audio94106) {
        this.activity = audio94106;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed before the message shows.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
