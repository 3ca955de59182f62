package com.Evnotro.Dj2020;

// ##################################################################################################################
// ShowTrackInfoRunnable
// ##################################################################################################################
final class ShowTrackInfoRunnable implements Runnable
{
    final Audio618972 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio618972 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as TrackInfoLoadedCallback but with no TrackInfo, so artist, album and year
        // are always blank.
        this.activity.removeDialog(3);
        Audio618972.access$4500(this.activity);

        Audio618972.access$4700(this.activity);

        {
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";

            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;

            Audio618972.access$4300(this.activity);
            this.activity.isPlaylistPlaying = true;

            // Shown only after the fields are set.
            this.activity.showDialog(2); // trackInfo
        }

    }
}
