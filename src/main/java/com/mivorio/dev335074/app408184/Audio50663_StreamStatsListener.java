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
		// Only path updates of type -3 or -1 are kept, in lastBadHtml. Other types are ignored.
		if (type == -3 || type == -1) {
			owner.lastBadHtml = path;
		}
	}
}
