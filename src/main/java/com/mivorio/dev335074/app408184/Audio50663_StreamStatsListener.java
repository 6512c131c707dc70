package com.mivorio.dev335074.app408184;

/* package */ final class Audio50663_StreamStatsListener implements StreamFetchTask.TrackListener {
	
	private final Audio50663 owner;
	private final AudioItem item;
	
	/* package */ Audio50663_StreamStatsListener(Audio50663 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(ListenerStats stats) {
		owner.showTrackInfo(item, stats);
	}
	
	@Override
	public final void onPathUpdate(String path, int type) {
		// Only format and fetch errors are kept, in lastBadHtml. Other types are ignored.
		if (type == StreamFetchTask.ERROR_FORMAT || type == StreamFetchTask.ERROR_FETCH) {
			owner.lastBadHtml = path;
		}
	}
}
