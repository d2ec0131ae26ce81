package com.dravebex.mp3.nolemot;

/**
 * Hands the resolved track for the captured item back to the activity.
 */
final class Audioplayer_Activity$16 implements TrackResolver.ResolveListener {
	final Audioplayer_Activity activity;
	final AudioItem var$item;

	Audioplayer_Activity$16(final Audioplayer_Activity activity, final AudioItem var$item) {
		super();
		this.activity = activity;
		this.var$item = var$item;
	}

	@Override
	public final void onLoaded(ResolvedTrack resolvedTrack) {
		Audioplayer_Activity.access$3300(activity, var$item, resolvedTrack);
	}

	@Override
	public final void onFailure(String aIdentifier, int aProgress) {
		// remember the track whose lookup failed with one of these codes
		if (aProgress == -3 || aProgress == -1) {
			activity.failedTrackId = aIdentifier;
		}
	}
}
