/*
 * Starts FileDownloader as a Robolectric service with intents that name a source URL and a target
 * path, against a stub HTTP server whose files come from stubs/www, and checks the broadcasts it
 * sends and the files it leaves behind. setUp registers for the five broadcast actions before any
 * download starts, and each test waits with await for the broadcast that ends its run. The cases
 * cover a download into a folder, missing parameters, a rejected content type, a missing remote
 * file, keeping an existing file, and cancelling by URL and timestamp.
 */
package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.content.Intent;

import com.mivorio.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private Context context;
    private StubServer server;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.stubServer();
        broadcasts = new TestSupport.Broadcasts(context, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Creates a new service for each call and delivers the intent as start id 1; the returned
        // controller lets a test send more commands to the same instance.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /**
     * The target path may be a folder or a file path; the first test passes a folder.
     */
    private Intent download(String url, String toPath) {
        return new Intent(context, FileDownloader.class).putExtra(FileDownloader.FROM_URI_EXTRA, url)
                .putExtra(FileDownloader.TO_PATH_EXTRA, toPath);
    }

    @Test
    public void downloadsIntoAFolderWithProgress() throws Exception {
        File folder = context.getFilesDir();
        start(download(server.url("/audio/remote_track_1.wav"), folder.getPath()));
        // Given a folder, the file is named after the last URL segment, and the done broadcast
        // carries its absolute path.
        Intent done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        File file = new File(folder, "remote_track_1.wav");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.TO_PATH_EXTRA));
        assertNotNull(broadcasts.first(FileDownloader.BROADCAST_DOWNLOADING));
        Intent progress = broadcasts.first(FileDownloader.BROADCAST_PROGRESS);
        // The first progress broadcast already reports 8044 of 8044 bytes, the whole file.
        assertEquals(8044, progress.getLongExtra(FileDownloader.TOTAL_BYTES_EXTRA, 0));
        assertEquals(8044, progress.getLongExtra(FileDownloader.PROGRESS_BYTES_EXTRA, 0));
        // Compared byte for byte with the file the stub server served, read from a path relative
        // to the working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/audio/remote_track_1.wav").toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingTargetPathIsAnError() {
        // First a source URL only, then no extras at all; both give the invalid-parameters
        // message.
        start(new Intent(context, FileDownloader.class).putExtra(FileDownloader.FROM_URI_EXTRA, server.url("/audio/remote_track_1.wav")));
        Intent error = broadcasts.await(FileDownloader.BROADCAST_ERROR);
        assertEquals(context.getString(R.string.error_invalid_parameters), error.getStringExtra(FileDownloader.ERROR_MESSAGE_EXTRA));
        // Cleared so that the second await cannot match the first error.
        broadcasts.received.clear();
        start(new Intent(context, FileDownloader.class));
        error = broadcasts.await(FileDownloader.BROADCAST_ERROR);
        assertEquals(context.getString(R.string.error_invalid_parameters), error.getStringExtra(FileDownloader.ERROR_MESSAGE_EXTRA));
    }

    @Test
    public void unacceptableContentTypeLeavesNoFile() {
        File target = new File(context.getFilesDir(), "feed.xml");
        start(download(server.url("/feeds/podcast.xml"), target.getPath())
                .putStringArrayListExtra(FileDownloader.UNACCEPTABLE_MIME_TYPES_EXTRA, new ArrayList<>(Arrays.asList("text/html", "application/rss+xml"))));
        assertNotNull(broadcasts.await(FileDownloader.BROADCAST_ERROR));
        assertFalse(target.exists());
        // Neither the target nor its .part file remains, and no done broadcast was sent.
        assertFalse(new File(target.getPath() + ".part").exists());
        assertNull(broadcasts.first(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void missingRemoteFileIsAnError() {
        File target = new File(context.getFilesDir(), "gone.wav");
        start(download(server.url("/audio/gone.wav"), target.getPath()));
        assertNotNull(broadcasts.await(FileDownloader.BROADCAST_ERROR));
        assertFalse(target.exists());
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File target = new File(context.getFilesDir(), "kept.wav");
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        // With overwrite off, the existing file counts as downloaded: a done broadcast arrives
        // without a downloading one, and the three bytes stay unchanged.
        start(download(server.url("/audio/remote_track_1.wav"), target.getPath()).putExtra(FileDownloader.OVERWRITE_EXTRA, false));
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertNull(broadcasts.first(FileDownloader.BROADCAST_DOWNLOADING));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelStopsTheMatchingDownloadUnlessOlder() throws Exception {
        // A server of its own, stopped at the end so that the endless download ends too
        StubServer radio = new StubServer(0, new File("stubs/www")).start();
        String stream = radio.url(StubServer.STREAM_PATH);
        File target = new File(context.getFilesDir(), "stream.wav");
        // The download carries timestamp 2000, and cancels are compared against it.
        ServiceController<FileDownloader> controller = start(download(stream, target.getPath()).putExtra(FileDownloader.TIMESTAMP_EXTRA, 2000L));
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.FROM_URI_EXTRA, stream);
        // Timestamp 1500 is older than the download's 2000, so this cancel is ignored.
        controller.withIntent(new Intent(cancel).putExtra(FileDownloader.TIMESTAMP_EXTRA, 1500L)).startCommand(0, 2);
        // A copy of the base cancel with another URL and no timestamp; it matches nothing either,
        // so no CANCELLED has been sent when the next line checks.
        controller.withIntent(new Intent(cancel).putExtra(FileDownloader.FROM_URI_EXTRA, server.url("/other"))).startCommand(0, 3);
        assertNull(broadcasts.first(FileDownloader.BROADCAST_CANCELLED));
        // Same URL and 2500, newer than 2000, so this cancel applies.
        controller.withIntent(new Intent(cancel).putExtra(FileDownloader.TIMESTAMP_EXTRA, 2500L)).startCommand(0, 4);
        broadcasts.await(FileDownloader.BROADCAST_CANCELLED);
        radio.stop();
        // After the server stops a second CANCELLED arrives, no target file is left and no done
        // broadcast was sent.
        TestSupport.await(() -> broadcasts.received.stream().filter(i -> FileDownloader.BROADCAST_CANCELLED.equals(i.getAction())).count() == 2);
        assertFalse(target.exists());
        assertNull(broadcasts.first(FileDownloader.BROADCAST_DOWNLOADED));
        // A cancel with no extras at all stops whatever runs
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 5);
        // The count rises to three: one more CANCELLED for this bare cancel.
        TestSupport.await(() -> broadcasts.received.stream().filter(i -> FileDownloader.BROADCAST_CANCELLED.equals(i.getAction())).count() == 3);
    }
}
