package com.mivorio.dev335074.app408184;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL. Past its size the least recently used item is
 * dropped, and its downloaded file deleted. The setters add an item for a URL they do not know.
 * The methods are synchronized, since the loader, saver and updater services use maps on their
 * worker threads.
 */
public class AudioCacheMap {
    /** Stands for "no map"; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told when the file of a dropped item was deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    public CacheListener statusListener;
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(getDirectory(), eldest.getValue().fileName);
                if (eldest.getValue().downloaded && file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /** The item of the URL, or an empty one when there is none. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /** True when the URL's download is complete; whether its file still exists is not checked. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /** The file the URL is downloaded to: its item's file name inside getDirectory. */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return getDirectory() + "/" + (item != null ? item.fileName : fileName(url));
    }

    public synchronized String getAlternatePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.alternatePath : "";
    }

    /** The folder of the downloaded files, under the app's files dir. */
    public String getDirectory() {
        return new File(MivorioApplication.context.getFilesDir(), "audio").getPath();
    }

    /** Sets the status and tells statusListener. */
    public synchronized void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    /** The URL's status; NONE when there is no item. */
    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /** A path in getDirectory that no download has used yet; it is not recorded here. */
    public String newAlternatePath(String url) {
        return getDirectory() + "/" + System.nanoTime() + "_" + fileName(url);
    }

    public synchronized void setAlternatePath(String url, String path) {
        item(url).alternatePath = path;
    }

    /** Puts every item of the other map into this one, in place of this one's item for the same URL. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Writes every item, in the order readFrom puts them back. */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.alternatePath);
        }
        out.flush();
    }

    /** Adds the items that writeTo wrote. */
    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.alternatePath = in.readUTF();
            items.put(url, item);
        }
    }

    /** The downloaded file of a URL, for a component that holds no map; null when there is none. */
    public static File cachedFile(String url) {
        File file = new File(EMPTY.getDirectory(), fileName(url));
        return file.isFile() ? file : null;
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            item.fileName = fileName(url);
            items.put(url, item);
        }
        return item;
    }

    /** The URL's file name with the hash of the whole URL before it, so that two URLs ending alike get two files. */
    private static String fileName(String url) {
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }
}
