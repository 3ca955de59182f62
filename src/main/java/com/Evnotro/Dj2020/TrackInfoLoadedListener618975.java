/*
 * Turns the tags read for one AudioItem into the track-info dialog of an Audio618975. It closes
 * METADATA_DIALOG_ID and clears the pending lookup through clearPendingTrackInfo. It then fills
 * the trackInfo fields from the item and the TrackInfo and shows TRACK_INFO_DIALOG_ID.
 */
package com.Evnotro.Dj2020;

final class TrackInfoLoadedListener618975 implements TrackInfoListener {
    final Audio618975 audio;
    final AudioItem item;

    TrackInfoLoadedListener618975(final Audio618975 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and old fields cleared before refilling. With null info, artist,
        // album and year become empty strings rather than keeping earlier values.
        audio.removeDialog(Audio618975.METADATA_DIALOG_ID);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Emptied on every call, so a value from an earlier dialog never carries over.
        audio.trackInfoShoutcast = "";
        // Title and description come from the item even when tags were found.
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // Requested last, after every field the dialog shows has been set.
        audio.showDialog(Audio618975.TRACK_INFO_DIALOG_ID);
    }
}
