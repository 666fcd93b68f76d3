/*
 * Preference fragment whose onCreatePreferences is final and empty, so no subclass can load
 * preferences through that callback.
 */
package com.ixsanor.tahaajmal;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

@SuppressWarnings("deprecation")
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Intentionally empty
	}
}
