/*
 * Downloads a URL into a file over HttpURLConnection. It checks the status and the content type,
 * streams the body into a sibling ".part" file while reporting progress to the callback, and
 * renames that file onto the target on success. The finally block deletes the ".part" file and
 * disconnects on every path; after a successful rename there is nothing left to delete.
 */
package com.mivorio.dev335074.app408184;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP download into a file. The body is written to a ".part" file beside the target and
 * renamed when complete, so a failed or cancelled download leaves no partial file behind.
 */
public final class Downloader {
    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * @return true to cancel the download
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    public static void download(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any non-2xx status fails, for example a 404 or a 304.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are stripped, so "audio/mpeg; charset=x" compares as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                    }
                }
            }
            long total = connection.getContentLengthLong();
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(total, 0));
            File folder = toFile.getAbsoluteFile().getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Unable to create " + folder);
            }
            boolean cancelled = false;
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long reported = 0;
                for (int read; !cancelled && (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Reports once at least getBufferSize() bytes have arrived since the last
                    // report; with 65536 and full 8192-byte reads, the first report comes at
                    // 65536.
                    if (done - reported >= callback.getBufferSize()) {
                        reported = done;
                        cancelled = callback.onProgress(done);
                    }
                }
                // A final report covers the tail, so the callback always sees the final byte count
                // unless it has cancelled.
                if (!cancelled && reported != done) {
                    cancelled = callback.onProgress(done);
                }
            }
            // A short body is detected only when the server sent a length.
            if (!cancelled && total > 0 && done < total) {
                throw new IOException("Download ended after " + done + " of " + total + " bytes: " + url);
            }
            // On cancel, the target is left untouched and no exception is thrown. The rename is
            // retried after deleting an existing target, in case an existing file made the first
            // rename fail.
            if (!cancelled && !partFile.renameTo(toFile)) {
                toFile.delete();
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to write " + toFile);
                }
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
