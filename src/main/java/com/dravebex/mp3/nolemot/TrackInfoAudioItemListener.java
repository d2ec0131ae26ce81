package com.dravebex.mp3.nolemot;

/**Track info listener carrying references to the audioplayer and the 
 * audio item whose info is wanted; shows the track info dialog when 
 * the {@link TrackInfo} arrives. */
final class TrackInfoAudioItemListener implements TrackInfoListener {

	/**Local reference to audioplayer.*/
	final Audioplayer_1605892193_f534398773 audioplayer;
	/**Audio item whose info is wanted.*/
	final AudioItem item;

	/**Constructor w/ references to the audioplayer and the audio item
	 * whose track info we are trying to display.
	 * @param audioplayer the audioplayer
	 * @param item audio item we are trying to display track info for. */
	TrackInfoAudioItemListener(
			Audioplayer_1605892193_f534398773 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		// Clears the earlier track's fields before filling in new ones, so no values from a
		// previous track remain.
		Audioplayer_1605892193_f534398773.clearTrackInfo(audioplayer);
		audioplayer.title = item.title;
		// A null trackInfo still opens the dialog, with artist, album and genre left blank.
		if (trackInfo != null) {
			audioplayer.artist = trackInfo.artist;
			audioplayer.album = trackInfo.album;
			audioplayer.genre = trackInfo.genre;
		} else {
			audioplayer.artist = "";
			audioplayer.album = "";
			audioplayer.genre = "";
		}
		audioplayer.notes = "";
		audioplayer.path = item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(audioplayer);
		// infoLoaded is set before prepareTrackDialog and showDialog(2) run.
		audioplayer.infoLoaded = true;
		Audioplayer_1605892193_f534398773.prepareTrackDialog(audioplayer);
		audioplayer.showDialog(2);
	}

}
