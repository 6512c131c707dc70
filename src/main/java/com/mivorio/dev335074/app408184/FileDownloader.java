package com.mivorio.dev335074.app408184;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file for each queued intent.
 * Intent parameters are as follows:
 * com.mivorio.dev335074.app408184.extra.FROM_URI (required): the URI to download
 * com.mivorio.dev335074.app408184.extra.TO_PATH (required): path to download to
 * com.mivorio.dev335074.app408184.extra.ACCEPT_HEADER: value to send with the Accept HTTP header
 * com.mivorio.dev335074.app408184.extra.UNACCEPTABLE_MIME_TYPES: mime types to cancel on in the content-type header
 * com.mivorio.dev335074.app408184.extra.OVERWRITE: whether or not to overwrite the file if it already exists
 *                                                 (default: true)
 * com.mivorio.dev335074.app408184.extra.TIMESTAMP: time the download was requested
 *
 * A cancel intent stops the current download when it has no from-URI, or when its from-URI
 * matches the current one and its timestamp is not older than the current one.
 * The extras of the intent are passed through and returned with all broadcasts, plus:
 * com.mivorio.dev335074.app408184.extra.FROM_URI: the from uri
 * com.mivorio.dev335074.app408184.extra.TO_PATH: the to path
 * com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE: the error message, if an error occurred
 *
 * All broadcasts include the from_uri parameter
 * com.mivorio.dev335074.app408184.FileDownloader.broadcast.DOWNLOADING: download has begun
 * com.mivorio.dev335074.app408184.FileDownloader.broadcast.ERROR: error occurred
 * com.mivorio.dev335074.app408184.FileDownloader.broadcast.DOWNLOADED: download complete
 * com.mivorio.dev335074.app408184.FileDownloader.broadcast.CANCELLED: download cancelled
 * com.mivorio.dev335074.app408184.FileDownloader.broadcast.PROGRESS: download progress; additional args:
 *     com.mivorio.dev335074.app408184.extra.PROGRESS_BYTES: the current completed byte count
 *     com.mivorio.dev335074.app408184.extra.TOTAL_BYTES: the estimated total byte count
 */
public
class FileDownloader extends IntentService {
    public static final String FROM_URI_EXTRA = "com.mivorio.dev335074.app408184.extra.FROM_URI";
    public static final String TO_PATH_EXTRA = "com.mivorio.dev335074.app408184.extra.TO_PATH";
    public static final String ACCEPT_HEADER_EXTRA = "com.mivorio.dev335074.app408184.extra.ACCEPT_HEADER";
    public static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.mivorio.dev335074.app408184.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String OVERWRITE_EXTRA = "com.mivorio.dev335074.app408184.extra.OVERWRITE";
    public static final String ERROR_MESSAGE_EXTRA = "com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE";
    public static final String PROGRESS_BYTES_EXTRA = "com.mivorio.dev335074.app408184.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES_EXTRA = "com.mivorio.dev335074.app408184.extra.TOTAL_BYTES";
    public static final String TIMESTAMP_EXTRA = "com.mivorio.dev335074.app408184.extra.TIMESTAMP";

    public static final String ACTION_CANCEL = "com.mivorio.dev335074.app408184.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev335074.app408184.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev335074.app408184.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev335074.app408184.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev335074.app408184.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev335074.app408184.FileDownloader.broadcast.PROGRESS";

