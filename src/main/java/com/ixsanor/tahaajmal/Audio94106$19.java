package com.ixsanor.tahaajmal;

import android.widget.Toast;

final class Audio94106$19 implements Runnable {
    final Audio94106 activity;

    Audio94106$19(Audio94106 audio94106) {
        this.activity = audio94106;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed before the message shows.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
