/*
 * Handles a failed track-info lookup on an Audio618972 screen: it removes the progress dialog and
 * shows a long toast with the unable-to-get-track-info string.
 */
package com.Evnotro.Dj2020;

import android.widget.Toast;

// ##################################################################################################################
// UnableToGetTrackInfoRunnable
// ##################################################################################################################
final class UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio618972 activity;

    UnableToGetTrackInfoRunnable(Audio618972 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(Audio618972.DIALOG_PROGRESS_GETTING_TRACKINFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
