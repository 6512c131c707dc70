/*
 * Reads the tags of the audio at a uri with MediaMetadataRetriever, then passes the result, or
 * null on failure, to the callback.
 */
package com.mivorio.dev335074.app408184;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
public class RemoteProbeTask extends ActiveTask<String, MediaInfo> {
    private final InfoCallback callback;

    public RemoteProbeTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is used, and an empty header map goes with the request.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is passed to AssetInfoTask.release() on every path, failures included.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        callback.onInfoLoaded(info);
    }
}
