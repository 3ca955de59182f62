/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.Evnotro.Dj2020;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio618962 owner;

    TrackInfoErrorNotifier(Audio618962 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
