package com.dravebex.mp3.nolemot;

/**
 * Hands the resolved track for the captured item back to the activity.
 */
final class Audioplayer_Activity$16 implements TrackResolver.ResolveListener {
	final Audioplayer_1605892193_f534398773 activity;
	final AudioItem var$item;

	Audioplayer_Activity$16(final Audioplayer_1605892193_f534398773 activity, final AudioItem var$item) {
		super();
		this.activity = activity;
		this.var$item = var$item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		Audioplayer_1605892193_f534398773.applyResolvedTrack(activity, var$item, resolvedTrack);
	}

	@Override
	public final void onResolveError(String aIdentifier, int aProgress) {
		// remember the track whose lookup failed with one of these codes
		if (aProgress == -3 || aProgress == -1) {
			activity.resolveError = aIdentifier;
		}
	}
}
