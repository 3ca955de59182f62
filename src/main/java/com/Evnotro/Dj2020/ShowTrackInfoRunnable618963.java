/*
 * Shows track info for an item without loaded metadata: removes dialog 3, clears pendingTask and
 * pendingTrackItem, fills the title and description fields from the item and blanks the others.
 * The scroll position is reset, and dialog 2 is shown only after every field is set.
 */
package com.Evnotro.Dj2020;

final class ShowTrackInfoRunnable618963 implements Runnable {

final Audio618963 outer;
    final AudioItem item;

    ShowTrackInfoRunnable618963(final Audio618963 audio, final AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
	public final void run() {
    	outer.removeDialog(3);
		outer.pendingTask = null; outer.pendingTrackItem = null;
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
		outer.showDialog(2);
	}
}
