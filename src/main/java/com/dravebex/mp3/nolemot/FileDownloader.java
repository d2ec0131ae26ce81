/*
 * Runs as an IntentService, handling one intent at a time on a worker thread. A cancel request is
 * seen twice. First onStartCommand, on the main thread, puts its URI in a concurrent set that the
 * running read loop checks. Later the queued cancel clears that mark. Each outcome goes out
 * through LocalBroadcastManager under the BROADCAST prefix, with every extra of the request copied
 * in.
 */
package com.dravebex.mp3.nolemot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED. Every broadcast carries the extras of its request.
 */
public class FileDownloader extends IntentService {

  /**
   * A cancel intent names the download to stop by the same FROM_URI extra that the download used.
   */
  private static final String ACTION_CANCEL = "com.dravebex.mp3.nolemot.FileDownloader.action.CANCEL";
  /**
   * Result actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED.
   */
  private static final String BROADCAST = "com.dravebex.mp3.nolemot.FileDownloader.broadcast.";
  private static final String EXTRA = "com.dravebex.mp3.nolemot.extra.";

  //least time between two progress broadcasts, in milliseconds
  private static final long PROGRESS_INTERVAL = 500;

  //URIs whose downloads are to stop
  private final Set<String> cancelled =
    Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // This runs on the main thread before the intent is queued, so the running download sees the
    // cancel. The queued cancel clears the mark once it reaches onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

    if (ACTION_CANCEL.equals(intent.getAction())) {

      //every download of the URI queued before the cancel has seen it by now
      cancelled.remove(fromUri);
      return;
    }

    // A download queued before the cancel and not yet started is skipped here and reports
    // CANCELLED without ever sending DOWNLOADING.
    if (cancelled.contains(fromUri)) {
      send(result(intent, "CANCELLED"));
      return;
    }

    send(result(intent, "DOWNLOADING"));

    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    boolean created = false;
    HttpURLConnection connection = null;
    try {
      // openConnection does not connect yet; getContentType below does, so the Accept header must
      // be set before it.
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }

      String contentType = connection.getContentType();
      ArrayList<String> unacceptableTypes =
        intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // The type is cut at the first semicolon, trimmed and lowercased, so "text/html;
      // charset=utf-8" is compared as "text/html". The list entries must be lowercase to match.
      if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(
        contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Unacceptable content type " + contentType);
      }

      // For HTTP error statuses getInputStream throws. That happens before any file is created, so
      // nothing has to be deleted.
      InputStream in = connection.getInputStream();

      // Without OVERWRITE, an existing file makes this throw while created is still false, so the
      // catch leaves the file alone. With OVERWRITE, an existing file is truncated and counts as
      // created, so an error deletes it.
      if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && !file.createNewFile()) {
        throw new IOException("File exists: " + file.getPath());
      }
      created = true;

      // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
      long totalBytes = connection.getContentLength();
      long progressBytes = 0;
      // Starting at 0 makes the first chunk always send a PROGRESS.
      long lastProgressTime = 0;
      boolean stopped = false;

      try (OutputStream out = new FileOutputStream(file)) {

        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {

          // The mark is checked before writing, so the chunk read after a cancel is never written.
          if (cancelled.contains(fromUri)) {
            stopped = true;
            break;
          }

          out.write(buffer, 0, count);
          progressBytes += count;

          long now = System.currentTimeMillis();
          // At most one PROGRESS per 500 ms, so a 40000-byte body that arrives within half a
          // second gives a single PROGRESS. The last chunk may not get one of its own.
          if (now - lastProgressTime >= PROGRESS_INTERVAL) {

            lastProgressTime = now;
            Intent progressIntent = result(intent, "PROGRESS");
            progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
            progressIntent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
            send(progressIntent);
          }
        }
      } finally {
        // The output file is closed by try-with-resources; the input stream needs this explicit
        // close.
        in.close();
      }

      if (stopped) {
        file.delete();
        send(result(intent, "CANCELLED"));
      } else {
        send(result(intent, "DOWNLOADED"));
      }
    } catch (IOException e) {

      //a partial file is not left behind
      if (created) {
        file.delete();
      }

      Intent errorIntent = result(intent, "ERROR");
      errorIntent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
      send(errorIntent);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private Intent result(Intent request, String name) {

    // Copying all request extras lets receivers match a result to its request, for example by
    // FROM_URI. Their filters must also list CATEGORY_DEFAULT.
    Intent resultIntent = new Intent(BROADCAST + name);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtras(request);
    return resultIntent;
  }

  private void send(Intent resultIntent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
