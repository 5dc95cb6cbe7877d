// Test helper: does the Android system's part for the app's services under Robolectric (starts, binds, stopSelf, media).
package net.rendavo.qisasaya.nabilalawadi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowIntentService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Keeps one instance per service class in static maps shared by all its methods. start must run
 * before bind or the loop is used, and stop must run after each test, because these maps otherwise
 * carry services into the next test.
 */
final class AppHost {
    /**
     * Services created so far, bindable ones from start and started ones from deliver; a class
     * appears at most once.
     */
    private static final Map<Class<?>, Service> live = new HashMap<>();
    /**
     * Counts 1, 2, 3 and so on per class and is dropped when the service is reaped, so a restarted
     * service begins again at 1.
     */
    private static final Map<Class<?>, Integer> startIds = new HashMap<>();  // newest start id given
    /**
     * Services listed here stay alive until stop, because reapIfStopped never destroys them.
     */
    private static final Set<Class<?>> bindable = new HashSet<>();
    /**
     * Filled by Binders and emptied by takeBindIntent; the scan and removal happen under the
     * list's own lock.
     */
    private static final List<Intent> bindIntents = Collections.synchronizedList(new ArrayList<>());

    /**
     * Sets up the fake system for one test: binders for the given services, mounted external
     * storage, and media info that gives only playable sources a 60000 ms track prepared after a
     * 100 ms delay.
     */
    @SafeVarargs
    static void start(Class<? extends Service>... bindableServices) {
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the shadow's binder lookup map with Binders before the registrations below, so
        // lookups for them match by component.
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "serviceConnectionDataForIntent", new Binders());
        for (Class<? extends Service> cls : bindableServices) {
            Intent intent = new Intent(app, cls);
            // Created once here and destroyed only by stop.
            Service service = Robolectric.buildService(cls, intent).create().get();
            live.put(cls, service);
            bindable.add(cls);
            // bind later casts this binder to ServiceBinder, so every service listed here must
            // return one from onBind.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the device's storage
        // For a source with no media info, Robolectric 4.18.1's MediaPlayer.setDataSource throws
        // IllegalArgumentException ("Don't know what to do with dataSource..."); no OnErrorListener call.
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable(ReflectionHelpers.getField(source, "dataSource"))
                ? new ShadowMediaPlayer.MediaInfo(60000, 100) : null);
    }

    // The running instance of a bindable service, bound as a screen binds it.
    static <T extends Service> T bind(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous connection hand the service back to this method.
        Object[] bound = new Object[1];
        app.bindService(new Intent(app, cls), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Null if the service has already been collected, in which case bind keeps
                // waiting.
                bound[0] = ((ServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection is delivered through the looper, so bind pumps for up to 5000 ms and
        // fails with an AssertionError if no service arrives.
        runUntil(() -> bound[0] != null, 5000);
        return cls.cast(bound[0]);
    }

    // The group ids of a menu's items, in order: a row menu's actions.
    static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    // The user picks the context menu item of that group.
    static void choose(Activity activity, Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Only the first item of the group is chosen.
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // The message lists the menu's groups, so a wrong group id shows at once.
        throw new AssertionError("no item of group " + group + " in " + groups(menu));
    }

    /** Records the app's local broadcasts of these actions (category DEFAULT, as it sends them). */
    static List<Intent> hear(String... actions) {
        List<Intent> heard = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // The receiver stays registered until stop discards the LocalBroadcastManager instance.
        return heard;
    }

    /**
     * The condition is checked at least once, even with a timeout of 0, before the test fails.
     */
    static void runUntil(BooleanSupplier condition, long timeoutMs) {
        if (!loop(condition, timeoutMs)) {
            throw new AssertionError("AppHost.runUntil: condition not met within " + timeoutMs + " ms");
        }
    }

    static void pump(long millis) {
        // Runs rounds for the whole time, since the condition never holds.
        loop(() -> false, millis);
    }

    /**
     * Undoes start and everything the loop created: every live service, bindable ones included,
     * gets onDestroy, and all maps and stub state are cleared.
     */
    static void stop() {
        // Iterates over a copy so that the map is left untouched until it is cleared below.
        for (Service service : new ArrayList<>(live.values())) {
            service.onDestroy();
        }
        live.clear();
        startIds.clear();
        bindable.clear();
        bindIntents.clear();
        StubHost.reset();
        // Static state outlives a test in Robolectric's class loader; a new app starts without it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        Podcast31198_PlaylistManager.setCurrentPlaylist(null);
        Podcast_1593085522_8aae34d209_PlaylistManager.setCurrentPlaylist(null);
    }

    // Each round runs the main looper with Robolectric's clock moved on by the real time passed
    // (so delayed work such as a player's preparation happens), delivers the started services'
    // intents, destroys the services that stopped themselves, and gives other threads a moment.
    private static boolean loop(BooleanSupplier condition, long timeoutMs) {
        long start = System.nanoTime();
        // How far the Robolectric clock has been moved so far, so each round moves it only by the
        // real time passed since the last round.
        long clockMs = 0;
        while (true) {
            long passedMs = (System.nanoTime() - start) / 1_000_000L;
            // E.g. with 40 ms passed and the clock at 30, the looper idles for 10 ms; the first
            // round idles for 0, which still runs tasks that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(passedMs - clockMs, TimeUnit.MILLISECONDS);
            clockMs = passedMs;
            // Drains every queued start, including those queued by services during this same
            // round.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                // Intents that came from bindService are skipped so that a bound service is not
                // also started.
                if (!takeBindIntent(intent)) {
                    deliver(intent);
                }
            }
            // Iterates over a copy of the keys because reapIfStopped removes entries.
            for (Class<?> cls : new ArrayList<>(live.keySet())) {
                reapIfStopped(cls);
            }
            // Checked after the round's work, so the condition sees its effects.
            if (condition.getAsBoolean()) {
                return true;
            }
            // The timeout is measured in real time, not in looper time.
            if (passedMs >= timeoutMs) {
                return false;
            }
            try {
                // The short sleep gives worker threads, such as an IntentService's, time to
                // progress before the next round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Does the system's part for one startService intent: finds or creates the service by its
     * component's class and calls onStartCommand with the next start id.
     */
    private static void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("AppHost: no service class for " + intent, e);
        }
        // A service that stopped since the last round is destroyed first, so this intent reaches a
        // fresh instance, as it would on Android.
        reapIfStopped(cls);
        Service service = live.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            live.put(cls, service);
        }
        // Ids start at 1 and grow by one per delivered intent, so the third start of a class gets
        // 3.
        int startId = startIds.merge(cls, 1, Integer::sum);
        service.onStartCommand(new Intent(intent), 0, startId);  // a copy, as Android delivers
    }

    // ShadowService only notes that stopSelf ran (a flag that stays set) and the last id given to
    // stopSelf(int) and to stopSelfResult(int), which always returns true. The service stops, as on
    // Android, on stopSelf() or on an id equal to the newest start id; otherwise the notes are cleared
    // so a later call can be told apart. An IntentService's worker may call a stale stopSelf(id) right
    // after a plain stopSelf(), so IntentStops notes the plain one apart.
    private static void reapIfStopped(Class<?> cls) {
        Service service = live.get(cls);
        // Bindable services are never reaped here.
        if (service == null || bindable.contains(cls)) {
            return;
        }
        ShadowService shadow = Shadow.extract(service);
        if (!shadow.isStoppedBySelf()) {
            return;
        }
        // 0 when no intent has been delivered to this class.
        int newest = startIds.getOrDefault(cls, 0);
        int id = shadow.getStopSelfId();
        int resultId = shadow.getStopSelfResultId();
        // Without the IntentStops shadow, a plain stop is inferred from both ids still being 0.
        boolean plain = shadow instanceof IntentStops ? ((IntentStops) shadow).plainStop : id == 0 && resultId == 0;
        // E.g. after starts 1 and 2, stopSelf(1) leaves the service running and has its notes
        // cleared, while stopSelf(2) destroys it.
        if (plain || id == newest || resultId == newest) {
            live.remove(cls);
            startIds.remove(cls);
            service.onDestroy();
        } else {
            // Clears the shadow's notes by field name so that the next stopSelf can be told apart
            // from this one.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
        }
    }

    // Robolectric's IntentService shadow, which also notes a plain stopSelf() (robolectric.properties names it).
    @Implements(IntentService.class)
    public static class IntentStops extends ShadowIntentService {
        /**
         * Volatile because the thread that calls stopSelf may differ from the one that runs
         * reapIfStopped; it is never reset, since a reaped instance is dropped and a new instance
         * gets a new shadow.
         */
        private volatile boolean plainStop;

        @Override
        @Implementation
        protected void stopSelf() {
            plainStop = true;
            super.stopSelf();
        }
    }

    private static boolean takeBindIntent(Intent intent) {
        synchronized (bindIntents) {
            for (int i = 0; i < bindIntents.size(); i++) {
                // Matched by identity: only the very Intent object that Binders recorded counts.
                if (bindIntents.get(i) == intent) {
                    // Each recorded intent is skipped once and then forgotten.
                    return bindIntents.remove(i) != null;
                }
            }
            return false;
        }
    }

    // A stub host URL whose path answers 2xx, or an existing file.
    private static boolean playable(String source) {
        // Matches the stub's base URL by prefix, then asks the stub about the path alone.
        if (source.startsWith(StubHost.url(""))) {
            return StubHost.serves(URI.create(source).getPath());
        }
        // file: URLs are turned into paths and anything else is taken as a plain path; a directory
        // is not playable.
        return new File(source.startsWith("file:") ? URI.create(source).getPath() : source).isFile();
    }

    // ShadowInstrumentation finds a binder for bindService in this map by Intent.filterEquals (so
    // the action must match), else falls back to one default binder for every component. The app
    // binds two services with various actions, so this map matches by component. bindService also
    // records its intent as a started service; it is noted here so pump does not deliver it.
    private static final class Binders extends HashMap<Intent.FilterComparison, Object> {
        @Override
        public Object getOrDefault(Object key, Object fallback) {
            // Every lookup records its intent, whether a binder is found or not.
            Intent intent = ((Intent.FilterComparison) key).getIntent();
            bindIntents.add(intent);
            for (Map.Entry<Intent.FilterComparison, Object> entry : entrySet()) {
                // The first entry with the same component wins; the action and extras are ignored.
                if (entry.getKey().getIntent().getComponent().equals(intent.getComponent())) {
                    return entry.getValue();
                }
            }
            // Falls back to the shadow's single default binder when no registered component
            // matches.
            return fallback;
        }
    }
}
