/*
 * Drives the podcast screen under Robolectric through ScreenHarness, which supplies host, screen,
 * controller, audio and the row, text, click, option and contextMenu helpers used here. Every test
 * starts with launch, and the override below blocks until the playlist manager has expanded the
 * feed into a three-row list, so each test begins from the expanded feed. The tests then act
 * through rows, transport controls, the options menu and numbered context actions. They check the
 * outcome on the audio service, the playlist manager's static playlist, broadcasts, shared
 * preferences, toasts, dialogs, notifications and started activities.
 */
package com.mivorio.dev335074.app408184;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.mivorio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio50663, the podcast screen whose feed its playlist manager expands, as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audio50663Test extends ScreenHarness<Audio50663> {
    public Audio50663Test() {
        super(Audio50663.class);
    }

    /**
     * Prefix of the playlist manager's broadcast actions; tests append PLAYLIST_NOT_LOADED or
     * PLAYLIST_EXPANDED to get the exact action strings, so these must match what the manager
     * sends.
     */
    private static final String BROADCAST = "com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.";

    /** Launches the screen and runs it until the manager has expanded the feed into the list. */
    @Override
    void launch(Intent intent) {
        super.launch(intent);
        // Both conditions are needed because the adapter is absent until the feed is expanded; the
        // three rows are Tone E, Episode 1 and Episode 2, as the first test reads them.
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
    }

    @Test
    public void expandsTheFeedThroughItsManagerAndPlaysATappedEpisodeUnderItsControls() {
        // Registered before launch so it catches the NOT_LOADED broadcast sent during start-up; a
        // receiver registered after launch would never see it.
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(host.app, BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED");
        launch(new Intent());
        // The order matters: the manager reports an unloaded playlist first and the expansion
        // second.
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", broadcasts.received.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.received.get(1).getAction());
        assertEquals("Podcast", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Tone E", text(row(0), R.id.row_title));
        assertEquals("Episode 1", text(row(1), R.id.row_title));
        assertEquals("The second placeholder episode", text(row(2), R.id.row_description));
        // A plain intent starts playback of row 0, and the track title then names that row.
        host.runUntil(() -> audio.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));

        // Tapping row 2 makes it the playlist's current index; runUntil waits because the new
        // track starts asynchronously, after which the row is drawn activated.
        row(2).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 2);
        assertTrue(row(2).isActivated());
        assertEquals("Episode 2", text(R.id.track_title));
        // Durations are shown as minutes and two-digit seconds, so this five-second episode reads
        // 0:05.
        assertEquals("0:05", text(R.id.time_total));
        // Pause shows the play button, and play resumes the same track at once, so neither step
        // needs runUntil.
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // From index 2, prev goes to 1 and next returns to 2; each is waited for because switching
        // loads a new track.
        click(R.id.prev);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        assertEquals("Episode 1", text(R.id.track_title));
        click(R.id.next);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 2);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; progress is
        // in milliseconds, so 2000 seeks to 2 s, and host.run() lets the position label update to
        // 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void refreshExpandsTheFeedAgainShowingProgressUntilTheManagerAnswers() {
        launch(new Intent().putExtra("fromNotification", true));
        // Refresh shows its progress by expanding its action view, which is collapsed once the
        // launch's expansion is done.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // The manager holds its playlist statically, so comparing the object before and after
        // refresh shows whether a new playlist was built.
        Playlist shown = Audio50663_PlaylistManager.getPlaylist();
        // Registered after launch so that only the refresh's expansion is caught, not the one from
        // start-up.
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(host.app, BROADCAST + "PLAYLIST_EXPANDED");
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> broadcasts.first(BROADCAST + "PLAYLIST_EXPANDED") != null);
        // The action view collapses again once PLAYLIST_EXPANDED has been sent.
        assertFalse(refresh.isActionViewExpanded());
        Playlist expanded = Audio50663_PlaylistManager.getPlaylist();
        assertNotSame(shown, expanded);
        // The adapter must hold the very items of the new playlist, not rows left from the old
        // one.
        assertSame(expanded.getItem(2), ((PlaylistAdapter) list().getAdapter()).getItem(2));
        assertEquals("Episode 2", text(row(2), R.id.row_title));
    }

    @Test
    public void shuffleRepeatAndTheOptionsMenuActAndPersist() {
        launch(new Intent());
        host.runUntil(() -> audio.isPlaying());
        // From its starting state the shuffle indicator turns shuffle on and toasts it, and the
        // first repeat toggle here lands on ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The menu's radio items override what the indicators set; onPrepareOptionsMenu is called
        // by hand so the check marks reflect the new modes.
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Both modes are persisted by enum name in the preferences file named by
        // Audio50661.PREFS_NAME.
        SharedPreferences prefs = screen.getSharedPreferences(Audio50661.PREFS_NAME, Activity.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        option(R.id.share);
        // Tone E comes from the app's assets, so its share text has the title only, unlike the
        // feed episode shared further down.
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(R.id.stop);
        // Stop also resets the shown position to 0:00.
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void contextMenuShowsTagsSharesAndSetsASound() throws IOException {
        // A MediaStore provider is registered so that setting a sound can insert into the media
        // store.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        launch(new Intent().putExtra("fromNotification", true));
        // Robolectric matches metadata by data source; turning each file descriptor into a string
        // of its offset makes the source built here equal the one the screen builds when it opens
        // the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is only needed to build the key, so it is closed right after the metadata
        // is registered.
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio50663/tone_e.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        }
        // Context action 6 on row 0 reads the tags in the background and shows them in an
        // AlertDialog; the instanceof check skips any latest dialog of another kind.
        contextMenu(0, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Tone E", text(info, R.id.title_text));
        assertEquals("Stub Album", text(info, R.id.album_text));
        assertEquals("Stub Band", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        // Title and description come from the playlist item, while album, artist and year come
        // from the registered metadata; the shoutcast line stays hidden for this asset.
        assertEquals("A 330 Hz tone from the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Action 4 shares a row; for a feed episode the text adds the episode's URL after its
        // title.
        contextMenu(1, 4);
        assertEquals("Listening to Episode 1 http://localhost:8089/audio/episode_1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With the storage permission granted first, action 2 on row 0 ends with a default
        // notification sound set, which is waited for because the work is asynchronous.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, 2);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void rotationWhileAnAssetsTagsAreReadAndTheFeedLoadsKeepsTheScreen() {
        launch(new Intent().putExtra("fromNotification", true));
        // The tag reader has not answered when the screen turns
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Action 6 starts the tag read that the executor above now never runs.
        contextMenu(0, 6);
        // recreate rebuilds the activity as a rotation does, so screen must be re-read from the
        // controller since the old instance is gone.
        controller.recreate();
        screen = controller.get();
        // Android's part: the progress dialog that was showing comes back before the feed does
        screen.showDialog(3);
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3);
    }

    @Test
    public void contextMenuDownloadsAndPlaysAnEpisodeThenPausesRewindsStopsAndDeletesIt() {
        launch(new Intent().putExtra("fromNotification", true));
        // The cache service is taken from the harness so the test can query its records directly.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The episode's URI is read first so the cache can be asked about it by key.
        String episode = audio.getPlaylist().getUri(1);
        // Action 11 downloads row 1 and plays it; once it plays at index 1 the file is cached and
        // the service is not streaming it.
        contextMenu(1, 11);
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
        assertTrue(cache.isCached(episode));
        assertFalse(audio.isStreaming());

        // Actions 16, 18 and 17 pause, rewind and stop; the seek to 2000 ms gives the rewind a
        // position to take back to 0.
        contextMenu(1, 16);
        assertTrue(audio.isPaused());
        audio.seekTo(2000);
        contextMenu(1, 18);
        assertEquals(0, audio.getCurrentPosition());
        contextMenu(1, 17);
        assertTrue(audio.isStopped());
        // Action 19 deletes the download, and both the file and its cache record must go.
        contextMenu(1, 19);
        host.runUntil(() -> !new File(cache.getItemPath(episode)).exists() && !cache.isCached(episode));
    }

    @Test
    public void theExpandedFeedsNotificationOpensThisScreen() {
        launch(new Intent().putExtra("fromNotification", true));
        // Playing a tapped episode updates the service's foreground notification with its title.
        row(2).performClick();
        host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 2);
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertEquals("Episode 2", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent reopens this activity with fromNotification set, the
        // extra these launches pass.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio50663.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aDownloadedEpisodeStaysDownloadedWithoutWifiButNotWithoutSharedStorage() {
        launch(new Intent().putExtra("fromNotification", true));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Action 12 downloads row 1, and the row's state text shows the downloaded label once it
        // has finished.
        contextMenu(1, 12);
        String downloaded = screen.getString(R.string.cache_state_downloaded);
        host.runUntil(() -> downloaded.equals(text(row(1), R.id.row_state)));
        // The cache sync runs as the screen comes back; here it runs there and then.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Restarting runs the cache sync; with wifi off a downloaded file stays marked downloaded,
        // so the label is unchanged.
        controller.pause().stop().restart().resume();
        host.run();
        assertEquals(downloaded, text(row(1), R.id.row_state));

        // With external storage unmounted the same sync clears the downloaded flag, and the row's
        // state text becomes empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        controller.pause().stop().restart().resume();
        host.run();
        assertFalse(cache.getItem(audio.getPlaylist().getUri(1)).downloaded);
        assertEquals("", text(row(1), R.id.row_state));
    }

    @Test
    public void refreshWithANewFirstEpisodeKeepsThePlayingEpisodeCurrent() throws IOException {
        // The stubs/www tree is copied to a temp directory so the feed can be edited without
        // changing the files under stubs.
        Path www = Files.createTempDirectory("www");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/www"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk yields each directory before its contents, so the directory copies
                // create the folders the file copies then fill.
                Files.copy(file, www.resolve(Paths.get("stubs/www").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the server pick a free port; routing requests to it makes the refresh below
        // read the edited feed.
        StubServer feedServer = new StubServer(0, www.toFile()).start();
        TestSupport.routeArraysTo(feedServer);
        try {
            launch(new Intent().putExtra("fromNotification", true));
            row(1).performClick();
            host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
            Path feed = www.resolve("feeds/podcast.xml");
            // A new item is inserted before the first one, so each older episode moves down one
            // row.
            Files.writeString(feed, Files.readString(feed).replaceFirst("<item>",
                    "<item><title>Episode 3</title><enclosure url=\"http://localhost:8089/audio/episode_3.wav\" type=\"audio/wav\"/></item><item>"));
            screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
            // Four rows now: Tone E, the new Episode 3, then Episode 1 and Episode 2.
            host.runUntil(() -> list().getAdapter().getItemCount() == 4);
            assertEquals("Episode 3", text(row(1), R.id.row_title));
            // The playing Episode 1 moved from index 1 to 2 and the current index follows it;
            // staying at 1 would now name Episode 3.
            assertEquals(2, audio.getPlaylist().getCurrentIndex());
            assertTrue(row(2).isActivated());
            assertFalse(row(1).isActivated());
            // next from index 2 goes to 3, Episode 2, showing that the refreshed order is what
            // playback uses.
            click(R.id.next);
            host.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 3);
            assertEquals("Episode 2", text(R.id.track_title));
        } finally {
            // Stopped in finally so a failing assertion doesn't leave the server's port bound.
            feedServer.stop();
        }
    }
}
