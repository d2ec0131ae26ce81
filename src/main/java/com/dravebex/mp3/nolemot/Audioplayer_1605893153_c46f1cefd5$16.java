package com.dravebex.mp3.nolemot;

/**
 * Receives the resolve result for one audio item and passes it back to the owner.
 */
final class Audioplayer_1605893153_c46f1cefd5$16 implements TrackResolver.ResolveListener {
	final Audioplayer_1605892193_f534398773 owner;
	final AudioItem item;

	Audioplayer_1605893153_c46f1cefd5$16(final Audioplayer_1605892193_f534398773 owner, final AudioItem audioitem) {
		this.owner = owner;
		this.item = audioitem;
	}

	@Override
	public final void onTrackResolved(final ResolvedTrack track) {
		Audioplayer_1605892193_f534398773.applyResolvedTrack(owner, item, track);
	}

	@Override
	public final void onResolveError(final String message, final int errorCode) {
		// Only error codes -3 and -1 record the message. All other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
			owner.resolveError = message;
	}
}
