/*
 * Runs the player screen's track actions on a saved playlist of three tracks: one served by a
 * local HTTP server, one local file and one missing path. Setup saves that playlist under the
 * screen's PLAYLIST_FILE and clears the current playlist before launching. Taps, long-press menu
 * choices and direct TrackResolver calls are checked against the shared AudioService.player, the
 * screen's audioCache, its resolveError field, and the latest dialog or toast. The AnyNetwork
 * shadow's up flag is static, so it is set back after each test.
 */
package com.dravebex.mp3.nolemot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The track actions of the player screen, run from the start on a playlist of a local HTTP server's
 * track, a local file and a missing file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheServiceTest.AnyNetwork.class)
public class TrackActionsTest {

    /**
     * The same bytes are served over HTTP and written to the local file, so a downloaded copy can
     * be compared with them byte for byte.
     */
    static final byte[] SONG = "an mp3's bytes".getBytes();

    private final Phone phone = new Phone();
    private HttpServer server;
    private String url;
    private File local;
    private Audioplayer_1605892193_f534398773 screen;

    @Before
    public void startTheAppOnAPlaylistOfItsOwn() throws Exception {
        // Port 0 asks for any free port; the real port is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 200 response with a length equal to SONG.length, so the whole
        // body is declared before it is written.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        local = new File(phone.app.getFilesDir(), "local.mp3");
        Files.write(local.toPath(), SONG);
        Playlist playlist = new Playlist();
        playlist.tracks.add(new AudioItem(url, "Remote", "", "mp3"));
        playlist.tracks.add(new AudioItem(local.getPath(), "Local", "", "mp3"));
        playlist.tracks.add(new AudioItem("/no/such/track.mp3", "Missing", "", "mp3"));
        new Playlist.PlaylistStore(playlist).save(phone.app, Audioplayer_1605892193_f534398773.PLAYLIST_FILE);
        // The current playlist is held statically, so it is cleared before launch to keep one left
        // by an earlier test from carrying over.
        Audioplayer_1605892193_f534398773_PlaylistManager.setCurrentPlaylist(null);
        screen = phone.launch().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
        phone.shutdown();
        // Restores the static network flag that the resolver test turns off, which would otherwise
        // leak into later tests.
        AudioCacheServiceTest.AnyNetwork.up = true;
    }

    private View row(int track) {
        return Phone.trackList(screen).getChildAt(track);
    }

    private void tap(int track) {
        row(track).performClick();
        phone.settle();
    }

    /** Long-presses the track and picks 0 Track info, 1 Download or 2 Delete download. */
    private void choose(int track, int action) {
        row(track).performLongClick();
        // The item index is applied to the latest dialog, so the long press just before must have
        // opened the action menu.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
        phone.settle();
    }

    private String shownInfo() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Checks both that the shared player is playing and that its data source is this location, so
     * playing the wrong track also fails.
     */
    private static void assertPlaying(String location) {
        assertTrue(AudioService.player.isPlaying());
        assertEquals(DataSource.toDataSource(location), shadowOf(AudioService.player).getDataSource());
    }

    private static void registerMedia(String location) {
        // Gives the shadow player a duration of 1000 and a preparation delay of 0 for this source,
        // which the shadow needs before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void tapPlaysTheTrackAndRecordsAMissingFile() {
        registerMedia(url);
        tap(0);
        assertPlaying(url);
        assertEquals("Remote", screen.getTitle());

        // Tapping the missing file records its path in resolveError, and the remote track keeps
        // playing.
        tap(2);
        assertEquals("/no/such/track.mp3", screen.resolveError);
        assertPlaying(url);
    }

    @Test
    public void downloadFromTheMenuThenPlayTheCachedFileThenDeleteIt() throws Exception {
        // Menu item 1 downloads the remote track; the cached file must then hold exactly SONG.
        choose(0, 1);
        assertTrue(screen.audioCache.isDownloaded(url));
        String file = screen.audioCache.getFilePath(url);
        assertArrayEquals(SONG, Files.readAllBytes(new File(file).toPath()));

        // The cached file's path is registered, not the URL, because once downloaded the tap is
        // expected to play the cached copy.
        registerMedia(file);
        tap(0);
        assertPlaying(file);

        // Delete download must both remove the file and clear the downloaded state.
        choose(0, 2);
        assertFalse(new File(file).exists());
        assertFalse(screen.audioCache.isDownloaded(url));
    }

    @Test
    public void trackInfoDialogAfterEachPath() {
        choose(0, 0);   // remote, not downloaded: the item's own title and path
        assertEquals("Title: Remote\nArtist: \nAlbum: \nGenre: \nNotes: \nPath: " + url, shownInfo());

        choose(1, 0);   // a local file with no tags
        assertEquals("Title: Local\nArtist: \nAlbum: \nGenre: \nNotes: \nPath: " + local, shownInfo());

        choose(0, 1);   // downloaded, with tags
        String file = screen.audioCache.getFilePath(url);
        // The tags are registered on the cached file's path, and the expected text shows them read
        // from it while Title and Path still come from the item.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        choose(0, 0);
        assertEquals("Title: Remote\nArtist: The Artist\nAlbum: The Album\nGenre: Rock\nNotes: \nPath: " + url,
                shownInfo());
        assertTrue(screen.infoLoaded);
    }

    @Test
    public void trackInfoThatCannotBeReadShowsAToast() {
        // The exception is keyed on the local file's data source, so reading its info fails and
        // the toast text is checked.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(local.getPath()),
                new IllegalArgumentException("unreadable"));
        choose(1, 0);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resolverPicksTheCachedFileTheUrlOrTheLocalFileElseGivesItsErrorCode() {
        List<String> results = new ArrayList<>();
        TrackResolver.ResolveListener listener = new TrackResolver.ResolveListener() {
            @Override
            public void onTrackResolved(ResolvedTrack track) {
                results.add(track.location);
            }

            @Override
            public void onResolveError(String path, int resultCode) {
                results.add(path + " " + resultCode);
            }
        };
        // The results are checked with no settle between calls, so each resolve is expected to
        // reach the listener in call order.
        TrackResolver resolver = new TrackResolver(screen.audioCache);
        AudioItem remote = new AudioItem(url, "Remote", "", "mp3");
        resolver.resolve(remote, listener);
        resolver.resolve(new AudioItem(local.getPath(), "Local", "", "mp3"), listener);
        resolver.resolve(new AudioItem("/no/such/track.mp3", "Missing", "", "mp3"), listener);
        // Downloading between the two resolves of the remote item makes the second answer the
        // cached file path instead of the URL.
        choose(0, 1);
        resolver.resolve(remote, listener);
        AudioCacheServiceTest.AnyNetwork.up = false;
        // With no cache and the network flag down, the remote item gives error code -3, while the
        // missing file above gave -1.
        new TrackResolver(null).resolve(remote, listener);
        assertEquals(List.of(url, local.getPath(), "/no/such/track.mp3 -1",
                screen.audioCache.getFilePath(url), url + " -3"), results);
    }
}
