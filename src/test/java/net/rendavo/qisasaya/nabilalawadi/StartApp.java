// The app's start under Robolectric: serves the stub host, starts each launcher screen and prints what it shows.
package net.rendavo.qisasaya.nabilalawadi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @After
    public void tearDown() {
        // Only AppHost is stopped after each test; StubHost has no stop and keeps its server for
        // later tests in the same JVM.
        AppHost.stop();
    }

    @Test
    public void start() throws Exception {
        // The stub server is started before AppHost and before any screen, so whatever they fetch
        // at start-up finds it already listening.
        StubHost.start();
        AppHost.start(AudioService.class, AudioCacheService.class);
        // Limiting the launcher query to the app's own package makes the loop visit only this
        // app's entry screens.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup() takes the screen through create, start, resume and visible before its views
            // are looked up.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Waits, with the timeout 20000, until the list has an adapter with at least one row;
            // an empty feed would never satisfy this.
            AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
            System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            EpisodeAdapter rows = (EpisodeAdapter) list.getAdapter();
            for (int i = 0; i < rows.getItemCount(); i++) {
                // Each row gets a fresh holder of view type 0 bound by position, so every row is
                // printed, not only the ones laid out on screen.
                EpisodeAdapter.RowHolder row = rows.createViewHolder(list, 0);
                rows.bindViewHolder(row, i);
                System.out.println("  " + text(row, R.id.episode_title) + "  |  " + text(row, R.id.episode_date)
                        + "  |  " + text(row, R.id.episode_status));
            }
        }
    }

    /**
     * Throws if the id is missing from the row or is not a TextView.
     */
    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }
}
