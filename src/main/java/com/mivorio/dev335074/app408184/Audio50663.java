/*
 * Shows a list of audio tracks, binds to a playback service and a cache service, and mirrors
 * playback in a seek bar, time labels, play and pause buttons and a track title. The list is
 * either built directly from array resources or obtained through a playlist manager service that
 * loads, expands and saves it and reports each outcome by local broadcast; PlaylistManagerReceiver
 * applies those outcomes to the adapter and the service. Playback events reach the controls
 * through AudioServiceReceiver, and progressRunnable polls the position once a second while
 * playing. onStart binds both services and registers the receivers; onStop saves the list, cancels
 * the cache pass, unbinds and unregisters, so the service fields are only meant for use between
 * those two calls. Row context menus set a track as a system sound after permission steps, share
 * it, manage its cached copy, or open an info dialog filled by a background task.
 */
package com.mivorio.dev335074.app408184;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the row click and row context-menu
 * listener of PlaylistAdapter; refreshAdapter passes this activity for all three roles when it
 * builds the adapter.
 */
public class Audio50663 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass that reconciles each list item's cache record with the files on storage and
     * with what the playback service is doing. The activity field must be set before execute, as
     * cacheConnection does, and the returned Boolean tells onPostExecute whether any record was
     * rewritten and the rows need rebinding.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio50663 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With no list or no bound cache service nothing is read or written and false is
            // returned.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Readability decides whether a downloaded flag can still be trusted; writability
                // decides whether queued downloads may be started in this pass.
                boolean storageAvailable = StorageState.isStorageReadable();
                boolean downloadAllowed = StorageState.isStorageWritable();
                if (activity.audioService != null) {
                    // Every later use of isCurrentItem is paired with isCurrentPlaylist, so the
                    // item compared against when the service is on another list never decides an
                    // outcome.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item so the cancel in onStop ends the
                    // pass early; a cancelled AsyncTask gets onCancelled instead of onPostExecute,
                    // so partial changes are not redrawn.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only items the cache service already tracks are reconciled here; an
                            // untracked item can still receive a playback status in the block
                            // further down.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is cleared when storage cannot be
                                // read or its file no longer exists, for example after the storage
                                // was removed.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName, uri))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName, uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // This uses the state of cacheItem as fetched above, not a fresh
                                // lookup after the setItemDownloaded or setItemStatus calls.
                                CacheItem.Status state = cacheItem.status;
                                // A queued item starts its default download only when storage is
                                // writable and the item is downloadable and not a live stream;
                                // otherwise it stays queued for a later pass.
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its status from the live service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; in any other service
                            // state the continue leaves its record as it was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.Status state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.Status.STREAMING;
                                    } else {
                                        state = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded flag and the DOWNLOADED
                    // status are reconciled, and playback statuses are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded item whose file is still present needs no
                                    // write, so changed is not set for it.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName, uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Records that are neither flagged downloaded nor marked
                                    // DOWNLOADED need nothing here and are skipped.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName, uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                // Reached only after one of the two writes above, since every
                                // other path continues.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        /**
         * Runs instead of onPostExecute once the task has been cancelled, so a cancelled pass
         * leaves the rows as they were drawn.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are rebound only when at least one record changed; the recyclerView and adapter
            // checks cover a pass that finishes before either exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the result broadcasts of SetRingtoneService; onStart registers it for RINGTONE_SET
     * and ERROR and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev335074.app408184.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the outcomes the playlist manager broadcasts: a loaded or expanded list replaces
     * this.playlist, a failed load starts an expansion from resources, and an expansion error
     * collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            // updateService is computed before the list is replaced, so it compares the service's
            // list with the old one: the service gets the new list only if it holds none or was
            // already on this playlist.
            if ("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                updateService = Audio50663.this.audioService != null && (Audio50663.this.audioService.getPlaylist() == null
                        || Audio50663.this.audioService.getPlaylist().isSamePlaylist(Audio50663.this.playlist));
                // The modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to this.playlist; the stored preference, or the old list's mode, is then
                // carried onto the new list instead of whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Audio50663.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio50663.this.getShuffleMode();
                // The manager hands the list over through its static getPlaylist rather than the
                // intent; a null result means nothing usable arrived and the broadcast changes
                // nothing.
                Playlist playlist = Audio50663_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio50663.this.playlist = playlist;
                    Audio50663.this.playlist.repeatMode = repeatMode;
                    Audio50663.this.playlist.shuffleMode = playlistMode;
                    // mergePlaylist runs before the adapter is updated so the list already points
                    // at the service's current track when the rows are drawn.
                    Audio50663.this.mergePlaylist(Audio50663.this.playlist);
                    Audio50663.this.refreshAdapter();
                    Audio50663.this.updateModeIndicators();
                    // A loaded list is written back at once; the expanded branch below does not
                    // save because expandPlaylist already asks the manager to save after
                    // expanding.
                    Audio50663.this.savePlaylist();
                    if (updateService) {
                        Audio50663.this.audioService.setPlaylist(Audio50663.this.playlist);
                        Audio50663.this.audioService.startPosition = 0;
                    }
                    Audio50663.this.refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blink, so a service paused on this list
                    // restarts it here.
                    if (Audio50663.this.audioService != null && Audio50663.this.isPlayingThisPlaylist()
                            && Audio50663.this.audioService.getState() == AudioService.State.Paused) {
                        Audio50663.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved list, a new one is expanded from the
                // resource arrays, which ends in PLAYLIST_EXPANDED or ERROR.
                Audio50663.this.expandPlaylist();
            } else if ("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded branch: updateService and the modes are taken from the
                // old list before the swap.
                updateService = Audio50663.this.audioService != null && (Audio50663.this.audioService.getPlaylist() == null
                        || Audio50663.this.audioService.getPlaylist().isSamePlaylist(Audio50663.this.playlist));
                Playlist.RepeatMode repeatMode = Audio50663.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio50663.this.getShuffleMode();
                Playlist playlist = Audio50663_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio50663.this.playlist = playlist;
                    Audio50663.this.playlist.repeatMode = repeatMode;
                    Audio50663.this.playlist.shuffleMode = playlistMode;
                    Audio50663.this.mergePlaylist(Audio50663.this.playlist);
                    Audio50663.this.refreshAdapter();
                    Audio50663.this.updateModeIndicators();
                    if (updateService) {
                        Audio50663.this.audioService.setPlaylist(Audio50663.this.playlist);
                        Audio50663.this.audioService.startPosition = 0;
                    }
                }
                // Runs even when no list came back, so the refresh progress never stays shown
                // after an expansion broadcast.
                Audio50663.this.hideRefreshAction();
            } else if (!"com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException on any other string; only ERROR_EXPANDING has a visible
                // effect.
                String stringExtra = intent.getStringExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio50663.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts from the audio service into the controls. Every broadcast is
     * dropped while the service is on another list, so playback of another screen's list never
     * touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio50663.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev335074.app408184.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.State constant; a missing extra or an
                // unknown name makes valueOf throw.
                String stringExtra = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stringExtra)) {
                    // Preparing means a track is about to start: the title comes from the service,
                    // pause is shown, the blink stops and bar and time return to zero.
                    case Preparing:
                        if (Audio50663.this.audioService != null) {
                            Audio50663.this.setTrackTitle(Audio50663.this.audioService.getNowPlayingText());
                        }
                        Audio50663.this.updatePlayPauseButtons(true);
                        Audio50663.this.stopBlinking();
                        if (Audio50663.this.seekBar != null) {
                            Audio50663.this.seekBar.setProgress(0);
                        }
                        Audio50663.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no-track text,
                    // which is kept as the explanation of the empty state.
                    case Stopped:
                        Audio50663.this.resetSeekBar();
                        Audio50663.this.updatePlayPauseButtons(false);
                        Audio50663.this.stopBlinking();
                        if (Audio50663.this.statusText != null
                                && !Audio50663.this.statusText.equals(Audio50663.this.getString(R.string.no_track))) {
                            Audio50663.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads duration and position through refreshPlaybackUi, which
                        // also restarts the once-a-second progress poll.
                        Audio50663.this.refreshPlaybackUi();
                        Audio50663.this.updatePlayPauseButtons(true);
                        Audio50663.this.stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time until
                        // playback resumes or stops.
                        Audio50663.this.updatePlayPauseButtons(false);
                        Audio50663.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change so each row's playback status follows
                // the service.
                RecyclerView.Adapter adapter = Audio50663.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev335074.app408184.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio50663.this.seekBar != null) {
                    // A missing position extra moves both the bar and the time label to 0.
                    int intExtra = intent.getIntExtra("com.mivorio.dev335074.app408184.extra.SEEK_POSITION", 0);
                    Audio50663.this.seekBar.setProgress(intExtra);
                    Audio50663.this.setCurrentTimeText(TimeFormat.format(intExtra));
                }
                return;
            }
            if ("com.mivorio.dev335074.app408184.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.NOW_PLAYING_TEXT");
                // Text resolves three ways: missing or empty text shows the no-track string; text
                // arriving while the service is stopped becomes an empty title, unless no title
                // was set yet or the no-track string is showing; anything else is shown as sent.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Audio50663.this.audioService != null
                            && Audio50663.this.audioService.getState() == AudioService.State.Stopped
                            && Audio50663.this.statusText != null
                            && !Audio50663.this.statusText.equals(Audio50663.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Audio50663.this.getString(R.string.no_track);
                }
                Audio50663.this.setTrackTitle(stringExtra);
                return;
            }
            // TRACK_CHANGED leads to nothing here; ERROR shows its message as the title, and an
            // ERROR without a message changes nothing.
            if (!"com.mivorio.dev335074.app408184.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev335074.app408184.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio50663.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared checker consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Last swatch color received in onToolbarSwatchReady, used as the background of the controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Copy of the title last passed to setTrackTitle; comparing it with the no-track string
     * decides whether later updates may overwrite the title, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected and cleared in onDestroy; it stays null until the first binding
     * completes, so callers test it before use.
     */
    private AudioService audioService;
    /**
     * Like the ringtone and playlist-manager receivers below, it is created in onStart only while
     * null and set back to null in onStop after unregistering, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from bindService's result in onStart and set in onServiceConnected; cleared in onStop
     * and on disconnect. It keeps onStart from binding the cache service twice.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The reconciliation pass started on each cache connection; onStop cancels it before the cache
     * service is unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the info dialog (id 2), inflated in onCreateDialog and filled from the
     * trackInfo fields in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; each newly shown track sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts the info dialog shows; onPrepareDialog hides the heading, divider and text of any
     * section whose value is null or empty, and all of them survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
     * Parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch running behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared once results are shown.
     */
    ActiveTask trackInfoTask;
    /**
     * Compared with a stream's uri in isDifferentFromLastBad; on a match the stats fetch is
     * skipped and the dialog opens with empty stats.
     */
    volatile String lastBadHtml;
    /**
     * True when the tracks go through the playlist manager, as Playlist.isExpandable decides from
     * the type and file arrays; it controls whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the list and the service are present; set only
     * on a fresh launch not opened from a notification.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity retains state for a configuration change and cleared at the next
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose expanded action view shows progress; null while the menu is not created
     * or refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Progress requested before the menu existed; onCreateOptionsMenu applies it, and it is saved
     * across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set together with playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; restored from the bundle so the dialog state comes back
     * after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheQueryTask cacheObserver;
    /**
     * View references looked up lazily by their setters; onStop drops the seek bar and title
     * references so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameId.
     */
    int appNameId = -1;
    /**
     * Sound type awaiting a permission (1 ringtone, 2 notification, 3 alarm), or -1 when no
     * request is pending.
     */
    private int requestCode = -1;
    /**
     * List position of the track awaiting a permission, set and cleared together with requestCode.
     */
    private int requestOption = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyToolbarColors replaces both with theme-derived
     * or swatch colors.
     */
    private int selectedTint = 0xDFFFFFFF;
    private int unselectedTint = 0xDFFFFFFF;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service is requested and cleared only in onStop; with
     * serviceBound it keeps onStart and playTrack from binding twice and tells onStop to unbind a
     * pending connection.
     */
    private boolean serviceStarting = false;
    /**
     * Switches for the row context menu entries and their handling; shareOptionEnabled gates the
     * toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blinker applies to the time label on its next tick; it flips after every
     * tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the main thread;
     * used to swap dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed once by
     * whichever of onServiceConnected and refreshAdapter first finds both the list and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the audio service; its connect callback brings the activity and the service
     * onto one list and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is reached through the binder's serviceRef.
            Audio50663.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio50663.this.serviceBound = true;
            Audio50663.this.refreshPlaybackUi();
            if (Audio50663.this.audioService != null && Audio50663.this.isPlayingThisPlaylist()
                    && Audio50663.this.audioService.getState() == AudioService.State.Paused) {
                Audio50663.this.startBlinking();
            }
            // With both a list and a service: a non-empty service list that is the same playlist
            // is adopted, so activity and service share one object with its position and order; an
            // empty or missing service list receives the activity's list; a different non-empty
            // list is left alone.
            if (Audio50663.this.playlist != null && Audio50663.this.audioService != null) {
                Playlist servicePlaylist = Audio50663.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio50663.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio50663.this.playlist = servicePlaylist;
                        Audio50663.this.audioService.startPosition = 0;
                        Audio50663.this.audioService.setAutoResume(false);
                        // The adapter is switched to the adopted object so the rows read the same
                        // list the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio50663.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio50663.this.audioService.setPlaylist(Audio50663.this.playlist);
                    Audio50663.this.audioService.startPosition = 0;
                    Audio50663.this.audioService.setAutoResume(false);
                }
                // A track index passed in the launch intent takes precedence over the plain
                // auto-play-on-start request. Both are one-shot. If the playlist is still loading,
                // refreshAdapter performs the pending auto-play once the list arrives. As there, a
                // track starts only if the service is stopped, or paused on another playlist.
                boolean mayPlay = Audio50663.this.audioService.isStopped() || Audio50663.this.audioService.isPaused()
                        && !Audio50663.this.playlist.isSamePlaylist(Audio50663.this.audioService.getPlaylist());
                if (Audio50663.this.autoPlayTrack >= 0) {
                    if (mayPlay) {
                        Audio50663.this.playTrack(Audio50663.this.autoPlayTrack);
                    }
                    Audio50663.this.autoPlayTrack = -1;
                    Audio50663.this.autoPlayOnStart = false;
                } else if (Audio50663.this.autoPlayOnStart) {
                    if (mayPlay) {
                        Audio50663.this.playTrack(0);
                    }
                    Audio50663.this.autoPlayOnStart = false;
                }
            }
            // The indicators are refreshed even without a list, from the preferences or the
            // service.
            Audio50663.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last value until onDestroy.
            Audio50663.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; each connect starts a fresh reconciliation pass over the
     * list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio50663.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio50663.this.cacheBound = true;
            // audio_cache.dat is selected before mergeAndDelete is given this screen's own cache
            // file name.
            Audio50663.this.cacheService.selectFile("audio_cache.dat");
            Audio50663.this.cacheService.mergeAndDelete("Audio50663_cache.dat");
            // A new task is created each time because an AsyncTask can execute only once.
            Audio50663.this.cacheSyncTask = new CacheSyncTask();
            Audio50663.this.cacheSyncTask.activity = Audio50663.this;
            Audio50663.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio50663.this.cacheBound = false;
            Audio50663.this.cacheObserver = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio50663.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the controls do not shift while blinking.
                Audio50663.this.currentTimeView.setVisibility(
                        Audio50663.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio50663.this.timeBlinkVisible = !Audio50663.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position while playing. It reposts itself every 1000 ms through the seek
     * bar, so the loop ends as soon as the service stops playing or the service or seek bar is
     * missing. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio50663.this.audioService != null) {
                if (Audio50663.this.seekBar != null) {
                    int position = Audio50663.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio50663.this.seekBar.setProgress(position);
                        Audio50663.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio50663.this.seekBar.setProgress(position);
                        Audio50663.this.setCurrentTimeText("0:00");
                    }
                    if (Audio50663.this.audioService.isPlaying()) {
                        Audio50663.this.seekBar.postDelayed(Audio50663.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a list item: the title, followed by a parenthesized artist, album and
     * year when any is present, then the uri for remote items; without a title the uri alone is
     * used. For example title Song, artist A and year 1999 give Song (A, 1999). The text is then
     * placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their uri after a space, for example Song (A) followed by the
                // item uri; local items get the title only.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The code and option are stored first because the storage permission result arrives later in
     * onRequestPermissionsResult, which reads requestOption. Codes 1, 2 and 3 map to ringtone,
     * notification and alarm.
     */
    private void setSoundWithPermission(int code, int option) {
        this.requestCode = code;
        this.requestOption = option;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A user who refused before first sees the rationale dialog; its OK button requests
            // the permission with requestCode as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other outcome drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio50663.this.requestCode = -1;
                                Audio50663.this.requestOption = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio50663.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio50663.this.requestCode);
                                return;
                            default:
                                Audio50663.this.requestCode = -1;
                                Audio50663.this.requestOption = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio50663.this.requestCode = -1;
                        Audio50663.this.requestOption = -1;
                    }
                });
                return;
            }
            // Otherwise the system dialog opens directly; the answer arrives in
            // onRequestPermissionsResult under code, and requestCode and requestOption stay set
            // until then.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }
        // With storage permission already granted, the sound is set at once and the pending
        // request is cleared.
        switch (code) {
            case 1:
                setAsSound(option, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(option, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(option, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.requestCode = -1;
        this.requestOption = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing maxAge in
     * milliseconds as the age limit; the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.action.LOAD", null, this,
                Audio50663_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", "Audio50663_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With stats, the stream title gets the
     * current song title two line separators below it when one is known, and the stats text lists
     * status, current and unique listeners, peak, maximum and bitrate, one per line; without stats
     * only title and description are set. Artist, album and year are always blanked, so their
     * sections hide.
     */
    private void fillStreamTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // ListenerStats.empty() is compared by reference, so only that exact object counts as no
        // stats.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // status 0 means offline. Any other value shows online.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog for item with the given stream stats. The task and pending item are
     * cleared first so a late cancel of the progress dialog finds nothing to cancel, and the
     * dialog swap is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so onCreateDialog builds a new
                    // one for the next fetch.
                    Audio50663.this.removeDialog(3);
                    Audio50663.this.fillStreamTrackInfo(item, stats);
                    Audio50663.this.trackInfoScrollY = 0;
                    Audio50663.this.showingTrackInfo = true;
                    // onPrepareDialog reads the fields just filled when the dialog shows.
                    Audio50663.this.showDialog(2);
                    Audio50663.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /** Forgets the finished fetch, so the progress dialog's cancel finds nothing to cancel. */
    void clearPendingInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The next info dialog starts at its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Shows every section of the info view; onPrepareDialog(2) then hides the empty ones. */
    void showInfoViews() {
        // The sections container is the first child of the inflated root; the casts need both the
        // root and that child to be ViewGroups.
        ViewGroup sections = trackInfoView != null ? (ViewGroup) ((ViewGroup) trackInfoView).getChildAt(0) : null;
        for (int i = 0; sections != null && i < sections.getChildCount(); i++) {
            sections.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only SHUFFLE uses the selected tint; SEQUENTIAL and any other mode get the plain shuffle
     * icon and the unselected tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = unselectedTint;
                    break;
                case SHUFFLE:
                    tint = selectedTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, which can be separate
     * objects, then stores it under PLAYLIST_MODE, the key getShuffleMode reads back first. A null
     * or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled again only when there is no activity list or its
            // order differs from the activity's list.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before this method
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF gets the plain icon with the unselected tint, ONE_TRACK the repeat-one icon with the
     * selected tint, ALL_TRACKS the plain icon with the selected tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = unselectedTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = selectedTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = selectedTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode rather than through its
     * list object; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; closing the dialog without a
     * button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and while the service is on this playlist. Exactly one
        // of the two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        // The buttons are looked up on first use since they come from the controls stub inflated
        // in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * fileName only has to be non-empty; existence is tested on the path the cache service derives
     * from the uri, not on fileName.
     */
    private boolean isCachedFileAvailable(String fileName, String uri) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * False for a null uri or for one equal to lastBadHtml; onPrepareDialog takes false as the
     * signal to skip the stream stats fetch.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, explains it in a dialog and, on OK, opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up.
     */
    private void requestWriteSettingsPermission(int code, int option) {
        this.requestCode = code;
        this.requestOption = option;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio50663.this.requestCode = -1;
                        Audio50663.this.requestOption = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev335074.app408184"));
                        Audio50663.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio50663.this.requestCode = -1;
                        Audio50663.this.requestOption = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio50663.this.requestCode = -1;
                Audio50663.this.requestOption = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track when it is the same playlist
    private void mergePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareShuffle();
                // Playlist.prepareShuffle runs before any comparison. When the service already has
                // this exact list, the index transfer below is skipped and only the player state
                // and the hand-over run.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different playlist in the service is left alone: the method returns before
                    // the hand-over, so the service keeps its own list.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it points, in the new list, at
                    // the item the service is playing. Otherwise that item is looked up in the new list,
                    // first by item and then by uri, so reordering or refreshing the list keeps
                    // the same track selected.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the list whenever the service held
                // this playlist, even when the lists were equal.
                playlist.playerState = audioService.getState();
            }
            // Reached also when the service held no list, which then receives this one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A single Toast is reused, so rapid messages replace each other instead of queuing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * tint -1 means derive the selected tint from the toolbar theme's primary text color; any
     * other value is used as given. The unselected tint starts equal and becomes the theme's
     * secondary text color when a toolbar theme resolves. Transport buttons, title and both time
     * labels take the selected tint; shuffle and repeat take the unselected one.
     */
    private void applyToolbarColors(int tint) {
        if (tint == -1) {
            // If no toolbar theme resolves, selectedTint keeps its previous value.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                selectedTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            selectedTint = tint;
        }
        unselectedTint = selectedTint;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            unselectedTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), selectedTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(selectedTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(selectedTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(selectedTint);
        }
    }

    /**
     * type is a RingtoneManager type: ringtone, notification or alarm. The checks run in this order:
     * external storage mounted, playlist present, valid index, not a live stream, and telephony
     * present for ringtones. Each failure shows its own toast.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Phone type NONE marks a device without telephony, where only the ringtone
                    // type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone service gets the item, the folder its asset lives in and the
                    // type; its result comes back as a local broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are accepted. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Starts a full rebuild of the list: a playlist built from this screen's id, modes and owner
     * class is handed to the manager, and the intent names the four resource arrays to expand and
     * the file to save to afterwards. PLAYLIST_EXPANDED or ERROR reports back while the refresh
     * progress shows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio50663_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio50663/playlist_1";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio50663_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio50663_track_files);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio50663_track_titles);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio50663_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio50663_track_types);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", "Audio50663_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call and otherwise swaps its list, then restores the saved
     * scroll position. It consumes a pending auto-play only when both list and service are
     * present, as onServiceConnected does, so whichever runs second with both ready starts the
     * track.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio50663));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // For example, a service paused on this same list blocks the start, keeping the
                // user's paused track; paused on another list, track autoPlayTrack starts.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            // autoPlayOnStart is cleared in both branches, so a launch track index also cancels
            // the track 0 request.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Mode preferences live in this named file, read by loadRepeatPref and loadShufflePref and
     * written by setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app408184.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference first, then the list's mode, then the service's, then OFF. loadRepeatPref already
     * falls back to OFF for a missing key, so the later steps apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        // getPreferences is a per-activity file, separate from the one getPrefs returns.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's player
     * state and current index. It runs on pause and before a manual refresh so the scroll position
     * survives.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the time label without changing the bar's max.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The one test for whether the controls belong to this screen: true only when the service's
     * list is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows progress by expanding the refresh item's action view.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not there yet; show the progress once it is created
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Also clears the pending flag, so a later menu creation does not bring the progress back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Rebuilds the controls from the service. With the service on this list the bar is enabled
     * and, once the track is prepared, takes duration as max, position as progress and both time
     * labels, restarting the poll while playing; before preparation only the progress is zeroed.
     * Otherwise all controls go to the empty state with the no-track title.
     */
    private void refreshPlaybackUi() {
        // Looked up afresh on every call because onStop drops the reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text is used only when no title view is cached, no title was
                    // set or the no-track text shows, so a title set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Only user drags seek, and only while
                // the service is still on this list; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio50663.this.audioService != null) {
                            if (Audio50663.this.isPlayingThisPlaylist()) {
                                Audio50663.this.audioService.seekTo(progress);
                            }
                            Audio50663.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are rebound so they match the state with no playback on this list.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the manager and asks it to write the list file; PLAYLIST_SAVED
     * reports back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.action.SAVE", null, this,
                Audio50663_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", "Audio50663_playlist.json");
        Audio50663_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The label is made visible again because the blinker can stop while it is hidden; nothing
     * happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects position in the list and, if the adapter has an item there and a service is known,
     * hands the list to the service and sends a play command with that index. If the binding is
     * not up yet, the same intent is used to bind and the controls refresh in onServiceConnected;
     * otherwise they refresh now.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view reference is dropped so the next setTrackTitle looks the view up
            // again.
            this.trackTitleView = null;
            // When the service is not yet bound, the UI refresh happens in onServiceConnected instead.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * statusText is updated even while the view is missing, so later comparisons see the intended
     * title.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Negative positions are ignored; any other position plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio50663");
    }

    /**
     * Builds the row menu, putting the row's position in the item id and the action in the group
     * id: 6 info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share.
     * onContextItemSelected reads both back. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio50663_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed, the stored request continues into the storage permission step; if not, it is
     * dropped. canWriteSettings decides, not resultCode.
     */
    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        if (code == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.requestOption != -1) {
                    setSoundWithPermission(this.requestCode, this.requestOption);
                }
            } else {
                this.requestCode = -1;
                this.requestOption = -1;
            }
        }
        super.onActivityResult(code, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this list to the service and plays from the list's
     * current index, or 0 without a list; prev and next go to the service only while it plays this
     * list and otherwise move this list's selection locally.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio50663");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, taking the stored preference as the
                // current one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles off, one track, all tracks, then off again, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set by onCreateItemContextMenu, with the item id carrying the
     * list position. Group 6 starts the info fetch, 1 to 3 set a sound after permission steps, 4
     * shares, 11 to 19 are cache and playback actions, and anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            // Write-settings permission is checked first; setSoundWithPermission
                            // then handles storage, either now or after the settings screen
                            // returns.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (this.shareMenuEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    // The share text comes from buildNowPlayingText, with a
                                    // fallback built from the app name when it is empty.
                                    String text = buildNowPlayingText(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Downloads the item and plays it when done. The play command carries the list
                    // id, the manager's preference name and a second PendingIntent that reloads
                    // the list file, and goes to the bound cache service or, without one, into a
                    // DOWNLOAD intent.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so the system does not hand back an earlier one with the same
                                // intent.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev335074.app408184.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio50663_PlaylistManager.getPrefsName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev335074.app408184.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio50663_PlaylistManager.createLoadIntent(this,
                                        "Audio50663_playlist.json");
                                playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev335074.app408184.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio50663");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Downloads without playback, through the bound cache service if present,
                    // otherwise by a DOWNLOAD intent with AUTOPLAY false.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev335074.app408184.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    this.cacheService.downloadDefault(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Both groups play the row through playTrack.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio50663");
                        break;
                    // Pause, and stop in group 17, act only on the row the service is currently
                    // playing from this list.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    // Rewinds: the current row seeks the service to 0 and clears its stored
                    // progress; any other row only clears stored progress, and only with a bound
                    // cache service. The rows redraw when something changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy through the bound cache service, or by a DELETE
                    // intent when it is not bound.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.cacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "com.mivorio.dev335074.app408184.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    this.cacheService.deleteCached(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (this.playlist != null) {
                // The item is stored before showDialog(3) because onPrepareDialog reads
                // pendingTrackItem to start the fetch.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls, the list, the state restored from the bundle and the first playlist.
     * The list comes straight from resources or through the manager service, unless the manager is
     * already busy, in which case that run's broadcast delivers it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio50663_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when row content changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // State written by onSaveInstanceState; a pending info fetch also counts as restoring the
        // info dialog.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // progressRunning comes back so the refresh progress reappears once the menu exists.
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack selects a track to play once service and list are ready, -1 for none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play is requested only on a fresh start not opened from a notification; a recreated
        // activity leaves playback as it is.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // With the manager idle this activity starts the work; otherwise the running load or
        // expansion reports to the receiver registered in onStart.
        if (!Audio50663_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio50663_track_types,
                    R.array.Audio50663_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally the saved list is accepted for up to one day. A max age of 0 is passed
                // while a track info dialog is being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo
                        ? Audio50663_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS : 0L);
            } else {
                // Tracks that need no manager are built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio50663/playlist_1";
                Playlist.PlaylistExpander loaded = playlistExpander.fromResources(this, R.array.Audio50663_track_files,
                        R.array.Audio50663_track_titles, R.array.Audio50663_track_descriptions,
                        R.array.Audio50663_track_types);
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the flags
            // from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio50663_track_types, R.array.Audio50663_track_files);
            }
            if (Audio50663_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is stored in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Theme-derived tints apply until onToolbarSwatchReady supplies colors.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 is the info dialog, whose view is kept in trackInfoView; id 3 is the indeterminate
     * progress shown while a fetch runs. Closing the info dialog by OK or cancel clears
     * showingTrackInfo so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                Audio50663.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                Audio50663.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancel stops the fetch and discards the dialog; once a finished fetch
                        // has cleared trackInfoTask there is nothing to undo.
                        if (Audio50663.this.trackInfoTask != null) {
                            Audio50663.this.trackInfoTask.cancel(true);
                            Audio50663.this.trackInfoTask = null;
                            Audio50663.this.pendingTrackItem = null;
                            Audio50663.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
     * only when needRefreshAction is set, and progress requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries need a list and otherwise go on to the superclass; the shuffle entries apply
     * the mode and still return false, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio50663");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's prepared now-playing text, unless it is the
                // no-track string, plus the uri of a remote item; otherwise it is built from this
                // list's current item. An empty result falls back to listening_to with the app
                // name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * For id 2, fills the info view from the trackInfo fields. For id 3, starts the fetch for
     * pendingTrackItem: stream stats for live streams, asset metadata for bundled files, a remote
     * probe otherwise, each reporting to a listener made for this activity and item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows track_has_no_title instead.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section hides its heading, divider and text together when its value is
                // empty, so no empty headings are left.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll is restored only when the description section shows,
                        // posted so it applies after layout.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio50663.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // A stream whose uri equals lastBadHtml gets no fetch; the dialog opens directly
                // with empty stats.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamFetchTask streamFetchTask = new StreamFetchTask(new Audio50663_StreamStatsListener(this, item));
                        this.trackInfoTask = streamFetchTask;
                        streamFetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                this.pendingTrackItem = item;
                InfoCallback callback = new Audio50663_MediaInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        // A playlist still loading, as after a rotation, gives no folder yet.
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // An asset sits under the list's audio folder when one is set, for example
                        // folder music and uri a.mp3 give music/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing or compressed asset; the catch
                        // then drops the progress dialog and shows an error.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio50663.this.removeDialog(3);
                                    Audio50663.this.showToast(
                                            Audio50663.this.getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteProbeTask remoteProbeTask = new RemoteProbeTask(callback);
                this.trackInfoTask = remoteProbeTask;
                remoteProbeTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed and an error is shown instead.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio50663.this.removeDialog(3);
                        Audio50663.this.showToast(Audio50663.this.getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu2.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types from setSoundWithPermission; on a grant the stored position
     * is set as that sound. The pending request is cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.requestOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.requestOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.requestOption, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.requestOption = -1;
    }

    /**
     * After a stop an expandable list is refreshed: status EXPANDED expands again, SAVED reloads
     * with the default age, and other states leave the list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio50663_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(Audio50663_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the configuration change; the next onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and texts, the refresh flags and the title for onCreate. The
     * scroll is read here from the live dialog view before the view is lost.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers the three
     * receivers, then refreshes the controls; each step is guarded so a repeated start neither
     * binds nor registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Receivers are registered once per start and unregistered in onStop.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev335074.app408184.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app408184.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app408184.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app408184.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app408184.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app408184.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter(
                    "com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev335074.app408184.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter(
                    "com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev335074.app408184.Audio50663.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The paused-state blink stops with the screen; the next service connection restarts it.
        stopBlinking();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio50663_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync pass is cancelled before unbinding because it reads cacheService.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A connection still pending is released as well.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none: the controls bar keeps its color, but the text colors are still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main, which holds the stub, list and control ids that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
