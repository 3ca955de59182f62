/*
 * Handles a finished track-info lookup for an Audio618972 screen: it removes the progress dialog,
 * clears the pending task and item, fills the activity's track-info fields from the item and the
 * result, and shows the track-info dialog.
 */
package com.Evnotro.Dj2020;

// ##################################################################################################################
// TrackInfoLoadedCallback
// ##################################################################################################################
final class TrackInfoLoadedCallback implements TrackInfoListener
{
    final Audio618972 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio618972 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.activity.removeDialog(Audio618972.DIALOG_PROGRESS_GETTING_TRACKINFO);
        this.activity.pendingTask = null; this.activity.pendingItem = null;

        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with empty artist, album and year but with the
        // item's title and description.
        if (info != null)
        {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        // Scroll resets to the top for each new item.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;

        this.activity.showDialog(Audio618972.DIALOG_TRACKINFO); // trackInfo
    }
}
