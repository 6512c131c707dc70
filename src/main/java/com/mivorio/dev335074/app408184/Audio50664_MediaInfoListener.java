/*
 * Shows loaded media info for an audio item: title and description come from the item, and artist,
 * album and year from the info, or empty strings when the info is null. Fields are applied before
 * track-info dialogs are removed and dialog 2 is shown.
 */
package com.mivorio.dev335074.app408184;

final class Audio50664_MediaInfoListener implements InfoCallback {
    final Audio50664 owner;
    final AudioItem item;

    Audio50664_MediaInfoListener(Audio50664 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(MediaInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.removeTrackInfoDialogs();
        owner.showDialog(2);
    }
}
