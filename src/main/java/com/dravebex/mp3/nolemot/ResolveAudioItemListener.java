/*
 * Passes the outcome of TrackResolver.resolve for one captured item to the audioplayer. A resolved
 * track goes, with the item, to applyResolvedTrack. A failure may set the audioplayer's
 * resolveError to the failing path.
 */
package com.dravebex.mp3.nolemot;

/**Resolve listener carrying references to the audioplayer 
 * and the {@link AudioItem} being resolved. */
final class ResolveAudioItemListener 
		implements TrackResolver.ResolveListener {

	/**Local reference to audioplayer.*/
	final Audioplayer_1605892193_f534398773 audioplayer;
	/**Local reference to audio item to be resolved.*/
	final AudioItem item;

	/**Minimal constructor.
	 * @param audioplayer reference to audioplayer
	 * @param item reference to an audio item. */
	ResolveAudioItemListener(
			Audioplayer_1605892193_f534398773 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(
			ResolvedTrack track) {
		// The item is passed along because ResolvedTrack holds only the location.
		Audioplayer_1605892193_f534398773.applyResolvedTrack(
				audioplayer, item, track);
	}

	@Override
	public final void onResolveError(String path, int resultCode) {
		// Only a missing network or file records the path in resolveError. All other codes are
		// ignored.
		if (resultCode == TrackResolver.ERROR_NO_NETWORK || 
				resultCode == TrackResolver.ERROR_FILE_NOT_FOUND ) {
			audioplayer.resolveError = path;
		}
	}

}
