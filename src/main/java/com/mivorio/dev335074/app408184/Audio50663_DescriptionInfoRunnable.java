/*
 * Fills the owner's track-info fields from the AudioItem alone, using its title and description
 * and blanking artist, album, year and shoutcast, then refreshes the views, marks info as showing
 * and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev335074.app408184;

/* package */ final class Audio50663_DescriptionInfoRunnable implements Runnable {
	private final Audio50663 owner;
	private final AudioItem item;
	
	/*package*/ Audio50663_DescriptionInfoRunnable(Audio50663 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingInfo();
		owner.showInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
