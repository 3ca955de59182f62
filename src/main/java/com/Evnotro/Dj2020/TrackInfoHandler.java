/*
 * Receives track info for one item and fills the owner's fields for dialog 2, after first removing
 * dialog 3 and clearing pending info. Artist, album and year come from the info, while title and
 * description always come from the item itself.
 */
package com.Evnotro.Dj2020;

final class TrackInfoHandler implements TrackInfoListener {
    final Audio618962 owner;
    final AudioItem item;

    TrackInfoHandler(Audio618962 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);

        owner.clearPendingTrackInfo();

        owner.trackTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast is always cleared here, just as in the fallback runnable.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
