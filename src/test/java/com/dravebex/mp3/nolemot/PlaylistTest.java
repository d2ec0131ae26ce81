/*
 * Checks Playlist persistence and expansion in a Robolectric application context. A playlist built
 * by PlaylistExpander, saved, then read back by a separate PlaylistStore keeps its absent values
 * as null. A file of truncated JSON makes open throw IOException and leaves the store marked as
 * failed. An expander cancelled before expanding yields a playlist with no tracks and reports
 * itself cancelled and not running.
 */
package com.dravebex.mp3.nolemot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The application's files directory is where save, open and the direct write of the broken
	 * file all meet, so both file names resolve to the same place.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void storeKeepsMissingDetailsAndReportsAFailedRead() throws Exception {
		// The description is given as null so the read-back can show that a missing detail stays
		// null.
		Playlist playlist = new Playlist.PlaylistExpander("id", "name")
				.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {null}, new String[] {"mp3"}).build();
		new Playlist.PlaylistStore(playlist).save(app, "plain.json");
		// A new store is used for reading so nothing from the store that saved carries over; open
		// is called before read.
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.open(app, "plain.json");
		Playlist read = store.read(app);
		assertEquals("name", read.name);
		assertNull(read.title);
		assertNull(read.artwork);
		assertNull(read.tracks.get(0).description);
		assertEquals("A", read.tracks.get(0).title);

		// The content stops right after the first key, so it is not complete JSON.
		Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
		store = new Playlist.PlaylistStore();
		try {
			store.open(app, "broken.json");
			// Reached only if open returned normally on the truncated file.
			fail();
		} catch (IOException expected) {
			assertTrue(store.hasFailed());
		}
	}

	@Test
	public void cancelledExpanderAddsNoTracks() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		// Cancelling happens before expand, and the later expand still returns a builder but adds
		// no track.
		expander.cancel();
		assertTrue(expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"a"},
				new String[] {"mp3"}).build().tracks.isEmpty());
		assertTrue(expander.isCancelled());
		assertFalse(expander.isRunning());
	}

}
