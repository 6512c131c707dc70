/*
 * Drives the downloads screen under Robolectric through ScreenHarness, on a fixed list of three
 * tracks that mixes remote URLs with an asset of the app. The tests cover tapping and transport
 * controls, the options menu and the modes it persists, and numbered context actions for tags,
 * sharing, setting a sound, downloading, deleting, cancelling and playback. Results are checked on
 * the audio and cache services, dialogs, toasts, preferences and started activities. Unlike the
 * podcast screen, this list has no refresh item, and a later launch keeps whatever the service is
 * already playing.
 */
package com.mivorio.dev335074.app408184;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.mivorio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio50664, the screen of remote files and an asset, as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audio50664Test extends ScreenHarness<Audio50664> {
    public Audio50664Test() {
        super(Audio50664.class);
    }

    @Test
    public void opensWithItsListAndPlaysATappedTrackUnderItsControls() {
        launch(new Intent());
        assertEquals("Downloads", screen.getSupportActionBar().getTitle().toString());
        // Rows are Remote Track 2, the app's Tone G and Remote Track 1, in that order.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Remote Track 2", text(row(0), R.id.row_title));
        assertEquals("A 392 Hz tone from the app", text(row(1), R.id.row_description));
        // A plain launch starts playback at row 0.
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
        // Progress is in milliseconds, so 4000 seeks to 4 s and the label reads 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertEquals(4000, audio.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));

        // A fresh launch leaves what the service plays alone
        controller.pause().stop().destroy();
        // launch builds a new activity, and host.run() lets its start-up finish before the test
        // checks that index 1 is still playing.
        launch(new Intent());
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleRepeatAndTheOptionsMenuActAndPersistWithNoRefreshForAFixedList() {
        launch(new Intent());
        host.runUntil(() -> audio.isPlaying());
        // A fixed list builds no refresh item, so findItem returns null.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // The menu first turns shuffle on, so the indicator then turns it off; likewise repeat set
        // to ALL is toggled to off, and the menu then sets ONE_TRACK.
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
        // The same preferences file as the podcast screen, with modes stored by enum name.
        SharedPreferences prefs = screen.getSharedPreferences(Audio50661.PREFS_NAME, Activity.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        option(R.id.share);
        // A remote track's share text ends with its URL.
        assertEquals("Listening to Remote Track 2 http://localhost:8089/audio/remote_track_2.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void contextMenuShowsARemoteTracksTagsSharesAndSetsASoundAfterThePermissionSteps() {
        // Write-settings access is withheld so that setting a sound has to go through the
        // permission steps that grantSoundPermissions later completes.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        allowWriteSettings(false);
        launch(new Intent().putExtra("fromNotification", true));
        // A launch from the notification leaves playback stopped here.
        assertTrue(audio.isStopped());
        String remote = "http://localhost:8089/audio/remote_track_1.wav";
        // Metadata for a remote track is keyed by the URL string itself, so no descriptor
        // transform is needed.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        // Action 6 on row 2, Remote Track 1, opens its tag dialog once the tags are read.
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
        // Cleared so this share intent doesn't stay queued for whatever reads started activities
        // next.
        shadowOf(screen).clearNextStartedActivities();

        // Action 3 on row 1 sets Tone G as the default alarm sound once the permissions are
        // granted.
        contextMenu(1, 3);
        grantSoundPermissions(3);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void contextMenuDownloadsDeletesCancelsPlaysAndStops() throws IOException {
        launch(new Intent().putExtra("fromNotification", true));
        AudioCacheService cache = host.service(AudioCacheService.class);
        String remote = audio.getPlaylist().getUri(2);
        // Action 12 downloads row 2; the cache record and then the row label are each waited for.
        contextMenu(2, 12);
        host.runUntil(() -> cache.isCached(remote));
        host.runUntil(() -> screen.getString(R.string.cache_state_downloaded).equals(text(row(2), R.id.row_state)));
        // Action 19 deletes it, and both the file and the record must go.
        contextMenu(2, 19);
        host.runUntil(() -> !new File(cache.getItemPath(remote)).exists() && !cache.isCached(remote));

        // An endless download from a server of its own, so that the cancel lands while it runs
        StubServer radio = new StubServer(0, new File("stubs/www")).start();
        // Row 0's URI is pointed at the server's endless stream, and the same string is kept to
        // query the cache.
        String other = audio.getPlaylist().getItem(0).uri = radio.url(StubServer.STREAM_PATH);
        try {
            // Started directly on the service so that action 13 on row 0 can cancel it while its
            // status is DOWNLOADING.
            cache.downloadDefault(other);
            host.runUntil(() -> cache.getItem(other).status == CacheItem.Status.DOWNLOADING);
            contextMenu(0, 13);
            host.runUntil(() -> cache.getItem(other).status == CacheItem.Status.CANCELLED);
        } finally {
            radio.stop();
        }

        // Action 14 plays row 1, and action 17 stops it.
        contextMenu(1, 14);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        contextMenu(1, 17);
        assertTrue(audio.isStopped());
    }
}
