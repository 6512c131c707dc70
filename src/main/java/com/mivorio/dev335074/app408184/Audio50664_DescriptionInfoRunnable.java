/*
 * Shows track information built only from the audio item: it clears earlier info and dialogs, sets
 * title and description with artist, album, year and shoutcast left empty, applies the fields,
 * marks info as showing and opens dialog 2.
 */
package com.mivorio.dev335074.app408184;

final class Audio50664_DescriptionInfoRunnable implements Runnable {
    final Audio50664 owner;
    final AudioItem item;

    Audio50664_DescriptionInfoRunnable(Audio50664 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.removeTrackInfoDialogs();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
