/*
 * Bridges TrackResolver back to the activity for one captured item. A resolved track goes, with
 * that item, to applyResolvedTrack. A missing network or a missing file stores the failing path in
 * the activity's resolveError field.
 */
package com.dravebex.mp3.nolemot;

/**
 * Hands the resolved track for the captured item back to the activity.
 */
final class Audioplayer_Activity_ResolveAudioItemListener implements TrackResolver.ResolveListener {
	final Audioplayer_1605892193_f534398773 activity;
	final AudioItem item;

	Audioplayer_Activity_ResolveAudioItemListener(final Audioplayer_1605892193_f534398773 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		Audioplayer_1605892193_f534398773.applyResolvedTrack(activity, item, resolvedTrack);
	}

	@Override
	public final void onResolveError(String path, int resultCode) {
		// remember the track whose lookup failed with one of these codes
		if (resultCode == TrackResolver.ERROR_NO_NETWORK
				|| resultCode == TrackResolver.ERROR_FILE_NOT_FOUND) {
			// Any other code leaves resolveError as it was; TrackResolver reports only these two.
			activity.resolveError = path;
		}
	}
}
