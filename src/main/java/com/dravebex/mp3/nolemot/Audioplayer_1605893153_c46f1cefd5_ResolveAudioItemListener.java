/*
 * Ties one tapped track to its owner screen for a resolver callback. A resolved track is played
 * through applyResolvedTrack, which starts AudioService and sets the title, while a failure can at
 * most set the owner's resolveError.
 */
package com.dravebex.mp3.nolemot;

/**
 * Receives the resolve result for one audio item and passes it back to the owner.
 */
final class Audioplayer_1605893153_c46f1cefd5_ResolveAudioItemListener implements TrackResolver.ResolveListener {
	final Audioplayer_1605892193_f534398773 owner;
	final AudioItem item;

	Audioplayer_1605893153_c46f1cefd5_ResolveAudioItemListener(final Audioplayer_1605892193_f534398773 owner, final AudioItem audioitem) {
		this.owner = owner;
		this.item = audioitem;
	}

	@Override
	public final void onTrackResolved(final ResolvedTrack track) {
		// The stored item supplies the title shown for the track.
		Audioplayer_1605892193_f534398773.applyResolvedTrack(owner, item, track);
	}

	@Override
	public final void onResolveError(final String path, final int errorCode) {
		// Only a missing network or file records the path. All other errors are ignored.
		if (errorCode == TrackResolver.ERROR_NO_NETWORK
				|| errorCode == TrackResolver.ERROR_FILE_NOT_FOUND)
			owner.resolveError = path;
	}
}
