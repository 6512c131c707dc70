/*
 * Reads the title, artist, album and year tags of an asset on the AsyncTask worker thread with
 * MediaMetadataRetriever, then hands the result, or null, to the callback on the UI thread.
 */
package com.mivorio.dev335074.app408184;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset of the app. */
public class AssetInfoTask extends ActiveTask<AssetFileDescriptor, MediaInfo> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it once reading ends.
        try (AssetFileDescriptor file = files[0]) {
            // Offset and length limit reading to the asset's own bytes, since its descriptor may
            // point into a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // A failed read gives null, just as an asset with no tags does.
            return null;
        } finally {
            // This runs after the return value is computed, so the retriever is freed on every
            // path.
            release(retriever);
        }
    }

    /** The tags a retriever holds, or null when it holds none. */
    static MediaInfo readTags(MediaMetadataRetriever retriever) {
        MediaInfo info = new MediaInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        callback.onInfoLoaded(info);
    }
}
