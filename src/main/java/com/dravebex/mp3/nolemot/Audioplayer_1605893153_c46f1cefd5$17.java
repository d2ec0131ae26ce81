package com.dravebex.mp3.nolemot;

/**
 * Fills the owner's track-info edit fields for one item, then opens dialog 2.
 */
final class Audioplayer_1605893153_c46f1cefd5$17 implements TrackInfoListener {
	final Audioplayer_1605893153_c46f1cefd5 owner;
	final AudioItem item;

	Audioplayer_1605893153_c46f1cefd5$17(final Audioplayer_1605893153_c46f1cefd5 owner, final AudioItem audioitem) {
		this.owner = owner;
		this.item = audioitem;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1605893153_c46f1cefd5.access$5300(owner);
		owner.editTitle = item.title;
		// Missing info yields empty strings rather than nulls, matching the fallback in $18.
		if (trackInfo != null) {
			owner.editArtist = trackInfo.artist;
			owner.editAlbum = trackInfo.album;
			owner.editLicense = trackInfo.license;
		} else {
			owner.editArtist = "";
			owner.editAlbum = "";
			owner.editLicense = "";
		}
		owner.editNotes = "";
		owner.editPath = item.path;
		Audioplayer_1605893153_c46f1cefd5.access$5100(owner);
		// The editing flag is set before showDialog(2), so the dialog opens in editing mode.
		owner.trackInfoEditing = true;
		Audioplayer_1605893153_c46f1cefd5.access$5500(owner);
		owner.showDialog(2);
	}
}
