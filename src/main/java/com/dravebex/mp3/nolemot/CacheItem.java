/*
 * Holds one entry of the audio cache. The URL key never changes, while the path, size,
 * completeness flag and download state are updated in place.
 */
package com.dravebex.mp3.nolemot;

/**
 * One cached track. The key is the track's URL, the path the file it is downloaded to.
 */
public class CacheItem {

  /**
   * The tests show a successful download broadcasting QUEUED, then DOWNLOADING, then DOWNLOADED.
   */
  public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public final String key;
  public String path;
  public int size;
  public boolean complete;
  public CacheState state;

  CacheItem(String key, String path, int size, boolean complete, CacheState state) {
    this.key = key;
    this.path = path;
    this.size = size;
    this.complete = complete;
    this.state = state;
  }

  /**
   * Stands for a missing item.
   */
  public static CacheItem empty() {
    // Has zero size, is not complete and is in the READY state.
    return new CacheItem("", "", 0, false, CacheState.READY);
  }
}
