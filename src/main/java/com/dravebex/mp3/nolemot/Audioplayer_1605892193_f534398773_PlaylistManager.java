package com.dravebex.mp3.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading saved playlists, expanding a playlist with its track data
 * and saving playlists on a background thread. Provides a set of static
 * utility routines for scheduling those tasks and querying their status.
 * <p/>
 * The status of the current task is kept in shared preferences so that
 * activities can use getStatus() to determine whether loading, expansion or
 * saving is in progress (or has been cancelled). Results are reported as
 * local broadcasts.
 */
public class Audioplayer_1605892193_f534398773_PlaylistManager
        extends IntentService {

    /**
     * Volatile because the main thread reads it in onDestroy while onHandleIntent sets it on the
     * worker thread. broadcastError also reads it, so it must hold the status of the current task.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set, this is never cleared for the life of this service instance. Every later load or
     * expand handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance and can be read by other components in
     * the process. Load, expand, save and the public setter all share it.
     */
    private static Playlist currentPlaylist;


    // Intent actions currently supported and the path prefix needed when
    // defining them as strings (to ensure uniqueness across all intents)
    private static final String ACTION_PREFIX = "com.dravebex.mp3.nolemot.Audioplayer_1605892193_f534398773.PlaylistManager";
    /**
     * The trailing dot is included, so callers can append an action or broadcast suffix directly.
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    // Shared preferences file name and key names
    private static final String SHARED_PREFS_FILENAME = ACTION_PREFIX;
    private static final String STATUS_KEY = "STATUS";

    // Intent data/extra keys
    static final String EXTRA_FILENAME = "com.dravebex.mp3.nolemot.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dravebex.mp3.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravebex.mp3.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.dravebex.mp3.nolemot.PlaylistManager.extra.STATUS";

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public Audioplayer_1605892193_f534398773_PlaylistManager() {
        super("Audioplayer_1605892193_f534398773_PlaylistManager");
    }   // constructor


    // **************************************************************************
    // PlaylistManager public methods to schedule tasks
    // **************************************************************************

    /**
     * Creates an intent that loads a playlist from local storage in the background.
     * The playlist may be of any age.
     * @param filename The filename associated with the playlist
     */
    static Intent createLoadIntent (Context context, String filename) {
        // An explicit component intent, so only this service receives it.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605892193_f534398773_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero means any age. Without this extra, onHandleIntent falls back to a one-day limit.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }   // createLoadIntent

    /**
     * Returns true if the PlaylistManager is busy expanding a playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }   // isExpanding

    /**
     * Returns true if the PlaylistManager is busy loading or expanding a playlist
     * @return True if the PlaylistManager is busy loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }   // isLoadingOrExpanding

    /**
     * Returns true if Playlist manager is busy saving or expanding a playlist
     * @return True if Playlist Manager is busy saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }   // isSavingOrExpanding

    /**
     * Returns the PlaylistManager status, stored via SharedPreferences so that
     * activities can determine the state of any requested operations.
     * @param contextWrapper The context in which to retrieve the preferences.
     * @return The PlaylistManager status. Also see isLoadingOrExpanding and isSavingOrExpanding.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one saveStatus writes to.
        SharedPreferences myPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (myPrefs != null && myPrefs.contains(STATUS_KEY)) {
            // The stored string must be the name of a PlaylistStatus constant, because valueOf
            // throws for any other value.
            status = PlaylistStatus.valueOf(
                        myPrefs.getString(STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
        }   // if there's an app shared preferences file and it has the relevant key...
        return status;
    }   // getStatus

    // **************************************************************************
    // End of PlaylistManager public methods to schedule tasks
    // **************************************************************************

    /**
     * Returns the current playlist.
     * @return The current playlist, or null if none has been loaded or expanded.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Sets the current playlist.
     * @param playlist The playlist to store.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }   // setCurrentPlaylist

    /**
     * Loads the specified playlist
     * @param filename Filename of the playlist to load
     * @param maxage Number of milliseconds max age of the playlist before we consider
     *               it to be too old to be useful. Zero or less means any age.
     * @return The playlist loaded from local storage, or null if none could be loaded.
     */
    private Playlist loadPlaylist (String filename, long maxage) {
        // Stays null unless the file loads, is not cancelled, has not failed and is young enough.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try
            {
                // The time is captured before loading, so time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // If the load was cancelled, no status is set here. The status stays LOADING, as
                // set by onHandleIntent, and null is returned. A failed load is ERROR_LOADING.
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Example: saved at 1000 and now is 5000, so age is 4000 ms. That passes a
                    // one-day limit of 86400000. A negative age, where the save time is ahead of
                    // the clock, is rejected unless maxage is zero or less.
                    long age = now - playlistLoader.timestamp;
                    if (maxage <= 0 || (age >= 0 && age <= maxage)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent caches the playlist
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }   // If we loaded the file but it's too old, set status so.
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                // A missing file gets its own status, so receivers can tell "never saved" apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }   // If we have a playlist loader
        return playlist;
    }   // loadPlaylist


    /**
     * Saves the specified Playlist.
     * @param playlist The playlist to save
     * @param filename The filename to use for the playlist. If not provided, this
     *                 method sets the error status accordingly.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) { return; }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);  // success!
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for invalid arguments or for an IOException during the write. Success returns
        // early above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves out the filename extra.
        broadcastError(filename, null);
    }   // savePlaylist

    /**
     * Updates the status reported back to the user application and saves it in
     * shared preferences.
     *
     * @param newStatus The new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before it is persisted, so broadcastError, which reads the field,
        // reports the same value that getStatus will return.
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }   // set status


    // **************************************************************************
    // Device broadcast stuff
    // **************************************************************************


    /**
     * Broadcasts a message indicating that the playlist was saved
     */
    private void broadcastPlaylistSaved (String filename) {
                // Create and send a broadcast to indicate the playlist has been saved
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
            // Broadcast to all objects owned by this process

    }   // broadcastPlaylistSaved

    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status name. This lets receivers tell a cancel from a
        // load, expand or save failure.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
        if (id != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, id); }
        broadcastManager.sendBroadcast(broadcast);
            // Broadcast to all objects owned by this process
    }   // broadcastError

    /**
     * Stores the specified key/value pair in an app preferences file for later
     * retrieval by users.
     * @param key The name of the key in the key/value pair
     * @param value The value associated with the key.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences myPrefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (myPrefs != null) {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so getStatus in other components sees the new value
                // as soon as setStatus returns.
                prefsEditor.commit();
            }   // If we have a valid editor object...
        }   // If we have a look-up object
    }   // saveStatus


    // **************************************************************************
    // Parent-work thread class overrides
    // **************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only inside this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }   // onCreate


    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued. A cancel therefore takes
            // effect while onHandleIntent is still busy with an earlier intent. When the queued
            // cancel reaches onHandleIntent later, it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;   // set a cancel flag that running tasks can watch for

                if (playlistLoader != null) {
                    // The loader is marked cancelled directly, and loadPlaylist's isCancelled
                    // check then sees it.
                    playlistLoader.state = Playlist.PlaylistStore.PlaylistStorageState.CANCELLED;
                }   // if we have a loader

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }   // if we have an expander
                stopSelf();
                        // Stop the service now; intents still queued are dropped
            }   // if it's a cancel...
        }   // if we received an intent

        // The superclass queues the intent so that onHandleIntent runs for it.
        return super.onStartCommand(intent, flags, startId);
    }   // onStartCommand

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is saving or loading for some
        // other task is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isSaving()
                    || playlistLoader.isLoading())) {

                playlistLoader.state = Playlist.PlaylistStore.PlaylistStorageState.CANCELLED;
            }   // If we have a loader that is currently saving
                // or currently loading, cancel it
        }   // If we're not saving
        // Both a running and a pending expander are cancelled, so neither is left waiting after the
        // service goes away.
        if (playlistExpander != null
                && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
            // If we have a running/pending expander
        } super.onDestroy();
    }   // onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // ---------- Playlist load
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                // createLoadIntent always supplies 0.
                long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist
                            (filename, maxage);
                    // The load counts as cancelled if any of three things is true: the service
                    // flag is set, the loader was marked cancelled, or the last expander was
                    // cancelled.
                    if (!cancelled
                            && (playlistLoader == null
                                || !playlistLoader.isCancelled()
                            )
                        && (playlistExpander == null
                               || !playlistExpander.isCancelled())) {
                            // if we weren't cancelled...
                        if (loaded != null) {
                                // If we successfully loaded a playlist...
                            if (loaded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(loaded);   // cache it locally
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                 broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                broadcastManager.sendBroadcast(broadcast);
                                    // Broadcast to all objects owned by this process
                            }   // If the playlist object isn't null

                        } else {
                                // Didn't load the playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point the status is whatever loadPlaylist left, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                                // Copy the status set while loading over to the broadcast
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                            // Broadcast to all objects owned by this process
                        }   // if we fail to load the specified playlist...
                    } else {
                            // We saw a cancel while loading. Flag as cancelled and
                            // send a broadcast to indicate there was an error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    }   // if the user cancelled the playlist load operation mid-stream...
                } else {   // flag the error because no filename was provided
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }   // if there was no filename provided for the playlist

            }   // if we should load a playlist
            // ---------- Playlist expand ----------
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve the data for the playlist we need to expand
                Playlist expandedPlaylist = null;   // expanded in a moment
                // Expansion works only on the in-memory playlist. A load or setCurrentPlaylist
                // must come first, or the expansion ends in ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;   // use the in-memory playlist... if it exists

                if (playlistToExpand != null) {
                    // All four extras must name string-array resources. The default 0 is not a
                    // valid resource ID.
                    int files_res_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. In that case the flag alone
                    // decides, and savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before expansion starts skips the expander entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);   // This is actually a cancel
                            // Send cancellation message
                        return;
                    } else if (playlistToExpand != null) {
                        Resources appResources = getResources();
                        if (appResources != null) {

                            // Only metadata is copied from the source playlist. The tracks come
                            // solely from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] files = appResources.getStringArray(files_res_ID);
                                String[] titles = appResources.getStringArray(titles_res_ID);
                                String[] descriptions = appResources.getStringArray(descriptions_res_ID);
                                String[] types = appResources.getStringArray(track_types_res_ID);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.title = playlistToExpand.title;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.artwork = playlistToExpand.artwork;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }   // If we were able to set up the expander, expand the playlist

                        }   // create the expander, if we can

                    }   // if we have a Playlist to expand
                    // This check runs after expand returns. A cancel that arrives during
                    // expansion therefore overrides a completed result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);   // This is actually a cancel
                        // Send cancellation message
                    } else if (expandedPlaylist != null) { // success!
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Cache the expanded playlist and tell the app's components about it
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);   // cache it locally
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                                // Broadcast to all objects owned by this process
                        }

                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING, and finally to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }   // if we should save the expanded playlist
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpand.id);   // Flag the playlist ID
                    }   // if we successfully expanded the playlist
                } else {
                    // No playlist is in memory, so no playlist ID can be sent with the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }   // if there is no playlist to expand
            }   // if we should expand the playlist

            // ---------- Save playlist ----------
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well, so the status changes even when savePlaylist rejects
                // its arguments.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The in-memory playlist is saved. If it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }   // If we have an intent
    }   // onHandleIntent
}   // Audioplayer_1605892193_f534398773_PlaylistManager
