package com.dravebex.mp3.nolemot;

/**
 * Fallback that opens the track-info editor without loaded info. Only the title and path come from
 * the item.
 */
final class Audioplayer_1605893153_c46f1cefd5$18 implements Runnable {
	final Audioplayer_1605893153_c46f1cefd5 owner;
	final AudioItem item;

	Audioplayer_1605893153_c46f1cefd5$18(final Audioplayer_1605893153_c46f1cefd5 owner, final AudioItem audioitem) {
		this.owner = owner;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1605893153_c46f1cefd5.access$5300(owner);
		Audioplayer_1605893153_c46f1cefd5.access$5500(owner);
		owner.editTitle = item.title;
		owner.editArtist = "";
		owner.editAlbum = "";
		owner.editLicense = "";
		owner.editNotes = "";
		owner.editPath = item.path;
		Audioplayer_1605893153_c46f1cefd5.access$5100(owner);

		/*
		 * Now show the track info dialog
		 */

		owner.trackInfoEditing = true;
		// Dialog 3 is removed above, before dialog 2 opens.
		owner.showDialog(2);
	}
}
