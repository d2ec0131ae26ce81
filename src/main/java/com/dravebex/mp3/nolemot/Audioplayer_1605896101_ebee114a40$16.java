package com.dravebex.mp3.nolemot;

/**
 * Resolution callback bound to one item. A resolved track goes back to the owner together with
 * that item.
 */
final class Audioplayer_1605896101_ebee114a40$16 implements TrackResolver.ResolveListener {

	/** The owner. */
	final Audioplayer_1605892193_f534398773 owner;

	/** The item. */
	final AudioItem item;

	/**
	 * Construct.
	 *
	 * @param paramAudioplayer_1605896101_ebee114a40 the owner
	 * @param paramAudioItem the item
	 */
	Audioplayer_1605896101_ebee114a40$16(
			final Audioplayer_1605892193_f534398773 paramAudioplayer_1605896101_ebee114a40,
			final AudioItem paramAudioItem) {
		owner = paramAudioplayer_1605896101_ebee114a40;
		item = paramAudioItem;
	}

	/* (non-Javadoc)
	 * @see com.dravebex.mp3.nolemot.TrackResolver.ResolveListener#onTrackResolved(com.dravebex.mp3.nolemot.ResolvedTrack) */
	@Override
	public final void onTrackResolved(final ResolvedTrack resolvedTrack) {
		Audioplayer_1605892193_f534398773.applyResolvedTrack(owner, item, resolvedTrack);
	}

	/* (non-Javadoc)
	 * @see com.dravebex.mp3.nolemot.TrackResolver.ResolveListener#onResolveError(java.lang.String, int) */
	@Override
	public final void onResolveError(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 store the message. Other codes are ignored, and any earlier message
		// is kept.
		if (errorCode == -3 || errorCode == -1) {
			owner.resolveError = errorMessage;
		}
	}
}
