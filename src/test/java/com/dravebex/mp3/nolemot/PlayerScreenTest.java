/*
 * Checks the player screen end to end through Phone. The tests cover the playlist being expanded
 * and saved on first launch and read back on the next, the column count for each screen qualifier,
 * the audio cache file written when the screen stops, and the cancel sent when the screen is left
 * during a load. They also exercise ColumnGridLayoutManager's span computation directly. Before
 * each test the manager's static current playlist is cleared so a launch must obtain it again.
 * After each test Phone closes the screens and services, taking their receivers off the
 * process-wide LocalBroadcastManager.
 */
package com.dravebex.mp3.nolemot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets an empty Phone.
     */
    private final Phone phone = new Phone();

    @After
    public void shutdown() {
        phone.shutdown();
    }

    @Before
    public void forgetPlaylist() {
        // The current playlist is static and outlives both screens and tests; without this a
        // launch would show the previous playlist instead of loading or expanding one.
        Audioplayer_1605892193_f534398773_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Reads only the rows that are attached, not the adapter's item count, and takes each row's
     * first child as its title TextView.
     */
    static List<String> shownTitles(Activity screen) {
        RecyclerView list = Phone.trackList(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistSecondStartLoadsIt() {
        List<String> albumTitles = Arrays.asList("First track", "Second track", "Third track");
        ActivityController<Audioplayer_1605892193_f534398773> first = phone.launch();
        assertEquals(albumTitles, shownTitles(first.get()));
        // The first launch has no saved playlist, so the app has to ask for an expansion, and the
        // result is written to the playlist file.
        assertTrue(phone.expanded());
        assertTrue(new File(phone.app.getFilesDir(), Audioplayer_1605892193_f534398773.PLAYLIST_FILE).exists());

        // The first screen is destroyed here, so shutdown() skips it; clearing the playlist and
        // the log makes the second launch's expanded() see only its own intents.
        first.pause().stop().destroy();
        forgetPlaylist();
        phone.started.clear();
        assertEquals(albumTitles, shownTitles(phone.launch().get()));
        // The same titles appear with no EXPAND request, so they came from the saved file.
        assertFalse(phone.expanded());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenTurnedSidewaysGetsMoreColumns() {
        RecyclerView list = Phone.trackList(phone.launch().get());
        // A large screen in landscape gets three columns.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Detaching and re-adding the list must leave the span count it had before.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals("attached again", 3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void uprightOrNormalScreenKeepsItsColumns() {
        for (String qualifiers : new String[] {"large-port", "normal-land"}) {
            // Changes the configuration inside one test; each pass launches a fresh screen, and
            // both stay open until shutdown().
            org.robolectric.RuntimeEnvironment.setQualifiers(qualifiers);
            forgetPlaylist();
            GridLayoutManager layout = (GridLayoutManager) Phone.trackList(phone.launch().get()).getLayoutManager();
            // The qualifier string is the assertion message, so a failure names its case.
            assertEquals(qualifiers, 2, layout.getSpanCount());
        }
    }

    @Test
    public void screenBindsTheCacheToItsFileAndSavesAChangeWhenItStops() {
        ActivityController<Audioplayer_1605892193_f534398773> screen = phone.launch();
        // Queuing an item changes the cache, which the screen must persist on stop; the URL only
        // serves as a key.
        screen.get().audioCache.setItemState("http://127.0.0.1/a.mp3", CacheItem.CacheState.QUEUED);
        File cacheFile = new File(phone.app.getFilesDir(), Audioplayer_1605892193_f534398773.CACHE_FILE);
        assertFalse(cacheFile.exists());
        screen.pause().stop();
        // Runs whatever the stopping screen started before the file is checked.
        phone.settle();
        assertTrue(cacheFile.exists());
        // The stored status was not LOADING, so stopping must not send a cancel.
        assertFalse("no load to cancel", phone.started.stream().anyMatch(intent ->
                Audioplayer_1605892193_f534398773_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())));
    }

    @Test
    public void leavingTheScreenWhileTheListLoadsCancelsTheLoad() {
        ActivityController<Audioplayer_1605892193_f534398773> screen = phone.launch();
        // The status preferences are named by the action prefix without its trailing dot; a
        // committed LOADING status makes the screen behave as if a load were running.
        phone.app.getSharedPreferences(Audioplayer_1605892193_f534398773_PlaylistManager.getActionPrefix()
                .replaceAll("\\.$", ""), 0).edit().putString("STATUS", "LOADING").commit();
        screen.pause().stop();
        // No settle() ran since launch, so the next recorded start is the one issued by the stop,
        // and it must be the cancel.
        assertEquals(Audioplayer_1605892193_f534398773_PlaylistManager.ACTION_CANCEL,
                org.robolectric.Shadows.shadowOf(phone.app).getNextStartedService().getAction());
    }

    /** The span count whose column width is nearest the full-screen column width. */
    @Test
    @Config(qualifiers = "w1200dp-h1920dp-xlarge-port")
    public void columnsFollowTheFullScreenColumnWidth() {
        RecyclerView view = new RecyclerView(phone.app);
        // Built by hand with 3 requested columns and never attached, so the view is handed over
        // through recyclerViewRef.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(phone.app, 3);
        layout.recyclerViewRef = new WeakReference<>(view);
        // With no width yet the requested count of 3 comes back unchanged.
        assertEquals("before layout", 3, layout.computeSpanCount(3));
        view.layout(0, 0, 2000, 500);
        // At 2000 px wide on this xlarge portrait screen the manager picks 5 columns.
        assertEquals(5, layout.computeSpanCount(3));
        // Switching the size qualifier to normal, with the same dimensions, makes the requested 3
        // come back.
        org.robolectric.RuntimeEnvironment.setQualifiers("w1200dp-h1920dp-normal-port");
        assertEquals("normal screen", 3, layout.computeSpanCount(3));
    }
}
