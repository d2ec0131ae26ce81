/*
 * Opens dialog 2 for an item with no looked-up tags. run() closes dialog 3, then resets and
 * prepares the owner's shared track fields. It writes only the captured item's title and path,
 * blanks the rest, applies them, sets infoLoaded and shows dialog 2.
 */
package com.dravebex.mp3.nolemot;

/**
 * Fallback that shows dialog 2 with only the item's title and path. Artist, album, genre
 * and comment are blanked.
 */
final class Audioplayer_1605896101_ebee114a40_ShowTrackInfoRunnable implements Runnable {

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
	Audioplayer_1605896101_ebee114a40_ShowTrackInfoRunnable(
			final Audioplayer_1605892193_f534398773 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Both helpers run before any field is written here, so only applyTrackDetails below sees
		// this item's values.
		Audioplayer_1605892193_f534398773.clearTrackInfo(owner);
		Audioplayer_1605892193_f534398773.prepareTrackDialog(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.notes = "";
		owner.path = item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(owner);
		// infoLoaded is set only once every field holds this item's values, just before dialog 2
		// opens.
		owner.infoLoaded = true;
		owner.showDialog(2);
	}
}
