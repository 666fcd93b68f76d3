/*
 * Reads station details from resources: the default id from an integer resource, and a name by
 * index from a string array.
 */
package com.ixsanor.tahaajmal;

import android.content.Context;

/**
 * The station the app plays, named when there is no track to share.
 */
final class StationInfo {
    private StationInfo() {
    }

    static int getDefaultStationId(Context context) {
        return context.getResources().getInteger(R.integer.default_station_id);
    }

    static String getStationName(Context context, int stationId) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        // An id outside 0 to names.length - 1, such as -1, returns the app name instead of failing
        // on the array index.
        return stationId >= 0 && stationId < names.length ? names[stationId] : context.getString(R.string.app_name);
    }
}
