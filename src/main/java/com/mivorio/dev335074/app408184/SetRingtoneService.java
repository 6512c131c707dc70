/*
 * Handles each request on the IntentService worker thread, one at a time in arrival order.
 * onHandleIntent reads the item, its asset folder and the sound type, and copyToSharedStorage
 * copies the audio into the public folder for that type. The copy then replaces any earlier
 * media-store row for the same path, and the new row's uri becomes the default for the type.
 * Success and failure both end in a single local broadcast: RINGTONE_SET carrying the type, or
 * ERROR carrying the exception's message.
 */
package com.mivorio.dev335074.app408184;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its audio (the asset,
 * or the cached download of a remote track) to shared storage, registers the copy with the media
 * store and makes it the default of the given RingtoneManager type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extras; EXTRA_RINGTONE_TYPE is also put on the success broadcast so receivers know
     * which default changed.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both results go out through LocalBroadcastManager, so only receivers registered in this
     * process get them, and each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev335074.app408184.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the request sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast and is replaced by the error broadcast if any step below
        // throws.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            File file = copyToSharedStorage(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // An untitled item is listed under its file name, for example "tone_a.wav".
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            // The MIME type is looked up from the file's extension, for example "wav" from
            // "tone_a.wav"; an unknown extension yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // Only the flag matching the type is true; a type other than these three leaves all of
            // them false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The media-store table is chosen from the copy's path, and the delete and insert
            // below both use it.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy registered before is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            // A null uri means nothing was registered, so the failure goes out as the error
            // broadcast instead.
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_register_sound, file.getName()));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            // Runtime failures from the media store or settings also end here; the message may be
            // null.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // A live stream has no end and cannot be copied, and an item with no uri has no source to
        // copy.
        if (item == null || item.uri == null || item.type.isLiveStream()) {
            throw new IOException(getString(R.string.error_could_not_get_selected_item));
        }
        // Alarm goes to Alarms and notification to Notifications; any other type goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            throw new IOException(getString(R.string.unable_to_write_file, target.getPath()));
        }
        InputStream in;
        // Assets are read from under the folder, so folder "Audio50661" with uri "tone_a.wav"
        // opens "Audio50661/tone_a.wav".
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else {
            // A remote track can only be set once its download is in the cache; nothing is fetched
            // here.
            File cached = AudioCacheMap.cachedFile(item.uri);
            if (cached == null) {
                throw new IOException(getString(R.string.error_track_not_downloaded, item.title));
            }
            in = new FileInputStream(cached);
        }
        // Both streams are closed when the copy ends or fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
        return target;
    }
}
