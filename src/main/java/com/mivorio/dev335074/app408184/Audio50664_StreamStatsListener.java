package com.mivorio.dev335074.app408184;

final class Audio50664_StreamStatsListener implements StreamFetchTask.TrackListener {
    final Audio50664 owner;
    final AudioItem item;

    Audio50664_StreamStatsListener(Audio50664 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(ListenerStats info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onPathUpdate(String html, int code) {
        // Only format and fetch errors record the returned HTML. Other codes leave lastBadHtml unchanged.
        if (code == StreamFetchTask.ERROR_FORMAT || code == StreamFetchTask.ERROR_FETCH) {
            owner.lastBadHtml = html;
        }
    }
}
