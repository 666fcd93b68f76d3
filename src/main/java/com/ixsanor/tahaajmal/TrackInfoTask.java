package com.ixsanor.tahaajmal;

import android.os.AsyncTask;

/**
 * A track-info lookup: it runs off the main thread and reports to its callback on the main
 * thread. The screens keep the running one so that they can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
