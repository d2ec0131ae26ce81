/*
 * Binds one AudioItem to the Audioplayer_1605892193_f534398773 screen for a TrackResolver
 * callback. A resolved track goes to applyResolvedTrack, which starts AudioService at the resolved
 * location and sets the title from the item. An error of the two listed codes stores the failing
 * path in the owner's resolveError. It behaves the same as
 * Audioplayer_1605893153_c46f1cefd5_ResolveAudioItemListener.
 */
package com.dravebex.mp3.nolemot;

/**
 * Resolution callback bound to one item. A resolved track goes back to the owner together with
 * that item.
 */
final class Audioplayer_1605896101_ebee114a40_ResolveAudioItemListener implements TrackResolver.ResolveListener {

	/** The owner. */
	final Audioplayer_1605892193_f534398773 owner;

	/** The item. */
	final AudioItem item;

	/**
	 * Construct.
	 *
	 * @param owner the owner
	 * @param item the item
	 */
	Audioplayer_1605896101_ebee114a40_ResolveAudioItemListener(
			final Audioplayer_1605892193_f534398773 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.dravebex.mp3.nolemot.TrackResolver.ResolveListener#onTrackResolved(com.dravebex.mp3.nolemot.ResolvedTrack) */
	@Override
	public final void onTrackResolved(final ResolvedTrack resolvedTrack) {
		// resolvedTrack.location is what AudioService is started with.
		Audioplayer_1605892193_f534398773.applyResolvedTrack(owner, item, resolvedTrack);
	}

	/* (non-Javadoc)
	 * @see com.dravebex.mp3.nolemot.TrackResolver.ResolveListener#onResolveError(java.lang.String, int) */
	@Override
	public final void onResolveError(final String path, final int errorCode) {
		// Only a missing network or file stores the path. Other codes are ignored, and any earlier
		// path is kept.
		if (errorCode == TrackResolver.ERROR_NO_NETWORK
				|| errorCode == TrackResolver.ERROR_FILE_NOT_FOUND) {
			owner.resolveError = path;
		}
	}
}
