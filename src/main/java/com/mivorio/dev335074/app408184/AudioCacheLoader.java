package com.mivorio.dev335074.app408184;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files dir into a new AudioCacheMap and registers the map with
 * AudioCacheService under the file's name.
 * Intent parameters:
 * com.mivorio.dev335074.app408184.extra.FILENAME: the cache file's name
 * com.mivorio.dev335074.app408184.extra.MERGE_AND_DELETE: returned as it came
 *
 * Broadcasts, each with both parameters:
 * com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.LOADED: the map is registered
 * com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.FILE_NOT_FOUND: there is no such file
 * com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.ERROR: the file could not be read
 */
public class AudioCacheLoader extends IntentService {
    public static final String FILENAME_EXTRA = "com.mivorio.dev335074.app408184.extra.FILENAME";
    public static final String MERGE_AND_DELETE_EXTRA = "com.mivorio.dev335074.app408184.extra.MERGE_AND_DELETE";

    public static final String BROADCAST_LOADED = "com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        String result = BROADCAST_LOADED;
        if (!getFileStreamPath(filename).exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        } else {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try (InputStream in = openFileInput(filename)) {
                cacheMap.readFrom(in);
                AudioCacheService.registerCacheMap(filename, cacheMap);
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME_EXTRA, filename)
                .putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)));
    }
}
