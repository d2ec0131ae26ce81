/*
 * Runs on the main thread when showTrackInfo finds no local file to read, such as a URL track that
 * is not downloaded. The info text then gets the title and path, and the other fields stay blank.
 */
package com.dravebex.mp3.nolemot;

/**
 * Fallback that opens the track-info editor without loaded info. Only the title and path come from
 * the item.
 */
final class Audioplayer_1605893153_c46f1cefd5_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1605892193_f534398773 owner;
	final AudioItem item;

	Audioplayer_1605893153_c46f1cefd5_ShowTrackInfoRunnable(final Audioplayer_1605892193_f534398773 owner, final AudioItem audioitem) {
		this.owner = owner;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1605892193_f534398773.clearTrackInfo(owner);
		// Removing dialog 2 makes the coming showDialog(2) build it from the new text rather than
		// reuse the old dialog.
		Audioplayer_1605892193_f534398773.prepareTrackDialog(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.notes = "";
		owner.path = item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(owner);

		/*
		 * Now show the track info dialog
		 */

		owner.infoLoaded = true;
		// Dialog 3 is removed above, before dialog 2 opens.
		owner.showDialog(2);
	}
}
