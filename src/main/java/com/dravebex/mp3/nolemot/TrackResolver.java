/*
 * Picks where an AudioItem plays from and hands the answer to a ResolveListener, once per call and
 * on the caller's thread. The cache is asked first. A URL then needs a network interface that is
 * up, and a local path must exist. The two failures are reported with negative codes.
 */
package com.dravebex.mp3.nolemot;

import java.io.File;

/**Finds where an {@link AudioItem} is played from: its downloaded file 
 * when the audio cache has one, else its own path or URL. */
final class TrackResolver {

	/**A local file that does not exist.*/
	static final int ERROR_FILE_NOT_FOUND = -1;
	/**A URL while no network is up.*/
	static final int ERROR_NO_NETWORK = -3;

	/**Receives the result of {@link #resolve}. */
	interface ResolveListener {
		void onTrackResolved(ResolvedTrack track);
		void onResolveError(String path, int resultCode);
	}

	/**The audio cache, or null while it is not bound.*/
	private final AudioCacheInterface cache;

	/**Constructor.
	 * @param cache the audio cache, or null. */
	TrackResolver(AudioCacheInterface cache) {
		this.cache = cache;
	}

	/**Resolves the item and hands the result to the listener.
	 * @param item the item to play
	 * @param listener receives the track or the error. */
	void resolve(AudioItem item, ResolveListener listener) {
		String path = item.path;
		// The cache is checked first, so a downloaded URL plays from its file even with no
		// network.
		if (cache != null && cache.isDownloaded(path)) {
			listener.onTrackResolved(new ResolvedTrack(cache.getFilePath(path)));
		} else if (path.contains("://")) {
			if (NetworkUtils.isNetworkAvailable()) {
				listener.onTrackResolved(new ResolvedTrack(path));
			} else {
				listener.onResolveError(path, ERROR_NO_NETWORK);
			}
		} else if (new File(path).exists()) {
			listener.onTrackResolved(new ResolvedTrack(path));
		} else {
			// A local path with no file behind it gives ERROR_FILE_NOT_FOUND, -1.
			listener.onResolveError(path, ERROR_FILE_NOT_FOUND);
		}
	}

}
