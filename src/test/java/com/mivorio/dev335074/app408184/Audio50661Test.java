package com.mivorio.dev335074.app408184;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio50661 as Robolectric launches it, with AppHost doing the system's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audio50661Test {
    private AppHost host;
    private AudioService audio;
    private ActivityController<Audio50661> controller;
    private Audio50661 screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.stubServer();
        host = new AppHost(5000);
        audio = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio50661.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private TextView text(int id) {
        return screen.findViewById(id);
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void contextMenu(int position, int group) {
        if (group == 6) {
            // Robolectric's showDialog prepares only a new dialog, so the last info dialog goes.
            screen.removeDialog(2);
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull("no entry of group " + group, picked);
        screen.onContextItemSelected(picked);
        host.run();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void opensWithItsPlaylistAndPlaysTheFirstTrackUnlessFromTheNotification() {
        launch(new Intent().putExtra("fromNotification", true));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tones", screen.getSupportActionBar().getTitle().toString());
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title).getText().toString());
        controller.pause().stop().destroy();

        launch(new Intent());
        host.runUntil(() -> audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(R.id.track_title).getText().toString());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void rowsAndControlsPlayAndFollowTheService() {
        launch(new Intent());
        row(1).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        assertEquals("Tone C", text(R.id.track_title).getText().toString());
        assertEquals("0:05", text(R.id.time_total).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());

        click(R.id.next);
        host.runUntil(() -> audio.isPlaying());
        assertEquals("Remote Track 1", text(R.id.track_title).getText().toString());
        click(R.id.prev);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, audio.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current).getText().toString());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheirModesAndKeepThem() {
        launch(new Intent());
        SharedPreferences prefs = screen.getSharedPreferences(Audio50661.PREFS_NAME, Activity.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        String[] repeatToasts = {screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
                screen.getString(R.string.repeat_is_off)};
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio.getRepeatMode());
            assertEquals(repeatToasts[mode.ordinal() == 0 ? 2 : mode.ordinal() - 1], ShadowToast.getTextOfLatestToast());
        }
        option(R.id.repeat_mode_all);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void optionsMenuSharesStopsAndHasNoRefreshForAFixedList() {
        launch(new Intent());
        host.runUntil(() -> audio.isPlaying());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current).getText().toString());
    }

    /** Waits for the track info dialog that the last request shows. */
    private Dialog infoDialog() {
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatsAndSkipsAStreamWhoseStatsFailed() throws IOException {
        launch(new Intent().putExtra("fromNotification", true));
        // The device's tag reader stands in: an asset's descriptor is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio50661/tone_a.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        }
        contextMenu(0, 6);
        Dialog dialog = infoDialog();
        assertEquals("Stub Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        contextMenu(4, 6);
        dialog = infoDialog();
        String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 64)));
        assertEquals("Stub Radio\n\nStub Radio - Test Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

        String deadStream = "http://localhost:1/stream";
        audio.getPlaylist().getItem(4).uri = deadStream;
        contextMenu(4, 6);
        dialog = infoDialog();
        assertEquals("Stub Radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(deadStream, screen.lastBadHtml);
        contextMenu(4, 6);
        assertNull(screen.pendingTask);
        assertNotNull(infoDialog());
    }

    @Test
    public void contextMenuSetsSoundsAfterThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        launch(new Intent().putExtra("fromNotification", true));
        contextMenu(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(writeSettings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        contextMenu(1, 2);
        contextMenu(1, 3);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        contextMenu(4, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesDownloadsCancelsAndDeletes() {
        launch(new Intent().putExtra("fromNotification", true));
        AudioCacheService cache = host.service(AudioCacheService.class);
        contextMenu(1, 4);
        assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        String remote = audio.getPlaylist().getUri(2);
        contextMenu(2, 12);
        host.runUntil(() -> cache.isCached(remote));
        assertTrue(new File(cache.getItemPath(remote)).exists());
        host.runUntil(() -> screen.getString(R.string.cache_state_downloaded).equals(((TextView) row(2).findViewById(R.id.row_state)).getText().toString()));

        contextMenu(2, 19);
        host.runUntil(() -> !new File(cache.getItemPath(remote)).exists());
        assertFalse(cache.isCached(remote));

        String other = audio.getPlaylist().getUri(3);
        cache.downloadDefault(other);
        contextMenu(3, 13);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(other).status);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndBackToStartRewinds() {
        launch(new Intent().putExtra("fromNotification", true));
        AudioCacheService cache = host.service(AudioCacheService.class);
        contextMenu(3, 11);
        host.runUntil(() -> audio.isPlaying());
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
        assertTrue(cache.isCached(audio.getPlaylist().getUri(3)));
        assertFalse(audio.isStreaming());

        audio.seekTo(2000);
        contextMenu(3, 18);
        assertEquals(0, audio.getCurrentPosition());
    }

    @Test
    @Config(qualifiers = "w400dp-h500dp")
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() {
        launch(new Intent().putExtra("fromNotification", true));
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        host.run();
        contextMenu(3, 6);
        infoDialog();
        controller.recreate();
        screen = controller.get();
        host.run();
        Dialog dialog = infoDialog();
        assertEquals("Remote Track 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        list = screen.findViewById(R.id.recycler);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }
}
