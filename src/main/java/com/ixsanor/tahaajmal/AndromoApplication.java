package com.ixsanor.tahaajmal;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

/**
 * Multidex is installed in attachBaseContext, before onCreate runs, so classes in secondary dex
 * files can load during startup.
 */
@SuppressWarnings("unused")
public class AndromoApplication extends AirBopApplication {


	// ********************************
	// **    Members - Private        *
	// ********************************

	private static Context context;
	/**
	 * Static copies set in onCreate; they are null until the application has been created.
	 */
	private static Resources resources;
	private RefWatcher refWatcher;


	/**
	 * The application context, for code that runs outside any component (playlist expansion).
	 */
	static Context getContext() {
		return context;
	}


	// *************************************
	// **    Application Callbacks        *
	// *************************************

	@Override
	protected void attachBaseContext(Context base) {

		// Required call through to base class
		super.attachBaseContext(base);

		// Enable multidex support
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {

		// Required call through to base class
		super.onCreate();

		refWatcher = RefWatcher.DISABLED;

		// Inititalize Class Members
		AndromoApplication.resources = getResources();
		AndromoApplication.context = getApplicationContext();

		// Force creation of singletons on main thread
		AudioPlayerManager.getInstance();
		ImageCacheManager.getInstance();
		DownloadController.getInstance();
	}
}
