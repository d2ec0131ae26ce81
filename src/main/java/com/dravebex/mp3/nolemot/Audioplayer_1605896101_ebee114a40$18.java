package com.dravebex.mp3.nolemot;

/**
 * Fallback that shows dialog 2 with only the item's title and path. Artist, album, genre
 * and comment are blanked.
 */
final class Audioplayer_1605896101_ebee114a40$18 implements Runnable {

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
	Audioplayer_1605896101_ebee114a40$18(
			final Audioplayer_1605892193_f534398773 paramAudioplayer_1605896101_ebee114a40,
			final AudioItem paramAudioItem) {
		owner = paramAudioplayer_1605896101_ebee114a40;
		item = paramAudioItem;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1605892193_f534398773.clearTrackInfo(owner);
		Audioplayer_1605892193_f534398773.prepareTrackDialog(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.notes = "";
		owner.path = item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(owner);
		owner.infoLoaded = true;
		owner.showDialog(2);
	}
}
