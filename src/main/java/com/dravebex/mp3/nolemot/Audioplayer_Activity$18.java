package com.dravebex.mp3.nolemot;

/**
 * Shows dialog 2 with only the item's own title and path. Artist, album, genre and comment
 * are left blank.
 */
final class Audioplayer_Activity$18 implements Runnable {
	final Audioplayer_1605892193_f534398773 activity;
	final AudioItem var$item;

	Audioplayer_Activity$18(final Audioplayer_1605892193_f534398773 activity, final AudioItem var$item) {
		super();
		this.activity = activity;
		this.var$item = var$item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1605892193_f534398773.clearTrackInfo(activity);
		Audioplayer_1605892193_f534398773.prepareTrackDialog(activity);
		activity.title = var$item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.notes = "";
		activity.path = var$item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(activity);
		// The flag is set after the fields are filled, so dialog 2 never sees half-set values.
		activity.infoLoaded = true;
		activity.showDialog(2);
	}
}