    LocalBroadcastManager broadcastManager;
    /**
     * These fields are written from onStartCommand on the main thread and read by the worker
     * thread running onHandleIntent, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting the flags here lets a running download see the cancel through the listener when
        // the service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it reaches this queue only because every start does.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These are stored before the parameters are checked so that a cancel arriving during the
        // download can be compared against this request.
        fromUri = intent.getStringExtra(FROM_URI_EXTRA);
        timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0);
        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
        String acceptHeader = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
        boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, true);
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel during the download is reported as CANCELLED instead of DOWNLOADED, even if a
        // file was returned.
        if (cancelled) {
            sendCancelledBroadcast(this.fromUri, intent);
            return;
        }
        if (downloaded != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_DOWNLOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                localIntent.putExtras(intent.getExtras());
            }
            // These are put after the passed-through extras so they override them. TO_PATH is the
            // resolved file, which for a folder includes the guessed name.
            localIntent.putExtra(FROM_URI_EXTRA, fromUri);
            localIntent.putExtra(TO_PATH_EXTRA, downloaded.getAbsolutePath());
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String otherFrom = intent.getStringExtra(FROM_URI_EXTRA);
                    long otherTimestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0);
                    // A zero timestamp means none was sent, so the older check only applies when
                    // both are set. For example, with a current timestamp of 2000, a cancel
                    // stamped 1500 is ignored, while one stamped 0 or 2500 still cancels.
                    boolean older = otherTimestamp != 0 && timestamp != 0 && otherTimestamp < timestamp;
                    // A cancel with no from-URI stops whatever is running. An empty from-URI never
                    // matches, so it stops nothing.
                    if (otherFrom == null || (otherFrom.length() > 0 && otherFrom.equals(fromUri) && !older)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        sendCancelledBroadcast(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendErrorBroadcast(String from, String error, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra(FROM_URI_EXTRA, from);
        localIntent.putExtra(ERROR_MESSAGE_EXTRA, error);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendCancelledBroadcast(String from, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra(FROM_URI_EXTRA, from);
        broadcastManager.sendBroadcast(localIntent);
    }

    final class ProgressListener implements Downloader.DownloadCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressListener(String downloadUrl, Intent intent) {
            fromUri = downloadUrl;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total, but never below 2 MiB. A 100 MB total gives 5 MB,
            // while a 10 MB or unknown (0) total gives 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PROGRESS);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    localIntent.putExtras(intent.getExtras());
                }
                localIntent.putExtra(FROM_URI_EXTRA, fromUri);
                localIntent.putExtra(PROGRESS_BYTES_EXTRA, progressBytes);
                localIntent.putExtra(TOTAL_BYTES_EXTRA, totalBytes);
                broadcastManager.sendBroadcast(localIntent);
            }
            return cancelled;
        }
    }

    ProgressListener progressListener;

    /**
     * Download to the given filename or uri path.
     *
     * @param downloadUrl Url to download
     * @param toPath If an existing folder, a filename will be generated. Otherwise, it must
     *               be a valid file name for the device
     * @param unacceptableMimeTypes Mime types to cancel on when the Content-Type response header is set
     * @param overwrite Whether or not to overwrite an already existing file
     * @param intent The intent that started the download: its extras are sent back with broadcasts
     * @return File downloaded, or null if none
     */
    private File downloadFile(String downloadUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File toFile;
        if (downloadUrl == null || toPath == null) {
            return null;
        }
        toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // When the target is an existing folder, the file name is guessed from the URL.
            String guessFileName = URLUtil.guessFileName(downloadUrl, null, null);
            if (guessFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, guessFileName);
        }
        // An existing file that may not be overwritten is returned as if downloaded, so the caller
        // still sends DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            try {
                if (wifiLock != null) {
                    // With reference counting off, the single release in the finally block frees
                    // the lock however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toPathName = toFile.getAbsolutePath();
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_DOWNLOADING);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    localIntent.putExtras(intent.getExtras());
                }
                // The passed-through extras come first so these values win. TO_PATH here is the
                // resolved file path, not the requested folder.
                localIntent.putExtra(FROM_URI_EXTRA, downloadUrl);
                localIntent.putExtra(TO_PATH_EXTRA, toPathName);
                broadcastManager.sendBroadcast(localIntent);

                // The listener is kept in a field so that onDestroy and a cancel intent can set
                // its cancelled flag while the download runs.
                progressListener = new ProgressListener(downloadUrl, new Intent(intent));
                Downloader.download(downloadUrl, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException error) {
                error.printStackTrace();
                sendErrorBroadcast(downloadUrl, error.getMessage(), intent);
                return null;
            }
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

}
