/*
 * Callback that receives the TrackInfo of one lookup, or null when the file has no tags.
 */
package com.dravebex.mp3.nolemot;

/**Receives the {@link TrackInfo} of a track, or null when its file has none. */
interface TrackInfoListener {

	void onTrackInfo(TrackInfo trackInfo);

}
