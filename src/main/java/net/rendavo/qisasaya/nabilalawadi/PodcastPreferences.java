/*
 * Shows the app's preferences screen: the activity puts a PodcastPreferencesFragment into its
 * content container, uses the layout's toolbar as the action bar with an up arrow that closes the
 * screen, and calls AdManager.onStop when stopping. The static getDefaultPlayMode reads the
 * play-mode setting that the fragment edits.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Reads the same "DEFAULT_PLAY_MODE" key that the fragment's ListPreference writes; returns
	 * STREAM when nothing is stored, and valueOf throws if the stored value is not a StreamType
	 * name.
	 */
	public static StreamType getDefaultPlayMode(Context context) {
		StreamType streamType = StreamType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String streamTypeString = prefs.getString("DEFAULT_PLAY_MODE", StreamType.STREAM.name());
			streamType = StreamType.valueOf(streamTypeString);
		}
		return streamType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace removes any fragment already in the container before adding the new one.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			// Up closes the activity; the item is still passed to the superclass afterwards.
			case android.R.id.home:
				finish();
				break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		AdManager.onStop(this);
	}

}
