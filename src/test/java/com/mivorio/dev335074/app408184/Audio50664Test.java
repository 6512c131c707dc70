package com.mivorio.dev335074.app408184;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ProxySelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio50664, the screen of remote files and an asset, as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audio50664Test {
    private AppHost host;
    private AudioService audio;
    private ProxySelector proxies;
    private ActivityController<Audio50664> controller;
    private Audio50664 screen;

    @Before
    public void setUp() throws Exception {
        proxies = TestSupport.routeArraysToStub();
        host = new AppHost(5000);
        audio = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.stop();
        ProxySelector.setDefault(proxies);
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio50664.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void contextMenu(int position, int group) {
        if (group == 6) {
            screen.removeDialog(2);
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            picked = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : picked;
        }
        assertNotNull("no entry of group " + group, picked);
        screen.onContextItemSelected(picked);
        host.run();
    }

    @Test
    public void opensWithItsListAndPlaysATappedTrackUnderItsControls() {
        launch(new Intent());
        assertEquals("Downloads", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Remote Track 2", text(row(0), R.id.row_title));
        assertEquals("A 392 Hz tone from the app", text(row(1), R.id.row_description));
        host.runUntil(() -> audio.isPlaying());
        assertEquals("Remote Track 2", text(R.id.track_title));

        row(1).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        assertTrue(row(1).isActivated());
        assertEquals("Tone G", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 2);
        assertEquals("Remote Track 1", text(R.id.track_title));
        click(R.id.prev);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertEquals(4000, audio.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleRepeatAndTheOptionsMenuActAndPersistWithNoRefreshForAFixedList() {
        launch(new Intent());
        host.runUntil(() -> audio.isPlaying());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        option(R.id.shuffle_mode_on);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        option(R.id.repeat_mode_all);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_single);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        SharedPreferences prefs = screen.getSharedPreferences(Audio50661.PREFS_NAME, Activity.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        option(R.id.share);
        assertEquals("Listening to Remote Track 2 http://localhost:8089/audio/remote_track_2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void contextMenuShowsARemoteTracksTagsSharesAndSetsASoundAfterThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        launch(new Intent().putExtra("fromNotification", true));
        assertTrue(audio.isStopped());
        String remote = "http://localhost:8089/audio/remote_track_1.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        contextMenu(2, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Remote Track 1", text(info, R.id.title_text));
        assertEquals("Stub Album", text(info, R.id.album_text));
        assertEquals("Stub Band", text(info, R.id.artist_text));
        assertEquals("2025", text(info, R.id.year_text));
        assertEquals("Another downloadable tone", text(info, R.id.description_text));

        contextMenu(1, 4);
        assertEquals("Listening to Tone G", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clearNextStartedActivities();

        contextMenu(1, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void contextMenuDownloadsDeletesCancelsPlaysAndStops() {
        launch(new Intent().putExtra("fromNotification", true));
        AudioCacheService cache = host.service(AudioCacheService.class);
        String remote = audio.getPlaylist().getUri(2);
        contextMenu(2, 12);
        host.runUntil(() -> cache.isCached(remote));
        host.runUntil(() -> screen.getString(R.string.cache_state_downloaded).equals(text(row(2), R.id.row_state)));
        contextMenu(2, 19);
        host.runUntil(() -> !new File(cache.getItemPath(remote)).exists());
        assertFalse(cache.isCached(remote));

        String other = audio.getPlaylist().getUri(0);
        cache.downloadDefault(other);
        contextMenu(0, 13);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(other).status);

        contextMenu(1, 14);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        contextMenu(1, 17);
        assertTrue(audio.isStopped());
    }
}
