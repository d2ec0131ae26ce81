/*
 * Holds an album's details and track list. PlaylistStore writes a playlist, stamped with the time
 * of saving, as one JSON object into an app-private file and reads it back. PlaylistExpander
 * builds a playlist from parallel arrays. Both keep volatile state that another thread reads or
 * writes to follow progress or cancel the work.
 */
package com.dravebex.mp3.nolemot;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**An album's playlist: its details and its tracks. */
final class Playlist {

	String id;
	String name;
	String title;
	String author;
	String description;
	/**Where the album's artwork is.*/
	String artwork;
	/**
	 * Starts as an empty list, so a load can add tracks directly.
	 */
	List<AudioItem> tracks = new ArrayList<>();

	/**Saves a playlist, with the time of saving, to a file private to the 
	 * app, and loads it back. Setting {@link #state} to CANCELLED from 
	 * another thread stops a load. */
	static final class PlaylistStore {

		/**The states a store moves through.*/
		enum PlaylistStorageState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED written on another thread is seen by the running read loop.
		 */
		volatile PlaylistStorageState state = PlaylistStorageState.PENDING;
		/**When the playlist was saved, in milliseconds since the epoch.*/
		long timestamp;
		/**
		 * Set by the saving constructor, or by an open that finished parsing.
		 */
		private Playlist playlist;

		/**Constructor for a store to load into.*/
		PlaylistStore() {
		}

		/**Constructor for a store to save from.
		 * @param playlist the playlist to save */
		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**Reads a saved playlist and its timestamp, unless cancelled first.
		 * @param context the app's context
		 * @param filename the name of the app's private file
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if the file can't be read */
		void open(Context context, String filename) throws IOException {
			// This overwrites any earlier CANCELLED, so only a cancel set after this line stops
			// the load.
			state = PlaylistStorageState.LOADING;
			StringBuilder text = new StringBuilder();
			try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				for (int count; (count = in.read(buffer)) != -1; ) {
					// Checked once per chunk of up to 4096 chars. Returning keeps state CANCELLED
					// and the previous playlist, and the try still closes the reader.
					if (isCancelled()) {
						return;
					}
					text.append(buffer, 0, count);
				}
				JSONObject json = new JSONObject(text.toString());
				Playlist loaded = new Playlist();
				// A missing key gives null. save's put with a null value leaves the key out, so a
				// null field comes back as null.
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.title = json.optString("title", null);
				loaded.author = json.optString("author", null);
				loaded.description = json.optString("description", null);
				loaded.artwork = json.optString("artwork", null);
				// A missing tracks array or timestamp throws JSONException, so the load fails.
				JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					loaded.tracks.add(new AudioItem(item.optString("path", null), item.optString("title", null),
							item.optString("description", null), item.optString("type", null)));
				}
				timestamp = json.getLong("timestamp");
				// The stored playlist is replaced only after the whole file parsed.
				playlist = loaded;
			} catch (JSONException e) {
				state = PlaylistStorageState.FAILED;
				// JSON errors are rethrown as IOException so callers handle one type. A missing
				// file arrives at the next catch as a FileNotFoundException and also marks the
				// store FAILED.
				throw new IOException(e);
			} catch (IOException e) {
				state = PlaylistStorageState.FAILED;
				throw e;
			}
			// A cancel that arrives after parsing keeps state CANCELLED even though the playlist
			// was replaced.
			if (!isCancelled()) {
				state = PlaylistStorageState.DONE;
			}
		}

		/**Gives the playlist opened or to be saved.
		 * @param context the app's context
		 * @return the playlist, or null if none was opened */
		Playlist read(Context context) {
			return playlist;
		}

		/**Writes the playlist and the time of saving.
		 * @param context the app's context
		 * @param filename the name of the app's private file
		 * @throws IOException if the file can't be written */
		void save(Context context, String filename) throws IOException {
			// This overwrites any earlier CANCELLED; a cancel never interrupts a save, it only
			// keeps the state from becoming DONE.
			state = PlaylistStorageState.SAVING;
			String text;
			try {
				JSONArray items = new JSONArray();
				// Needs a playlist, given either to the constructor or by an earlier open.
				for (AudioItem item : playlist.tracks) {
					items.put(new JSONObject().put("path", item.path).put("title", item.title)
							.put("description", item.description).put("type", item.type));
				}
				// Stamped before writing, so after a failed write the field still holds the new
				// time.
				timestamp = System.currentTimeMillis();
				text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("title", playlist.title)
						.put("author", playlist.author).put("description", playlist.description)
						.put("artwork", playlist.artwork).put("tracks", items).toString();
			} catch (JSONException e) {
				state = PlaylistStorageState.FAILED;
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier contents of the file.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				state = PlaylistStorageState.FAILED;
				throw e;
			}
			if (!isCancelled()) {
				state = PlaylistStorageState.DONE;
			}
		}

		boolean isCancelled() {
			return state == PlaylistStorageState.CANCELLED;
		}

		boolean hasFailed() {
			return state == PlaylistStorageState.FAILED;
		}

		boolean isPending() {
			return state == PlaylistStorageState.PENDING;
		}

		/**@return whether the store is loading or saving */
		boolean isRunning() {
			// PENDING, DONE, FAILED and CANCELLED all count as not running.
			return isLoading() || isSaving();
		}

		boolean isLoading() {
			return state == PlaylistStorageState.LOADING;
		}

		boolean isSaving() {
			return state == PlaylistStorageState.SAVING;
		}

	}

	/**Makes a playlist with the tracks of the given arrays. */
	static final class PlaylistExpander {

		String title;
		String author;
		String description;
		String artwork;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * The flags are volatile because cancel may come from another thread while expand runs.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		/**Constructor.
		 * @param id the playlist's id
		 * @param name the playlist's name */
		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**Adds one track per entry, until cancelled.
		 * @param files each track's path
		 * @param titles each track's title
		 * @param descriptions each track's description
		 * @param trackTypes each track's type
		 * @return this expander */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			// Each array needs at least files.length entries. With three files and two titles,
			// index 2 throws. The cancel flag is checked before each track.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			// finished is set even when a cancel ended the loop early.
			finished = true;
			return this;
		}

		/**@return the playlist with the details and the tracks expanded so far */
		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.artwork = artwork;
			// The built playlist shares this list rather than a copy, so a later expand also adds
			// to it.
			playlist.tracks = tracks;
			return playlist;
		}

		/**Stops an expansion; may be called from another thread.*/
		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			// True before expand starts, unless the expander was already cancelled.
			return !started && !cancelled;
		}

		boolean isRunning() {
			// False after a cancel, even while the loop is still finishing its current track.
			return started && !finished && !cancelled;
		}

	}

}
