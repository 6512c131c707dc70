/*
 * Holds an ordered list of audio items with a current index, and moves through it either in list
 * order or by a shuffled play order, under three repeat modes. PlaylistExpander fills its own list
 * from parallel string arrays, either directly or by downloading RSS feeds on a worker thread, and
 * build() then copies those items and settings into a new Playlist. PlaylistLoader turns a
 * Playlist into a JSON object, writes it to the app's private files folder, and later rebuilds a
 * playlist from such a file; load() must succeed before createPlaylist() is called. Both helpers
 * keep a state field that other threads can poll, and cancelling or failing changes that state.
 */
package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, shuffle and repeat modes, and the state of the
 * player that plays it. A screen builds it from its four track arrays through a PlaylistExpander;
 * a playlist manager saves and loads it through a PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** How the playlist is refreshed from its sources. */
    public enum UpdateMode {AUTOMATIC}

    /** Whether a move to another track was asked for, or follows the end of a track. */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    /**
     * Shared by every playlist and created lazily by prepareShuffle(), so it stays null until the
     * first shuffle or prepareShuffle() call.
     */
    private static Random random;

    /** Key of the playlist, "<audio folder>/<name>". */
    public String id;
    public String title;
    /** Folder of the app's assets that holds the asset tracks. */
    public String audioFolder;
    /** Class name of the screen that owns the playlist. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** Details carried through expanding and saving. */
    public String order, position, history, options, description, album, artist, artwork, imageUrl, author, link, siteUrl;

    /**
     * Set once by the constructor; PlaylistExpander.build() passes in its own copy, so further
     * expanding never changes a playlist that was already built.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; next() and previous() treat it as standing before the first step
     * of the play order.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: item indices, the current one first when shuffled. */
    private int[] shuffleOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // The folder is everything before the last slash, so "music/rock/live" gives "music/rock",
        // while a null id or an id without a slash gives "".
        this.audioFolder = id != null && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Refuses an index outside the list, except -1 for no current track. */
    public boolean setCurrentIndex(int index) {
        if (index != -1 && !isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps any row from looking current when there is no current track, even
        // though currentIndex is then -1 as well.
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns the first item that AudioItem.matches() accepts, or -1, so a later duplicate is
     * never found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, by its key, whatever copy it is. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same order, on the same current track. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        // A different class, id, length or current index ends the check before the items are
        // compared one by one, in order.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()
                || ((Playlist) other).currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // In shuffle mode, playOrder() may create a new shuffle order first, so comparing can
        // change either playlist's order when its stored one is missing or has the wrong length.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /** Makes the shuffle generator ready before shuffled lists are compared or made. */
    public static synchronized void prepareShuffle() {
        // Synchronized so that two threads calling at the same time still create only one
        // generator.
        if (random == null) {
            random = new Random();
        }
    }

    /** A new random play order that starts with the current track, so each track plays once. */
    public void shuffle() {
        prepareShuffle();
        // Starts from the identity order 0..n-1, then a Fisher-Yates pass swaps each position i,
        // working from the end, with a random j in [0, i].
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current index to the front: with order [2, 0, 1] and currentIndex 1, the order
        // becomes [1, 0, 2]. When currentIndex is -1, nothing matches and the random order is kept
        // as it is.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
        shuffleOrder = order;
    }

    /**
     * In SHUFFLE mode, returns the stored order and reshuffles when there is none or when the item
     * count has changed since it was made; otherwise returns a fresh identity order.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * The position of the current index within the order, or -1 when there is no current track or
     * the order does not contain it.
     */
    private int step(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end of a track ONE_TRACK stays on it; at
     * the end of the order ALL_TRACKS wraps around.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceType advance) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds the track only on an AUTOMATIC advance that has a valid current track;
        // a MANUAL next still moves on.
        if (advance == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        int step = step(order);
        // With no current track, step is -1 and step + 1 is 0, so the first track of the order
        // becomes current. With 3 items, order [0,1,2] and currentIndex 2, step is 2 and 3 is not
        // less than 3, so ALL_TRACKS wraps to 0 and the other modes return false.
        if (step + 1 < order.length) {
            currentIndex = order[step + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track of the play order; from the first, ALL_TRACKS wraps to the last.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        // A current index outside the order gives step -1, which selects the first track of the
        // order rather than the last; at step 0, ALL_TRACKS wraps to order[length - 1] and the
        // other modes return false.
        int step = step(order);
        if (step > 0) {
            currentIndex = order[step - 1];
        } else if (step == -1) {
            currentIndex = order[0];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /** True when the list has a feed entry, which only expanding through a manager resolves. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Walks only as far as the shorter of the two arrays, and a FEED entry with an empty file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from track arrays. fromResources() takes the tracks as they are; expand(),
     * for a worker thread, replaces each feed entry with the episodes of its RSS feed.
     */
    public static class PlaylistExpander {
        /**
         * expand() moves PENDING to RUNNING, and then to FINISHED or FAILED unless cancel() has
         * already set CANCELLED; fromResources() goes straight to FINISHED.
         */
        private enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public String id;
        public String title;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public UpdateMode updateMode;
        public String order, position, history, options, description, album, artist, artwork, imageUrl, author, link, siteUrl;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loops in expand() and
         * readFeed(), which stop at their next check.
         */
        private volatile State state = State.PENDING;

        /**
         * Leaves id and title null, so the playlist it builds has no id and an empty audio folder.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The titles, descriptions and types arrays must be at least as long as files; each
            // index makes one item, whose type comes from fromName().
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Type.fromName(types[i]), files[i], titles[i], descriptions[i]));
            }
            state = State.FINISHED;
            return this;
        }

        /**
         * Items are appended to any the expander already holds, so calling this after
         * fromResources() adds to that list.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                // State is checked on each round so a cancel stops before the next entry; a feed
                // entry adds its episodes at that point, which keeps the array order.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    if (type == AudioItem.Type.FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
                // Only RUNNING becomes FINISHED, so a cancel during the loop leaves CANCELLED and
                // build() returns null.
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
            return this;
        }

        /** Adds each RSS item that has an enclosure as a remote track. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Fifteen-second limits on connecting and on each read mean a stalled server ends in
            // an IOException instead of blocking the worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                String episodeTitle = null, episodeDescription = null, enclosure = null;
                boolean inItem = false;
                // The state check also lets cancel() stop partway through a long feed.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING; event = parser.next()) {
                    // getName() is null for text and document events, so those events fail every
                    // name test below.
                    String name = parser.getName();
                    // Each new item clears the three values so nothing carries over from the
                    // previous item; a title or description outside an item, such as the channel's
                    // own, is skipped because inItem is false.
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        episodeTitle = episodeDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                        // nextText() reads up to the matching end tag, so the loop's next()
                        // carries on after the title.
                        episodeTitle = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                        episodeDescription = parser.nextText().trim();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (enclosure != null) {
                            items.add(new AudioItem(AudioItem.Type.REMOTE, enclosure, episodeTitle, episodeDescription));
                        }
                    }
                }
            } finally {
                // Runs even when parsing throws, after the try-with-resources has closed the
                // stream.
                connection.disconnect();
            }
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, using whatever items it holds so far.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            // The list is copied so that the expander's list and the playlist's list stay
            // separate.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.updateMode = updateMode;
            playlist.order = order;
            playlist.position = position;
            playlist.history = history;
            playlist.options = options;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.siteUrl = siteUrl;
            // The new playlist has no current track yet, so its shuffle order is entirely random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile so that other threads can poll the progress of load and save.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // getFileStreamPath resolves the name in the app's private files folder, the same
            // place save() writes to.
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            try {
                // The whole file is read at once as UTF-8 text; a file that is not a single JSON
                // object fails here and is reported as an IOException with the JSON error as its
                // cause.
                json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }

        /**
         * Needs a successful load() first, since it reads the JSON that load() kept.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                JSONArray list = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.getJSONObject(i);
                    // type, uri, shuffleMode, repeatMode, playerState and currentIndex are
                    // required: a missing one throws JSONException and an unknown enum name makes
                    // valueOf throw IllegalArgumentException, and both become an IOException
                    // below. Any other key that is absent reads as null.
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(entry.getString("type")), entry.getString("uri"),
                            entry.optString("title", null), entry.optString("description", null));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
                // Restores the saved folder, replacing the one the constructor derived from the
                // id.
                loaded.audioFolder = json.optString("audioFolder", "");
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Optional because toJson() leaves it out when updateMode is null.
                loaded.updateMode = json.has("updateMode") ? UpdateMode.valueOf(json.getString("updateMode")) : null;
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                loaded.currentIndex = json.getInt("currentIndex");
                // Absent when the saved playlist had no shuffle order; the field then stays null
                // and playOrder() makes a new order when it needs one.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder[i] = order.getInt(i);
                    }
                }
                loaded.order = json.optString("order", null);
                loaded.position = json.optString("position", null);
                loaded.history = json.optString("history", null);
                loaded.options = json.optString("options", null);
                loaded.description = json.optString("description", null);
                loaded.album = json.optString("album", null);
                loaded.artist = json.optString("artist", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.link = json.optString("link", null);
                loaded.siteUrl = json.optString("siteUrl", null);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Needs the constructor that takes a playlist. The JSON is written to "<name>.part" and
         * then renamed over the target, so the target is replaced only after a complete write; if
         * the rename fails, the partial file is deleted.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            File part = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (!part.renameTo(file)) {
                part.delete();
                state = LoadState.FAILED;
                throw new IOException("Unable to write " + file);
            }
            state = LoadState.FINISHED;
        }

        /**
         * Optional fields use putOpt, which skips null values, so those keys are absent and read
         * back as null; the mode names, playerState and currentIndex are always written.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).putOpt("title", item.title)
                        .putOpt("description", item.description).putOpt("artist", item.artist)
                        .putOpt("album", item.album).putOpt("year", item.year));
            }
            JSONObject json = new JSONObject().put("items", items).putOpt("id", playlist.id).putOpt("title", playlist.title)
                    .put("audioFolder", playlist.audioFolder).putOpt("ownerClassName", playlist.ownerClassName)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex)
                    .putOpt("updateMode", playlist.updateMode != null ? playlist.updateMode.name() : null)
                    .putOpt("order", playlist.order).putOpt("position", playlist.position).putOpt("history", playlist.history)
                    .putOpt("options", playlist.options).putOpt("description", playlist.description)
                    .putOpt("album", playlist.album).putOpt("artist", playlist.artist).putOpt("artwork", playlist.artwork)
                    .putOpt("imageUrl", playlist.imageUrl).putOpt("author", playlist.author).putOpt("link", playlist.link)
                    .putOpt("siteUrl", playlist.siteUrl);
            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.shuffleOrder) {
                    order.put(index);
                }
                json.put("shuffleOrder", order);
            }
            return json;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
