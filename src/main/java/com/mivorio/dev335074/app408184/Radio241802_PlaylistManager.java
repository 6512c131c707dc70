/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The three actions share the static currentPlaylist. A
 * successful load or expand replaces it, and expand and save read it, so a load (or
 * setCurrentPlaylist) must come first or they end in ERROR_EXPANDING or ERROR_SAVING. Progress is
 * kept as a PlaylistStatus, both in a volatile field and in private SharedPreferences that the
 * static helpers read from other components. A cancel intent is handled on the main thread in
 * onStartCommand. It sets a flag and marks the current loader and expander cancelled, and the
 * worker checks these after loading or expanding and reports a CANCELLED_ status.
 */
package com.mivorio.dev335074.app408184;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio241802_PlaylistManager extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Last playlist loaded, expanded or set through setCurrentPlaylist; being static, it outlives
     * one service instance, and it is what ACTION_EXPAND and ACTION_SAVE work on.
     */
    private static Playlist currentPlaylist = null;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app408184.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app408184.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev335074.app408184.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file holding the persisted status under PREFS_STATUS, stored as a PlaylistStatus
     * constant name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read on the worker, hence volatile. Nothing
     * in this class clears it, so after one cancel, later loads on the same instance end as
     * CANCELLED_LOADING and expands of an existing playlist as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each expand and kept after it finishes, so cancel handling, onDestroy and the
     * load cancel check can see one left from an earlier request.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by every load and save and kept afterwards, with the same carry-over as the
     * expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is updated before persisting, and broadcastError reads the field, so an error
     * broadcast sent after this call carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    /**
     * commit writes synchronously, so by the time setStatus returns, readStatus in other
     * components already sees the value.
     */
    private void putStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string goes back through valueOf,
     * which throws IllegalArgumentException if it is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREFS_STATUS)) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts here because an expand can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the freshness check in loadPlaylist, so a saved playlist of any age is
     * loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio241802_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant and of PREFS_NAME, but not of the
     * EXTRA_ keys.
     */
    public static String getPrefix() {
        return "com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.";
    }

    public Radio241802_PlaylistManager() {
        super("Radio241802_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here; every broadcast below uses it, so they rely on onCreate having run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on the
     * worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy cancelling anything still pending
            // or running.
            stopSelf();
        }
        // Every intent, the cancel included, still goes to super and is queued; onHandleIntent
        // does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each request runs on the single worker thread only after the previous one has returned.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // If the loader ends cancelled or failed, LOADING remains the status, because
                // loadPlaylist sets a new one only on success, staleness or an exception.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty filename fails at once with ERROR_LOADING; when it was null, the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A missing max age defaults to one day.
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS));
                // The expander test can also match an expander left over from an earlier expand on
                // this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sending so that a receiver calling getCurrentPlaylist
                        // gets the new playlist; the status is already FRESH, set inside
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND, ERROR_LOADING, or LOADING left by a failed
                    // loader; EXTRA_STATUS lets receivers tell these apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                // With no playlist from an earlier load or expand, this ends in the
                // ERROR_EXPANDING branch below, whose broadcast has neither filename nor playlist
                // id.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist playlist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // A missing id reads as 0. Each of the four ids must name a string-array
                    // resource, because getStringArray is called on all of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null one does not: with
                    // EXTRA_SAVE_AFTER_EXPANDING set, savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        playlist = null;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a cancel from
                            // onStartCommand can reach it while expanding.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrResId);
                                String[] tracktypes = resources.getStringArray(tracktypesResId);
                                this.expander.author = unexpandedPlaylist.author;
                                this.expander.imageUrl = unexpandedPlaylist.imageUrl;
                                this.expander.description = unexpandedPlaylist.description;
                                this.expander.siteUrl = unexpandedPlaylist.siteUrl;
                                this.expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                                playlist = this.expander.expand(filenames, titles, descriptions, tracktypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after build, so a cancel that arrives during expand overrides a
                    // playlist that was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expanding, while
                        // currentPlaylist and the broadcast id below come from the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this worker after the broadcast, moving the status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel seen before expanding was reported there.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null currentPlaylist or a missing
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Wraps the playlist in a loader and writes it through the loader's save. The loader is kept
     * in the field, and onDestroy skips the loader while the status is SAVING, so a save in
     * progress is left alone there.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null || filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the stored
     * copy is fresh enough; otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.isFailed())) {
                    // Example: with the default one-day max age of 86,400,000 ms and a timestamp
                    // two hours before now, age is 7,200,000 and the result is FRESH. A timestamp
                    // later than now makes age negative and the result STALE unless max age is 0
                    // or less.
                    long age = now - this.loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components seed the playlist that expand and save use without going through a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXTRA_STATUS carries the status field as it stands, so callers set the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A loader is marked cancelled only when the status is not SAVING and the loader is still
     * pending or running, so a save in progress can finish; an expander still pending or running
     * is cancelled.
     */
    @Override
    public void onDestroy() {
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            boolean loaderIsActive = this.loader.isPending() || this.loader.isRunning();
            if (loaderIsActive) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
}
