/*
 * Shows the track-info dialog without loaded metadata. It removes DIALOG_LOAD_TRACK_INFO and
 * clears metadataTask and pendingItem, then fills the trackInfo fields from the item with the rest
 * blank. It resets the scroll to 0 and only then shows DIALOG_TRACK_INFO.
 */
package com.Evnotro.Dj2020;

final class ShowTrackInfoRunnable618964 implements Runnable {

final Audio618964 outer;
    final AudioItem item;

    ShowTrackInfoRunnable618964(final Audio618964 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
	public final void run() {
    	outer.removeDialog(Audio618964.DIALOG_LOAD_TRACK_INFO);
		outer.metadataTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = this.item.title;
		// These are the same values a null track-info result gives: title and description from the
		// item, every other field empty.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio618964.DIALOG_TRACK_INFO);
	}
}
