package com.dravebex.mp3.nolemot;

/**Runnable carrying references to the audioplayer and the audio item 
 * whose info is wanted; shows the track info dialog with only the 
 * item's own title and path. */
final class ShowTrackInfoRunnable implements Runnable {

	/**Local reference to audioplayer.*/
	final Audioplayer_1605892193_f534398773 audioplayer;
	/**Local reference to audio item whose info is wanted.*/
	final AudioItem item;

	/**Constructor. 
	 * @param audioplayer reference to audioplayer
	 * @param item reference to audio item whose info is wanted. */
	ShowTrackInfoRunnable(Audioplayer_1605892193_f534398773 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Audioplayer_1605892193_f534398773.clearTrackInfo(audioplayer);
		// Unlike the TrackInfo listener, prepareTrackDialog runs here before the fields are set.
		// Only title and path come from the item; everything else is blank.
		Audioplayer_1605892193_f534398773.prepareTrackDialog(audioplayer);
		audioplayer.title = item.title;
		audioplayer.artist = "";
		audioplayer.album = "";
		audioplayer.genre = "";
		audioplayer.notes = "";
		audioplayer.path = item.path;
		Audioplayer_1605892193_f534398773.applyTrackDetails(audioplayer);
		audioplayer.infoLoaded = true;
		audioplayer.showDialog(2);
	}

}
