package com.dravebex.mp3.nolemot;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, genre
 * and comment are blanked.
 */
final class Audioplayer_1605896101_ebee114a40$18 implements Runnable {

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
	Audioplayer_1605896101_ebee114a40$18(
			final Audioplayer_1605896101_ebee114a40 paramAudioplayer_1605896101_ebee114a40,
			final AudioItem paramAudioItem) {
		owner = paramAudioplayer_1605896101_ebee114a40;
		item = paramAudioItem;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1605896101_ebee114a40.access$5300(owner);
		Audioplayer_1605896101_ebee114a40.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1605896101_ebee114a40.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
