/*
 * Reports a failed track-info lookup for an Audio618963: when run, it closes dialog 3 and shows
 * the unable_to_get_track_info string as a long toast.
 */
package com.Evnotro.Dj2020;

import android.widget.Toast;

final class TrackInfoErrorRunnable618963 implements Runnable {

final Audio618963 outer;

    TrackInfoErrorRunnable618963(final Audio618963 audio) {
        outer = audio;
    }

    @Override
	public final void run() {
		// Dismisses dialog 3 first, then reports the failure in a long toast.
		outer.removeDialog(3);
		// The Audio618963 serves as the toast's Context.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
    }
    }
