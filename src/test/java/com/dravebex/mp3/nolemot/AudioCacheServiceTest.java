/*
 * Robolectric tests of AudioCacheService and the services it starts: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Downloads come from a local HttpServer.
 * Services that the cache service starts are only recorded; run() builds and starts the next one
 * by hand, so each test chooses which helper runs. Local broadcasts land in received, and waitFor
 * idles the main looper so broadcasts sent from worker threads get delivered.
 */
package com.dravebex.mp3.nolemot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheServiceTest.AnyNetwork.class)
public class AudioCacheServiceTest {

  /** The downloads go to 127.0.0.1 only, so they must not hang on the host's other interfaces. */
  @Implements(NetworkUtils.class)
  public static class AnyNetwork {
    /**
     * Stays true in every test here, so URL downloads are never refused for lack of a network.
     */
    static boolean up = true;

    @Implementation
    protected static boolean isNetworkAvailable() {
      return up;
    }
  }

  static final String P = "com.dravebex.mp3.nolemot.";
  /**
   * Forty thousand bytes from a fixed seed, so every run serves the same content and the full
   * length appears in progress notes.
   */
  static final byte[] SONG = new byte[40000];
  static {
    new Random(1).nextBytes(SONG);
  }

  final Application app = RuntimeEnvironment.getApplication();
  // The cache registry is static: each test uses its own file names.
  final String cacheFile = "cache" + System.nanoTime();
  final List<Intent> received = new ArrayList<>();
  final List<String> progressNotes = new ArrayList<>();
  final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
      if (intent.getAction().endsWith("PROGRESS")) {
        // Registered after the service's receiver, so this sees the notification it just made.
        Notification n = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
        // Each note is the notification text, a space, then its progress maximum; song.mp3 with
        // Content-Length 40000 gives "song.mp3 40000".
        progressNotes.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
            + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
      }
    }
  };
  String tmpdir, base;
  ExecutorService executor = Executors.newCachedThreadPool();
  HttpServer server;
  ServiceController<AudioCacheService> controller;
  AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    // As on Android, java.io.tmpdir is the app's cache directory.
    tmpdir = System.getProperty("java.io.tmpdir");
    // Set before the server and service start; tearDown puts the old value back.
    System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    // Port 0 lets the system choose a free port, which is read back into base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Paths ending in .html get an HTML type, which anHtmlAnswerIsAnError expects the download
      // to refuse; everything else is served as audio/mpeg.
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      try (OutputStream out = exchange.getResponseBody()) {
        if (path.contains("slow")) {
          // Drips bytes until the client goes, for ten seconds at most.
          exchange.sendResponseHeaders(200, 0);
          for (int i = 0; i < 500; i++) {
            out.write(SONG, 0, 1000);
            out.flush();
            Thread.sleep(20);
          }
        } else {
          exchange.sendResponseHeaders(200, SONG.length);
          out.write(SONG);
        }
      } catch (IOException | InterruptedException e) {
      }
    });
    // A cached pool gives each exchange its own thread, so a slow response does not hold up the
    // others.
    server.setExecutor(executor);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    start();
  }

  @After
  public void tearDown() {
    // The service is destroyed before the server stops, and tmpdir is restored last.
    stop();
    server.stop(0);
    executor.shutdownNow();
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  void start() {
    // Only onCreate runs here; later intents reach the service through controller.withIntent.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
        "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
      filter.addAction(P + "AudioCache.broadcast." + action);
    }
    for (String action : new String[] {"PROGRESS", "CANCELLED", "DOWNLOADED", "ERROR"}) {
      filter.addAction(P + "FileDownloader.broadcast." + action);
    }
    filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    // FileDownloader adds CATEGORY_DEFAULT to every result, and a filter matches only if it lists
    // every category the intent carries.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  void stop() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    controller.destroy();
  }

  NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** Switches to the test's cache file; its loader is not run. */
  void useCache(String name) {
    service.switchCache(name);
    // Clearing also drops the loader start that switchCache queued, so the next run() sees only
    // later starts.
    shadowOf(app).clearStartedServices();
  }

  /** Runs the service started next, which must be of the given class. */
  <T extends Service> ServiceController<T> run(Class<T> type) {
    // getNextStartedService takes the oldest recorded start; a null fails on the next line.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // Delivers the intent with start id 1.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  /** Delivers the broadcasts of other threads until the condition holds, ten seconds at most. */
  void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Up to 1000 rounds of 10 ms each.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // A condition still false after the last round fails the test.
    assertTrue(condition.getAsBoolean());
  }

  Intent find(String action) {
    // Returns the first matching broadcast, or null if there is none.
    for (Intent intent : received) {
      if (intent.getAction().equals(P + action)) {
        return intent;
      }
    }
    return null;
  }

  Intent await(String action) throws InterruptedException {
    waitFor(() -> find(action) != null);
    return find(action);
  }

  String download(String url) throws InterruptedException {
    // download must accept the URL, and the downloader it starts is run at once.
    assertTrue(service.download(url, false, false, null));
    run(FileDownloader.class);
    await("AudioCache.broadcast.DOWNLOADED");
    return service.getFilePath(url);
  }

  void saveCache(int startId) {
    // Goes through the service's own onStartCommand; the start id lets a test send several saves
    // in turn.
    controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
        .putExtra(P + "extra.FILENAME", cacheFile)).startCommand(0, startId);
  }

  /** A downloader result for the current (unnamed) cache file, as if a download had ended. */
  void downloaded(String key) {
    LocalBroadcastManager.getInstance(app).sendBroadcast(
        new Intent(P + "FileDownloader.broadcast.DOWNLOADED").putExtra(P + "extra.FROM_URI", key)
            .putExtra(P + "extra.AUDIO_CACHE_FILENAME", ""));
    // Idling delivers the broadcast to the service before this method returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void downloadFillsTheCacheNotifiesAndSaves() throws Exception {
    useCache(cacheFile);
    String url = base + "album/song.mp3";
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
        PendingIntent.FLAG_IMMUTABLE);
    assertTrue(service.download(url, false, true, autoplay));
    run(FileDownloader.class);
    await("AudioCache.broadcast.DOWNLOADED");

    String path = service.getFilePath(url);
    // The file is named after the URL's last path segment, inside the cache directory.
    assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertNotNull(find("AudioCache.broadcast.DOWNLOADING"));
    // The first progress note carries the file name and the Content-Length.
    assertEquals("song.mp3 40000", progressNotes.get(0));
    // Once no download is active, foreground ends and the download notification is gone.
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    assertTrue(service.isDownloaded(url));
    List<String> states = new ArrayList<>();
    for (Intent intent : received) {
      if (intent.getAction().endsWith("STATUS_CHANGE")) {
        states.add(intent.getStringExtra(P + "extra.STATUS"));
      }
    }
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // The PendingIntent given to download is sent last, after the download ends.
    assertEquals("autoplay", sent.get(sent.size() - 1).getAction());
    run(AudioCacheSaver.class);
    await("AudioCache.broadcast.SAVED");
    assertTrue(app.getFileStreamPath(cacheFile).exists());

    // Asked again: no download, and no download notification left behind.
    assertTrue(service.download(url, false, false, null));
    await("AudioCache.broadcast.ALREADY_IN_CACHE");
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void anHtmlAnswerIsAnError() throws Exception {
    String url = base + "page.html";
    // FileDownloader checks the content type before creating the file, so it fails and no file is
    // created.
    service.download(url, false, false, null);
    run(FileDownloader.class);
    await("AudioCache.broadcast.ERROR");
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
    assertFalse(new File(service.getFilePath(url)).exists());
  }

  @Test
  public void cancelDownloadStopsItAndLeavesNoFile() throws Exception {
    String url = base + "slow.mp3";
    service.download(url, false, false, null);
    // The controller is kept so that the cancel reaches the same running instance.
    ServiceController<FileDownloader> downloader = run(FileDownloader.class);
    // Waiting for PROGRESS makes sure the read loop is under way.
    await("FileDownloader.broadcast.PROGRESS");
    service.cancelDownload(url);
    // onStartCommand runs here, on the test thread, and marks the URI. The worker's read loop sees
    // the mark on its next chunk; 2 is the second start id.
    downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    await("FileDownloader.broadcast.CANCELLED");
    // The read loop deletes the partial file when it stops.
    assertFalse(new File(service.getFilePath(url)).exists());
    assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheDownloadedFile() throws Exception {
    String url = base + "song.mp3";
    String path = download(url);
    assertTrue(new File(path).exists());
    assertTrue(service.deleteItem(url));
    await("AudioCache.broadcast.DELETED");
    assertFalse(new File(path).exists());
    assertFalse(service.isDownloaded(url));
  }

  @Test
  public void aSavedCacheComesBackInANewService() throws Exception {
    useCache(cacheFile);
    // Marks k as complete with size 7, so it counts as downloaded after the reload.
    service.setItemSizeAndState("k", 7, CacheItem.CacheState.READY);
    service.setItemComplete("k", true);
    saveCache(1);
    run(AudioCacheSaver.class);
    await("AudioCache.broadcast.SAVED");

    stop();
    AudioCacheService.registerCache(cacheFile, null); // as in a new process
    // The restarted service registers the receiver again and gets k back only through the loader.
    start();
    shadowOf(app).clearStartedServices();
    service.switchCache(cacheFile);
    run(AudioCacheLoader.class);
    await("AudioCache.broadcast.LOADED");
    assertTrue(service.isDownloaded("k"));
    assertEquals(7, service.getItem("k").size);
  }

  @Test
  public void switchCacheKeepsEachFilesItemsApart() {
    useCache(cacheFile + "a");
    // Items set while one file is current stay with that file, and switching back brings them
    // back.
    service.setItemState("a", CacheItem.CacheState.READY);
    useCache(cacheFile + "b");
    assertFalse(service.containsItem("a"));
    service.setItemState("b", CacheItem.CacheState.READY);
    useCache(cacheFile + "a");
    assertTrue(service.containsItem("a"));
    assertFalse(service.containsItem("b"));
  }

  @Test
  public void loadCacheMergesAnotherFileAndDeletesIt() throws Exception {
    String other = cacheFile + "other";
    // A second cache file holding one item, old, written directly.
    AudioCacheMap stored = new AudioCacheMap(10, null);
    stored.setState("old", CacheItem.CacheState.READY);
    try (OutputStream out = app.openFileOutput(other, 0)) {
      stored.writeTo(out);
    }
    useCache(cacheFile);
    service.setItemState("new", CacheItem.CacheState.READY);
    // The other file's items are added to the current ones rather than replacing them.
    service.loadCache(other);
    run(AudioCacheLoader.class);
    await("AudioCache.broadcast.LOADED");
    assertTrue(service.containsItem("old"));
    assertTrue(service.containsItem("new"));
    // The file is removed off the main thread, hence the wait; once it is gone, a new loadCache
    // starts no loader.
    waitFor(() -> !app.getFileStreamPath(other).exists());
    service.loadCache(other);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void aDownloadOfAnotherCacheIsWrittenIntoItsFile() throws Exception {
    String url = base + "song.mp3";
    useCache(cacheFile);
    service.download(url, false, false, null);
    // Switching caches before the downloader runs; the result must still be written to cacheFile.
    service.switchCache(cacheFile + "b");
    run(FileDownloader.class);
    // Drops the loader start from switchCache, leaving AudioCacheUpdater as the next start once
    // DOWNLOADED arrives.
    shadowOf(app).clearStartedServices();
    await("FileDownloader.broadcast.DOWNLOADED");
    run(AudioCacheUpdater.class);
    await("AudioCache.broadcast.DOWNLOADED");

    AudioCacheMap written = new AudioCacheMap(10, null);
    try (InputStream in = app.openFileInput(cacheFile)) {
      written.readFrom(in);
    }
    assertTrue(written.isDownloaded(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, written.getState(url));
    assertTrue(new File(written.getFilePath(url)).exists());
    // The current cache is now the b file, which never had this URL.
    assertFalse(service.containsItem(url));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void theMapDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
    List<String> reports = new ArrayList<>();
    // A map of at most two items. The listener gets each dropped item's key and whether its file
    // was deleted.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reports.add(key + " " + deleted));
    File file = new File(app.getCacheDir(), "a.mp3");
    assertTrue(file.createNewFile());
    map.setFilePath("a", file.getPath());
    map.setComplete("a", true);
    map.setState("b", CacheItem.CacheState.READY);
    // Reading a makes it recent, so b becomes the least recently used item.
    map.getItem("a");
    map.setState("c", CacheItem.CacheState.READY);
    assertFalse(map.containsItem("b"));
    // b had no file, so dropping it sends no report.
    assertTrue(reports.isEmpty());
    map.setState("d", CacheItem.CacheState.READY);
    assertFalse(map.containsItem("a"));
    assertFalse(file.exists());
    // Adding d drops a, now the least recent, which deletes its file and reports "a true".
    assertEquals(Arrays.asList("a true"), reports);
  }

  @Test
  public void activeDownloadsAreCountedOnceAndNeverBelowZero() {
    // A result for a download that never started leaves the count at zero rather than below it.
    downloaded("stray");
    service.download(base + "a.mp3", false, false, null);
    service.download(base + "a.mp3", false, false, null);
    service.download(base + "b.mp3", false, false, null);
    // The repeated a.mp3 request is not counted again and starts no downloader, so two services
    // start in all.
    assertEquals(2, shadowOf(app).getAllStartedServices().size());
    downloaded(base + "a.mp3");
    // b is still active, so foreground stays on.
    assertFalse(shadowOf(service).isForegroundStopped());
    downloaded(base + "b.mp3");
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aSaveOfTheFileBeingSavedIsDropped() throws Exception {
    useCache(cacheFile);
    saveCache(1);
    // The second save arrives while the first is pending and is dropped, so only one saver starts.
    saveCache(2);
    run(AudioCacheSaver.class);
    assertNull(shadowOf(app).getNextStartedService());
    await("AudioCache.broadcast.SAVED");
    // Once SAVED has arrived, a new save starts a saver again.
    saveCache(3);
    run(AudioCacheSaver.class);
  }

  @Test
  public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
    useCache(cacheFile);
    saveCache(1);
    Looper worker = ReflectionHelpers.getField(run(AudioCacheSaver.class).get(), "mServiceLooper");
    // Idling the saver's looper runs the write. Its SAVED stays queued on the main looper until
    // await.
    shadowOf(worker).idle(); // written; its SAVED not yet delivered
    Thread.sleep(5);
    // This change happens after the file was written.
    service.setItemState("late", CacheItem.CacheState.READY);
    await("AudioCache.broadcast.SAVED");
    controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
        .putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
    run(AudioCacheSaver.class);
  }

  @Test
  public void aMissingCacheFileIsNotRequestedAgain() throws Exception {
    // No file with this name exists yet.
    service.loadCache(cacheFile);
    run(AudioCacheLoader.class);
    await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    // After FILE_NOT_FOUND, the same name starts no loader.
    service.loadCache(cacheFile);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void theDownloaderNeverOverwritesAnExistingFile() throws Exception {
    File file = new File(app.getCacheDir(), "kept.mp3");
    Files.write(file.toPath(), new byte[] {1});
    // Started directly without OVERWRITE, so the existing file makes createNewFile fail.
    Robolectric.buildService(FileDownloader.class, new Intent(app, FileDownloader.class)
        .putExtra(P + "extra.FROM_URI", base + "song.mp3")
        .putExtra(P + "extra.TO_PATH", file.getPath())).create().startCommand(0, 1);
    await("FileDownloader.broadcast.ERROR");
    // The error path deletes only files the downloader created, so the single byte 1 remains.
    assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
  }
}
