package com.dravebex.mp3.nolemot;

import android.widget.Toast;

/**Runnable carrying a reference to the audioplayer; closes the progress 
 * dialog and tells the user the track info could not be retrieved. */
final class ShowTrackInfoErrorRunnable implements 
		Runnable {
	
	/**Local reference to audioplayer.*/
	final Audioplayer_1605892193_f534398773 audioplayer; 

	/**Constructor w/ a reference to the audioplayer.
	 * @param audioplayer the audioplayer */
	ShowTrackInfoErrorRunnable(Audioplayer_1605892193_f534398773 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before the toast. The audioplayer itself is passed as the Toast
		// context.
		audioplayer.removeDialog(3);
		Toast.makeText(
				audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
