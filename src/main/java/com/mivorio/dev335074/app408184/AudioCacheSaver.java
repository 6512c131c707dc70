package com.mivorio.dev335074.app408184;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a cache file's name to that
 * file in the app's files dir. It is started with startForegroundService.
 * Intent parameter: com.mivorio.dev335074.app408184.extra.FILENAME, the cache file's name.
 *
 * Broadcasts, each with the file name:
 * com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.SAVED: the file is written
 * com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.ERROR: it could not be written
 */
public class AudioCacheSaver extends IntentService {
    public static final String FILENAME_EXTRA = "com.mivorio.dev335074.app408184.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered by startForeground. The channel is the one
        // AudioCacheService creates before it starts this service.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        String result = BROADCAST_SAVED;
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            AudioCacheService.findCacheMap(filename).writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME_EXTRA, filename));
    }
}
