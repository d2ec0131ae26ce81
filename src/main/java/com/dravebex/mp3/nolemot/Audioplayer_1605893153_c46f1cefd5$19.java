package com.dravebex.mp3.nolemot;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched. It closes dialog 3 and tells the user.
 */
final class Audioplayer_1605893153_c46f1cefd5$19 implements Runnable {
	final Audioplayer_1605892193_f534398773 owner;

	Audioplayer_1605893153_c46f1cefd5$19(final Audioplayer_1605892193_f534398773 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
