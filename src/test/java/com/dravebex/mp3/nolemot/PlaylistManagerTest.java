/*
 * Tests the playlist manager intent services: the main one in depth, and four others with their
 * own action prefixes for save, load, expand and cancel. run() starts a fresh manager, idles its
 * worker looper so onHandleIntent runs, then idles the main looper so its LocalBroadcastManager
 * broadcasts reach the receiver setUp registered, which logs them in sent. Intents are built as
 * prefix + "action." + name with extras named under EXTRA, and assertLast() checks the newest
 * broadcast against the main prefix. saveAlbum() writes the fixed test album with a chosen age,
 * and assertAlbum() compares a playlist field by field. The cancel tests make a manager receive
 * CANCEL in mid-task, through overridden file or resource access or a preference listener.
 */
package com.dravebex.mp3.nolemot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final Class<Audioplayer_1605892193_f534398773_PlaylistManager> MAIN =
			Audioplayer_1605892193_f534398773_PlaylistManager.class;
	/**
	 * Ends with a dot, which prefs() strips to get the preferences name.
	 */
	private static final String PREFIX = Audioplayer_1605892193_f534398773_PlaylistManager.getActionPrefix();
	/**
	 * The extra names are shared: roundTrip() and cancelThenExpand() use them with every manager's
	 * prefix.
	 */
	private static final String EXTRA = "com.dravebex.mp3.nolemot.PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long DAY = 86400000L;
	/**The test album's track paths, titles, descriptions and types.*/
	static final String[][] TRACKS = {{"/sdcard/a.mp3", "http://example.com/b.mp3"}, {"A", "B"},
			{"first", "second"}, {"mp3", "ogg"}};

	/**
	 * The test application; the managers' files and preferences live in its storage.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**What the five managers broadcast, in order.*/
	private final List<Intent> sent = new ArrayList<>();

	@Before
	public void setUp() {
		// The current playlist and AudioService.playlist are static and would otherwise carry over
		// from the previous test.
		Audioplayer_1605892193_f534398773_PlaylistManager.setCurrentPlaylist(null);
		AudioService.playlist = null;
		IntentFilter filter = new IntentFilter();
		// A filter matches only if it holds every category the intent carries, so DEFAULT lets
		// broadcasts with that category through; intents without categories match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// One filter for all five managers, 5 prefixes × 5 names = 25 actions.
		for (String prefix : new String[] {PREFIX, Audioplayer_1605891698_9fa3fed344_PlaylistManager.getActionPrefix(),
				Audioplayer_1605893817_d31e71db63_PlaylistManager.getActionPrefix(),
				Audioplayer_1605896101_ebee114a40_PlaylistManager.getActionPrefix(),
				Audioplayer_Service_PlaylistManager.getActionPrefix()}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		// Broadcasts are delivered on the main looper, so they land in sent only after it is
		// idled.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter);
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		// An age of 0 dates the file to now.
		saveAlbum("album.json", 0);
		// A load intent without a maximum age, so the file's date is not checked.
		run(MAIN, Audioplayer_1605892193_f534398773_PlaylistManager.createLoadIntent(app, "album.json"));
		Intent loaded = assertLast("PLAYLIST_LOADED", null);
		assertEquals("album.json", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("album-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertAlbum(Audioplayer_1605892193_f534398773_PlaylistManager.getCurrentPlaylist(), TRACKS);
		// The manager hands the very object it loaded to AudioService.
		assertSame(Audioplayer_1605892193_f534398773_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
	}

	@Test
	public void expandsThenSavesTheCurrentPlaylist() throws Exception {
		Audioplayer_1605892193_f534398773_PlaylistManager.setCurrentPlaylist(album());
		// SAVE_AFTER_EXPANDING makes the expansion end with a save, so EXPANDED is followed by
		// SAVED as the last two broadcasts.
		run(MAIN, expandIntent().putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		Intent expanded = sent.get(sent.size() - 2);
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
		assertEquals("album-1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertLast("PLAYLIST_SAVED", null);
		Resources res = app.getResources();
		// Expansion replaces the tracks with the resource arrays named in expandIntent(), while
		// the album details stay as they were.
		String[][] arrays = {res.getStringArray(R.array.track_files), res.getStringArray(R.array.track_titles),
				res.getStringArray(R.array.track_descriptions), res.getStringArray(R.array.track_types)};
		assertAlbum(Audioplayer_1605892193_f534398773_PlaylistManager.getCurrentPlaylist(), arrays);
		assertSame(Audioplayer_1605892193_f534398773_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
		// The saved file reads back as the expanded playlist.
		assertAlbum(open("expanded.json").read(app), arrays);
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		Audioplayer_1605892193_f534398773_PlaylistManager.setCurrentPlaylist(album());
		long before = System.currentTimeMillis();
		run(MAIN, intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertEquals("saved.json", assertLast("PLAYLIST_SAVED", null).getStringExtra(EXTRA + "FILENAME"));
		// After a save the stored status is SAVED.
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1605892193_f534398773_PlaylistManager.getStatus(app));
		Playlist.PlaylistStore store = open("saved.json");
		assertAlbum(store.read(app), TRACKS);
		// The file's timestamp must fall within a minute of when the save began.
		assertEquals(before, store.timestamp, 60000);
	}

	@Test
	public void cancelStopsARunningLoadOrExpansion() throws Exception {
		saveAlbum("album.json", 0);
		// The cancelling manager sends itself CANCEL when it opens the file, and the handling runs
		// here on the test thread.
		cancelling().onHandleIntent(
				Audioplayer_1605892193_f534398773_PlaylistManager.createLoadIntent(app, "album.json"));
		shadowOf(Looper.getMainLooper()).idle();
		assertLast("ERROR", "CANCELLED_LOADING");
		assertNull(Audioplayer_1605892193_f534398773_PlaylistManager.getCurrentPlaylist());
		// The cancel reaches the store too, so AudioService never receives the playlist.
		assertNull("the store reported the cancel", AudioService.playlist);

		Playlist album = album();
		Audioplayer_1605892193_f534398773_PlaylistManager.setCurrentPlaylist(album);
		// This time the CANCEL comes when the expansion reads its first string array.
		cancelling().onHandleIntent(expandIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("album-1", assertLast("ERROR", "CANCELLED_EXPANDING").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A cancelled expansion leaves the current playlist as the same object it was.
		assertSame(album, Audioplayer_1605892193_f534398773_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void aCancelBeforeAnExpansionIsReportedOnce() {
		// The same check runs for each of the five managers with its own prefix and setter.
		cancelThenExpand(MAIN, PREFIX, Audioplayer_1605892193_f534398773_PlaylistManager::setCurrentPlaylist);
		cancelThenExpand(Audioplayer_1605891698_9fa3fed344_PlaylistManager.class,
				Audioplayer_1605891698_9fa3fed344_PlaylistManager.getActionPrefix(),
				Audioplayer_1605891698_9fa3fed344_PlaylistManager::setCurrentPlaylist);
		cancelThenExpand(Audioplayer_1605893817_d31e71db63_PlaylistManager.class,
				Audioplayer_1605893817_d31e71db63_PlaylistManager.getActionPrefix(),
				Audioplayer_1605893817_d31e71db63_PlaylistManager::setCurrentPlaylist);
		cancelThenExpand(Audioplayer_1605896101_ebee114a40_PlaylistManager.class,
				Audioplayer_1605896101_ebee114a40_PlaylistManager.getActionPrefix(),
				Audioplayer_1605896101_ebee114a40_PlaylistManager::setCurrentPlaylist);
		cancelThenExpand(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.getActionPrefix(),
				Audioplayer_Service_PlaylistManager::setCurrentPlaylist);
	}

	@Test
	public void cancelWinsOverAFinishedLoad() throws Exception {
		saveAlbum("album.json", 0);
		Audioplayer_1605892193_f534398773_PlaylistManager manager = Robolectric.buildService(MAIN).create().get();
		// Fires on every preference change; when the written value is FRESH, taken here as a
		// finished load, it cancels with start id 2.
		SharedPreferences.OnSharedPreferenceChangeListener cancelWhenFresh = (prefs, key) -> {
			if ("FRESH".equals(prefs.getString(key, null))) {
				manager.onStartCommand(intent("CANCEL"), 0, 2);
			}
		};
		prefs().registerOnSharedPreferenceChangeListener(cancelWhenFresh);
		// Called directly, so the load and the listener's cancel both run on the test thread.
		manager.onHandleIntent(Audioplayer_1605892193_f534398773_PlaylistManager.createLoadIntent(app, "album.json"));
		shadowOf(Looper.getMainLooper()).idle();
		// The load got as far as handing AudioService its playlist, yet the cancel still decides
		// the outcome below.
		assertNotNull("the load had finished", AudioService.playlist);
		assertLast("ERROR", "CANCELLED_LOADING");
		assertNull(Audioplayer_1605892193_f534398773_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void maxAgeRejectsOldAndFutureFiles() throws Exception {
		// Dated two days back, against a one day limit.
		saveAlbum("old.json", 2 * DAY);
		run(MAIN, load("old.json", DAY));
		assertLast("PLAYLIST_NOT_LOADED", "STALE");
		// Without a maximum age the same old file loads.
		run(MAIN, Audioplayer_1605892193_f534398773_PlaylistManager.createLoadIntent(app, "old.json"));
		assertLast("PLAYLIST_LOADED", null);

		// A negative age dates the file a minute ahead, which counts as stale too.
		saveAlbum("future.json", -60000);
		run(MAIN, load("future.json", DAY));
		assertLast("PLAYLIST_NOT_LOADED", "STALE");

		// One minute old is well within a day.
		saveAlbum("recent.json", 60000);
		run(MAIN, load("recent.json", DAY));
		assertLast("PLAYLIST_LOADED", null);
	}

	@Test
	public void errorsAreReported() throws Exception {
		// A LOAD with no filename is an ERROR, not a PLAYLIST_NOT_LOADED.
		run(MAIN, intent("LOAD"));
		assertLast("ERROR", "ERROR_LOADING");
		run(MAIN, load("missing.json", DAY));
		assertLast("PLAYLIST_NOT_LOADED", "NOT_FOUND");
		// A file that is not JSON at all gives PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike a
		// missing one.
		Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		run(MAIN, load("broken.json", DAY));
		assertLast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");

		// With no current playlist, both expand and save fail.
		run(MAIN, expandIntent());
		assertLast("ERROR", "ERROR_EXPANDING");
		run(MAIN, intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
		assertLast("ERROR", "ERROR_SAVING");
		Audioplayer_1605892193_f534398773_PlaylistManager.setCurrentPlaylist(album());
		// An empty filename fails the save even when there is a playlist.
		run(MAIN, intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
		assertLast("ERROR", "ERROR_SAVING");
	}

	@Test
	public void statusHelpersReportTheStoredStatus() {
		// No stored status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1605892193_f534398773_PlaylistManager.getStatus(app));
		for (PlaylistStatus status : PlaylistStatus.values()) {
			// Written to the same preferences the manager reads, with synchronous commits, before
			// each status is checked.
			prefs().edit().putString("STATUS", status.name()).commit();
			boolean expanding = status == PlaylistStatus.EXPANDING;
			assertEquals(status, Audioplayer_1605892193_f534398773_PlaylistManager.getStatus(app));
			assertEquals(expanding, Audioplayer_1605892193_f534398773_PlaylistManager.isExpanding(app));
			assertEquals(expanding || status == PlaylistStatus.LOADING,
					Audioplayer_1605892193_f534398773_PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(expanding || status == PlaylistStatus.SAVING,
					Audioplayer_1605892193_f534398773_PlaylistManager.isSavingOrExpanding(app));
		}
	}

	@Test
	public void theOtherManagersSaveLoadAndExpand() throws Exception {
		roundTrip(Audioplayer_1605891698_9fa3fed344_PlaylistManager.class,
				Audioplayer_1605891698_9fa3fed344_PlaylistManager.getActionPrefix(),
				Audioplayer_1605891698_9fa3fed344_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1605891698_9fa3fed344_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1605891698_9fa3fed344_PlaylistManager::createLoadIntent);
		roundTrip(Audioplayer_1605893817_d31e71db63_PlaylistManager.class,
				Audioplayer_1605893817_d31e71db63_PlaylistManager.getActionPrefix(),
				Audioplayer_1605893817_d31e71db63_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1605893817_d31e71db63_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1605893817_d31e71db63_PlaylistManager::buildLoadIntent);
		roundTrip(Audioplayer_1605896101_ebee114a40_PlaylistManager.class,
				Audioplayer_1605896101_ebee114a40_PlaylistManager.getActionPrefix(),
				Audioplayer_1605896101_ebee114a40_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1605896101_ebee114a40_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1605896101_ebee114a40_PlaylistManager::createLoadIntent);
		roundTrip(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.getActionPrefix(),
				Audioplayer_Service_PlaylistManager::setCurrentPlaylist,
				Audioplayer_Service_PlaylistManager::getCurrentPlaylist,
				Audioplayer_Service_PlaylistManager::createLoadIntent);
	}

	/**Saves the current playlist through the manager's SAVE intent, loads it back, then expands it.*/
	private <T extends IntentService> void roundTrip(Class<T> manager, String prefix, Consumer<Playlist> setCurrent,
			Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent) {
		// One file per manager, so the round trips do not read each other's saves.
		String filename = manager.getSimpleName() + ".json";
		setCurrent.accept(album());
		// The other managers are given their SAVE action built by hand from their prefix.
		run(manager, new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", filename));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
		// Cleared so the loaded playlist can only come from the file.
		setCurrent.accept(null);
		// One manager names its load intent builder buildLoadIntent; the function reference hides
		// the difference.
		run(manager, loadIntent.apply(app, filename));
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", sent.get(sent.size() - 1).getAction());
		assertEquals("album-1", sent.get(sent.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertAlbum(current.get(), TRACKS);
		run(manager, expandIntent(prefix, manager));
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 1).getAction());
		// The resource arrays hold three tracks, replacing the album's two.
		assertEquals(3, current.get().tracks.size());
		assertSame(current.get(), AudioService.playlist);
	}

	/**Sends a new manager a CANCEL, then has it handle an EXPAND: one 
	 * broadcast, a CANCELLED_EXPANDING error.*/
	private <T extends IntentService> void cancelThenExpand(Class<T> manager, String prefix, Consumer<Playlist> setCurrent) {
		setCurrent.accept(album());
		// Created but never started, so its worker does not run; the intents below are handed over
		// by hand.
		T service = Robolectric.buildService(manager).create().get();
		// The cancel is pending before the expansion begins.
		service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
		int before = sent.size();
		// onHandleIntent is protected on IntentService and T is only known as an IntentService, so
		// it is called by reflection.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, expandIntent(prefix, manager)));
		shadowOf(Looper.getMainLooper()).idle();
		// The pending cancel leaves exactly one broadcast, the error, with nothing sent before or
		// after it.
		assertEquals(manager.getSimpleName(), 1, sent.size() - before);
		assertEquals(prefix + "broadcast.ERROR", sent.get(before).getAction());
		assertEquals("CANCELLED_EXPANDING", sent.get(before).getStringExtra(EXTRA + "STATUS"));
	}

	/**Starts a new manager with the intent, lets its worker thread finish and 
	 * delivers what it broadcast.*/
	private <T extends IntentService> void run(Class<T> manager, Intent intent) {
		// startCommand passes the intent to onStartCommand, which for an IntentService queues it
		// for its worker looper.
		ServiceController<T> controller = Robolectric.buildService(manager, intent).create().startCommand(0, 1);
		// IntentService keeps its worker looper in a private field, read here by reflection.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		// Runs onHandleIntent; only then are the broadcasts queued on the main looper, so the
		// order of the two idles matters.
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**A main manager that is sent a CANCEL when it opens a file or reads a 
	 * string array; its intents are handled on the test's (main) thread.*/
	private Audioplayer_1605892193_f534398773_PlaylistManager cancelling() {
		Resources res = app.getResources();
		// Overrides the two places where the manager reads its input: the file open for a load and
		// the string arrays for an expansion.
		Audioplayer_1605892193_f534398773_PlaylistManager manager = new Audioplayer_1605892193_f534398773_PlaylistManager() {
			@Override
			public FileInputStream openFileInput(String name) throws FileNotFoundException {
				// Start id 2 while the intent being handled counts as the first.
				onStartCommand(intent("CANCEL"), 0, 2);
				return super.openFileInput(name);
			}

			@Override
			public Resources getResources() {
				// Inside the anonymous Resources, this would mean the Resources, so the manager is
				// kept in self.
				Audioplayer_1605892193_f534398773_PlaylistManager self = this;
				// Built again on each call, from the application's own assets and configuration.
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						self.onStartCommand(intent("CANCEL"), 0, 2);
						return super.getStringArray(id);
					}
				};
			}
		};
		// Wraps the existing instance so onCreate runs on it; no intent is queued.
		return ServiceController.of(manager, null).create().get();
	}

	/**Asserts the last broadcast's kind and, unless null, its status.*/
	private Intent assertLast(String broadcast, String status) {
		// Throws IndexOutOfBoundsException if nothing was broadcast.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(PREFIX + "broadcast." + broadcast, last.getAction());
		if (status != null) {
			assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
		}
		return last;
	}

	private Intent intent(String action) {
		return new Intent(PREFIX + "action." + action, null, app, MAIN);
	}

	private Intent load(String filename, long maxAge) {
		return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expandIntent() {
		return expandIntent(PREFIX, MAIN);
	}

	private Intent expandIntent(String prefix, Class<?> manager) {
		return new Intent(prefix + "action.EXPAND", null, app, manager).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
	}

	/**The main manager's status preferences.*/
	private SharedPreferences prefs() {
		// The same preferences name PlayerScreenTest gets by removing the trailing dot with a
		// regex.
		return app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
	}

	private Playlist.PlaylistStore open(String filename) throws Exception {
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.open(app, filename);
		return store;
	}

	/**Saves the test album as the file, dated the given time before now.*/
	private void saveAlbum(String filename, long age) throws Exception {
		// The store writes its own timestamp, which is then replaced.
		new Playlist.PlaylistStore(album()).save(app, filename);
		File file = new File(app.getFilesDir(), filename);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Now minus age: an age of 2 × DAY dates it two days back, and -60000 a minute ahead.
		json.put("timestamp", System.currentTimeMillis() - age);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**The test album with its four details and the tracks of TRACKS.*/
	static Playlist album() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("album-1", "Album");
		expander.title = "Title";
		expander.author = "Author";
		expander.description = "About";
		expander.artwork = "cover.png";
		// The four rows of TRACKS become two tracks, one per column.
		return expander.expand(TRACKS[0], TRACKS[1], TRACKS[2], TRACKS[3]).build();
	}

	/**Asserts the test album's details and the given tracks' paths, titles, 
	 * descriptions and types.*/
	static void assertAlbum(Playlist playlist, String[][] tracks) {
		// The album details are checked the same way for every playlist, since loading and
		// expansion keep them.
		assertEquals(Arrays.asList("album-1", "Album", "Title", "Author", "About", "cover.png"), Arrays.asList(
				playlist.id, playlist.name, playlist.title, playlist.author, playlist.description, playlist.artwork));
		// The number of tracks is the length of the paths row.
		assertEquals(tracks[0].length, playlist.tracks.size());
		for (int i = 0; i < tracks[0].length; i++) {
			AudioItem track = playlist.tracks.get(i);
			assertEquals(Arrays.asList(tracks[0][i], tracks[1][i], tracks[2][i], tracks[3][i]),
					Arrays.asList(track.path, track.title, track.description, track.type));
		}
	}

}
