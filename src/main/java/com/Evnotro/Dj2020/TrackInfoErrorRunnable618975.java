/*
 * Reports a failed track-info lookup for an Audio618975: when run, it closes the
 * METADATA_DIALOG_ID dialog and shows the unable_to_get_track_info string as a long toast.
 */
package com.Evnotro.Dj2020;

import android.widget.Toast;

final class TrackInfoErrorRunnable618975 implements Runnable {
    final Audio618975 audio;

    TrackInfoErrorRunnable618975(final Audio618975 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed, then a long toast reports that track info could not be fetched.
        audio.removeDialog(Audio618975.METADATA_DIALOG_ID);
        // The Audio618975 serves as the toast's Context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
