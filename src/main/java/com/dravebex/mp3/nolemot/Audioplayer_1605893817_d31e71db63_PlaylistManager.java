/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. A load opens a Playlist.PlaylistStore, checks the stored timestamp against
 * a maximum age and reads the playlist. An expansion builds a larger playlist from the static
 * current playlist and four string-array resources, and can save it afterwards. A save writes the
 * current playlist to a file. Each status change is kept both in a field and in private shared
 * preferences, so the static helpers can read it without a service instance. A cancel request
 * arrives on the main thread and flags the store and the expander, and the worker checks those
 * flags.
 */
package com.dravebex.mp3.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onStartCommand runs on the main thread while onHandleIntent runs one queued intent at a time on
 * the worker thread, so state shared between them is held in volatile fields.
 */
public class Audioplayer_1605893817_d31e71db63_PlaylistManager extends IntentService {
	// IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * All action and broadcast strings begin with PREFIX, but the EXTRA_ keys use a different,
	 * shorter prefix.
	 */
	public static final String PREFIX = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager.";
	public static final String EXTRA_FILENAME = "com.dravebex.mp3.nolemot.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dravebex.mp3.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravebex.mp3.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.dravebex.mp3.nolemot.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * 24*60*60*1000 = 86,400,000, which fits in an int, so the product is computed without
	 * overflow and then widened to long.
	 */
	public static final long ONE_DAY_IN_MILLISECS = (24 * 60 * 60 * 1000);
	/**
	 * loadPlaylist only checks age when maxAge > 0, so this value (or any negative one) turns the
	 * staleness check off.
	 */
	public static final long NO_STALE_LIMITATION = 0;
	private static final String PREF_NAME = "com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63.PlaylistManager";
	public static final String PREF_KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances; it is replaced when a load or expansion result is
	 * broadcast and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel and never reset in this class, so within one service instance every later
	 * load or expansion takes its cancelled path.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1605893817_d31e71db63_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1605893817_d31e71db63_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Passes NO_STALE_LIMITATION, so a load started from here reads the file whatever its age,
	 * while an intent without this extra is limited to one day.
	 */
	static Intent buildLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_STALE_LIMITATION);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key was never written; a stored string is turned back into the enum
	 * with valueOf, which matches the name() written by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit() writes synchronously on the calling thread, and its boolean result is ignored.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field, which error broadcasts report as EXTRA_STATUS, in step with the preference
	 * that the static is* helpers read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is handled, and every broadcast
		// method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// abandon an unfinished store operation unless a save is in progress,
		// and cancel an unfinished expansion
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					// Only the state field is changed here; no thread is interrupted.
					playlistStore.state = Playlist.PlaylistStore.PlaylistStorageState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Because this runs on the main thread, a cancel takes effect while the worker is still
		// busy with an earlier intent; the cancel intent itself is still queued by super and
		// ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// mark any load or save in progress as cancelled
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.PlaylistStorageState.CANCELLED;
				}
				// cancel any expansion in progress
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id asks the whole service to stop, which leads to
				// onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				Playlist loaded = null;
				// A null or empty name skips loading and reports ERROR_LOADING right away.
				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A result is only reported if no cancel was seen through the flag, the store or
				// the expander; otherwise it is reported as CANCELLED_LOADING.
				if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (loaded != null) {
						broadcastPlaylistLoaded(loaded, filename);
					} else {
						// the current status tells why the playlist was not loaded
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// For example STALE when the stored copy was too old, or NOT_FOUND when
						// the file was missing.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist from an earlier load or expansion; without
				// one it reports ERROR_EXPANDING.
				Playlist toBeExpanded = getCurrentPlaylist();
				String playlistToBeExpandedId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean doSaveAfterExpanding = false;
				Playlist expanded = null;
				if (toBeExpanded != null) {
					playlistToBeExpandedId = toBeExpanded.id;
					// All four resource ids must be supplied, because 0 is not a valid resource id
					// for getStringArray.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still reads the flag;
					// savePlaylist then rejects it, ending with ERROR_SAVING after EXPANDED has
					// been broadcast.
					if (!"".equals(filename)) {
						doSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel seen here stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
						return;
					} else if (toBeExpanded != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field before expand() runs, so a cancel on the main
							// thread can reach this expander during expansion.
							playlistExpander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Carries the title, author, description and artwork over, so
								// the playlist's details survive the expansion.
								playlistExpander.title = toBeExpanded.title;
								playlistExpander.author = toBeExpanded.author;
								playlistExpander.description = toBeExpanded.description;
								playlistExpander.artwork = toBeExpanded.artwork;
								expanded = playlistExpander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Checked after expand() returns because a cancel may arrive while it runs; a
				// cancel takes precedence over any result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBeExpandedId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; the broadcast then makes the expanded playlist
					// current, so a later ACTION_SAVE writes the expanded version.
					AudioService.onPlaylistExpanded(expanded);
					broadcastPlaylistExpanded(expanded);
					if (doSaveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToBeExpandedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set before savePlaylist, which sets SAVING again once its inputs
				// have been checked.
				setStatus(PlaylistStatus.SAVING);
				// the current playlist may be null which would become evident
				// in the first line of savePlaylist()
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the read playlist only when the status ends as FRESH. Example: with maxAge
	 * 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds maxAge, so the status is
	 * STALE and null is returned without reading. A timestamp in the future (age < 0) is also
	 * treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so a cancel on the main thread can mark this store.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					if (maxAge > NO_STALE_LIMITATION && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_LOADED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The static current playlist is replaced just before the broadcast, so receivers that
			// call getCurrentPlaylist get the new one.
			com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63_PlaylistManager.setCurrentPlaylist(playlist);
			bcast.putExtra(EXTRA_FILENAME, filename);
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(bcast);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63_PlaylistManager.setCurrentPlaylist(playlist);
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(bcast);
		}
	}

	private void savePlaylist(Playlist toBeSaved, String filename) {
		// A null playlist, or a null or empty filename, falls through to the error path below.
		if (toBeSaved != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(toBeSaved);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the ERROR_SAVING broadcast that follows.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the inputs were invalid or save() threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which operation failed and how; the filename and
		// playlist id are added only when known.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Read from preferences rather than the field, so callers need only a context. The result
	 * reflects the last status written, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A plain static assignment with no locking, read by the worker thread in the expand and save
	 * actions.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		com.dravebex.mp3.nolemot.Audioplayer_1605893817_d31e71db63_PlaylistManager.currentPlaylist = playlist;
	}
}
