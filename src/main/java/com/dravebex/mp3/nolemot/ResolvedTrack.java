/*
 * Holds TrackResolver's answer: the cached file path, local path or URL to play from.
 */
package com.dravebex.mp3.nolemot;

/**Where a resolved {@link AudioItem} is played from. */
final class ResolvedTrack {

	/**A local file path or a URL.*/
	final String location;

	/**Constructor.
	 * @param location where to play the track from. */
	ResolvedTrack(String location) {
		this.location = location;
	}

}
