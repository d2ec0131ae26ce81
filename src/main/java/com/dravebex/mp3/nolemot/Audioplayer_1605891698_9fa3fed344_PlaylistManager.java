/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. A load reads a stored
 * playlist, checks its age and makes it the shared current playlist. An expand builds a fuller
 * playlist from the current one plus four string-array resources, and can then save it. A save
 * writes the current playlist to a named file. Each step records a status both in a field and in
 * private shared preferences, so static helpers can read progress without a service reference. A
 * cancel request is acted on in onStartCommand on the main thread, while queued work waits.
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

import com.dravebex.mp3.nolemot.Playlist.PlaylistExpander;
import com.dravebex.mp3.nolemot.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605891698_9fa3fed344_PlaylistManager extends IntentService {

	private static final String INTENT_PREFIX = 
			"com.dravebex.mp3.nolemot.Audioplayer_1605891698_9fa3fed344.PlaylistManager."; 
	/**
	 * Drops the prefix's trailing dot, so the preferences file is named "...PlaylistManager"
	 * rather than "...PlaylistManager.".
	 */
	private static final String PREFS_NAME = INTENT_PREFIX.substring(0, INTENT_PREFIX.length()-1);
	public static final String PREF_STATUS = "STATUS";
	public static final String ACTION_PLAYLIST_LOAD = 
			INTENT_PREFIX + "action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND =
			INTENT_PREFIX + "action.EXPAND";
	public static final String ACTION_PLAYLIST_SAVE = 
			INTENT_PREFIX + "action.SAVE";
	public static final String ACTION_PLAYLIST_CANCEL = 
			INTENT_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = 
			"com.dravebex.mp3.nolemot.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.dravebex.mp3.nolemot.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.dravebex.mp3.nolemot.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dravebex.mp3.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = 
			"com.dravebex.mp3.nolemot.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dravebex.mp3.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.dravebex.mp3.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dravebex.mp3.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
			"com.dravebex.mp3.nolemot.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			INTENT_PREFIX + "broadcast.ERROR";

	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) and the
	 * worker thread running onHandleIntent both use them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistExpander expander;

	/**
	 * Obtained in onCreate and used by every broadcast method, so broadcasts stay inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStore storage;
	/**
	 * Static, so it outlives the service instance; load and expand replace it, setCurrentPlaylist
	 * sets it from outside, and the save action writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1605891698_9fa3fed344_PlaylistManager() {
		super(Audioplayer_1605891698_9fa3fed344_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * The action built here equals ACTION_PLAYLIST_LOAD. A max age of 0 fails the maxAgeMs > 0
	 * test in loadPlaylist, so any stored playlist loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(INTENT_PREFIX + "action.LOAD", 
    			null, context, Audioplayer_1605891698_9fa3fed344_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
    			0L);
    	return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, not found, failed to load or was cancelled, and
	 * sets the status to match. Time is taken before open, so the load itself does not add to
	 * the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		PlaylistStatus result = null;
		Playlist list = null;
        storage = new PlaylistStore();
        if (storage != null) {
			try {
				long now = System.currentTimeMillis();
	        	storage.open(this, filename);
	        	// If the store was cancelled here, the list stays null and the status stays
	        	// LOADING. The caller then checks for cancellation.
	        	if (!storage.isCancelled() && !storage.hasFailed()) {
					// For example, with the one-day default of 86,400,000 ms and a store written
					// two days earlier, ageMs is 172,800,000, which exceeds the limit and yields
					// STALE.
					long ageMs = now - storage.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
						return list;
					} else {
			        	list = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the new list here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(list);
					}
				} else if (storage.hasFailed()) {
					result = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				result = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
		        e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			} 
        } 
        // Only the exception and failure paths set result. The other paths have already set their
        // own status.
        if (result != null) {
        	setStatus(result);
        }
        return list;
	}
	
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored name back to
     * its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
        	result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
	
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
	
    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1605891698_9fa3fed344_PlaylistManager.currentPlaylist = currentPlaylist;
	}
    
	/**
	 * An empty or null filename, or a null playlist, skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast. An IOException reaches the same ending after its stack
	 * trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	storage = new PlaylistStore(playlist);
            if (storage == null) {
            	return;
            } 
    		try {
    			storage.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        } 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is loading or saving is marked cancelled only when the status is not
		// SAVING, so a save under way is left to finish.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = PlaylistStore.PlaylistStorageState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// The status is LOADING from the start, so isLoadingOrExpanding reports true even
			// while the filename is still being checked.
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || ("").equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
				// Checked after loadPlaylist returns, because a cancel arriving during open only
				// marks the store and leaves the list null with the status still LOADING.
				if (cancelled || (storage != null && storage.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so a receiver
						// calling getCurrentPlaylist sees the loaded list.
						currentPlaylist = loadedPlaylist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
					return;
				} 
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(
						Intent.CATEGORY_DEFAULT);
				// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				String currentId = null;
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources = null;
				// Expansion works only on a playlist already loaded or set; without one it reports
				// ERROR_EXPANDING with no filename or id.
				if (currentPlaylist != null) {
					currentId = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				// Each resource id defaults to 0 when its extra is absent.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off here; a null filename still reads the extra,
				// and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null && (resources = getResources()) != null) {
					// The new expander is kept in a field so onStartCommand and onDestroy can
					// cancel it while expand runs.
					expander = new PlaylistExpander(
							currentPlaylist.id, currentPlaylist.name); 
					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.title = currentPlaylist.title;
						expander.artwork = currentPlaylist.artwork;
						expander.author = currentPlaylist.author;
						expander.description = currentPlaylist.description;
						expandedPlaylist = (
								expander.expand(files, titles, descriptions, trackTypes).build());
					}
				} 
				// A cancel that arrives during expand is caught here, before the result is
				// published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// As with loading, the shared playlist is replaced before the expanded
						// broadcast goes out.
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);	
					return;
				} 
				// Saving runs only after a successful expansion, and sends its own saved or error
				// broadcast.
				if (saveAfterExpanding && expandedPlaylist != null) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// Setting SAVING here covers the case where savePlaylist rejects its input at once
				// and jumps to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = 
						Audioplayer_1605891698_9fa3fed344_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		} 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancellation is handled here on the main thread because onHandleIntent would only
			// see the cancel intent after the running job ends. The flag, the store's state and
			// the expander are all marked so each check in the worker can notice it.
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = PlaylistStore.PlaylistStorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asking the service to stop leads to onDestroy, which repeats the cancellation
				// for any store or expander still busy.
				stopSelf();
			}
        }
		// The cancel intent is still passed on and queued, but onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every status change goes through here, keeping the volatile field and the stored preference
	 * in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(
			Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * commit writes synchronously on the calling thread, so a status read by readStatus right
	 * after a change sees the new value.
	 */
	private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
	/**
	 * The status name sent tells receivers which step failed or was cancelled; filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String currentId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, currentId);
		}
		broadcastManager.sendBroadcast(playlistErrorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
 
	/**
	 * These helpers read the stored status rather than the field, so callers need only a context,
	 * not the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}
}
