/*
 * Drives the app under test the way a device would. launch() points java.io.tmpdir at the cache
 * folder, creates the cache service and registers its binder for bindService, builds the launcher
 * activity, then calls settle(). settle() pumps the main looper and hands each recorded start to
 * the one instance of its class that service() keeps in services, logging the intent in started
 * for expanded() to search. Every screen and service created this way stays in screens or services
 * until shutdown() closes them, so a test must call shutdown() once at its end.
 */
package com.dravebex.mp3.nolemot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the phone's part for the app under Robolectric, which records startService and
 * bindService but runs neither: it runs each started service, one instance a class as a phone
 * does, hands the bound audio cache back, and lets the main looper run until all is quiet.
 */
final class Phone {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, so later starts of the same class reach the controller the first
     * start created.
     */
    final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Every activity launch() built, in order, kept for shutdown().
     */
    final List<ActivityController<?>> screens = new ArrayList<>();
    /** Every intent the app started a service with, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Incremented before each delivery, so the first start gets id 1, the next 2, and so on.
     */
    private int startId;

    /** The running instance of the service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // onCreate runs only when the class is first seen; later calls return that same instance,
        // and the cast matches because each controller was built from its key class.
        return (T) services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create()).get();
    }

    /**
     * Closes the screens and ends the services, which unregister their receivers from the
     * process-wide LocalBroadcastManager.
     */
    void shutdown() {
        for (ActivityController<?> screen : screens) {
            // A test may already have destroyed a screen itself, as the two-launch test does, so
            // only screens still alive go through pause, stop and destroy.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Services are ended only after all screens have closed.
        services.values().forEach(ServiceController::destroy);
    }

    /** Starts the app's launcher activity, as the launcher does, and lets it settle. */
    ActivityController<Audioplayer_1605892193_f534398773> launch() {
        // A phone's java.io.tmpdir is the app's cache folder, where the audio cache downloads to.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Created before the activity exists, so the activity's bindService gets this instance's
        // binder rather than nothing.
        Service cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The launcher intent for this package, as read from the manifest.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible.
        ActivityController<Audioplayer_1605892193_f534398773> controller =
                Robolectric.buildActivity(Audioplayer_1605892193_f534398773.class, intent).setup();
        screens.add(controller);
        // Lets the services the new screen started run and report back before the caller inspects
        // the screen.
        settle();
        return controller;
    }

    /** Whether the app asked its playlist manager to expand a playlist. */
    boolean expanded() {
        // Only intents recorded since started was last cleared are searched, so a test clears it
        // between launches.
        return started.stream().anyMatch(intent ->
                Audioplayer_1605892193_f534398773_PlaylistManager.ACTION_EXPAND.equals(intent.getAction()));
    }

    /** The screen's track list. */
    static RecyclerView trackList(Activity screen) {
        // Expects the track list to be the first child of the content view, and fails with a
        // ClassCastException when it is not.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the started services and the main looper until nothing new happens for a while. */
    void settle() {
        // The 20 second cap ends the loop even if the services keep starting each other.
        long deadline = System.currentTimeMillis() + 20000;
        // Ends after ten quiet rounds in a row; each quiet round idles 20 ms of looper time and
        // sleeps 30 ms, about half a second of calm in all.
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                quiet++;
                try {
                    // The real-time pause gives work on other threads time to post results before
                    // the next check.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            // Any new start resets the quiet count, so the loop needs ten more empty rounds after
            // it.
            quiet = 0;
            // filterEquals ignores extras, so an intent naming AudioCacheService with no action,
            // data or categories counts as the bind intent.
            if (next.filterEquals(new Intent(app, AudioCacheService.class))) {
                continue;   // Robolectric records the bind intent too; a bind starts nothing
            }
            // Logged before delivery so started keeps the order the app issued the intents in.
            started.add(next);
            try {
                // Delivered straight to onStartCommand with flags 0 and the next start id,
                // creating the service first if this is its first start.
                service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(next, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
