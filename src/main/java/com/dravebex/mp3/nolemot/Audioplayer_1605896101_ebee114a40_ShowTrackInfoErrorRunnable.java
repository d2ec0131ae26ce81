/*
 * Runs when getting track info fails: it closes dialog 3 on the owner activity and shows a long
 * toast in its place, leaving every track field untouched.
 */
package com.dravebex.mp3.nolemot;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1605896101_ebee114a40_ShowTrackInfoErrorRunnable implements Runnable {

	/** The owner. */
	final Audioplayer_1605892193_f534398773 owner;

	/**
	 * Construct.
	 *
	 * @param owner the owner
	 */
	Audioplayer_1605896101_ebee114a40_ShowTrackInfoErrorRunnable(
			final Audioplayer_1605892193_f534398773 owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so run() must be called on such a thread,
		// for example the main thread.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
