/*
 * Runs an Android service that keeps one current AudioCacheMap and switches it between named cache
 * files through a static registry shared by all instances. Requests arrive as start intents or as
 * bound interface calls, and the work goes out by intent to separate downloader, loader, saver and
 * updater services. Their results come back as local broadcasts to four inner receivers, which
 * update the cache, the pending-download set and the download counter, then rebroadcast AudioCache
 * actions to clients. savingFile and loadingFile stop duplicate saves and loads, and
 * lastChangeTime against lastSaveTime decides whether a save is needed. The service stays in the
 * foreground while activeDownloads is above zero; when the count reaches zero it saves if dirty
 * and leaves the foreground.
 */
package com.dravebex.mp3.nolemot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A background service that manages the app's audio cache.
 *
 * The service holds the current audio cache map, starts downloads, loads and
 * saves caches through helper services and reports results to its clients
 * through local broadcasts. While downloads are running it keeps itself in
 * the foreground with a progress notification.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

  /**
   * Obtained in onCreate. Every result and status event is sent through it, so broadcasts stay
   * inside this app's process, and clients must register with the same local manager to receive
   * them.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * The four receivers are created and registered together in onCreate and unregistered in
   * onDestroy; a null field means that receiver is not registered.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  //file name of the cache currently in use
  private String currentFile = "";

  //caches registered by file name
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * Only queuedFile gets a value here; savingFile and loadingFile start null and are set to empty
   * in onCreate. The two act as in-flight guards: startSaver and startLoader refuse a second
   * request for the same name, and receivers ignore results whose name does not match.
   */
  private String savingFile, loadingFile, queuedFile = "";

  private AudioCacheInterface.StatusListener statusListener;

  /**
   * Millisecond timestamps from System.currentTimeMillis. lastChangeTime moves on every item
   * status change and after each load, lastSaveTime moves only when the saver confirms a save, and
   * isDirty compares the two.
   */
  private long lastSaveTime = 0, lastChangeTime = 0, saveStartTime = 0;

  /**
   * Keys of downloads this instance started or saw start. Held as null rather than empty: every
   * removal nulls the set once it drains and addPending recreates it, so readers must null-check
   * as isPending does.
   */
  private Set<String> pendingDownloads;

  /**
   * Incremented once per dispatched download in showForegroundNotification and decremented by each
   * terminal result this instance counts, clamped at zero. Reaching zero saves if dirty and leaves
   * the foreground.
   */
  private int activeDownloads;

  /**
   * Built lazily by getNotificationBuilder and reused, so content text and progress set for one
   * update carry into the next.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. Below that, NotificationCompat ignores the
    // channel id given in getNotificationBuilder, and that id must match the "audio_cache" used
    // here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance, with lights, vibration, badge and lock-screen display off, keeps the
      // ongoing download notification quiet.
      NotificationChannel channel = new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer already built a cache but could not attach statusChangeListener: that
    // field is declared after currentCache and is still null when the initializer runs. Only a
    // missing or EMPTY cache is replaced here, and the listener is attached on the next line in
    // either case.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    currentCache.stateListener = statusChangeListener;

    //results of the file downloader
    if (downloaderReceiver == null) {
      // The filter lists every downloader result action; an action not added here never reaches
      // FileDownloaderReceiver.
      IntentFilter intentFilter = new IntentFilter(
        "com.dravebex.mp3.nolemot.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.dravebex.mp3.nolemot.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.dravebex.mp3.nolemot.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.dravebex.mp3.nolemot.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.dravebex.mp3.nolemot.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.dravebex.mp3.nolemot.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.dravebex.mp3.nolemot.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.dravebex.mp3.nolemot.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // The save guard is reset when the receiver is registered, so a SAVED result can match
        // only a save started after this point.
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.dravebex.mp3.nolemot.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.dravebex.mp3.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.dravebex.mp3.nolemot.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.dravebex.mp3.nolemot.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // Same reset for the load guard; loader results are matched against loadingFile from here
        // on.
        loadingFile = "";
      }
    }

    // Updater results carry KEY and PATH for downloads recorded into a cache file other than the
    // current one.
    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
        "com.dravebex.mp3.nolemot.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.dravebex.mp3.nolemot.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.dravebex.mp3.nolemot.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {


    // Receivers are unregistered first, so no helper result can change state while the service
    // tears down.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run before currentCache is cleared: startSaver reads it through saveCacheFor and puts
    // it in the static registry under currentFile, where it outlives this instance.
    saveIfChanged();

    //release the cache's references to the service's listeners
    if (currentCache != null) {
      currentCache.stateListener = null;
      currentCache.cacheEventListener = null;
    }
    // After this, interface calls through a lingering binder see a null cache and return their
    // empty defaults.
    currentCache = null;

    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {

    //return true, so that onRebind is called when a client binds again
    return true;
  }

  @Override
  public void onLowMemory() {

    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // The action selects one branch; an unknown action matches none and the method just returns.
    final String action = intent.getAction();

    if (action.equals("com.dravebex.mp3.nolemot.AudioCache.action.START")) {
      //nothing for now
    } else if (action.equals("com.dravebex.mp3.nolemot.AudioCache.action.SAVE_CACHE")) {

      //filename of the cache to write, falls back to the current one
      String theFileName = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FILENAME");
      // Example: an empty FILENAME extra with currentFile "list1" saves to "list1". If both are
      // empty, theFileName stays empty or null and startSaver ignores it.
      if ((theFileName == null || theFileName.length() == 0) &&
        (currentFile != null && currentFile.length() > 0)) {
        theFileName = currentFile;
      }

      // With ONLY_IF_CHANGED true the save is skipped unless isDirty; without the extra, every
      // SAVE_CACHE request saves.
      boolean onlyIfChanged = intent.getBooleanExtra(
        "com.dravebex.mp3.nolemot.extra.ONLY_IF_CHANGED", false);

      if (onlyIfChanged == false || isDirty()) {
        saveCacheFor(theFileName);
      }
    } else if (action.equals("com.dravebex.mp3.nolemot.AudioCache.action.LOAD_CACHE")) {

      // Same fallback as SAVE_CACHE; startLoader then drops an empty name or one whose load is
      // already running.
      String theFileName = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FILENAME");
      if ((theFileName == null || theFileName.length() == 0) &&
        (currentFile != null && currentFile.length() > 0)) {
        theFileName = currentFile;
      }

      startLoader(theFileName);
    } else if (action.equals("com.dravebex.mp3.nolemot.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.dravebex.mp3.nolemot.AudioCache.action.DOWNLOAD")) {

      // These extras map one-to-one onto download's parameters. The outcome reaches clients later
      // as a broadcast, and download's return value is discarded here.
      String fromUri = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.dravebex.mp3.nolemot.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.dravebex.mp3.nolemot.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravebex.mp3.nolemot.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.dravebex.mp3.nolemot.AudioCache.action.DELETE")) {
      // deleteItem's return value is discarded; when the file existed, clients learn the outcome
      // from the DELETED or ERROR broadcast sent by its delete callback.
      String fromUri = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FROM_URI");
      deleteItem(fromUri);
    }

    //results are always broadcast to all clients
    return Service.START_NOT_STICKY;
  }

  /**
   * Size argument for each AudioCacheMap this service creates: in the field initializer, in
   * onCreate and in switchToFile.
   */
  static int getDefaultCacheSize() {
    final int ITEM_CACHE_SIZE = 1024;
    return ITEM_CACHE_SIZE;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {

    super.onTaskRemoved(rootIntent);
  }

  //
  ////The service broadcasts
  final void broadcastDownloaded(String fromUri, String toPath) {

    // Clients receive the key under FROM_URI and the local file under TO_PATH; the updater
    // receiver sends the same broadcast for downloads recorded into another cache file.
    Intent sendBackIntent = new Intent();
    sendBackIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.DOWNLOADED");
    sendBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.FROM_URI", fromUri);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(sendBackIntent);
  }

  /**
   * Sent when the downloader reports that a transfer for an item in the current cache has begun.
   */
  private void broadcastDownloading(String fromUri, String toPath) {

    Intent sendBackIntent = new Intent();
    sendBackIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.DOWNLOADING");
    sendBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.FROM_URI", fromUri);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(sendBackIntent);
  }

  /**
   * The FILENAME extra carries whatever name the caller passes; the saver and loader receivers
   * pass a cache file name.
   */
  final void broadcastCancelled(String fromUri) {

    Intent sendBackIntent = new Intent();
    sendBackIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.CANCELLED");
    sendBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.FILENAME", fromUri);
    localBroadcastManager.sendBroadcast(sendBackIntent);
  }

  /**
   * Sent after a plain load makes a file current, and after a merging load folds a file into the
   * current cache.
   */
  final void broadcastLoaded(String filename) {

    Intent sendBackIntent = new Intent();
    sendBackIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.LOADED");
    sendBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(sendBackIntent);
  }

  /**
   * Generic error with an empty FILE extra, for cases with no message at hand: missing or failed
   * loads, failed saves, and downloader errors without a message.
   */
  final void broadcastError() {

    Intent sendBackIntent = new Intent();
    sendBackIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.ERROR");
    sendBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.FILE", "");
    localBroadcastManager.sendBroadcast(sendBackIntent);
  }

  /**
   * Carries the failing key and a readable message; the delete paths use it with the
   * unable_to_delete_file string.
   */
  final void broadcastErrorMessage(String fromUri, String errorMessage) {

    Intent sendBackIntent = new Intent();
    sendBackIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.ERROR");
    sendBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.ERROR_MESSAGE", errorMessage);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.FILE", fromUri);
    localBroadcastManager.sendBroadcast(sendBackIntent);
  }

  /**
   * Sent from the delete callbacks once a file removal has succeeded.
   */
  final void broadcastDeleted(String fromUri, String toPath) {

    Intent sendBackIntent = new Intent();
    sendBackIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.DELETED");
    sendBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.FROM_URI", fromUri);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(sendBackIntent);
  }

  /**
   * Sent by download in place of a transfer when the item is marked downloaded and its file still
   * exists.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {

    Intent sendBackIntent = new Intent();
    sendBackIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.ALREADY_IN_CACHE");
    sendBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.FROM_URI", fromUri);
    sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(sendBackIntent);
  }
  ////End XX Service Broadcast Interface XX

  //
  ////Broadcast Receiver implementation start

  /**
   * Receives the results of the file downloader and updates the current cache.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    FileDownloaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      // Each intent carries one action, so at most one of the five action blocks below runs per
      // broadcast.
      final String action = intent.getAction();

      // Name of the cache file that was current when download or cancelDownload built the request;
      // the downloader sends it back on its results.
      String audioCacheFileName = intent.getStringExtra(
        "com.dravebex.mp3.nolemot.extra.AUDIO_CACHE_FILENAME");

      //whether the download belongs to the cache currently in use
      boolean isCurrentFile = false;

      // Example: a download started while "list1" was current still counts as current if "list1"
      // is current now. After a switch to "list2" it does not, and only the key being in the
      // current cache keeps it handled below.
      if (audioCacheFileName != null && audioCacheFileName.equals(currentFile)) {
        isCurrentFile = true;
      }

      if ("com.dravebex.mp3.nolemot.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

        String fromUri = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FROM_URI");

        // Adding the key to the pending set lets later DOWNLOADED, CANCELLED or ERROR results for
        // it lower activeDownloads even after the current file has changed.
        if (fromUri != null && fromUri.length() > 0
          && (isCurrentFile || currentCache.containsItem(fromUri))) {

          String toPath = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.TO_PATH");
          currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
          addPending(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }

      //download complete, update the cache item accordingly
      if ("com.dravebex.mp3.nolemot.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

        String fromUri = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {

          if (isCurrentFile || currentCache.containsItem(fromUri)) {

            String toPath = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.TO_PATH");
            // The item is marked complete and DOWNLOADED before clients are told, so a client
            // reacting to the DOWNLOADED broadcast reads the new state.
            currentCache.setComplete(fromUri, true);
            currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

            // Autoplay runs only when the downloader echoes AUTOPLAY true. A cancelled
            // PendingIntent is swallowed so the bookkeeping below still runs.
            if (intent.getBooleanExtra("com.dravebex.mp3.nolemot.extra.AUTOPLAY", false)) {

              PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.dravebex.mp3.nolemot.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {

                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ce) {
                }
              }
            }

            //decrement if the download belongs to the current cache or is pending
            // Only downloads counted by this instance are decremented: those for the current file
            // or still in the pending set.
            boolean decrement = isCurrentFile || isPending(fromUri);

            // This removal must come after decrement is computed: once the key is gone isPending
            // reports false, and the counter would not drop.
            if (pendingDownloads != null) {

              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            // The broadcast goes out before the counter check, so clients hear of the download
            // before any save it triggers.
            broadcastDownloaded(fromUri, toPath);

            if (decrement) {

              activeDownloads = activeDownloads - 1;
              // Example: with two downloads running activeDownloads is 2. The first result leaves
              // 1 and keeps the notification; the second reaches 0, saves if dirty and removes the
              // foreground notification.
              if (activeDownloads <= 0) {

                activeDownloads = 0;

                //downloads are the primary cause of dirtying the cache
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // A download for another cache file can also pass the block above when the current cache
          // holds the same key; then both the current cache and that other file are updated.
          if (isCurrentFile == false) {

            //the download belongs to another cache file, let the updater write it there
            String toPath = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.TO_PATH");
            // All three values are required, because the updater receives the cache file, the key
            // and the path as separate extras.
            if (audioCacheFileName != null && audioCacheFileName.isEmpty() == false &&
              fromUri != null && fromUri.isEmpty() == false &&
              toPath != null && toPath.isEmpty() == false) {

              Intent updateIntent = new Intent(
                "com.dravebex.mp3.nolemot.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

              // Copying every downloader extra first keeps AUTOPLAY and AUTOPLAY_INTENT on the
              // request; the explicit extras below override any keys of the same name.
              if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
              }

              updateIntent.putExtra("com.dravebex.mp3.nolemot.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
              updateIntent.putExtra("com.dravebex.mp3.nolemot.extra.KEY", fromUri);
              updateIntent.putExtra("com.dravebex.mp3.nolemot.extra.PATH", toPath);
              // From API 26 a service started from the background must go through
              // startForegroundService; ContextCompat falls back to startService on older
              // versions.
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      }

      //download progress report
      if ("com.dravebex.mp3.nolemot.FileDownloader.broadcast.PROGRESS".equals(action)) {

        String fromUri = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {

          if (isCurrentFile || currentCache.containsItem(fromUri)) {

            // Both default to 0 when missing; setProgress with a maximum of 0 and indeterminate
            // false shows no bar.
            long progressBytes = intent.getLongExtra("com.dravebex.mp3.nolemot.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.dravebex.mp3.nolemot.extra.TOTAL_BYTES", 0L);
            String toPath = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.TO_PATH");
            String filename = "";

            // Only the last path segment is shown. Example: "/x/y/a.mp3" gives "a.mp3";
            // "c:\x\b.mp3" has no slash, falls back to the backslash and gives "b.mp3"; "a.mp3"
            // has neither and is shown whole.
            if (toPath != null) {

              filename = toPath;
              int index = toPath.lastIndexOf('/');
              if (index < 0) {
                index = toPath.lastIndexOf('\\');
              }
              if (index >= 0) {
                filename = filename.substring(index + 1);
              }
            }

            Notification notification = getNotificationBuilder()
              .setContentText(filename)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
            // Same id as startForeground, so this replaces the foreground notification instead of
            // adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ("com.dravebex.mp3.nolemot.FileDownloader.broadcast.CANCELLED".equals(action)) {

        String fromUri = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {

          if (isCurrentFile || currentCache.containsItem(fromUri)) {

            // CANCELLED follows the same counting rule as DOWNLOADED but sends no client broadcast
            // from this block.
            currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

            //decrement if the download belongs to the current cache or is pending
            if (isCurrentFile || isPending(fromUri)) {

              // Here the isPending check in the enclosing condition has already run, so removing
              // the key now cannot affect the decision to decrement.
              if (pendingDownloads != null) {

                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              activeDownloads = activeDownloads - 1;
              if (activeDownloads <= 0) {

                activeDownloads = 0;

                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      if ("com.dravebex.mp3.nolemot.FileDownloader.broadcast.ERROR".equals(action)) {

        String fromUri = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {

          if (isCurrentFile || currentCache.containsItem(fromUri)) {

            // The item is marked ERROR before clients are told. A message from the downloader is
            // passed through; without one, a generic error with an empty FILE extra is sent.
            currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.ERROR_MESSAGE");

            if (errorMessage != null && errorMessage.length() > 0) {

              Intent exceptionIntent = new Intent();
              exceptionIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.ERROR");
              exceptionIntent.addCategory(Intent.CATEGORY_DEFAULT);
              exceptionIntent.putExtra("com.dravebex.mp3.nolemot.extra.ERROR_MESSAGE", errorMessage);
              exceptionIntent.putExtra("com.dravebex.mp3.nolemot.extra.FILE", fromUri);
              localBroadcastManager.sendBroadcast(exceptionIntent);
            } else {
              broadcastError();
            }

            //decrement if the download belongs to the current cache or is pending
            if (isCurrentFile || isPending(fromUri)) {

              if (pendingDownloads != null) {

                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              activeDownloads = activeDownloads - 1;
              if (activeDownloads <= 0) {

                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles results from the saver. Each of its three actions clears the savingFile guard and then
   * starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    AudioCacheSaverReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if ("com.dravebex.mp3.nolemot.AudioCacheSaver.broadcast.SAVED".equals(action)) {

        final String theFileName = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FILENAME");

        // A result for any other name, such as a save replaced by one for a different file, is
        // dropped, because only one saving name is tracked.
        if (theFileName != null && theFileName.equals(savingFile)) {

          // The save holds the changes made before it started, not those made while it ran.
          lastSaveTime = saveStartTime;

          Intent sendBackIntent = new Intent();
          sendBackIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.SAVED");
          sendBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
          sendBackIntent.putExtra("com.dravebex.mp3.nolemot.extra.FILENAME", theFileName);
          localBroadcastManager.sendBroadcast(sendBackIntent);

          savingFile = "";

          // A load queued while the save ran starts only once the save result has arrived.
          if (queuedFile != null && queuedFile.length() > 0) {

            startLoader(queuedFile);
            queuedFile = "";
          }
        }

      } else if ("com.dravebex.mp3.nolemot.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

        final String theFileName = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FILENAME");
        if (theFileName != null && theFileName.equals(savingFile)) {

          // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty and the next
          // saveIfChanged tries again.
          broadcastCancelled(theFileName);
          savingFile = "";

          if (queuedFile != null && queuedFile.length() > 0) {

            startLoader(queuedFile);
            queuedFile = "";
          }
        }

      } else if ("com.dravebex.mp3.nolemot.AudioCacheSaver.broadcast.ERROR".equals(action)) {

        final String theFileName = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FILENAME");
        if (theFileName != null && theFileName.equals(savingFile)) {

          // As with cancellation, lastSaveTime is left alone and the unsaved changes stay pending.
          broadcastError();
          savingFile = "";

          if (queuedFile != null && queuedFile.length() > 0) {

            startLoader(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results for plain loads from startLoader and merging loads from loadCache; the
   * MERGE_AND_DELETE extra on each result tells them apart.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    AudioCacheLoaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if ("com.dravebex.mp3.nolemot.AudioCacheLoader.broadcast.LOADED".equals(action)) {

        final String theFileName = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FILENAME");

        if (theFileName != null && theFileName.length() > 0) {

          boolean deleteAfterLoad = intent.getBooleanExtra(
            "com.dravebex.mp3.nolemot.extra.MERGE_AND_DELETE", false);

          // Merging path: the loaded file's cache is combined with the current one, and then the
          // file and its registry entry are discarded.
          if (deleteAfterLoad) {

            boolean success = false;
            // The current file is never merged into itself, since this path deletes the loaded
            // file from disk.
            if (theFileName.length() > 0 && theFileName.equals(currentFile) == false) {

              // The loaded cache is looked up in the static registry under the loaded name; if it
              // is absent, nothing changes and no LOADED broadcast is sent.
              AudioCacheMap subject =
                findCache(theFileName);
              if (subject != null) {

                subject.cacheEventListener = deleteListener;
                subject.stateListener = statusChangeListener;

                //merge the current cache's items into the loaded one
                if (subject != currentCache && currentCache != null) {

                  // merge is called on the loaded cache with the current cache as its argument,
                  // and from here on the loaded object, not the old current one, is kept.
                  subject.merge(currentCache);
                }

                currentCache = subject;

                //register the merged cache under the current file name
                registerCache(currentFile, currentCache);

                //delete the loaded cache file in the background
                final File cacheFile = getFileStreamPath(theFileName);
                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                final String cacheFilePath = cacheFile.getAbsolutePath();

                // success is set even when no file exists; what clients are told about is the
                // merge, not the delete.
                success = true;
                if (cacheFile.exists()) {

                  FileDeleteTask deleteTask = new FileDeleteTask(
                    new FileDeleteTask.DeleteCallback() {

                      @Override
                      public void setResult(boolean result) {
                      }
                    });
                  // The delete result is not used; markNotFound below still stops loadCache from
                  // requesting this name again.
                  deleteTask.execute(cacheFilePath);
                }

                // From here on loadCache skips this name, because its notfound_ flag is set.
                markNotFound(AudioCacheService.this, theFileName);
                if (cacheRegistry != null) {
                  cacheRegistry.remove(theFileName);
                }
              }
            }

            if (success) {
              // Stamping lastChangeTime makes the merged cache dirty, so the next saveIfChanged
              // writes it under currentFile.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(theFileName);
            }
          } else {

            // A plain load is applied only while its file is still current. A result for a file
            // switched away from is ignored, and loadingFile keeps that name.
            if (theFileName.equals(currentFile)) {

              // With bringOnTop true, switchToFile calls merge on the registered cache with the
              // current one, or skips it when both are the same object.
              switchToFile(theFileName, true);

              if (theFileName.equals(queuedFile)) {
                queuedFile = "";
              }

              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(theFileName);

              //clear this flag so we can load others
              loadingFile = "";
            }
          }
        }

      } else if ("com.dravebex.mp3.nolemot.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

        final String theFileName = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FILENAME");
        if (theFileName != null && theFileName.equals(loadingFile)) {

          broadcastCancelled(theFileName);

          //clear this flag so we can load others
          loadingFile = "";
        }

      } else if ("com.dravebex.mp3.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

        final String theFileName = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FILENAME");

        boolean deleteAfterLoad = intent.getBooleanExtra(
          "com.dravebex.mp3.nolemot.extra.MERGE_AND_DELETE", false);

        // A merging load that finds no file only records that fact. loadCache never set
        // loadingFile for it, so there is no guard to clear.
        if (deleteAfterLoad) {

          markNotFound(AudioCacheService.this, theFileName);
        } else {

          if (theFileName != null && theFileName.equals(loadingFile)) {

            //clear this flag so we can load others
            broadcastError();
            loadingFile = "";
          }
        }

      } else if ("com.dravebex.mp3.nolemot.AudioCacheLoader.broadcast.ERROR".equals(action)) {

        final String theFileName = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.FILENAME");

        boolean deleteAfterLoad = intent.getBooleanExtra(
          "com.dravebex.mp3.nolemot.extra.MERGE_AND_DELETE", false);

        // Errors from merging loads are dropped; only the plain load that set loadingFile reports
        // and releases its guard.
        if (deleteAfterLoad == false) {

          if (theFileName != null && theFileName.equals(loadingFile)) {

            //clear this flag so we can load others
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for downloads
   * belonging to other cache files.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    AudioCacheUpdaterReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if ("com.dravebex.mp3.nolemot.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

        String key = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.KEY");
        if (key != null && key.length() > 0) {

          String path = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.PATH");

          // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's result intent.
          if (intent.getBooleanExtra("com.dravebex.mp3.nolemot.extra.AUTOPLAY", false)) {

            PendingIntent autoplayIntent = intent.getParcelableExtra(
              "com.dravebex.mp3.nolemot.extra.AUTOPLAY_INTENT");

            if (autoplayIntent != null) {

              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ce) {
              }
            }
          }

          // Only a key this instance counted lowers activeDownloads; otherwise clients are still
          // told of the download and the counter is left alone.
          if (isPending(key)) {

            if (pendingDownloads != null) {

              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(key, path);

            activeDownloads = activeDownloads - 1;
            if (activeDownloads <= 0) {

              activeDownloads = 0;

              //downloads are the primary cause of dirtying the cache
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.dravebex.mp3.nolemot.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

        // A cancel or error from the updater only releases the count; no client broadcast is sent
        // for it.
        String key = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.KEY");

        if (key != null && key.length() > 0) {

          if (isPending(key)) {

            if (pendingDownloads != null) {

              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads = activeDownloads - 1;
            if (activeDownloads <= 0) {

              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.dravebex.mp3.nolemot.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

        String key = intent.getStringExtra("com.dravebex.mp3.nolemot.extra.KEY");

        if (key != null && key.length() > 0) {

          if (isPending(key)) {

            if (pendingDownloads != null) {

              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads = activeDownloads - 1;
            if (activeDownloads <= 0) {

              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  ////End XX Broadcast Receiver Implementation XX

  //Interface implementation
  @Override
  public void setItemSize(String key, int payloadSize) {

    // The item setters act on whichever cache is current at call time and do nothing while it is
    // null, as after onDestroy.
    if (currentCache != null) {
      currentCache.setSize(key, payloadSize);
    }
  }

  @Override
  public void setItemSizeAndState(String key, int payloadSize, CacheItem.CacheState
    state) {

    if (currentCache != null) {

      currentCache.setSizeAndState(key, payloadSize, state);
    }
  }

  @Override
  public void setItemState(String key, CacheItem.CacheState state) {

    if (currentCache != null) {

      currentCache.setState(key, state);
    }
  }

  @Override
  public CacheItem getItem(String key) {

    if (currentCache != null) {

      return currentCache.getItem(key);
    }

    // CacheItem.empty() is returned instead of null, so callers need no null check.
    return CacheItem.empty();
  }

  @Override
  public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

    //already pending, the running download will report its completion
    if (isPending(key)) {

      return true;
    }

    if (currentCache != null && key != null && key.length() > 0) {

      //already downloaded and the file is still there
      if (overwrite == false && currentCache.isDownloaded(key)) {

        // An item marked downloaded whose file has since disappeared falls through and is fetched
        // again.
        String currentPath = currentCache.getFilePath(key);
        File file = new File(currentPath);
        if (file.exists()){

          currentCache.setState(key, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(key, currentPath);
          return true;
        }
      }

      // Without a network, the item's state is left as it was and no notification is shown.
      if (NetworkUtils.isNetworkAvailable()) {

        // showForegroundNotification also increments activeDownloads, so the counter rises only
        // for downloads actually sent to the downloader.
        showForegroundNotification(getNotificationBuilder()
          .setContentText("")
          .build());

        currentCache.setState(key, CacheItem.CacheState.QUEUED);

        File cacheFolder = new File(currentCache.getDirectory());
        // Create the storage directory if it does not exist
        if (!cacheFolder.exists()) {
          cacheFolder.mkdirs();
        }

        // The path is generated and stored on the item before the downloader starts, so the
        // TO_PATH extra and later getFilePath calls agree.
        String currentPath = currentCache.generatePath(key);
        currentCache.setFilePath(key, currentPath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.dravebex.mp3.nolemot.extra.FROM_URI", key);
        intent.putExtra("com.dravebex.mp3.nolemot.extra.TO_PATH", currentCache.getFilePath(key));
        intent.putExtra("com.dravebex.mp3.nolemot.extra.ACCEPT_HEADER", "audio/*");

        intent.putExtra("com.dravebex.mp3.nolemot.extra.AUTOPLAY", autoplay);
        // The current file name travels with the request and returns on every downloader result,
        // where it decides whether the result belongs to the current cache.
        intent.putExtra("com.dravebex.mp3.nolemot.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.dravebex.mp3.nolemot.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
          intent.putExtra("com.dravebex.mp3.nolemot.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.dravebex.mp3.nolemot.extra.OVERWRITE", false);

        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.dravebex.mp3.nolemot.extra.UNACCEPTABLE_MIME_TYPES",
          unacceptableTypes);

        // The request does not wait for the transfer; the outcome reaches FileDownloaderReceiver
        // as a broadcast.
        startService(intent);

        // With the key pending, a repeated request returns true at the top of this method without
        // a second download or a second count.
        addPending(key);
        return true;
      }
    }

    // Returned for an empty key, a missing cache or no network.
    return false;
  }

  @Override
  public String getCacheDirectory() {

    if (currentCache != null) {
      return currentCache.getDirectory();
    }

    return "";
  }

  @Override
  public boolean queueDownload(String key) {

    // A plain queued download with no overwrite and no autoplay.
    return download(key, false, false, null);
  }

  @Override
  public void setItemComplete(String key, boolean complete) {

    if (currentCache != null) {
      currentCache.setComplete(key, complete);
    }
  }

  @Override
  public void cancelDownload(String key) {

    if (currentCache != null) {

      if (key != null && key.length() > 0) {

        // Only QUEUED or DOWNLOADING items get a cancel request; for any other state the call does
        // nothing. The outcome arrives as the downloader's result broadcast.
        final CacheItem.CacheState state = currentCache.getState(key);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

          Intent intent = new Intent("com.dravebex.mp3.nolemot.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);

          intent.putExtra("com.dravebex.mp3.nolemot.extra.FROM_URI", key);
          intent.putExtra("com.dravebex.mp3.nolemot.extra.TIMESTAMP", System.currentTimeMillis());
          // The file name lets FileDownloaderReceiver match the CANCELLED result to the current
          // cache.
          intent.putExtra("com.dravebex.mp3.nolemot.extra.AUDIO_CACHE_FILENAME", currentFile);
          startService(intent);
        }
      }
    }
  }

  @Override
  public boolean deleteItem(String key) {

    if (currentCache != null && key != null && key.length() > 0) {

      // Items not marked downloaded return false without touching any file.
      if (currentCache.isDownloaded(key)) {

        //delete the file in the background, then reset the item
        String currentPath = currentCache.getFilePath(key);
        if (currentPath != null && currentPath.length() > 0) {

          File file = new File(currentPath);
          if (file.exists()) {

            // The callback runs after the background delete finishes and reads currentCache at
            // that moment, not at the time of this call.
            FileDeleteTask deleteTask = new FileDeleteTask(
              new FileDeleteTask.DeleteCallback() {

                @Override
                public void setResult(boolean result) {

                  if (result) {

                    currentCache.setComplete(key, false);
                    currentCache.setState(key, CacheItem.CacheState.READY);

                    broadcastDeleted(key, currentPath);
                  } else {

                    broadcastErrorMessage(key,
                      getString(R.string.unable_to_delete_file, currentPath));
                  }
                }
              });
            deleteTask.execute(currentPath);
          } else {

            // When the file is already missing, the item is only reset; no DELETED broadcast is
            // sent.
            currentCache.setComplete(key, false);
            currentCache.setState(key, CacheItem.CacheState.READY);
          }
        }
        // true means the item was marked downloaded; the delete itself may still be running or may
        // fail later.
        return true;
      }
    }

    return false;
  }
  ////End XX Interface API XX

  @Override
  public boolean isDownloaded(String key) {

    if (currentCache != null) {
      return currentCache.isDownloaded(key);
    }

    return false;
  }

  @Override
  public String getFilePath(String key) {

    if (currentCache != null) {
      return currentCache.getFilePath(key);
    }

    return "";
  }

  @Override
  public String getFileName(String key) {

    if (currentCache != null) {
      return currentCache.getFileName(key);
    }

    return "";
  }

  @Override
  public boolean containsItem(String key) {

    if (currentCache != null) {
      return currentCache.containsItem(key);
    }

    return false;
  }

  ////Interface Extensions

  /**
   * Loads the given cache file to merge it into the current cache and delete it,
   * unless it is known to be missing or is the current file.
   */
  public void loadCache(String theFileName) {

    // Precondition: theFileName is non-null. An empty name does nothing.
    if (theFileName.length() > 0) {

      boolean fileFound = true;

      if (theFileName.length() > 0) {

        SharedPreferences preferences = getSharedPreferences(
          "AudioCacheService",
          Context.MODE_PRIVATE);

        if (preferences != null) {

          // Key example: file "list1" is checked under "notfound_list1", the same key markNotFound
          // writes.
          String key = "notfound_" + theFileName;
          fileFound = !(preferences.getBoolean(key, false));
        }
      }

      // The current file is never merge-loaded, because the merging path deletes the file it
      // loads.
      if (fileFound && theFileName.equals(currentFile) == false) {

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.dravebex.mp3.nolemot.extra.FILENAME", theFileName);
        // Unlike startLoader, this does not set loadingFile, so a merging load never blocks a
        // plain load and is never blocked by one.
        intent.putExtra("com.dravebex.mp3.nolemot.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Makes the cache of the given file the current one. The previous cache is
   * registered and saved first if it belonged to a named file.
   */
  public void switchCache(String theFileName) {

    // Precondition: theFileName is non-null; an empty name leaves everything unchanged.
    if (theFileName.length() > 0) {

      if (currentCache != null) {

        if (theFileName.equals(currentFile)) {
          return;
        }

        //no previous file, carry the current cache over
        if (currentFile == null || currentFile.length() <= 0) {
          // When a cache is registered for the name, merge combines it with the unnamed cache;
          // when none is, a fresh cache and a loader are used.
          switchToFile(theFileName, true);
          return;
        }

        // Example: current "list1", switching to "list2": the list1 cache is registered and saved
        // under list1, then list2's registered cache, or a fresh one plus a loader, becomes
        // current without merging.
        registerCache(currentFile, currentCache);
        saveCacheFor(currentFile);
      }

      switchToFile(theFileName, false);
    }
  }

  /**
   * The cache needs to be persisted when it changed after the last save.
   */
  private boolean isDirty() {

    // lastSaveTime is set only when the saver confirms, to the time that save started, so the
    // cache stays dirty while a save is in flight. Example: a change at 1000 and a save started at
    // 1200 and confirmed at 1500 give false. A change at 1300, during the save, gives true again.
    if (lastChangeTime > lastSaveTime) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Passed to each AudioCacheMap this service creates and reattached to registered caches when
   * they become current; each result becomes a DELETED broadcast or a readable ERROR.
   */
  private AudioCacheMap.CacheEventListener deleteListener = new AudioCacheMap.CacheEventListener() {

    @Override
    public void setResult(String key, String path, boolean result) {

      if (result) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Declared after deleteListener so that listener is already assigned when this initializer runs;
   * Java runs instance initializers in source order.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

  /**
   * Attached as stateListener to every cache made current. Each change stamps lastChangeTime,
   * which makes isDirty true and lets saveIfChanged write the cache.
   */
  private AudioCacheInterface.StatusListener statusChangeListener = new AudioCacheInterface.StatusListener() {

    public void changeItemStatus(String key, CacheItem.CacheState state) {

      //remember when the cache changed
      lastChangeTime = System.currentTimeMillis();

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.dravebex.mp3.nolemot.AudioCache.broadcast.STATUS_CHANGE");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The state goes out by enum name, so the STATUS extra holds a CacheItem.CacheState constant
      // name such as DOWNLOADING.
      broadcastIntent.putExtra("com.dravebex.mp3.nolemot.extra.STATUS", state.name());
      broadcastIntent.putExtra("com.dravebex.mp3.nolemot.extra.FILE", key);
      localBroadcastManager.sendBroadcast(broadcastIntent);

      if (statusListener != null) {
        statusListener.changeItemStatus(key, state);
      }
    }
  };

  //Instance methods
  final boolean isPending(String key) {

    // A null key, or a drained set held as null, both count as not pending.
    if (pendingDownloads != null && key != null) {

      if (pendingDownloads.contains(key)) {
        return true;
      }
    }
    return false;
  }

  //save the current cache to the given file
  private void saveCacheFor(String theFileName) {

    // Always saves the current cache, whatever name is given; switchCache relies on this by
    // calling it before switching away.
    startSaver(theFileName, currentCache);
  }

  private void saveIfChanged() {

    // Used when the last download ends and in onDestroy. Does nothing while currentFile is empty,
    // because startSaver drops empty names.
    if (isDirty()) {

      saveCacheFor(currentFile);
    }
  }

  private void startSaver(String theFileName, AudioCacheMap theCache) {

    // A save for the name already in flight is refused. A save for another name replaces
    // savingFile, so only the newer result is recognised.
    if (theFileName != null && theFileName.length() > 0 &&
      theCache != null && theFileName.equals(savingFile) == false) {

      Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      // Registering before starting keeps this cache object in the static registry under the name
      // being saved.
      registerCache(theFileName, theCache);

      intent.putExtra("com.dravebex.mp3.nolemot.extra.FILENAME", theFileName);
      savingFile = theFileName;
      // Recorded before the saver starts, so any change stamped after this moment is newer than
      // the lastSaveTime the SAVED result will set.
      saveStartTime = System.currentTimeMillis();

      // ContextCompat picks startForegroundService on API 26 and later and plain startService
      // below.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Set the current file name as the provided one and set the current cache to its
   * registered cache. If no cache is registered for the file, a new empty cache is
   * registered and a loader is started for it.
   *
   * @param theFileName name of the file whose cache should become the current one
   * @param bringOnTop whether the current cache is merged into the registered one
   */
  private void switchToFile(String theFileName, boolean bringOnTop) {

    // With no registered cache, an empty one is registered and a loader is started. The LOADED
    // result then merges into it through the loader receiver's plain load.
    AudioCacheMap subject = findCache(theFileName);
    if (subject == null) {

      // The new cache gets its listener before it is registered and before the loader starts.
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      currentCache.stateListener = statusChangeListener;

      registerCache(theFileName, currentCache);
      startLoader(theFileName);
    } else {

      // A registered cache may have had its listeners cleared in onDestroy, so both are reattached
      // on every switch.
      subject.cacheEventListener = deleteListener;
      subject.stateListener = statusChangeListener;

      //merge the current cache's items into the registered one
      if (bringOnTop) {
        if (subject != currentCache && currentCache != null) {

          subject.merge(currentCache);
        }
      }

      currentCache = subject;
    }

    // currentFile is set last; until then, registerCache and startLoader above use the new name
    // directly rather than currentFile.
    currentFile = theFileName;
  }

  final void startLoader(String theFileName) {

    // A load is refused if the same name is already loading. A load of a different name replaces
    // loadingFile, so only the newest is matched by cancel and error results.
    if (theFileName != null && theFileName.length() > 0 && theFileName.equals(loadingFile) == false) {

      Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      intent.putExtra("com.dravebex.mp3.nolemot.extra.FILENAME", theFileName);

      startService(intent);

      loadingFile = theFileName;

      // Starting the load here satisfies any queued request for the same file.
      if (theFileName.equals(queuedFile)) {
        queuedFile = "";
      }
    }
  }

  //
  private NotificationCompat.Builder getNotificationBuilder() {

    if (notificationBuilder == null) {

      // Built once per instance with the channel id from onCreate. Ongoing and alert-once, so
      // repeated progress updates make no sound and cannot be swiped away.
      notificationBuilder = new NotificationCompat.Builder(
          getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void showForegroundNotification(Notification notification) {

    // Counter and foreground state go together: each call counts one download, and the matching
    // decrements reaching zero call stopForeground.
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  private void addPending(String uri) {

    if (pendingDownloads == null) {
      // Set semantics ignore duplicates, so a DOWNLOADING broadcast for a key download already
      // added changes nothing.
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(uri);
  }

  /**
   * Static, so the registry is shared by every instance and survives onDestroy for as long as the
   * process lives.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {

    if (filename != null && filename.length() > 0) {

      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }

      if (cacheRegistry != null) {

        // ConcurrentHashMap rejects null values, so a null cache is expressed as removing the
        // name.
        if (cache != null) {

          cacheRegistry.put(filename, cache);
        } else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }

  public static AudioCacheMap findCache(String filename) {

    // Returns null for a null or empty name, or before anything has been registered.
    if (filename != null && filename.length() > 0 && cacheRegistry != null) {
      return cacheRegistry.get(filename);
    }

    return null;
  }

  /**
   * Remember that the given cache file does not exist.
   */
  private static void markNotFound(Context context, String filename) {

    if (filename != null && filename.length() > 0) {

      // Same preferences file and key scheme that loadCache reads. apply writes to disk in the
      // background, but the new value is visible to the next getBoolean at once.
      SharedPreferences preferences = context.getSharedPreferences(
        "AudioCacheService",
        Context.MODE_PRIVATE);

      if (preferences != null) {

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {

          String key = "notfound_" + filename;
          editor.putBoolean(key, true);
          editor.apply();
        }
      }
    }
  }
}
