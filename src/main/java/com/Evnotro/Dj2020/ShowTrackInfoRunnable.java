/*
 * Swaps the getting-track-info dialog for the track-info dialog, taking title and description from
 * the item and blanking artist, album, year and shoutcast, all set before showDialog, which reads
 * them.
 */
package com.Evnotro.Dj2020;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Audio618967 audio618967, AudioItem audioItem) {
		this.owner = audio618967;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);		// Getting track info
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = 
			item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = 
			item.description;
    	owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	// Show track info
	}
	
	final Audio618967 owner;
	final AudioItem item;

}
