package com.dravebex.mp3.nolemot;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {
	final Audioplayer_1605892193_f534398773 activity;

	Audioplayer_Activity$19(final Audioplayer_1605892193_f534398773 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
