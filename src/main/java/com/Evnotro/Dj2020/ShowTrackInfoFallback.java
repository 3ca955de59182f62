/*
 * Runnable that shows the track info dialog for an item using only the item's title and
 * description. It first removes dialog 3 and clears pending info on the owner, then blanks artist,
 * album, year and shoutcast and opens dialog 2.
 */
package com.Evnotro.Dj2020;

final class ShowTrackInfoFallback implements Runnable {
    final Audio618962 owner;
    final AudioItem item;

    ShowTrackInfoFallback(Audio618962 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.clearPendingTrackInfo();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
