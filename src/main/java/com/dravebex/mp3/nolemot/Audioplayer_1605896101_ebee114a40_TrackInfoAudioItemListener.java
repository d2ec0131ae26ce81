/*
 * Turns the result of a track-info lookup for one captured item into dialog 2. It closes dialog 3
 * and writes title and path from the item into the owner's shared fields, with artist, album and
 * genre from the result. It then applies them, sets infoLoaded and shows dialog 2. Unlike the
 * fallback runnable, prepareTrackDialog runs here only after the fields are applied.
 */
package com.dravebex.mp3.nolemot;

/**
 * Fills the owner's info fields from the looked-up data, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1605896101_ebee114a40_TrackInfoAudioItemListener implements TrackInfoListener {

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
	Audioplayer_1605896101_ebee114a40_TrackInfoAudioItemListener(
			final Audioplayer_1605892193_f534398773 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.dravebex.mp3.nolemot.TrackInfoListener#onTrackInfo(com.dravebex.mp3.nolemot.TrackInfo) */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1605892193_f534398773.clearTrackInfo(owner);
		// Title and path always come from the item, because TrackInfo carries only artist, album
		// and genre.
		owner.title = item.title;
		// A null result leaves artist, album and genre as empty strings, never null.
		if (trackInfo != null) {
			// TrackInfo's constructor turns null tags into empty strings, so these fields are
			// never null on either branch.
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.genre = trackInfo.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		// The comment is always cleared, whether or not info arrived.
		owner.notes = "";
		owner.path = item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(owner);
		owner.infoLoaded = true;
		Audioplayer_1605892193_f534398773.prepareTrackDialog(owner);
		owner.showDialog(2);
	}
}
