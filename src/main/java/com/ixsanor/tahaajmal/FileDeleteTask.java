/*
 * Deletes one file on a background thread and reports on the main thread whether File.delete
 * succeeded.
 */
package com.ixsanor.tahaajmal;

import android.os.AsyncTask;

import java.io.File;

final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	
	interface DeleteCallback {
		void onDeleted(boolean result);
	}
	
	private final DeleteCallback callback;
	
	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		boolean result = false;
		// A missing, null or empty path reports false without touching the file system.
		if ((params != null) && (params.length > 0) && (params[0] != null) && (params[0].length() > 0))
			result = new File(params[0]).delete();
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// A null callback lets the delete run with no report, and a null result counts as false.
		if (callback != null)
			callback.onDeleted((result != null) && result);
	}
}
