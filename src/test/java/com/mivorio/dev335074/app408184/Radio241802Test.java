/*
 * Drives the live-stream screen through ScreenHarness, which launches it with Robolectric and sets
 * up an app host and its audio service before each test. The same service object outlives each
 * activity, so playback state carries across relaunches. Requests to port 8089 go to the shared
 * StubServer, whose endless /stream and stats page the screen plays and reads. The tests cover the
 * playback buttons, the options menu (share, and modes kept in preferences) and a row's context
 * menu, whose entries are picked by group id.
 */
package com.mivorio.dev335074.app408184;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radio241802, the live-stream screen, as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Radio241802Test extends ScreenHarness<Radio241802> {
    public Radio241802Test() {
        // The harness builds this activity class anew on each launch.
        super(Radio241802.class);
    }

    @Test
    public void playsItsLiveStreamAndStopsWithItsStopButtonAndTheOptionsMenu() {
        launch(new Intent());
        assertEquals("Radio", screen.getSupportActionBar().getTitle().toString());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Stub Radio", text(row(0), R.id.row_title));
        assertEquals("The stub server's live stream", text(row(0), R.id.row_description));
        // Playback of the only row starts without a tap, so the test waits on the service's state.
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(3, audio.playerType);
        assertEquals("Stub Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // A fresh launch leaves the paused stream alone
        controller.pause().stop().destroy();
        launch(new Intent());
        host.run();
        // The pause holds because it lives in the harness's audio service, not in the destroyed
        // activity.
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stop clears the track title and resets the elapsed time to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // From stopped, a tap on the row starts the stream again.
        row(0).performClick();
        host.runUntil(() -> audio.isPlaying());
        assertEquals("Stub Radio", text(R.id.track_title));
        // option() calls onOptionsItemSelected directly with a RoboMenuItem, so it does not depend
        // on the item being shown.
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void optionsMenuSharesTheStreamAndKeepsTheModesWithNoRefreshForAFixedList() {
        launch(new Intent());
        host.runUntil(() -> audio.isPlaying());
        // With a fixed list, the menu has no refresh item at all, rather than a hidden one.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        option(R.id.share);
        // The share text is the station title plus its 8089 stream URL, the port the harness's
        // proxy selector sends to the stub server.
        assertEquals("Listening to Stub Radio http://localhost:8089/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        // Going to the current track shows the no-current-track toast, even while the stream
        // plays.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // Both modes are stored by enum name, under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences(Audio50661.PREFS_NAME, Activity.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // A tap on an indicator moves its mode on from the one set
        View shuffle = new View(screen);
        shuffle.setId(R.id.indicator_shuffle);
        // onClick is called directly, so a bare View with the indicator's id is enough.
        screen.onClick(shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        View repeat = new View(screen);
        repeat.setId(R.id.indicator_repeat);
        screen.onClick(repeat);
        // Repeat moves from ALL_TRACKS to OFF, and then to ONE_TRACK.
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        screen.onClick(repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void contextMenuShowsTheStreamsListenerStatsFromTheStubServerSharesAndPlays() throws IOException {
        // Launched as from the notification, the screen leaves the stream stopped.
        launch(new Intent().putExtra("fromNotification", true));
        assertTrue(audio.isStopped());
        // The sound-request groups 1 to 3, and groups 11 and 12, are absent from a stream's menu.
        for (int group : new int[] {1, 2, 3, 11, 12}) {
            assertNull("entry of group " + group, entry(0, group));
        }
        contextMenu(0, 6);
        // The info dialog only shows once its stats have been read from the stub server, so the
        // test waits for it.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Stub Radio\n\nStub Radio - Test Tone", text(info, R.id.title_text));
        String[] stats = text(info, R.id.shoutcast_text).split("\n");
        // The expected figure is read from the server at check time, because its listener list
        // counts the connections it is serving now.
        int listeners = TestSupport.stubServer().getCurrentListeners();
        assertEquals(screen.getString(R.string.metadata_status_online), stats[0]);
        assertEquals(screen.getString(R.string.metadata_current_listeners, listeners, listeners), stats[1]);
        // 32 is the stub's maximum, and 64 is its bitrate: 8000 bytes a second times 8 bits,
        // divided by 1000.
        assertEquals(screen.getString(R.string.metadata_max_listeners, 32), stats[3]);
        assertEquals(screen.getString(R.string.metadata_bitrate, 64), stats[4]);
        assertEquals("The stub server's live stream", text(info, R.id.description_text));

        contextMenu(0, 4);
        assertEquals("Listening to Stub Radio http://localhost:8089/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Groups 14 to 17 play, pause, resume and stop, each checked against the service's state.
        contextMenu(0, 14);
        host.runUntil(() -> audio.isPlaying());
        contextMenu(0, 16);
        assertTrue(audio.isPaused());
        contextMenu(0, 15);
        host.runUntil(() -> audio.isPlaying());
        contextMenu(0, 17);
        assertTrue(audio.isStopped());
    }
}
