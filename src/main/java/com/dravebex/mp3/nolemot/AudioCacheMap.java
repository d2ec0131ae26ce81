/*
 * Holds cache items in a LinkedHashMap kept in access order, so each get or put moves an item to
 * the end and the first entry is the least recently used. Setters add a missing key as a fresh
 * item before changing it, while getters return CacheItem.empty() without adding one. A put that
 * takes the map past its capacity drops the eldest item and deletes its downloaded file. writeTo
 * and readFrom move the items through a stream in that order, so a saved map reads back with its
 * use order.
 */
package com.dravebex.mp3.nolemot;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by key, least recently used first, at most the capacity it is built with.
 * The service uses it on the main thread and the saver, loader and updater on their own, so every
 * access is synchronized.
 */
public class AudioCacheMap {

  /**
   * Told of the deletions that the map performs itself when it drops an item past its capacity.
   */
  public interface CacheEventListener {
    void setResult(String key, String path, boolean result);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  AudioCacheInterface.StatusListener stateListener;
  CacheEventListener cacheEventListener;

  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int capacity, CacheEventListener listener) {

    cacheEventListener = listener;
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

        // Runs after each put. With capacity 2, the third put leaves size 3 and the eldest goes.
        // EMPTY has capacity 0, so anything put into it is dropped at once.
        if (size() <= capacity) {
          return false;
        }

        // The dropped item's downloaded file goes with it.
        CacheItem item = eldest.getValue();
        File file = new File(item.path);
        // An incomplete item's file is kept, and the listener hears only of deletions that were
        // tried.
        if (item.complete && file.exists()) {

          boolean deleted = file.delete();
          if (cacheEventListener != null) {
            cacheEventListener.setResult(item.key, item.path, deleted);
          }
        }
        return true;
      }
    };
  }

  //the item of the key, added when missing
  private CacheItem item(String key) {

    CacheItem item = items.get(key);
    if (item == null) {
      // New items start with an empty path, size 0, not complete and READY.
      item = new CacheItem(key, "", 0, false, CacheItem.CacheState.READY);
      items.put(key, item);
    }
    return item;
  }

  public synchronized boolean containsItem(String key) {
    // containsKey is not a use, so unlike getItem it leaves the order as it is.
    return items.containsKey(key);
  }

  public synchronized CacheItem getItem(String key) {

    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public CacheItem.CacheState getState(String key) {
    return getItem(key).state;
  }

  public boolean isDownloaded(String key) {
    return getItem(key).complete;
  }

  public String getFilePath(String key) {
    return getItem(key).path;
  }

  public String getFileName(String key) {
    return new File(getFilePath(key)).getName();
  }

  public synchronized void setFilePath(String key, String path) {
    item(key).path = path;
  }

  public synchronized void setSize(String key, int size) {
    item(key).size = size;
  }

  public synchronized void setComplete(String key, boolean complete) {
    item(key).complete = complete;
  }

  public synchronized void setState(String key, CacheItem.CacheState state) {

    item(key).state = state;
    if (stateListener != null) {
      stateListener.changeItemStatus(key, state);
    }
  }

  public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state) {

    item(key).size = size;
    // The lock is reentrant, so setState runs under the same lock and also tells the listener.
    setState(key, state);
  }

  /**
   * The folder downloads go to. Android points java.io.tmpdir at the app's cache directory, so no
   * Context is needed.
   */
  public String getDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  /**
   * A file in the directory named after the last part of the key's URL, numbered so that it is
   * not one that exists already.
   */
  public String generatePath(String key) {

    // A key whose path ends in song.mp3 gives song.mp3, then song-1.mp3, song-2.mp3 and so on
    // while those files exist. A key with no path segment uses audio.
    String name = Uri.parse(key).getLastPathSegment();
    if (name == null) {
      name = "audio";
    }

    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";

    File file = new File(getDirectory(), name);
    for (int number = 1; file.exists(); number++) {
      file = new File(getDirectory(), base + "-" + number + extension);
    }
    return file.getPath();
  }

  /**
   * Takes the other map's items in, over any of the same key.
   */
  public synchronized void merge(AudioCacheMap other) {

    synchronized (other) {
      for (CacheItem item : other.items.values()) {
        // The same CacheItem objects end up in both maps, and each put goes through the capacity
        // check.
        items.put(item.key, item);
      }
    }
  }

  synchronized void writeTo(OutputStream outputStream) throws IOException {

    DataOutputStream out = new DataOutputStream(outputStream);
    // Layout: the count, then for each item its key, path, size, completion flag and state name.
    // The stream is flushed but left open for the caller.
    out.writeInt(items.size());
    for (CacheItem item : items.values()) {
      out.writeUTF(item.key);
      out.writeUTF(item.path);
      out.writeInt(item.size);
      out.writeBoolean(item.complete);
      out.writeUTF(item.state.name());
    }
    out.flush();
  }

  synchronized void readFrom(InputStream inputStream) throws IOException {

    DataInputStream in = new DataInputStream(inputStream);
    for (int count = in.readInt(); count > 0; count--) {
      // Arguments are evaluated left to right, which matches the order writeTo wrote the fields.
      // With more items than the capacity, the first ones read are dropped and, if complete, their
      // files are deleted.
      CacheItem item = new CacheItem(in.readUTF(), in.readUTF(), in.readInt(), in.readBoolean(),
        CacheItem.CacheState.valueOf(in.readUTF()));
      items.put(item.key, item);
    }
  }
}
