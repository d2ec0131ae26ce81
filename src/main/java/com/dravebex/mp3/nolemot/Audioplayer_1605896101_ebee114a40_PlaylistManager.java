/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each status change goes through setStatus into a
 * volatile field and a private SharedPreferences file, where the static readStatus helpers read it
 * from other components. A loaded or expanded playlist becomes the static currentPlaylist, which
 * later expand and save requests take as their input, so it must be set before those run. Cancel
 * requests are caught in onStartCommand on the main thread and set flags that the worker checks
 * between steps.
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

/**
 * An {@link IntentService} subclass for loading and saving playlists.
 */
public class Audioplayer_1605896101_ebee114a40_PlaylistManager extends IntentService {

    /**
     * Replaced by a new store on every load and save. It is volatile because onStartCommand and
     * onDestroy, on the main thread, mark it CANCELLED while the worker may be using it.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Created anew for each expand and kept here so a cancel arriving on the main thread can reach
     * the one in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Last status given to setStatus. Its name goes into not-loaded and error broadcasts, and
     * onDestroy leaves the store alone while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and not reset within this service instance, so load and expand
     * requests still queued in the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. Inside this service, load and expand set it just
     * before their success broadcasts.
     */
    private static Playlist currentPlaylist;

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1605896101_ebee114a40_PlaylistManager() {
        super("Audioplayer_1605896101_ebee114a40_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Must be set before any send method runs; IntentService hands intents to onHandleIntent
        // only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Runs when the queue empties or after a cancel's stopSelf. While the status is SAVING the
     * store is left untouched so a save is not cut off; otherwise a pending or running store is
     * marked CANCELLED, and a pending or running expander is cancelled.
     */
    @Override public void onDestroy() {
        // Cancel incomplete operations

        if (status != PlaylistStatus.SAVING && (playlistStore != null)) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistStore.PlaylistStorageState.CANCELLED;
            }
        }

        if ((playlistExpander != null)) {
            if ((playlistExpander.isPending() || playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1605896101_ebee114a40_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_FILENAME);
                // The default is one day. createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends the load with ERROR_LOADING. The error broadcast
                // carries the name only when it is not null, so an empty name is sent as "".
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is tested before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than not-loaded.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, null);
                } else if (playlist == null) {
                    // The status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // goes out with the not-loaded broadcast.
                    sendPlaylistNotLoaded(fileName);
                } else {
                    sendPlaylistLoaded(playlist, fileName);
                }
            } else if (Audioplayer_1605896101_ebee114a40_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the static currentPlaylist; without one the request ends as
                // ERROR_EXPANDING with an error broadcast carrying neither a file name nor an id.
                final Playlist oldPlaylist = Audioplayer_1605896101_ebee114a40_PlaylistManager.currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;

                // All four array ids are needed: the 0 default names no resource, and
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                final int filesResId = intent.getIntExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_FILENAME);
                // Saving needs the flag and a name other than "". A null name passes this test,
                // but savePlaylist then rejects it, so the request ends as ERROR_SAVING right
                // after the expanded broadcast.
                final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                final Playlist newPlaylist;
                // A cancel that arrived before this point skips building entirely, and the error
                // reports the old playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, oldPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so a cancel from onStartCommand
                        // can stop this expansion while it runs.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander expander = playlistExpander;
                        // Title, author, description and artwork carry over unchanged; only the
                        // tracks come from the resource arrays.
                        expander.title = oldPlaylist.title;
                        expander.author = oldPlaylist.author;
                        expander.description = oldPlaylist.description;
                        expander.artwork = oldPlaylist.artwork;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        // Without resources nothing is built, and the request falls through to
                        // ERROR_EXPANDING below.
                        newPlaylist = null;
                    }
                }

                // Cancellation takes precedence, so an expansion cancelled while running reports
                // CANCELLED_EXPANDING even if expand returned a playlist. In that case the old
                // playlist stays current.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, oldPlaylistId);
                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, oldPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the new playlist before sendPlaylistExpanded replaces
                    // currentPlaylist with it.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    sendPlaylistExpanded(newPlaylist);
                    // The save runs in the same request after the expanded broadcast, moving the
                    // status through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                }
            } else if (Audioplayer_1605896101_ebee114a40_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; with none set, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStorageState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any store or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens a fresh store, checks its timestamp against maxAgeMillisecs, and only then reads the
     * playlist. It returns null for a stale, missing, failed or cancelled load.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                final long timeNow = System.currentTimeMillis();
                playlistStore.open(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Do not load playlist if too old
                    final long age = timeNow - playlistStore.timestamp;
                    // With a max age of 3600000 and a timestamp 7200000 ms old, age exceeds the
                    // limit and the load is STALE. A timestamp later than now gives a negative age
                    // and is also STALE, and a max age of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        errorStatus = PlaylistStatus.STALE;
                    } else {
                        // FRESH is recorded and AudioService is told before the loaded broadcast,
                        // while currentPlaylist is set only when that broadcast is sent.
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fileNotFoundException) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException io) {
                io.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // If the store is cancelled, no error status is set here and the status stays LOADING,
        // while null is returned.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Needs a playlist and a non-empty name. Otherwise, or when the store throws IOException, the
     * status becomes ERROR_SAVING and an error broadcast carries the name if it is not null. SAVED
     * is set before the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field so the cancel paths can reach it. onDestroy leaves it alone
            // while the status is SAVING, but onStartCommand marks it CANCELLED regardless.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            sendPlaylistSaved(fileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

    /**
     * Writes the field and the preferences file together. commit writes synchronously, so
     * readStatus callers see the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    /**
     * Set in onCreate and used by every send method.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Carries the current status name so receivers can tell stale, not-found and error outcomes
     * apart.
     */
    private void sendPlaylistNotLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast goes out, so receivers calling
            // getCurrentPlaylist see the new playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as the loaded broadcast: currentPlaylist is replaced first.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers set the error status first. The file name and playlist id
     * are added only when not null; expand errors pass the old playlist's id or null.
     */
    private void sendError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix for the action and broadcast names built in the static block; the extra keys use
     * their own fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.dravebex.mp3.nolemot.Audioplayer_1605896101_ebee114a40.PlaylistManager.";
    }
    /**
     * Assigned in the static block below because the action and broadcast names are built from
     * getActionPrefix.
     */
    private static final String ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, ACTION_CANCEL
            , BROADCAST_PLAYLIST_NOT_LOADED, EXTRA_STATUS, EXTRA_FILENAME
            , BROADCAST_PLAYLIST_LOADED, EXTRA_PLAYLIST_ID, BROADCAST_PLAYLIST_EXPANDED
            , EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID
            , EXTRA_TRACK_TYPES_RES_ID, EXTRA_SAVE_AFTER_EXPANDING, BROADCAST_PLAYLIST_SAVED
            , EXTRA_MAX_AGE_MILLISECS, BROADCAST_ERROR;
    /**
     * Private preferences file that holds the status under STATUS_PREF_KEY.
     */
    private static final String PREFS_NAME = "com.dravebex.mp3.nolemot.Audioplayer_1605896101_ebee114a40.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Returns a full intent instance for loading a playlist in the background.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // The explicit component starts this service directly, and the action selects the load
        // branch in onHandleIntent.
        Intent intent = new Intent(Audioplayer_1605896101_ebee114a40_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1605896101_ebee114a40_PlaylistManager.class);
        intent.putExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audioplayer_1605896101_ebee114a40_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    static {
        ACTION_LOAD = getActionPrefix() + "action.LOAD";
        ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
        ACTION_SAVE = getActionPrefix() + "action.SAVE";
        ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
        BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

        EXTRA_STATUS = "com.dravebex.mp3.nolemot.PlaylistManager.extra.STATUS";
        EXTRA_FILENAME = "com.dravebex.mp3.nolemot.PlaylistManager.extra.FILENAME";
        EXTRA_PLAYLIST_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_MAX_AGE_MILLISECS = "com.dravebex.mp3.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.dravebex.mp3.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.dravebex.mp3.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
    /**
     * Returns UNKNOWN when the preferences or the key are missing; otherwise valueOf turns the
     * name that saveStatus stored back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences != null && sharedPreferences.contains(STATUS_PREF_KEY))
                ? PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name())) : status;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * These helpers reflect the last status recorded in preferences, not whether the service is
     * running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = ((sharedPreferences != null) ? sharedPreferences.edit() : null);
        if (editor != null) {
            editor.putString(key, value.name());
            editor.commit();
        }
    }
}
