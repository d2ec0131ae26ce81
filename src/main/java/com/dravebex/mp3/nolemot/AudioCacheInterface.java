/*
 * Declares what can be done with cached audio items, each found by a string key: reading an item,
 * changing its size, state and completion flag, starting, queueing or cancelling its download,
 * deleting it, and finding its file path, file name and the cache directory.
 */
package com.dravebex.mp3.nolemot;

import android.app.PendingIntent;

/**
 * What clients of the audio cache (the player screen through the service binder) can ask of it.
 */
public interface AudioCacheInterface {

  /**
   * Told of every state change of a cache item.
   */
  interface StatusListener {
    /**
     * Given the key whose state changed and the state it has now.
     */
    void changeItemStatus(String key, CacheItem.CacheState state);
  }

  void setItemSize(String key, int payloadSize);

  void setItemSizeAndState(String key, int payloadSize, CacheItem.CacheState state);

  void setItemState(String key, CacheItem.CacheState state);

  CacheItem getItem(String key);

  boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  String getCacheDirectory();

  boolean queueDownload(String key);

  void setItemComplete(String key, boolean complete);

  void cancelDownload(String key);

  boolean deleteItem(String key);

  boolean isDownloaded(String key);

  String getFilePath(String key);

  String getFileName(String key);

  boolean containsItem(String key);
}
