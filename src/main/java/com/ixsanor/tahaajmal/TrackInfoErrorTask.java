/*
 * Dismisses the track-info progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixsanor.tahaajmal;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio94107 owner;

    TrackInfoErrorTask(Audio94107 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio94107.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
