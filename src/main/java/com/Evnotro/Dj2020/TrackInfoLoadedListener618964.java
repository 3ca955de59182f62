/*
 * Turns the tags read for one AudioItem into the track-info dialog of an Audio618964. It closes
 * DIALOG_LOAD_TRACK_INFO and clears metadataTask and pendingItem. It then fills the Audio618964's
 * trackInfo fields from the item and the TrackInfo, resets the scroll position and shows
 * DIALOG_TRACK_INFO.
 */
package com.Evnotro.Dj2020;

final class TrackInfoLoadedListener618964 implements TrackInfoListener {

final Audio618964 outer;
    final AudioItem item;

    TrackInfoLoadedListener618964(final Audio618964 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo ti) {
		outer.removeDialog(Audio618964.DIALOG_LOAD_TRACK_INFO);
		// Clearing both fields marks the load as finished before the result is shown.
		outer.metadataTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty rather than null. Title and
		// description always come from the item, and the shoutcast field is always cleared.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Emptied on every call, so a value from an earlier dialog never carries over.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		// The new dialog opens scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// Requested last, after every field the dialog shows has been set.
		outer.showDialog(Audio618964.DIALOG_TRACK_INFO);
	}
    }
