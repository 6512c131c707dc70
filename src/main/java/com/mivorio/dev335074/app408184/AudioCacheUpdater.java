package com.mivorio.dev335074.app408184;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one. It is started with
 * startForegroundService.
 * Action com.mivorio.dev335074.app408184.AudioCacheUpdater.action.SET_DOWNLOADED, parameters:
 * com.mivorio.dev335074.app408184.extra.AUDIO_CACHE_FILENAME: the cache file's name
 * com.mivorio.dev335074.app408184.extra.KEY: the downloaded URL
 * com.mivorio.dev335074.app408184.extra.PATH: the downloaded file
 *
 * The extras of the intent (with AUTOPLAY and AUTOPLAY_INTENT, when given) are returned with:
 * com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.SAVED: the file is written
 * com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.ERROR: it could not be read or written
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev335074.app408184.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.mivorio.dev335074.app408184.extra.AUDIO_CACHE_FILENAME";
    public static final String KEY_EXTRA = "com.mivorio.dev335074.app408184.extra.KEY";

    public static final String BROADCAST_SAVED = "com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered by startForeground. The channel is the one
        // AudioCacheService creates before it starts this service.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(KEY_EXTRA);
        String result = BROADCAST_SAVED;
        try {
            // A map still registered for the file is the one that is saved to it later, so the
            // download is recorded there too.
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (InputStream in = openFileInput(filename)) {
                        cacheMap.readFrom(in);
                    }
                }
            }
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent.getExtras()));
    }
}
