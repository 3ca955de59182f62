/*
 * Shows the Audio618975 track-info dialog for an item with no loaded metadata. It removes
 * METADATA_DIALOG_ID and clears the pending request through the activity's own method. It copies
 * title and description from the item and resets the scroll through resetTrackInfoScroll. It shows
 * TRACK_INFO_DIALOG_ID last.
 */
package com.Evnotro.Dj2020;

final class ShowTrackInfoRunnable618975 implements Runnable {
    final Audio618975 audio;
    final AudioItem item;

    ShowTrackInfoRunnable618975(final Audio618975 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only title and description are filled and the rest blanked.
        audio.removeDialog(Audio618975.METADATA_DIALOG_ID);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio618975.TRACK_INFO_DIALOG_ID);
    }
}
