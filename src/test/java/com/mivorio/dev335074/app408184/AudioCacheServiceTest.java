package com.mivorio.dev335074.app408184;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's actions and broadcasts; the constants below append names to get
     * the exact strings it uses.
     */
    private static final String ACTION = "com.mivorio.dev335074.app408184.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev335074.app408184.AudioCache.broadcast.";
    private static final String DOWNLOADED = BROADCAST + "DOWNLOADED";
    private static final String ALREADY_IN_CACHE = BROADCAST + "ALREADY_IN_CACHE";
    private static final String DELETED = BROADCAST + "DELETED";
    private static final String ERROR = BROADCAST + "ERROR";
    private static final String LOADED = BROADCAST + "LOADED";
    private static final String SAVED = BROADCAST + "SAVED";
    /**
     * The extra naming the cache file a broadcast is about.
     */
    private static final String FILENAME = AudioCacheLoader.FILENAME_EXTRA;
    /**
     * A path on the server; the same path under stubs/www holds the bytes a download must
     * reproduce.
     */
    private static final String TRACK = "/audio/remote_track_1.wav";

    private Application app;
    private StubServer server;
    private TestSupport.Broadcasts broadcasts;
    /** Started services not run yet, and the one instance of each service class that ran. */
    private final List<Intent> started = new ArrayList<>();
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Every cache service built directly, so tearDown can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();
    /**
     * Grows with each start so every start command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.stubServer();
        // Registered before any service exists so that no broadcast is missed, including the
        // loader's not-found and the updater's saved actions.
        broadcasts = new TestSupport.Broadcasts(app, DOWNLOADED, ALREADY_IN_CACHE, DELETED, ERROR, LOADED, SAVED,
                AudioCacheLoader.BROADCAST_FILE_NOT_FOUND, AudioCacheUpdater.BROADCAST_SAVED);
        // The registry is static, so maps of earlier tests are still there: a new process has none
        for (String file : new String[] {"audio_cache.dat", "X_cache.dat", "other_cache.dat"}) {
            AudioCacheService.registerCacheMap(file, null);
        }
    }

    @After
    public void tearDown() {
        // Their receivers would otherwise answer the next test's broadcasts
        cacheServices.forEach(ServiceController::destroy);
    }

    private ServiceController<AudioCacheService> cacheService(Intent intent) {
        // Created but not started; a caller starts it with an intent when it needs one.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        cacheServices.add(controller);
        return controller;
    }

    /** The service as a screen gets it from its binder. */
    private AudioCacheService bind() {
        // onBind returns a ServiceBinder whose serviceRef leads back to the service, so tests call
        // its methods directly as bound clients do; with a null intent no start command runs.
        return (AudioCacheService) ((ServiceBinder<?>) cacheService(null).get().onBind(new Intent())).serviceRef.get();
    }

    /** Runs the started services of the given classes (all when none is given), one instance per class like the system. */
    @SuppressWarnings("unchecked")
    private void run(Class<?>... classes) {
        // Queued starts are moved into started first, so a start for a class not asked for now
        // stays for a later call instead of being lost.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        for (Iterator<Intent> it = started.iterator(); it.hasNext(); ) {
            Intent intent = it.next();
            String name = intent.getComponent().getClassName();
            if (classes.length == 0 || Arrays.stream(classes).anyMatch(c -> c.getName().equals(name))) {
                it.remove();
                // computeIfAbsent keeps one controller per class name, so a second start reaches
                // the same instance, as on a device; an unknown class fails the test.
                ServiceController<?> controller = running.computeIfAbsent(name, n -> {
                    try {
                        return Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                });
                // The first start run by this helper gets id 1.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private void await(BooleanSupplier condition, Class<?>... classes) {
        // Services are run on every poll because running one can start others the condition waits
        // on.
        TestSupport.await(() -> {
            run(classes);
            return condition.getAsBoolean();
        });
    }

    private Intent awaitBroadcast(String action) {
        // Returns the first matching broadcast, so tests clear the list between phases when a
        // later one matters.
        await(() -> broadcasts.first(action) != null);
        return broadcasts.first(action);
    }

    /** True once a broadcast of the action came for the cache file. */
    private boolean got(String action, String file) {
        return broadcasts.received.stream().anyMatch(i -> action.equals(i.getAction()) && file.equals(i.getStringExtra(FILENAME)));
    }

    private void select(AudioCacheService service, String file, String outcome) {
        // The outcome passed in is LOADED when the file exists and the loader's not-found action
        // when it doesn't.
        service.selectFile(file);
        await(() -> got(outcome, file));
    }

    private static String fields(CacheItem item) {
        // Joins the compared fields into one string so two items can be compared in one assertion.
        return item.downloaded + " " + item.fileName + " " + item.status + " " + item.progress + " " + item.alternatePath;
    }

    @Test
    public void downloadIntentFillsTheCacheUnderAProgressNotification() throws Exception {
        String url = server.url(TRACK);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification[] progress = new Notification[1];
        // The DOWNLOAD intent names the source URL, with AUTOPLAY set to false.
        ServiceController<AudioCacheService> controller = cacheService(new Intent(ACTION + "DOWNLOAD")
                .putExtra(FileDownloader.FROM_URI_EXTRA, url).putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY", false));
        // Registered after the service's own receiver, so it sees the notification as progress left it
        BroadcastReceiver progressWatcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            }
        };
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progressWatcher, filter);
        // Running the start command puts the service in the foreground under the download
        // notification at once.
        AudioCacheService service = controller.startCommand(0, 1).get();
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        Intent done = awaitBroadcast(DOWNLOADED);
        // Unregistered once DOWNLOADED arrives, so progress[0] holds the notification as the last
        // progress update left it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressWatcher);
        CacheItem item = service.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(service.getItemPath(url), done.getStringExtra(FileDownloader.TO_PATH_EXTRA));
        // The cached file must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www" + TRACK).toPath()), Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        // Progress equal to its maximum shows that the last update came at the end of the file.
        assertEquals(8044, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(8044, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // When the download ends the service leaves the foreground and its notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentOnceTheFileIsThere() {
        AudioCacheService service = bind();
        String url = server.url(TRACK);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(url, false, true, play));
        // The play intent must not be sent before the download ends; afterwards it must have been
        // sent exactly once, which counting checks.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        awaitBroadcast(DOWNLOADED);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
        assertTrue(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void cachedUrlIsDownloadedAgainOnlyWhenItsFileIsGoneOrToBeOverwritten() throws Exception {
        AudioCacheService service = bind();
        String url = server.url(TRACK);
        service.downloadDefault(url);
        awaitBroadcast(DOWNLOADED);
        // Cleared so the next awaitBroadcast can't return this first DOWNLOADED.
        broadcasts.received.clear();

        // A request for a cached URL whose file is present starts nothing: it answers
        // ALREADY_IN_CACHE with the path, leaves the item READY and starts no other service.
        assertTrue(service.downloadDefault(url));
        assertEquals(service.getItemPath(url), awaitBroadcast(ALREADY_IN_CACHE).getStringExtra(FileDownloader.TO_PATH_EXTRA));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With the file removed the record alone doesn't count, so a new download runs and the
        // item ends DOWNLOADED.
        assertTrue(new File(service.getItemPath(url)).delete());
        service.downloadDefault(url);
        awaitBroadcast(DOWNLOADED);
        assertTrue(new File(service.getItemPath(url)).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);

        // The file is corrupted first, so only an overwriting download can bring back the served
        // bytes.
        Files.write(new File(service.getItemPath(url)).toPath(), new byte[] {1, 2, 3});
        broadcasts.received.clear();
        assertTrue(service.startDownload(url, true, false, null));
        awaitBroadcast(DOWNLOADED);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www" + TRACK).toPath()), Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        // A server of its own, stopped at the end so that the endless download ends too
        StubServer radio = new StubServer(0, new File("stubs/www")).start();
        // STREAM_PATH never ends, so the download stays DOWNLOADING until it is cancelled.
        String url = radio.url(StubServer.STREAM_PATH);
        TestSupport.Broadcasts cancelled = new TestSupport.Broadcasts(app, FileDownloader.BROADCAST_CANCELLED);
        AudioCacheService service = bind();
        service.downloadDefault(url);
        await(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);
        // Cancelling marks the item CANCELLED and not cached, and ends the foreground.
        service.cancelDownload(url);
        await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        radio.stop();
        // Once the downloader's own download has ended too, the item is still CANCELLED
        await(() -> cancelled.received.size() == 2);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
    }

    @Test
    public void deleteIntentRemovesTheFileAndLeavesTheItemReady() {
        ServiceController<AudioCacheService> controller = cacheService(null);
        AudioCacheService service = controller.get();
        String url = server.url(TRACK);
        service.downloadDefault(url);
        awaitBroadcast(DOWNLOADED);
        File file = new File(service.getItemPath(url));

        // The DELETE intent reaches the same instance that downloaded, and the deleted path comes
        // back in TO_PATH_EXTRA.
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(FileDownloader.FROM_URI_EXTRA, url)).startCommand(0, 2);
        assertEquals(file.getPath(), awaitBroadcast(DELETED).getStringExtra(FileDownloader.TO_PATH_EXTRA));
        assertFalse(file.exists());
        // The record stays, READY and not downloaded, so only the file is gone.
        assertFalse(service.getItem(url).downloaded);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void cacheFilesOutliveTheServiceAndAreMergedOnce() {
        ServiceController<AudioCacheService> controller = cacheService(null);
        AudioCacheService first = controller.get();
        String older = "http://example.invalid/older.wav";
        String url = server.url(TRACK);
        // X_cache.dat doesn't exist yet; recording an item while it is current and then switching
        // to audio_cache.dat saves X_cache.dat with that one item.
        select(first, "X_cache.dat", AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
        first.setItemProgressAndStatus(older, 7, CacheItem.Status.PAUSED);
        select(first, "audio_cache.dat", AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
        await(() -> got(SAVED, "X_cache.dat"));
        // The end of a download saves the current file; SAVE_CACHE then saves it whatever changed
        first.downloadDefault(url);
        await(() -> got(SAVED, "audio_cache.dat"));
        // Progress 42 changes the item after the download's save, so only SAVE_CACHE can persist
        // it; saved captures the fields to compare after the reload.
        first.setItemProgress(url, 42);
        broadcasts.received.clear();
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 2);
        await(() -> got(SAVED, "audio_cache.dat"));
        String saved = fields(first.getItem(url));
        // Destroying the service and clearing both registry entries makes the second service read
        // the files from disk.
        controller.destroy();
        cacheServices.remove(controller);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("X_cache.dat", null);

        AudioCacheService second = bind();
        // The reloaded item matches field by field and its file still exists; older is absent
        // because it was saved only in X_cache.dat.
        select(second, "audio_cache.dat", LOADED);
        assertEquals(saved, fields(second.getItem(url)));
        assertTrue(new File(second.getItemPath(url)).exists());
        assertFalse(second.hasItem(older));

        // Merging X_cache.dat adds older with progress 7 and PAUSED, leaves the url item as it was
        // and deletes the file.
        second.mergeAndDelete("X_cache.dat");
        await(() -> got(LOADED, "X_cache.dat") && !app.getFileStreamPath("X_cache.dat").exists());
        assertEquals(7, second.getItem(older).progress);
        assertEquals(CacheItem.Status.PAUSED, second.getItem(older).status);
        assertEquals(saved, fields(second.getItem(url)));
        // A second merge finds no file and starts no service.
        second.mergeAndDelete("X_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void theFirstSelectedFileKeepsWhatWasGatheredBeforeIt() {
        AudioCacheService service = bind();
        String early = "http://example.invalid/early.wav";
        // An item recorded before any file is selected is kept when the first file, missing here,
        // is selected.
        service.setItemProgressAndStatus(early, 7, CacheItem.Status.PAUSED);
        select(service, "X_cache.dat", AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
        assertTrue(service.hasItem(early));
        assertEquals(7, service.getItem(early).progress);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() {
        AudioCacheService service = bind();
        String url = server.url(TRACK);
        select(service, "audio_cache.dat", AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
        service.downloadDefault(url);
        // Only the saver and loader are run until the switch completes, so the download is still
        // queued and ends with other_cache.dat current.
        service.selectFile("other_cache.dat");
        // The switch saves audio_cache.dat before the download ends
        await(() -> got(SAVED, "audio_cache.dat") && got(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND, "other_cache.dat"),
                AudioCacheSaver.class, AudioCacheLoader.class);

        // The updater records the finished download in audio_cache.dat by URL and path, while the
        // current file's map doesn't get the item.
        Intent downloaded = awaitBroadcast(DOWNLOADED);
        Intent updated = broadcasts.first(AudioCacheUpdater.BROADCAST_SAVED);
        assertEquals(url, updated.getStringExtra(AudioCacheUpdater.KEY_EXTRA));
        assertEquals(downloaded.getStringExtra(FileDownloader.TO_PATH_EXTRA), updated.getStringExtra("com.mivorio.dev335074.app408184.extra.PATH"));
        assertFalse(service.hasItem(url));

        // Clearing the registry entry forces a reload from disk, where the updater's record shows
        // the URL cached and DOWNLOADED.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        select(service, "audio_cache.dat", LOADED);
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void downloadWithoutUrlOrConnectionStartsNothing() {
        AudioCacheService service = bind();
        // An empty URL is refused at once.
        assertFalse(service.downloadDefault(""));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With the active network disconnected a valid URL is refused too, leaving no item, no
        // started service and no foreground notification.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String url = server.url(TRACK);
        assertFalse(service.downloadDefault(url));
        assertFalse(service.hasItem(url));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void failedDownloadEndsInErrorAndIsBroadcast() {
        AudioCacheService service = bind();
        // The server has no file at this path, so the download fails.
        String url = server.url("/audio/gone.wav");
        service.downloadDefault(url);
        assertNotNull(awaitBroadcast(ERROR));
        // The item stays but is marked ERROR and not cached, and the service leaves the
        // foreground.
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
