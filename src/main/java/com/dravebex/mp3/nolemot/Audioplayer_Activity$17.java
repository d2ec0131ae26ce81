package com.dravebex.mp3.nolemot;

/**
 * Fills the track-info fields for the captured item and swaps dialog 3 for dialog 2.
 */
final class Audioplayer_Activity$17 implements TrackInfoListener {
	final Audioplayer_Activity activity;
	final AudioItem var$item;

	Audioplayer_Activity$17(final Audioplayer_Activity activity, final AudioItem var$item) {
		super();
		this.activity = activity;
		this.var$item = var$item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo aTrackInfo) {
		activity.removeDialog(3);
		Audioplayer_Activity.access$5300(activity);
		activity.trackInfoTitle = var$item.title;
		// With no info, the fields are blanked so the dialog does not show the previous track's
		// values.
		if (aTrackInfo != null) {
			activity.trackInfoArtist = aTrackInfo.artist;
			activity.trackInfoAlbum = aTrackInfo.album;
			activity.trackInfoGenre = aTrackInfo.genre;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		activity.trackInfoComment = "";
		activity.trackInfoDescription = var$item.description;
		Audioplayer_Activity.access$5100(activity);
		// The flag is set only after every field is filled, before dialog 2 is shown.
		activity.trackInfoReady = true;
		Audioplayer_Activity.access$5500(activity);
		activity.showDialog(2);
	}
}
