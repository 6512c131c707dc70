/*
 * Drives AudioService through start commands under Robolectric. It checks the state, now-playing
 * and error broadcasts the service sends, its getters, its foreground notification and the
 * playlist it holds. setUp gives every media source a one-second duration through
 * ShadowMediaPlayer, makes one source fail to open, creates the service and hands it a playlist
 * built from resource arrays. send delivers an action with a track index and drains the main
 * looper, and finishTrack moves the clock past a track's end, so each assertion sees every
 * broadcast the step before it caused. Broadcasts are not cleared between steps, so the list of
 * states grows through a test.
 */
package com.mivorio.dev335074.app408184;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through AudioService, with ShadowMediaPlayer standing in for the device's decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Listens for the three broadcast actions from setUp onward; states() reads its received list
     * in arrival order.
     */
    private TestSupport.Broadcasts broadcasts;
    /**
     * Raised by send before every command, so the commands of one test get start ids 1, 2, 3 and
     * so on.
     */
    private int startId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every track lasts a second; the broken one can't be opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Opening exactly this source throws the IOException; the error test points item 2's uri
        // at it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/audio/broken.wav"), new IOException("unreadable"));
        broadcasts = new TestSupport.Broadcasts(context, AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_ERROR);
        // The service is only created here; every command arrives later through send, and tearDown
        // destroys it.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = new Playlist.PlaylistExpander("Audio50661/playlist_0", "Tones").fromResources(context, R.array.Audio50661_track_files,
                R.array.Audio50661_track_titles, R.array.Audio50661_track_descriptions, R.array.Audio50661_track_types).build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action, int trackIndex) {
        // The tests pass -1 with actions that work on the current track, and a real index with
        // play.
        controller.withIntent(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex)).startCommand(0, ++startId);
        // Runs what the command posted to the main looper, such as preparation callbacks, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Keeps only state-change broadcasts, in the order received, and drops now-playing and
        // error ones.
        for (Intent intent : broadcasts.received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // 1100 ms is 100 ms past the 1000 ms duration set in setUp, so the track's completion
        // fires and the service reacts according to the repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playPauseResumeStopNextAndPrevious() {
        // Makes the notification's content intent open Audio50661, which the assertions below
        // check.
        playlist.ownerClassName = Audio50661.class.getName();
        send(service.getPlayAction(), 1);
        // Playing index 1 sends two state broadcasts, Preparing then Playing; item 1's title is
        // Tone C.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone C", broadcasts.first(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone C", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio50661.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.State.Paused, playlist.playerState);
        send(service.getPlayAction(), -1);
        // Resuming after a pause goes straight to Playing, with no second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        // Next from index 1 lands on index 2, a streaming item; two Previous steps then return to
        // the non-streaming item at 0.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Remote Track 1", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the position reads -1 and the service has left the foreground.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFinishedTrackMovesOnByTheRepeatMode() {
        // Set on the field directly here, while the later steps go through service.setRepeatMode.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 3);
        finishTrack();
        // With ONE_TRACK the finished track 3 starts again instead of advancing.
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 4);
        finishTrack();
        // With ALL_TRACKS the end of index 4 wraps around to index 0, so 4 is the last index.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 4);
        finishTrack();
        // With OFF the end of index 4 leaves the index there and stops the service.
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 2);
        // Shuffled after playback has started at index 2; the current index is recorded right
        // after.
        playlist.shuffle();
        HashSet<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Each of the remaining size() - 1 finishes must land on an index not yet played; add
        // returns false on a repeat, which fails the test.
        for (int i = 1; i < playlist.size(); i++) {
            finishTrack();
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertTrue(service.isPlaying());
        // One more finish, after every track has played once, stops playback.
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedOrAnIndexOutsideTheListIsAnError() {
        // Index 9 is outside the list, so the service sends an error broadcast with the
        // could-not-get-item message, sends no state broadcast, and the current index stays -1.
        send(service.getPlayAction(), 9);
        assertEquals(context.getString(R.string.error_could_not_get_selected_item),
                broadcasts.first(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(states().isEmpty());
        assertEquals(-1, playlist.getCurrentIndex());

        // Cleared so the state and error checks below see only the second request.
        broadcasts.received.clear();
        playlist.getItem(2).uri = "http://localhost:8089/audio/broken.wav";
        send(service.getPlayAction(), 2);
        // A failing open still passes through Preparing before Stopped, and the error message
        // names the track's title.
        assertEquals(List.of("Preparing", "Stopped"), states());
        assertEquals(context.getString(R.string.error_playing_track, "Remote Track 1"),
                broadcasts.first(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadsPlayIntentLoadsTheScreensPlaylistWhenTheServiceHoldsAnother() throws Exception {
        // Starts the stub server used by the download below.
        TestSupport.stubServer();
        AppHost host = new AppHost(1000);
        AudioService player = host.service(AudioService.class);
        playlist.ownerClassName = Audio50661.class.getName();
        Audio50661_PlaylistManager.setCurrentPlaylist(playlist);
        // Saves the screen's playlist to a file and waits for the SAVED status, so the load intent
        // below has a file to read.
        host.app.startService(new Intent(Audio50661_PlaylistManager.getActionPrefix() + "action.SAVE", null, host.app, Audio50661_PlaylistManager.class)
                .putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", "Audio50661_playlist.json"));
        host.runUntil(() -> Audio50661_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        // The player now holds a radio playlist with a different id, so the play intent has to
        // bring in the screen's playlist.
        player.setPlaylist(new Playlist.PlaylistExpander("Radio241802/radio_playlist_8", "Radio").fromResources(context, R.array.Radio241802_track_files,
                R.array.Radio241802_track_titles, R.array.Radio241802_track_descriptions, R.array.Radio241802_track_types).build());

        // The play intent a screen hands the cache with a download (Audio50661, context group 11)
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 3)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id).putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(host.app, 1, Audio50661_PlaylistManager.createLoadIntent(host.app, "Audio50661_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache is given the play intent as a PendingIntent; the host then runs until the
        // player is playing.
        cache.startDownload(playlist.getUri(3), false, true, PendingIntent.getService(host.app, 2, play, PendingIntent.FLAG_IMMUTABLE));
        host.runUntil(() -> player.isPlaying());
        // The player ends on the saved screen playlist at index 3 and is not streaming.
        assertEquals("Audio50661/playlist_0", player.getPlaylist().id);
        assertEquals(3, player.getPlaylist().getCurrentIndex());
        assertFalse(player.isStreaming());
        host.stop();
    }
}
