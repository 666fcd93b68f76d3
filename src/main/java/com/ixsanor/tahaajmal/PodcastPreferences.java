/*
 * Looks up PLAYER_TYPE in the preferences file named after the package, defaulting to STREAM when
 * the key is absent. A stored name that matches no constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.ixsanor.tahaajmal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's default preferences file.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
