/*
 * Shows the settings defined in the d_3 preference XML and keeps each ListPreference's summary set
 * to its selected entry. The summary of the play-mode list is filled in on resume, and a
 * shared-preferences listener, registered in onResume and removed in onPause, updates summaries
 * for changes made while the screen is visible.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static net.rendavo.qisasaya.nabilalawadi.R.xml.d_3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(d_3);
		// The key must match the ListPreference in d_3 and the one
		// PodcastPreferences.getDefaultPlayMode reads.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume because changes made while paused are not heard; getEntry is
		// null when no value is selected, which would make toString throw.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String preference) {
		// findPreference gives null for keys not on this screen, and instanceof is false for null,
		// so those changes are ignored.
		Preference pref = findPreference(preference);
		if (pref instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) pref;
			pref.setSummary(listPreference.getEntry());
		}
	}
}
