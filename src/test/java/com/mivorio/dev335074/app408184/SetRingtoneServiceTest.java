/*
 * Tests that the ringtone service copies a track into the media store and makes it the default
 * sound of a type. A MediaStoreProvider registered under the media store's authority takes the
 * device's place. Each test starts the service with an intent that carries the item, the asset
 * folder and the type. It then waits, through TestSupport.Broadcasts, for the service's success or
 * error broadcast.
 */
package com.mivorio.dev335074.app408184;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** Stands in for the device's media store: rows of inserted values, keyed by id. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The map is static, so the test can read rows the service inserted through the content
         * resolver. onCreate empties it when setUp registers the provider.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids follow the row count, so the three inserts of the asset test get 1, 2 and 3.
            long id = rows.size() + 1;
            // The values are copied into a new ContentValues, so later changes by the caller don't
            // reach the stored row.
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            // An id with no row gives a null type.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The selection string is ignored. Every row whose DATA path equals the first argument
            // is removed, and 1 is returned however many there were.
            return rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Application context;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        broadcasts = new TestSupport.Broadcasts(context, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
    }

    private void setSound(AudioItem item, int type) {
        // The folder name matches the asset folder the test reads the expected bytes from.
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio50661").putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // A single start command, with start id 1. The results arrive only as local broadcasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void anAssetBecomesTheDefaultSoundOfEachType() throws Exception {
        AudioItem item = new AudioItem(AudioItem.Type.ASSET, "tone_a.wav", "Tone A", null);
        byte[] asset;
        try (InputStream in = context.getAssets().open("Audio50661/tone_a.wav")) {
            asset = in.readAllBytes();
        }
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Clearing is needed because first() returns the earliest match, which would otherwise
            // be the broadcast for the previous type.
            broadcasts.received.clear();
            setSound(item, type);
            broadcasts.await(SetRingtoneService.BROADCAST_RINGTONE_SET);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertNotNull(sound);
            // The default sound's row holds, in its DATA column, the path of a byte-for-byte copy
            // of the asset.
            File copy = new File(MediaStoreProvider.rows.get(ContentUris.parseId(sound)).getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            assertEquals("audio/x-wav", context.getContentResolver().getType(sound));
        }
        // Each of the three types adds its own row.
        assertEquals(3, MediaStoreProvider.rows.size());
    }

    @Test
    public void aMissingTrackOrAStreamIsAnError() {
        setSound(null, RingtoneManager.TYPE_RINGTONE);
        assertEquals(context.getString(R.string.error_could_not_get_selected_item),
                broadcasts.await(SetRingtoneService.BROADCAST_ERROR).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        broadcasts.received.clear();
        // A stream item also ends in an error and leaves the alarm default unset.
        setSound(new AudioItem(AudioItem.Type.STREAM, "http://localhost:8089/stream", "Radio", null), RingtoneManager.TYPE_ALARM);
        broadcasts.await(SetRingtoneService.BROADCAST_ERROR);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
