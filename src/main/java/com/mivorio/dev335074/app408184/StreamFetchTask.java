package com.mivorio.dev335074.app408184;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the listener figures of a Shoutcast stream from its server's stats page, /7.html, whose
 * body is "current,status,peak,max,unique,bitrate,song title".
 */
public class StreamFetchTask extends ActiveTask<String, ListenerStats> {
    /** The stats page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The stats page was not in the expected form. */
    static final int ERROR_FORMAT = -3;

    public interface TrackListener {
        /** The stats, or ListenerStats.empty() after a failure. */
        void onTrackInfo(ListenerStats stats);

        /** A stream whose stats could not be read, with a negative error type; sent before onTrackInfo. */
        void onPathUpdate(String path, int type);
    }

    private final TrackListener listener;
    private String uri;
    private int error;

    public StreamFetchTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        uri = uris[0];
        error = ERROR_FETCH;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer the stats page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String page;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, read);
                }
                page = body.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
            error = ERROR_FORMAT;
            int start = page.toLowerCase().indexOf("<body>");
            int end = page.toLowerCase().indexOf("</body>");
            String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return stats;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onPathUpdate(uri, error);
            stats = ListenerStats.empty();
        }
        listener.onTrackInfo(stats);
    }
}
