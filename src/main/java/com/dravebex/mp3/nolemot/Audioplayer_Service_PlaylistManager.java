/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a stored playlist
 * from a file, expanding the current playlist with track arrays read from string-array resources,
 * and saving a playlist to a file. The playlist in use is held in a static field that outlives
 * each service instance and is read or replaced through static accessors, and AudioService is told
 * of each load and expansion. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, so other components can poll progress through the static helpers without binding.
 * Results go out as local broadcasts carrying the status, filename and playlist id. A cancel
 * request is handled on the main thread, setting flags that a running load or expand checks once
 * its work returns.
 */
package com.dravebex.mp3.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD      = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager.action.LOAD"     ;
	public static final String ACTION_SAVE      = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager.action.SAVE"     ;
	public static final String ACTION_EXPAND    = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager.action.EXPAND"   ;
	public static final String ACTION_CANCEL    = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager.action.CANCEL"   ;
	public static final String OPTION_FILENAME  = "com.dravebex.mp3.nolemot.PlaylistManager.extra.FILENAME"  ;
	
	public static final String NOTIFY_PLAYLIST_LOADED   = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager.broadcast.PLAYLIST_LOADED"    ;
	public static final String NOTIFY_PLAYLIST_EXPANDED = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager.broadcast.PLAYLIST_EXPANDED"  ;
	public static final String NOTIFY_PLAYLIST_SAVED    = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager.broadcast.PLAYLIST_SAVED"     ;
	public static final String NOTIFY_PLAYLIST_NOT_LOADED = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
	public static final String NOTIFY_ERROR             = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager.broadcast.ERROR" ;

	public static final String PLAYLIST_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.PLAYLIST_ID"                    ;
	public static final String STATUS = "com.dravebex.mp3.nolemot.PlaylistManager.extra.STATUS";
	
	public static final String OPTION_MAX_AGE_MILLISECS = "com.dravebex.mp3.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	
	public static final String OPTION_TITLES_RES_ID       = "com.dravebex.mp3.nolemot.PlaylistManager.extra.TITLES_RES_ID"              ;
	public static final String OPTION_DESCRIPTIONS_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID"        ;
	public static final String OPTION_FILES_RES_ID        = "com.dravebex.mp3.nolemot.PlaylistManager.extra.FILES_RES_ID"               ;
	public static final String OPTION_TRACK_TYPES_RES_ID  = "com.dravebex.mp3.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID"         ;
	public static final String OPTION_SAVE_AFTER_EXPANDING  = "com.dravebex.mp3.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING"    ;
	
	private static final String PREFS = "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5.PlaylistManager";

	private static Playlist currentPlaylist;                                       // basically the PlaylistManager Singleton
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; it holds whichever store was created last, for a load or for a save.
	 */
	private volatile Playlist.PlaylistStore        loader;
	private volatile Playlist.PlaylistExpander     expander;
	
	private        LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so later load or expand jobs queued in the
	 * same service instance also end as cancelled; a new instance starts with it false.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_Service_PlaylistManager() {
		super("Audioplayer_1605893153_c46f1cefd5_PlaylistManager");
		}

	/**
	 * Builds an explicit intent for this service, so the load runs here rather than in any other
	 * component that declares the action.
	 */
	static Intent createLoadIntent(Context aContext, String aFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, aContext, Audioplayer_Service_PlaylistManager.class);
		intent.putExtra(OPTION_FILENAME, aFileName);
		intent.putExtra(OPTION_MAX_AGE_MILLISECS, (long) 0);          // 0=always reload
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load store and expansion
		// are cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING    ) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistStore.PlaylistStorageState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(OPTION_FILENAME);
			// If the extra is absent, a stored playlist older than a day counts as stale.
			final long   maxAgeMillisecs = intent.getLongExtra(OPTION_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null filename is left off the error broadcast, because broadcastError adds only
			// non-null extras.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after the load returns, because a cancel arrives on the main thread while
			// the worker is busy in loadPlaylist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The current playlist is left unchanged when nothing was loaded.
			if (playlist == null) {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra(STATUS, status.name());
				notLoadedIntent.putExtra(OPTION_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			} else {
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(NOTIFY_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(OPTION_FILENAME, filename);
					loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			
		} else
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Local snapshot of the static field, so a setCurrentPlaylist call during the
			// expansion cannot change which playlist is expanded; its id is kept for the error
			// broadcasts.
			final Playlist currentPlaylist = Audioplayer_Service_PlaylistManager.currentPlaylist;
			final String playlistId = currentPlaylist == null ? null : currentPlaylist.id;
			if (currentPlaylist != null) {
				final int titlesResId          = intent.getIntExtra(OPTION_TITLES_RES_ID       , 0);
				final int descriptionsResId    = intent.getIntExtra(OPTION_DESCRIPTIONS_RES_ID , 0);
				final int filesResId           = intent.getIntExtra(OPTION_FILES_RES_ID        , 0);
				final int trackTypesResId      = intent.getIntExtra(OPTION_TRACK_TYPES_RES_ID  , 0);
				final String filename = intent.getStringExtra(OPTION_FILENAME);
				// A null filename passes this test; savePlaylist then ends with ERROR_SAVING and
				// an error broadcast.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(OPTION_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else
				if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so that onStartCommand and onDestroy can cancel it
						// while expand runs.
						this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (this.expander != null) {
							final String[] files         = resources.getStringArray(filesResId)      ;
							final String[] titles        = resources.getStringArray(titlesResId)     ;
							final String[] descriptions  = resources.getStringArray(descriptionsResId) ;
							final String[] trackTypes    = resources.getStringArray(trackTypesResId) ;
							// The new playlist keeps the current one's metadata; only its tracks
							// come from the four resource arrays.
							expander.title = currentPlaylist.title;
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist, which also replaces the static field just
					// below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(NOTIFY_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_Service_PlaylistManager.currentPlaylist = playlist;
						expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						
						// Saving follows the EXPANDED broadcast, so status moves on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
		} else
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, or no filename, savePlaylist records ERROR_SAVING and
			// broadcasts an error.
			savePlaylist(currentPlaylist, intent.getStringExtra(OPTION_FILENAME));
			
		} else
		if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * Returns the playlist only if the store opens, is neither cancelled nor failed, and is fresh
	 * enough; each other outcome returns null and leaves a status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		// somewhere to store the state so that we can cancel the job in onDestroy() easily
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open returns null with the status still LOADING; a failed one is
				// ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With maxAgeMillisecs one day (86,400,000) and a file stamped 25 hours ago,
					// age is 90,000,000, so it is STALE; a timestamp in the future gives a
					// negative age and is also stale; zero or less skips the check.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent publishes
						// it as current and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist aPlaylist, String filename) {
		if (aPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field makes a cancel request or onDestroy act on this save store rather
		// than an earlier load store.
		loader = new Playlist.PlaylistStore(aPlaylist);
		if (loader == null) {
			// leave 'SAVING' as the final status and return
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves this instance and its broadcasts; the persisted copy serves readStatus in
	 * other components.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String aKey, PlaylistStatus aStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(aKey, aStatus.name());
				// commit writes synchronously, so once setStatus returns a poll through readStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper   aContextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = aContextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf needs the stored string to be the exact name of a constant; a missing key
			// yields UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last recorded step even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper   aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper   aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper   aContextWrapper) {
		final PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Common start of every ACTION_ and NOTIFY_ string in this class; the extra keys use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.dravebex.mp3.nolemot.Audioplayer_1605893153_c46f1cefd5."+"PlaylistManager.";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// takes effect at once instead of waiting behind the running job.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.PlaylistStorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
	    }
		// The superclass queues every intent, including a cancel, which then reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Receivers get the status name that caused the failure, plus the filename and playlist id
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(NOTIFY_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(OPTION_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
		
	}

	/**
	 * Sent only after the store's save returned without an IOException.
	 */
	private void broadcastSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(NOTIFY_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(OPTION_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
		
	}
	
}
