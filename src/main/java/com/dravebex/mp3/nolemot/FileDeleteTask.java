/*
 * Deletes any number of files on an AsyncTask worker thread and reports one boolean for all of
 * them to the callback on the main thread.
 */
package com.dravebex.mp3.nolemot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void setResult(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {

    boolean deleted = true;
    // A failed delete does not stop the loop. For paths a and b where a is missing, b is still
    // deleted and the result is false. With no paths at all, the result is true.
    for (String path : paths) {
      if (!new File(path).delete()) {
        deleted = false;
      }
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    // onPostExecute runs on the main thread, so the callback may touch views.
    callback.setResult(deleted);
  }
}
