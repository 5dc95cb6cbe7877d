/*
 * Drives the preferences activity under Robolectric to check its toolbar, its play-mode list
 * preference and how a chosen value reaches the static getDefaultPlayMode lookup that other
 * screens call. The second test checks the fallback when no value is stored.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void screenShowsPlayModeAndFollowsChoice() {
        // setup() runs the activity through create, start and resume, so the fragment is attached
        // and its preferences exist before findPreference is called.
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        // The mask test passes only when the up arrow is enabled, whatever other display options
        // are set, and the home tap at the end relies on that arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(StreamType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // With nothing chosen yet, the summary and the lookup both read as STREAM. After this
        // write, both must follow the new value.
        mode.setValue("DOWNLOAD");
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(StreamType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // Selecting the home item must call finish(), which isFinishing reports.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultPlayModeIsStreamWhenNothingStored() {
        // commit() writes synchronously, so the store is empty before the lookup runs, whatever an
        // earlier step of this run stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        assertEquals(StreamType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }
}
