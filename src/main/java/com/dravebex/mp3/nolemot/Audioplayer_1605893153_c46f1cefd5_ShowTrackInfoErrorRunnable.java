/*
 * Posted to the main thread by showTrackInfo's worker when reading the file's tags fails.
 */
package com.dravebex.mp3.nolemot;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched. It closes dialog 3 and tells the user.
 */
final class Audioplayer_1605893153_c46f1cefd5_ShowTrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1605892193_f534398773 owner;

	Audioplayer_1605893153_c46f1cefd5_ShowTrackInfoErrorRunnable(final Audioplayer_1605892193_f534398773 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog opened at the start of showTrackInfo.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
