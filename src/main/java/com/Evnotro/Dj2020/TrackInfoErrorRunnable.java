/*
 * Closes the getting-track-info dialog, id 3, and shows a long toast saying that track info could
 * not be fetched.
 */
package com.Evnotro.Dj2020;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio618967 audio618967) {
        this.owner = audio618967;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);	// Getting track info
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	// Unable to get track info
    }
    
    final Audio618967 owner;

}
