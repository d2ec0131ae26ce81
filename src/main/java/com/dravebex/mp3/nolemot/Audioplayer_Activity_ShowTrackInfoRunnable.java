/*
 * Opens dialog 2 for an item with no looked-up tags. run() closes dialog 3, resets and prepares
 * the activity's shared track fields, and writes the item's title and path with the other fields
 * blank. It then applies them and shows dialog 2.
 */
package com.dravebex.mp3.nolemot;

/**
 * Shows dialog 2 with only the item's own title and path. Artist, album, genre and comment
 * are left blank.
 */
final class Audioplayer_Activity_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1605892193_f534398773 activity;
	final AudioItem item;

	Audioplayer_Activity_ShowTrackInfoRunnable(final Audioplayer_1605892193_f534398773 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1605892193_f534398773.clearTrackInfo(activity);
		// Both helpers run before any field is written here; only applyTrackDetails below sees
		// this item's values.
		Audioplayer_1605892193_f534398773.prepareTrackDialog(activity);
		activity.title = item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.notes = "";
		activity.path = item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(activity);
		// The flag is set after the fields are filled, so dialog 2 never sees half-set values.
		activity.infoLoaded = true;
		activity.showDialog(2);
	}
}
