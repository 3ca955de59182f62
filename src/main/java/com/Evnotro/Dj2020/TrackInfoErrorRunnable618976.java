/*
 * A Runnable bound to one Audio618976 that reports a failed track-info lookup when it runs.
 */
package com.Evnotro.Dj2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class TrackInfoErrorRunnable618976 implements Runnable {
	final Audio618976 owner;
	
	TrackInfoErrorRunnable618976(Audio618976 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The Audio618976 is the toast's Context, and LENGTH_LONG keeps the message up longer than
		// LENGTH_SHORT.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
