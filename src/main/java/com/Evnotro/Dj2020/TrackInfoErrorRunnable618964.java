/*
 * Reports a failed track-info lookup for an Audio618964: when run, it closes its
 * DIALOG_LOAD_TRACK_INFO dialog and shows the unable_to_get_track_info string as a long toast.
 */
package com.Evnotro.Dj2020;

import android.widget.Toast;

final class TrackInfoErrorRunnable618964 implements Runnable {

final Audio618964 outer;

    TrackInfoErrorRunnable618964(final Audio618964 audio) {
        outer = audio;
    }

    @Override
	public final void run() {
		// Dismisses dialog 3 first, then reports the failure in a long toast.
		outer.removeDialog(Audio618964.DIALOG_LOAD_TRACK_INFO);
		// The Audio618964 serves as the toast's Context.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
    }
    }
