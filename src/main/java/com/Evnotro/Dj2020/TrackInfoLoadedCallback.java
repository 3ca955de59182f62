package com.Evnotro.Dj2020;

// ##################################################################################################################
// TrackInfoLoadedCallback
// ##################################################################################################################
final class TrackInfoLoadedCallback implements TrackInfoCallback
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
        this.activity.removeDialog(3);
        Audio618972.access$4500(this.activity);

        // Title and description always come from the item, and only artist, album and year come
        // from info.
        this.activity.trackInfoTitle = this.item.title;
        if (info != null)
        {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else
        {
            // Cleared so that values from the previous track don't show.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio618972.access$4300(this.activity);
        this.activity.isPlaylistPlaying = true;

        Audio618972.access$4700(this.activity);
        // Shown last, after every field has been set.
        this.activity.showDialog(2); // trackInfo
    }
}
