package com.dravebex.mp3.nolemot;

/**
 * Shows dialog 2 with only the item's own title and description. Artist, album, genre and comment
 * are left blank.
 */
final class Audioplayer_Activity$18 implements Runnable {
	final Audioplayer_Activity activity;
	final AudioItem var$item;

	Audioplayer_Activity$18(final Audioplayer_Activity activity, final AudioItem var$item) {
		super();
		this.activity = activity;
		this.var$item = var$item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_Activity.access$5300(activity);
		Audioplayer_Activity.access$5500(activity);
		activity.trackInfoTitle = var$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = var$item.description;
		Audioplayer_Activity.access$5100(activity);
		// The flag is set after the fields are filled, so dialog 2 never sees half-set values.
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
