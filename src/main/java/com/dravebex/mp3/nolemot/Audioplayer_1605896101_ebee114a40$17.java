package com.dravebex.mp3.nolemot;

/**
 * Fills the owner's info fields from the looked-up data, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1605896101_ebee114a40$17 implements TrackInfoListener {

	/** The owner. */
	final Audioplayer_1605896101_ebee114a40 owner;

	/** The item. */
	final AudioItem item;

	/**
	 * Construct.
	 *
	 * @param paramAudioplayer_1605896101_ebee114a40 the owner
	 * @param paramAudioItem the item
	 */
	Audioplayer_1605896101_ebee114a40$17(
			final Audioplayer_1605896101_ebee114a40 paramAudioplayer_1605896101_ebee114a40,
			final AudioItem paramAudioItem) {
		owner = paramAudioplayer_1605896101_ebee114a40;
		item = paramAudioItem;
	}

	/* (non-Javadoc)
	 * @see com.dravebex.mp3.nolemot.TrackInfoListener#onTrackInfo(com.dravebex.mp3.nolemot.TrackInfo) */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1605896101_ebee114a40.access$5300(owner);
		owner.infoTitle = item.title;
		// A null result leaves artist, album and genre as empty strings, never null.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// The comment is always cleared, whether or not info arrived.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1605896101_ebee114a40.access$5100(owner);
		owner.showingTrackInfo = true;
		Audioplayer_1605896101_ebee114a40.access$5500(owner);
		owner.showDialog(2);
	}
}
