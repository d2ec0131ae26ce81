/*
 * Keeps at most one MediaPlayer in a static field. Each start command releases the previous player
 * and prepares a new one for the given location, and that player starts playing once it is
 * prepared.
 */
package com.dravebex.mp3.nolemot;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**The app's playback service: plays the location it is started with, 
 * stopping the track that played before, and stops at the track's end. */
public class AudioService extends Service {

	/**Extra: the file path or URL to play.*/
	static final String EXTRA_LOCATION = "com.dravebex.mp3.nolemot.extra.LOCATION";

	/**The playlist played from; set on a playlist manager's worker thread.*/
	static volatile Playlist playlist;

	/**The player of the track that plays, or null.*/
	static MediaPlayer player;

	/**Hands the service a loaded playlist.
	 * @param loaded the playlist */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**Hands the service an expanded playlist.
	 * @param expanded the playlist */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Releasing first ends the earlier track before the new one is set up.
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mediaPlayer.release();
				// Clearing the field means the next start finds no player to release.
				player = null;
				stopSelf();
			}
		});
		try {
			player.setDataSource(intent.getStringExtra(EXTRA_LOCATION));
			// Prepares without blocking, and onPrepared starts playback when the player is ready.
			player.prepareAsync();
		} catch (IOException e) {
			player.release();
			player = null;
			stopSelf();
		}
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service offers no binding.
		return null;
	}

}
