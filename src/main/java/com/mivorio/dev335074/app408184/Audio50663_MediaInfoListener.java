/*
 * Copies loaded media info into the owner's track-info fields, with the AudioItem supplying title
 * and description, then refreshes the views, marks info as showing and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev335074.app408184;

/* package */ final class Audio50663_MediaInfoListener implements InfoCallback {
	private final Audio50663 owner;
	private final AudioItem item;
	
	/*package*/ Audio50663_MediaInfoListener(Audio50663 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(MediaInfo loadedInfo) {
		owner.removeDialog(3);
		owner.clearPendingInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (loadedInfo != null) {
			owner.trackInfoArtist = loadedInfo.artist;
			owner.trackInfoAlbum = loadedInfo.album;
			owner.trackInfoYear = loadedInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showInfoViews();
		owner.showDialog(2);
	}
}
