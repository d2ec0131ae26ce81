/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be got;
 * Toast requires a thread with a Looper.
 */
package com.dravebex.mp3.nolemot;

import android.widget.Toast;

final class Audioplayer_Activity_ShowTrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1605892193_f534398773 activity;

	Audioplayer_Activity_ShowTrackInfoErrorRunnable(final Audioplayer_1605892193_f534398773 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
