package net.rendavo.qisasaya.nabilalawadi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each ListPreference summary equal to its current entry. Changes are heard only between
 * onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			PreferenceScreen screen = this.a.a(d_3, this.b());
			PreferenceManager manager = this.a;
			boolean result = false;
			// The new screen is swapped in only when it differs from the current one.
			if (screen != manager.c) {
				if (manager.c != null) {
					manager.c.l();
				}

				manager.c = screen;
				result = true;
			}

			if (result && screen != null) {
				b = true;
				// Message 1 is posted only when none is queued, so repeated calls do not stack.
				if (c && !e.hasMessages(1)) {
					e.obtainMessage(1).sendToTarget();
				}
			}
		}
		// The screen must define DEFAULT_PLAY_MODE, because onResume dereferences this field.
		playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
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
		// Refreshed on every resume, since changes made while paused are not heard.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String preference) {
		Preference pref = this.a(preference);
		// Only list preferences get their summary updated; other keys are ignored.
		if (pref instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) pref;
			pref.a(listPreference.f());
		}
	}
}
