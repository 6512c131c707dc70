package com.mivorio.dev335074.app408184;

/** Receives the tags an AssetInfoTask or RemoteProbeTask read. */
public interface InfoCallback {
    /**
     * @param info the tags, or null when nothing could be read
     */
    void onInfoLoaded(MediaInfo info);
}
