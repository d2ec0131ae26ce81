/*
 * Handles SET_DOWNLOADED requests on its worker thread. It takes the map registered with
 * AudioCacheService under AUDIO_CACHE_FILENAME, or reads one from that private file when none is
 * registered. It then marks KEY as a complete download at PATH and writes the whole map back to
 * the file. A registered map is changed in place, so whoever holds it sees the change.
 */
package com.dravebex.mp3.nolemot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a finished download into a cache file other than the current one. SET_DOWNLOADED marks
 * KEY complete and downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (its registered map,
 * else the file) and writes that file, then broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

  private static final String EXTRA = "com.dravebex.mp3.nolemot.extra.";
  /**
   * Differs from AudioCacheSaver's id 1, so both services can be in the foreground at once.
   */
  private static final int NOTIFICATION_ID = 2;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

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

    // Any other action is ignored, and no broadcast goes out.
    if ("com.dravebex.mp3.nolemot.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {

      String theFileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra(EXTRA + "KEY");
      String result = "ERROR";

      try {
        AudioCacheMap cache = AudioCacheService.findCache(theFileName);
        if (cache == null) {

          cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
          // A missing file throws FileNotFoundException, which is an IOException, so nothing is
          // written and ERROR is sent.
          try (InputStream in = openFileInput(theFileName)) {
            cache.readFrom(in);
          }
        }

        // Each setter adds KEY if the map lacks it. setState also tells the map's state listener,
        // which a map read here does not have.
        cache.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
        cache.setComplete(key, true);
        cache.setState(key, CacheItem.CacheState.DOWNLOADED);

        try (OutputStream out = openFileOutput(theFileName, MODE_PRIVATE)) {
          cache.writeTo(out);
        }
        result = "SAVED";
      } catch (IOException e) {
      }

      Intent resultIntent = new Intent("com.dravebex.mp3.nolemot.AudioCacheUpdater.broadcast." + result);
      resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Copies every extra of the request, so receivers get the file name, KEY and PATH back.
      resultIntent.putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
  }
}
