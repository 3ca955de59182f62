/*
 * Closes the Audio618972 progress dialog and shows its track-info dialog for an item alone. Every
 * field the dialog shows is written before showDialog is called. This is the path taken when no
 * TrackInfo is available.
 */
package com.Evnotro.Dj2020;

// ##################################################################################################################
// ShowTrackInfoRunnable
// ##################################################################################################################
final class ShowTrackInfoRunnable618972 implements Runnable
{
    final Audio618972 activity;
    final AudioItem item;

    ShowTrackInfoRunnable618972(Audio618972 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as TrackInfoLoadedCallback but with no TrackInfo, so artist, album and year
        // are always blank.
        this.activity.removeDialog(Audio618972.DIALOG_PROGRESS_GETTING_TRACKINFO);
        // Both are nulled together, so the activity keeps no pending request and no item after
        // this runs.
        this.activity.pendingTask = null; this.activity.pendingItem = null;


        {
            // Title and description always come from the item itself, so they appear even though
            // no TrackInfo exists.
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";

            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;

            // Reset to 0 so the info opens at its top, not at the offset kept from an earlier
            // track.
            this.activity.trackInfoScrollY = 0;
            // Set before showDialog, together with the text fields, so the flag is already true
            // when the dialog appears.
            this.activity.trackInfoShowing = true;

            // Shown only after the fields are set.
            this.activity.showDialog(Audio618972.DIALOG_TRACKINFO); // trackInfo
        }

    }
}
