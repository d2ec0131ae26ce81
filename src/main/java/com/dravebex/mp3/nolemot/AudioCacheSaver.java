/*
 * Runs on its worker thread, one request at a time. It looks up the map registered with
 * AudioCacheService under FILENAME, writes it to the app's private file of the same name, then
 * reports the outcome as a local broadcast.
 */
package com.dravebex.mp3.nolemot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  private static final String EXTRA_FILENAME = "com.dravebex.mp3.nolemot.extra.FILENAME";
  /**
   * Differs from AudioCacheUpdater's id 2, so each service has its own notification.
   */
  private static final int NOTIFICATION_ID = 1;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Runs on the main thread for every start, before super queues the intent for onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Started with startForegroundService, so it has to go to the foreground. The channel is the
    // one AudioCacheService creates.
    startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .build());
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    String theFileName = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap cache = AudioCacheService.findCache(theFileName);
    // ERROR stays the result both when no map is registered under the name and when the write
    // fails.
    String result = "ERROR";

    if (cache != null) {
      // MODE_PRIVATE replaces the file's earlier contents.
      try (OutputStream out = openFileOutput(theFileName, MODE_PRIVATE)) {
        // writeTo holds the map's lock, so changes from other threads wait until the write is
        // done.
        cache.writeTo(out);
        result = "SAVED";
      } catch (IOException e) {
      }
    }

    Intent resultIntent = new Intent("com.dravebex.mp3.nolemot.AudioCacheSaver.broadcast." + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_FILENAME, theFileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
