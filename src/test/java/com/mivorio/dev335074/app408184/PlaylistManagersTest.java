/*
 * Runs save, load, stale-file and expand scenarios against each of four playlist manager services,
 * starting them with action intents as the screens do. A Manager row holds what differs between
 * them: the service class, the prefix that begins its action and broadcast names, and its static
 * accessors for the held playlist and the status. request registers for the manager's five
 * broadcasts, starts a new service instance with the action and waits for the expected broadcast.
 * The test then reads the held playlist and status through the row's accessors. Files go to the
 * app's files directory and are deleted at the end of each loop pass, so the next manager starts
 * without them.
 */
package com.mivorio.dev335074.app408184;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Load, save and expand through each screen's playlist manager, as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Each extra key is this string plus a suffix such as FILENAME, and the same keys serve all
     * four managers.
     */
    private static final String EXTRA = "com.mivorio.dev335074.app408184.PlaylistManager.extra.";

    /** What differs between the four managers. */
    private static final class Manager {
        final Class<? extends Service> type;
        /**
         * Begins every action and broadcast name, as in prefix + "action.SAVE" or prefix +
         * "broadcast.PLAYLIST_SAVED".
         */
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * Reads the manager's stored status through the context, for example SAVED after a save.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends Service> type, String prefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
        }
    }

    /**
     * For Audio50663 the prefix comes from getPrefsName; the other three expose a prefix getter.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio50661_PlaylistManager.class, Audio50661_PlaylistManager.getActionPrefix(),
                    Audio50661_PlaylistManager::setCurrentPlaylist, Audio50661_PlaylistManager::getCurrentPlaylist, Audio50661_PlaylistManager::getStatus),
            new Manager(Audio50663_PlaylistManager.class, Audio50663_PlaylistManager.getPrefsName(),
                    Audio50663_PlaylistManager::setPlaylist, Audio50663_PlaylistManager::getPlaylist, Audio50663_PlaylistManager::getStatus),
            new Manager(Audio50664_PlaylistManager.class, Audio50664_PlaylistManager.getActionPrefix(),
                    Audio50664_PlaylistManager::setSharedPlaylist, Audio50664_PlaylistManager::getSharedPlaylist, Audio50664_PlaylistManager::readStatus),
            new Manager(Radio241802_PlaylistManager.class, Radio241802_PlaylistManager.getPrefix(),
                    Radio241802_PlaylistManager::setCurrentPlaylist, Radio241802_PlaylistManager::getCurrentPlaylist, Radio241802_PlaylistManager::readStatus),
    };

    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.stubServer();
    }

    /**
     * A new Audio50661 playlist with non-default shuffle, repeat, current index 2 and Paused
     * state, so that a round trip shows each of them survives.
     */
    private Playlist audio50661Playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio50661/playlist_0";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = "com.mivorio.dev335074.app408184.Audio50661";
        Playlist playlist = expander.fromResources(context, R.array.Audio50661_track_files, R.array.Audio50661_track_titles,
                R.array.Audio50661_track_descriptions, R.array.Audio50661_track_types).build();
        playlist.setCurrentIndex(2);
        playlist.playerState = AudioService.State.Paused;
        return playlist;
    }

    private TestSupport.Broadcasts request(Manager manager, String action, Intent extras, String broadcast) {
        // Registered before the service starts, so a broadcast sent during startCommand is not
        // missed.
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(context, manager.prefix + "broadcast.PLAYLIST_LOADED",
                manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", manager.prefix + "broadcast.PLAYLIST_SAVED",
                manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.ERROR");
        Intent intent = new Intent(manager.prefix + "action." + action, null, context, manager.type).putExtras(extras);
        // Each request builds a new service instance.
        Robolectric.buildService(manager.type, intent).create().startCommand(0, 1);
        broadcasts.await(manager.prefix + "broadcast." + broadcast);
        return broadcasts;
    }

    @Test
    public void saveThenLoadRoundTripsThePlaylist() {
        for (Manager manager : MANAGERS) {
            Playlist saved = audio50661Playlist();
            manager.setPlaylist.accept(saved);
            request(manager, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list.json"), "PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));
            // Clears the held playlist, so the playlist checked next has to come from the file.
            manager.setPlaylist.accept(null);

            Intent loaded = request(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json"), "PLAYLIST_LOADED")
                    .first(manager.prefix + "broadcast.PLAYLIST_LOADED");
            assertEquals("Audio50661/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // A successful load sets the status to FRESH in place of SAVED.
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(context));
            Playlist playlist = manager.getPlaylist.get();
            // A new object, yet equal in items and order to the saved one.
            assertNotSame(saved, playlist);
            assertTrue(playlist.isEqualTo(saved));
            assertTrue(playlist.hasSameOrder(saved));
            assertEquals(2, playlist.getCurrentIndex());
            assertEquals("Audio50661", playlist.audioFolder);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            assertEquals(AudioService.State.Paused, playlist.playerState);
            // Index 2 of the Audio50661 tracks is Remote Track 1.
            assertEquals("Remote Track 1", playlist.getCurrentItem().title);
            // delete returning true also shows that the save wrote a file under this name in the
            // files directory.
            assertTrue(context.getFileStreamPath("list.json").delete());
        }
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() {
        for (Manager manager : MANAGERS) {
            manager.setPlaylist.accept(audio50661Playlist());
            request(manager, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "old.json"), "PLAYLIST_SAVED");
            File file = context.getFileStreamPath("old.json");
            // Backdated two days (172,800,000 ms) while the load below allows at most one day
            // (86,400,000 ms), so the status extra reads STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            Intent notLoaded = request(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "old.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), "PLAYLIST_NOT_LOADED").first(manager.prefix + "broadcast.PLAYLIST_NOT_LOADED");
            assertEquals(PlaylistStatus.STALE.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));

            // A file that was never saved gives PLAYLIST_NOT_LOADED and the NOT_FOUND status.
            request(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"), "PLAYLIST_NOT_LOADED");
            assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(context));
            file.delete();
        }
    }

    @Test
    public void expandingReplacesTheFeedWithItsEpisodesAndSaves() {
        for (Manager manager : MANAGERS) {
            manager.setPlaylist.accept(new Playlist.PlaylistExpander("Audio50663/playlist_1", "Podcast").fromResources(context,
                    R.array.Audio50663_track_files, R.array.Audio50663_track_titles, R.array.Audio50663_track_descriptions,
                    R.array.Audio50663_track_types).build());
            // With SAVE_AFTER_EXPANDING the test waits for PLAYLIST_SAVED rather than
            // PLAYLIST_EXPANDED, and afterwards the status is SAVED.
            request(manager, "EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio50663_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio50663_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio50663_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio50663_track_types)
                    .putExtra(EXTRA + "FILENAME", "podcast.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");
            Playlist expanded = manager.getPlaylist.get();
            // Three items: the local tone_e.wav at 0, then episodes, the last of them a
            // downloadable remote item with a description.
            assertEquals(3, expanded.size());
            assertEquals("tone_e.wav", expanded.getUri(0));
            assertEquals("Episode 1", expanded.getItem(1).title);
            assertEquals("http://localhost:8089/audio/episode_2.wav", expanded.getUri(2));
            assertTrue(expanded.getItem(2).isDownloadable());
            assertNotNull(expanded.getItem(2).description);
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));
            assertTrue(context.getFileStreamPath("podcast.json").delete());
        }
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansion() {
        // Only the first manager is tried here.
        Manager manager = MANAGERS[0];
        Playlist before = audio50661Playlist();
        manager.setPlaylist.accept(before);
        // The track types array is Audio50663's while the files, titles and descriptions are
        // Audio50661's, and no filename is given; the request must end in the ERROR broadcast.
        Intent error = request(manager, "EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio50661_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio50661_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio50661_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio50663_track_types), "ERROR").first(manager.prefix + "broadcast.ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        // The failed expansion leaves the held playlist equal to the one set before it.
        assertEquals(before, manager.getPlaylist.get());
    }
}
