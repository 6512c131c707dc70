/*
 * Each test launches Audio50661 through the ScreenHarness helpers and acts on its rows, buttons,
 * menus or dialogs. AppHost then runs the services until the expected state holds, and the test
 * checks AudioService, the views, toasts, preferences or the cache. Playback, downloads and stats
 * fetches finish asynchronously, so the test waits for them with host.runUntil; effects that are
 * immediate get only host.run or a direct assert. Launching with the fromNotification extra opens
 * the screen without auto-play, so later steps do not race a starting track. Rows 0 and 1 are
 * tones, rows 2 and 3 remote tracks and row 4 a live stream.
 */
package com.mivorio.dev335074.app408184;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio50661 as Robolectric launches it, with AppHost doing the system's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audio50661Test extends ScreenHarness<Audio50661> {
    public Audio50661Test() {
        super(Audio50661.class);
    }

    @Test
    public void opensWithItsPlaylistAndPlaysTheFirstTrackUnlessFromTheNotification() {
        // The fromNotification launch lists the five tracks but leaves the service stopped.
        launch(new Intent().putExtra("fromNotification", true));
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Tones", screen.getSupportActionBar().getTitle().toString());
        assertTrue(audio.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // The first screen is destroyed before the second launch so the two do not share a
        // binding.
        controller.pause().stop().destroy();

        launch(new Intent());
        // A plain launch auto-plays track 0, which starts in the service, so the test waits for
        // it.
        host.runUntil(() -> audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(row(0).isActivated());

        // A fresh launch leaves what the service plays alone
        row(1).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        controller.pause().stop().destroy();
        // Because the service is already playing track 1, the new screen does not restart at track
        // 0.
        launch(new Intent());
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void rowsAndControlsPlayAndFollowTheService() {
        launch(new Intent());
        row(1).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        assertEquals("Tone C", text(R.id.track_title));
        // Tracks last 5000 ms here, as the seek bar's maximum below shows: 5000 / 1000 = 5 s,
        // shown as "0:05".
        assertEquals("0:05", text(R.id.time_total));
        // While playing, only the pause button shows; play comes back after pausing.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());

        click(R.id.next);
        // Next moves to row 2, a remote track, which loads from the stub server, so this waits.
        host.runUntil(() -> audio.isPlaying());
        assertEquals("Remote Track 1", text(R.id.track_title));
        click(R.id.prev);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Reports a drag to 3000 ms with fromUser true, as a user's touch would; 3000 ms reads
        // "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, audio.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheirModesAndKeepThem() {
        launch(new Intent());
        // The screen stores both modes in these preferences by their enum names.
        SharedPreferences prefs = screen.getSharedPreferences(Audio50661.PREFS_NAME, Activity.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        String[] repeatToasts = {screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
                screen.getString(R.string.repeat_is_off)};
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio.getRepeatMode());
            // The toast is picked by ordinal. With OFF at 0, ONE_TRACK at 1 and ALL_TRACKS at 2,
            // that maps 1 to 0, 2 to 1 and 0 to 2, following the cycle OFF, ONE_TRACK, ALL_TRACKS,
            // OFF.
            assertEquals(repeatToasts[mode.ordinal() == 0 ? 2 : mode.ordinal() - 1], ShadowToast.getTextOfLatestToast());
        }
        // The menu item sets ALL_TRACKS directly, without cycling.
        option(R.id.repeat_mode_all);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the items' checked states reflect the current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // Recreation replaces the activity instance, so screen must be reread before host.run
        // delivers the new binding.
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
        // A fixed playlist has nothing to reload, so the menu has no refresh item.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " plus the current track's title.
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping resets the shown position to the start.
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Waits for the track info dialog that the last request shows. */
    private Dialog infoDialog() {
        // The info dialog is an appcompat AlertDialog; a different latest dialog, or one not yet
        // showing, keeps the wait going.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatsAndSkipsAStreamWhoseStatsFailed() throws IOException {
        launch(new Intent().putExtra("fromNotification", true));
        // The device's tag reader stands in: an asset's descriptor is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The tags are keyed by this asset's data source, which the transform names by its offset,
        // so the screen's retriever, opening the same asset, finds them.
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio50661/tone_a.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        }
        contextMenu(0, 6);
        Dialog dialog = infoDialog();
        assertEquals("Stub Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // Album has no tag, so its row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        // Row 4's stats come from the stub server's stats page: the status reads online, the
        // bitrate is 64, and the song title follows the station name.
        contextMenu(4, 6);
        dialog = infoDialog();
        String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 64)));
        assertEquals("Stub Radio\n\nStub Radio - Test Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

        // Nothing listens on port 1, so the stats fetch fails. The screen then records the stream
        // as bad, hides the stats and shows only the station name.
        String deadStream = "http://localhost:1/stream";
        audio.getPlaylist().getItem(4).uri = deadStream;
        contextMenu(4, 6);
        dialog = infoDialog();
        assertEquals("Stub Radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(deadStream, screen.lastBadHtml);
        contextMenu(4, 6);
        // A stream already known to be bad starts no new fetch, but its dialog still shows.
        assertNull(screen.pendingTask);
        assertNotNull(infoDialog());
    }

    @Test
    public void contextMenuSetsSoundsAfterThePermissionSteps() {
        // The test's media store provider lets SetRingtoneService's insert return a uri.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Write-settings access starts out denied, so the first request waits on the permission
        // steps that grantSoundPermissions completes.
        allowWriteSettings(false);
        launch(new Intent().putExtra("fromNotification", true));
        contextMenu(0, 1);
        grantSoundPermissions(1);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        contextMenu(1, 2);
        contextMenu(1, 3);
        // SetRingtoneService handles requests in order, so once the later alarm request is done,
        // the earlier notification one is too.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // The live stream is refused with a toast before any request reaches the service.
        contextMenu(4, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesCancelsDownloadsAndDeletes() throws IOException {
        launch(new Intent().putExtra("fromNotification", true));
        AudioCacheService cache = host.service(AudioCacheService.class);
        contextMenu(1, 4);
        assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        String stream = audio.getPlaylist().getUri(4);
        // A server of its own for the endless stream, stopped after the cancel so that its download ends too
        StubServer radio = new StubServer(0, new File("stubs/www")).start();
        TestSupport.routeArraysTo(radio);
        try {
            // Uses the test's own server so the endless download is running when the cancel comes.
            cache.downloadDefault(stream);
            host.runUntil(() -> cache.getItem(stream).status == CacheItem.Status.DOWNLOADING);
            contextMenu(4, 13);
            host.runUntil(() -> cache.getItem(stream).status == CacheItem.Status.CANCELLED);
        } finally {
            radio.stop();
            TestSupport.routeArraysToStub();
        }

        // The downloader stopped itself at the cancel, so this download has a new one
        String remote = audio.getPlaylist().getUri(2);
        contextMenu(2, 12);
        // Waits for any final state, so a failed download shows as a wrong status rather than a
        // timeout.
        host.runUntil(() -> EnumSet.of(CacheItem.Status.DOWNLOADED, CacheItem.Status.CANCELLED, CacheItem.Status.ERROR).contains(cache.getItem(remote).status));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(remote).status);
        assertTrue(new File(cache.getItemPath(remote)).exists());
        // The row's state text updates after the cache does, so it gets its own wait.
        host.runUntil(() -> screen.getString(R.string.cache_state_downloaded).equals(((TextView) row(2).findViewById(R.id.row_state)).getText().toString()));

        contextMenu(2, 19);
        // Deleting removes both the file and the cache entry.
        host.runUntil(() -> !new File(cache.getItemPath(remote)).exists() && !cache.isCached(remote));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndBackToStartRewinds() {
        launch(new Intent().putExtra("fromNotification", true));
        AudioCacheService cache = host.service(AudioCacheService.class);
        contextMenu(3, 11);
        host.runUntil(() -> audio.isPlaying());
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
        assertTrue(cache.isCached(audio.getPlaylist().getUri(3)));
        // Row 3 plays from the cached file, not from the stream.
        assertFalse(audio.isStreaming());

        audio.seekTo(2000);
        contextMenu(3, 18);
        // The rewind takes effect at once, without running the host.
        assertEquals(0, audio.getCurrentPosition());
    }

    @Test
    @Config(qualifiers = "w400dp-h500dp")
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() {
        launch(new Intent().putExtra("fromNotification", true));
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        host.run();
        contextMenu(4, 6);
        Dialog before = infoDialog();
        String title = text(before.findViewById(R.id.scrollview), R.id.title_text);
        String stats = text(before.findViewById(R.id.scrollview), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        controller.recreate();
        screen = controller.get();
        // Android's part, which Robolectric's showDialog leaves out: the old screen's managed
        // dialogs go with it, and the new screen shows the one that was showing again.
        before.dismiss();
        screen.showDialog(2);
        host.run();
        Dialog after = infoDialog();
        // The recreated screen builds a new dialog, which must show the same title and stats.
        assertNotSame(before, after);
        assertEquals(title, text(after.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals(stats, text(after.findViewById(R.id.scrollview), R.id.shoutcast_text));
        list = screen.findViewById(R.id.recycler);
        // The list comes back scrolled to row 2.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }
}
