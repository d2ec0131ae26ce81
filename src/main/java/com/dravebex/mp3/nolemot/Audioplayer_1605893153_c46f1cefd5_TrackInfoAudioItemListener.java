/*
 * Takes the tags read by showTrackInfo's worker, back on the main thread, and shows them with the
 * item's title and path. A null trackInfo means none of the three tags was found.
 */
package com.dravebex.mp3.nolemot;

/**
 * Fills the owner's track-info edit fields for one item, then opens dialog 2.
 */
final class Audioplayer_1605893153_c46f1cefd5_TrackInfoAudioItemListener implements TrackInfoListener {
	final Audioplayer_1605892193_f534398773 owner;
	final AudioItem item;

	Audioplayer_1605893153_c46f1cefd5_TrackInfoAudioItemListener(final Audioplayer_1605892193_f534398773 owner, final AudioItem audioitem) {
		this.owner = owner;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1605892193_f534398773.clearTrackInfo(owner);
		owner.title = item.title;
		// Missing info yields empty strings rather than nulls, matching the fallback in
		// Audioplayer_1605893153_c46f1cefd5_ShowTrackInfoRunnable.
		if (trackInfo != null) {
			// Any single tag may still be null here, since trackInfo is null only when all three
			// are missing.
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.genre = trackInfo.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.notes = "";
		owner.path = item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(owner);
		// The editing flag is set before showDialog(2), so the dialog opens in editing mode.
		owner.infoLoaded = true;
		// applyTrackDetails has already set the text, so the dialog rebuilt after this removal
		// shows the current track.
		Audioplayer_1605892193_f534398773.prepareTrackDialog(owner);
		owner.showDialog(2);
	}
}
