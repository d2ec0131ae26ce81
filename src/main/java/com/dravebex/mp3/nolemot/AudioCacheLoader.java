/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the private file named
 * by FILENAME, reads it into a fresh map and registers that map with AudioCacheService under the
 * same name. The outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND
 * or ERROR.
 */
package com.dravebex.mp3.nolemot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new cache and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE asked for.
 */
public class AudioCacheLoader extends IntentService {

  private static final String EXTRA_FILENAME = "com.dravebex.mp3.nolemot.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.dravebex.mp3.nolemot.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    String theFileName = intent.getStringExtra(EXTRA_FILENAME);
    String result;

    // Try-with-resources closes the stream whether the read succeeds or throws.
    try (InputStream in = openFileInput(theFileName)) {

      AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      cache.readFrom(in);
      // Registering comes only after readFrom returns, so a file that fails part way is never
      // registered.
      AudioCacheService.registerCache(theFileName, cache);
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      result = "ERROR";
    }

    Intent resultIntent = new Intent("com.dravebex.mp3.nolemot.AudioCacheLoader.broadcast." + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_FILENAME, theFileName);
    // The flag goes back unchanged, and is false when the request did not carry it.
    resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
