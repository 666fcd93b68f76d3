package com.ixsanor.tahaajmal;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service: it shows no ad, and the ad space stays hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void initAdLayout(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
