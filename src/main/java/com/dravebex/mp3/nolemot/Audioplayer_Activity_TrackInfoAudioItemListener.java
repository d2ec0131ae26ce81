/*
 * Handles one captured item's track-info lookup by replacing dialog 3 with dialog 2. It first
 * writes title and path from the item and the tags from the result, blanking the tags when the
 * result is null. prepareTrackDialog runs after applyTrackDetails, right before the dialog is
 * shown.
 */
package com.dravebex.mp3.nolemot;

/**
 * Fills the track-info fields for the captured item and swaps dialog 3 for dialog 2.
 */
final class Audioplayer_Activity_TrackInfoAudioItemListener implements TrackInfoListener {
	final Audioplayer_1605892193_f534398773 activity;
	final AudioItem item;

	Audioplayer_Activity_TrackInfoAudioItemListener(final Audioplayer_1605892193_f534398773 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		activity.removeDialog(3);
		Audioplayer_1605892193_f534398773.clearTrackInfo(activity);
		// Title comes from the item because TrackInfo holds only artist, album and genre.
		activity.title = item.title;
		// With no info, the fields are blanked so the dialog does not show the previous track's
		// values.
		if (aTrackInfo != null) {
			// TrackInfo stores null tags as empty strings, so these fields are never null on
			// either branch.
			activity.artist = aTrackInfo.artist;
			activity.album = aTrackInfo.album;
			activity.genre = aTrackInfo.genre;
		} else {
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}
		activity.notes = "";
		activity.path = item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(activity);
		// The flag is set only after every field is filled, before dialog 2 is shown.
		activity.infoLoaded = true;
		Audioplayer_1605892193_f534398773.prepareTrackDialog(activity);
		activity.showDialog(2);
	}
}
