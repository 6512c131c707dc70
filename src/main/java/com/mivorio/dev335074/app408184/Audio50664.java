/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound player
 * service, with play, pause, previous, next, seek, shuffle and repeat controls. The playlist comes
 * from a manager service, which either loads a saved JSON copy or expands one from array
 * resources. The manager reports back through local broadcasts, and PlaylistManagerReceiver swaps
 * the new list into both the activity and the player. A second bound cache service tracks
 * downloads, and a background task reconciles its records with files on disk and with the player's
 * state. Row context menus set a ringtone, notification or alarm sound after a permission chain,
 * share a track, show a track-info dialog or manage downloads, while shuffle and repeat modes
 * persist in named preferences and dialog and refresh state persist in the instance bundle.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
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
 * Row taps, row context menus and the control buttons all call back into this activity through the
 * three listener interfaces. Each callback acts on the local playlist, and where needed on the
 * bound player service.
 */
public class Audio50664 extends MivorioActivity
        implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the name resource has not been looked up yet. onCreate fills it once from AppInfo,
     * and the share paths use it to build the fallback "listening to" text.
     */
    int appNameId = -1;
    /**
     * Holds the last swatch colour that was not -1; onToolbarSwatchReady paints the music controls
     * background with it.
     */
    private int toolbarSwatchColor;
    /**
     * Mirrors the text last sent to the title view, even when the view is missing. It is saved in
     * the instance bundle and compared against the no_track string to decide whether the title
     * still needs a real now-playing text.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared in onDestroy. Until then every control path
     * checks it for null and does nothing or falls back to the local playlist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once binding starts, because onStart stores the bindService return value, and again
     * when the connection arrives. onStop and onServiceDisconnected reset it.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver here is registered through this local manager. It is created in onCreate,
     * which comes before the first onStart registers anything.
     */
    private LocalBroadcastManager broadcastManager;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast is reused by showToast, so quick repeated mode toggles replace the visible
     * text instead of queueing a new toast each time.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * White with alpha 0xDF, about 87% opaque. applyThemeColors replaces both colours from the
     * theme, and the mode indicators tint with them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected. bindingRequested is raised before
     * bindService, so a second onStart during a pending connection does not bind again. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * These switches decide which row context-menu entries and which toolbar share action appear.
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Holds a ringtone request while the user answers a rationale dialog, the system permission
     * prompt or the write-settings screen. The value -1 means nothing is pending; onActivityResult
     * and onRequestPermissionsResult read these values and then reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestPosition = -1;

    /**
     * These fields hold the content of the track-info dialog (id 2). They are filled by
     * showTrackInfo, read by onPrepareDialog and carried across recreation in the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    /**
     * Current phase of the paused-state blink; the blinker runnable shows or hides the
     * current-time label from it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity on the main thread, so runnables posted here touch dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at onCreate.
     */
    private int lastRotation = -1;

    /**
     * Raised when the framework asks to retain a non-configuration instance, and lowered again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * refreshAdapter or onServiceConnected consumes it once, whichever first runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh creation that did not come from a notification. It is cleared after
     * the first autoplay decision, so playback is not started twice.
     */
    private boolean autoPlayOnStart;

    /**
     * refreshSpinning means refresh progress was requested before the menu item existed.
     * refreshAvailable means the options menu keeps its refresh item. Both are saved in the
     * instance bundle.
     */
    private boolean refreshSpinning;
    private boolean refreshAvailable;

    /**
     * True when the track resources describe a playlist that the manager must expand. Only then
     * does onStop save the list and onRestart reload it.
     */
    private boolean playlistExpandable;

    /**
     * State of the info dialog: its scroll offset, its inflated view, the item whose info is being
     * fetched, the fetch task the progress dialog can cancel, and whether the dialog is open.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    ActiveTask pendingTask;
    boolean showingTrackInfo;

    /**
     * Compared against a stream uri by isNewHtml and kept across recreation. Being volatile, a
     * write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;

    private MenuItem refreshMenuItem;

    /**
     * The list shown in the recycler. It is replaced by the manager's shared list when one
     * arrives, and by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * prefetchTask is created on each cache connection and cancelled in onStop.
     */
    private TrackCacheSyncTask prefetchTask;
    private CacheQueryTask dataTask;
    /**
     * The runnable toggles the current-time label's visibility on each tick to mark paused
     * playback. resetBlink stops it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily, so a tick can come before it exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to the cache service. Once connected, it starts the task that reconciles cache
     * records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries the service instance in serviceRef.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // Selecting the cache file and merging the activity's own cache file both finish
            // before the sync task starts. The task reads activity.audioCacheService, so it must
            // not run before this point.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio50664_cache.dat");
            prefetchTask = new TrackCacheSyncTask();
            // The task reads everything through this field, so it is set before execute starts the
            // background work.
            prefetchTask.activity = Audio50664.this;
            prefetchTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and dataTask are reset. audioCacheService is nulled in onStop.
            cacheServiceBound = false;
            dataTask = null;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * Builds the event name by lowercasing the type and adding a suffix, which gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences that hold the shuffle and repeat modes. They are kept apart from the
     * activity-private preferences that store the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app408184.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException. The method returns null only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Same contract as loadShuffleMode: a missing key gives OFF, an unknown stored name throws,
     * and the result is null only without a preferences object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * The stored preference wins. Because loadShuffleMode returns null only without preferences,
     * the chain of local playlist, then service, then SEQUENTIAL runs only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same fallback chain as getShuffleMode: stored mode first, then the local playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Reads "listIndex" from the activity-private preferences, 0 if absent, and scrolls the list
     * there. refreshAdapter calls it after each adapter update.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row and, when a
     * playlist exists, its player state and current index; commit writes synchronously before
     * returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for example in an empty list, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: the local playlist must count as the same playlist as the one
     * the service holds. With either side missing, the result is false.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Chooses the icon and tint for each mode: OFF shows the plain repeat icon in the inactive
     * colour, ONE_TRACK shows the repeat-one icon in the active colour, and ALL_TRACKS shows the
     * plain icon in the active colour. Any other value applies the inactive tint itself and
     * returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon with the inactive tint. SHUFFLE keeps the current drawable and
     * only switches to the active tint. Other values tint inactive and return early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes both toolbar indicators from the stored modes, so they agree with what
     * getShuffleMode and getRepeatMode report.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A string counts as new when it is non-null and differs from lastBadHtml. While lastBadHtml
     * is null, any non-null uri is new.
     */
    private boolean isNewHtml(String html) {
        return html != null &&
               !html.equals(lastBadHtml);
    }

    /**
     * The file name only gates the check; the path tested comes from the cache service's
     * getItemPath for the uri. The result is false whenever the cache service is not connected or
     * the name is empty.
     */
    private boolean isCachedFilePresent(String fileName, String uri) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Clears the pending fetch first, so a cancel of the progress dialog finds nothing to cancel.
     * All dialog work is posted to the handler, which puts it on the main thread whatever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem item,
                               final ListenerStats stats) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the "getting track info" progress dialog before the
                    // info dialog opens.
                    removeDialog(3);
                    String title;
                    // ListenerStats.empty() is compared by identity, so null and the empty
                    // sentinel both take the plain-title branch with no listener section.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a song title present, the title becomes the item title, a blank
                        // line, and then the song. For example "Station", two separators, then
                        // "Song".
                        title = stats.getSongTitle().length() > 0 ?
                                (item.title + sep + sep + stats.getSongTitle()) : item.title;
                        // Builds five lines separated by line.separator: online or offline status,
                        // current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                getString(stats.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners,
                                                stats.currentListeners,
                                                stats.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners,
                                                stats.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners,
                                                stats.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate,
                                                stats.bitrate);
                    } else {
                        title = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = title;
                    // This path fills only the title, listener stats and description. Artist,
                    // album and year are blanked so that values from an earlier track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above when the dialog is shown, so they
                    // must be assigned before this call.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Forgets the finished fetch, so the progress dialog's cancel finds nothing to cancel. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** The next info dialog starts at its top. */
    void applyTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** Drops the cached info dialog, so showDialog(2) builds a fresh one. */
    void removeTrackInfoDialogs() {
        removeDialog(2);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // The argument is true while playing; the pause button is only shown
    // when this activity's playlist is the one being played.
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        // The view is looked up lazily and cached, so later calls skip the lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Entry point for setting a ringtone, notification or alarm sound. requestCode 1, 2 or 3
     * selects the type (matching the context-menu groups) for the track at position.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // The request is stored before any dialog or prompt, because the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult read it back from these fields.
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without blocking further
            // prompts, so an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code is used as the permission request code,
                                        // so onRequestPermissionsResult can map it back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio50664.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or dismissing drops the pending request, so a
                                        // later settings or permission result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingRequestPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Write permission was already given
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished here, so nothing stays pending.
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
        }
    }

    /**
     * On API 23 and later, setting a system sound needs the user to allow writing settings on a
     * separate screen. Its result returns to onActivityResult with request code 50, where the
     * storage-permission step resumes.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Save the pending request and show a dialog requesting permission.
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse(
                                        "package:com.mivorio.dev335074.app408184"));
                                // The package uri opens the write-settings screen for this
                                // package; 50 is the code onActivityResult checks.
                                startActivityForResult(permissionIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    }
                });
    }

    /**
     * The checks run in order: mounted storage, then a playlist, a valid item, not a live stream,
     * and telephony when the type is ringtone. Each failure shows a toast and stops. On success
     * the item, its folder and the type go to SetRingtoneService, whose outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            // A position of -1, as when no request is pending, fails isValidIndex and ends in the
            // "could not get selected item" toast.
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() &&
                         ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder);
                intent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value. Every
     * caller shown passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean permitted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        } else {
            permitted = true;
        }
        return permitted;
    }

    /**
     * statusText is updated even when the title view is missing, so saved and restored state still
     * carry the text.
     */
    private void populateAudioSongTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The label is looked up lazily and cached, like the title and total-time labels.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * The blinker may have left the label invisible, so after stopping it the label is made
     * visible again. Nothing happens until the label has been looked up.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection to the player service. On connect it syncs the UI, joins or hands over the
     * playlist, and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Brings the seek bar, time labels, title and play or pause buttons in line with the
            // service before the playlist work below.
            updateSeekBar();
            // A paused service on this playlist restarts the blink that onStop ended.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() ==
                            AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Connect the playlist if needed
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An idle service with no tracks receives the local playlist without resuming, so
                // the next play starts from position 0.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Reconcile the playlists
                    playlist = svcPlaylist;
                    // Resume is switched off whenever the playlists are joined, so the next play
                    // starts from startPosition 0.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // An explicit track from the launching intent wins over autoPlayOnStart. Both
                // flags are cleared so refreshAdapter cannot start playback a second time. As
                // there, a track starts only if the service is stopped, or paused on another
                // playlist.
                boolean mayPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false; // Or we may try twice
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The indicators are refreshed even when no playlist is loaded yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reads the service position into the seek bar and the current-time label every 1000 ms. It
     * reschedules itself only while the service is playing; updateSeekBar and the Playing
     * broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        // A position of -1 means the service has none to report, so the label
                        // shows "0:00".
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager service to load the saved JSON playlist, accepting a copy no older than
     * maxAgeMillisecs. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromManager(long maxAgeMillisecs) {
        Intent startIntent = new Intent("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.action.LOAD",
                null, this, Audio50664_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME",
                "Audio50664_playlist.json");
        startIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(startIntent);
    }

    /**
     * Starts a rebuild of the playlist from the four track arrays. The manager is asked to save
     * the result to the same JSON file and to broadcast PLAYLIST_EXPANDED, and the refresh action
     * spins until that broadcast or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent updateIntent = new Intent("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio50664_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio50664/playlist_2";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The empty list carries the id, the modes from getShuffleMode and getRepeatMode, and the
        // owner class. It is placed in the manager's shared slot before the service is started.
        Audio50664_PlaylistManager.setSharedPlaylist(expander.build());
        updateIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio50664_track_files);
        updateIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio50664_track_titles);
        updateIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio50664_track_descriptions);
        updateIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio50664_track_types);
        updateIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME",
                "Audio50664_playlist.json");
        updateIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(updateIntent);

        // If the menu does not exist yet, showRefreshItem only raises refreshSpinning and
        // onCreateOptionsMenu starts the spinner later.
        showRefreshItem();
    }

    /**
     * The current list travels to the manager through the shared slot, which is filled before the
     * service starts. It is saved under the same file name that loadPlaylistFromManager reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.action.SAVE",
                null, this, Audio50664_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME",
                "Audio50664_playlist.json");
        Audio50664_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. Autoplay runs only when both a playlist and a service are present.
     * Otherwise onServiceConnected makes that decision later.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio50664));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Example: a launch with AutoPlayTrack=2 while the service is stopped plays index 2,
            // then clears both autoplay flags. A service that is paused on this same playlist is
            // left alone.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(
                                audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(
                                audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay flag is set, so there is nothing to clear.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    // Makes the service play the given playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepareShuffle is called before any order or index comparison.
                Playlist.prepareShuffle();
                // Both callers pass the field itself, so this compares the service's list with the
                // new one. When they are equal, the index work is skipped. A list with another
                // identity is not handed over at all.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points, in the new list, at
                    // the item the service reports as current. Otherwise the item is searched for in the new
                    // list, first as an item and then by uri.
                    int index = current.getCurrentIndex();
                    // Example: the service reports index 3, but item 3 of the new list differs
                    // from the service's current item. The item is then searched for in the new
                    // list, first by item and then by uri. If both searches fail, -1 leaves the
                    // new list's index untouched.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state, so the play or pause state survives the
                // swap.
                newPlaylist.playerState = audioService.getState();
            }
            // Any playback position carried over is dropped, because startPosition is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            // NO_POSITION
            return;
        }
        // Plays the tapped row and then logs a play event.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio50664");
    }

    // PlaylistAdapter.ContextMenuListener
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1,
                    position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2,
                    position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3,
                    position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4,
                    position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean rc;
        int position = menuItem.getItemId();
        if (position == -1) {
            rc = super.onContextItemSelected(menuItem);
        } else {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. Once it is granted, the
                        // storage-permission step runs, and both paths end in setRingtoneOrSound
                        // for this type.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    rc = true; // We have handled the click at this point
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    rc = true;
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    rc = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // describeTrack builds the text from the item's title, album,
                                // artist, year and, for remote items, its uri.
                                String shareText = describeTrack(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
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
                    rc = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // onPrepareDialog for id 3 reads pendingTrackItem to choose how to
                            // fetch the info, so it is set before the dialog is shown.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    rc = true;
                    break;

                case 11:
                    // Download the track and play it once it is ready
                    if (playlist != null) {
                        AudioItem item =
                                playlist.getItem(position);
                        if (item != null &&
                                item.isDownloadable() &&
                                !item.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct. With flags
                            // 0, a match on the same code and an equal intent would reuse an
                            // earlier one along with its old extras.
                            final int requestCode =
                                    IdGenerator.next();
                            final Playlist prevPlaylist = playlist;
                            final String trackTitle = item.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev335074.app408184.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE",
                                    0);
                            // The playlist id and manager prefix let the service find this
                            // playlist when the download finishes.
                            if (prevPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_ID",
                                        prevPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio50664_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev335074.app408184.extra.TITLE",
                                        trackTitle);
                            }
                            // Make sure the playlist gets loaded
                            Intent loadIntent =
                                    Audio50664_PlaylistManager.createLoadIntent(this, "Audio50664_playlist.json");
                            // A nested PendingIntent lets the service ask the manager to load the
                            // saved playlist before it plays.
                            playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this,
                                            requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // The bound service is called directly. Without a binding, a
                                // download intent carrying the same uri, autoplay flag and play
                                // intent starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false,
                                            true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev335074.app408184.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio50664");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    rc = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item =
                                playlist.getItem(position);
                        if (item != null &&
                                item.isDownloadable() &&
                                !item.type.isLiveStream()) {
                            // Downloads the row without autoplay, either through an intent when
                            // the cache service is not bound or directly through it. Live streams
                            // and items that cannot be downloaded are ignored.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev335074.app408184.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadDefault(item.uri);
                            }
                        }
                    }
                    rc = true;
                    break;

                // Cancelling needs the bound cache service; without it the click is consumed and
                // nothing else happens.
                case 13:
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem item =
                                playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    rc = true;
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio50664");
                    rc = true;
                    break;

                // Pausing applies only to the row that is current in the playlist the service is
                // playing, and auto-resume is switched off first.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    rc = true;
                    break;

                // Same gate as pause: only the current row of the playlist the service is playing
                // stops.
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    rc = true;
                    break;

                // For the current row of the playing list, this seeks to 0 and also resets the
                // stored progress. For any other row only the stored progress resets, which needs
                // the cache service. Rows are redrawn when something changed.
                case 18:
                    if (audioService != null &&
                            playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    rc = true;
                    break;

                // Deletes the cached copy, directly through the bound service or otherwise through
                // a delete intent with the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem item =
                                playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev335074.app408184.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(item.uri);
                            }
                        }
                    }
                    rc = true;
                    break;

                default:
                    rc = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        return rc;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int accentBgColor) {
        if (swatchRgb != -1) {
            toolbarSwatchColor = swatchRgb;
            LinearLayout layout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(accentBgColor);
    }

    /**
     * With -1, the active colour is the contrast colour of the toolbar theme background. If no
     * toolbar theme resolves, the previous active colour stays. The inactive colour is a blend of
     * the toolbar background and the active colour, and equals the active colour when no theme
     * resolves.
     */
    private void applyThemeColors(int accentBgColor) {
        if (accentBgColor == -1) {
            int tbid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbid != 0) {
                accentBgColor = ThemeUtils.getThemeBackgroundColor(this, tbid);
                accentBgColor = ThemeUtils.getContrastColor(accentBgColor);
                activeColor = accentBgColor;
            }
        } else {
            activeColor = accentBgColor;
        }
        inactiveColor = activeColor;
        int tbid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbid != 0) {
            accentBgColor = ThemeUtils.getThemeBackgroundColor(this, tbid);
            inactiveColor = ThemeUtils.blendColors(accentBgColor, activeColor);
        }

        // Apply colors to content
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * The index is set on the local list first, and the row must resolve to an item through the
     * adapter. The service then receives the local list and a play intent for the index. Without a
     * service nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)
                        recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX", index);
                startService(playIntent);
                // The title might be cached, so clear it
                titleView = null;
                if (!serviceBound) {
                    // The bind call will update the seek bar and title
                    bindingRequested = true;
                    // The play intent doubles as the bind intent.
                    bindService(playIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again on each call, because onStop nulls it. With the local
     * playlist playing it is enabled and filled from the service. Otherwise it is reset along with
     * the labels, the title and the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when it is unknown or still shows
                    // no_track, so a title that is already set is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        populateAudioSongTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTimeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown, so the label shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater, which keeps going on its own
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. A user drag seeks only when this
                // playlist is playing, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            populateAudioSongTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Assumes telephony is present unless the TelephonyManager reports PHONE_TYPE_NONE. A missing
     * manager also counts as present.
     */
    private boolean hasTelephony() {
        boolean rc = true;
        TelephonyManager tm =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state. A read-only mount fails this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If access is now granted and a
        // request is pending, the storage-permission step resumes; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and plays its current index, or index 0
            // when no list is loaded. Auto-resume is left as it is.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(
                            "com.mivorio.dev335074.app408184.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra(
                            "com.mivorio.dev335074.app408184.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio50664");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Audio service may not be running
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Audio service may not be running
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, and the toast names the new state.
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(
                                    R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(
                                    R.string
                                            .audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // showing a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The mode is applied to the service, the local list and the indicator, then stored so that
     * getRepeatMode returns it later. Menu callers pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both lists. The local list is reshuffled on SHUFFLE; the service's list is
     * reshuffled only when it is not already in the local list's order, or when there is no local
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null &&
                toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(
                R.menu.audio_list_options_menu, menu);
        // Share is pinned as a toolbar action with its icon, or removed when disabled.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable
                            .ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept so showRefreshItem can spin it. A spin requested before the
        // menu existed starts here. Without refresh, the stale reference is dropped.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null; // Invalidate reference
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(
                menuInflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item shows the no_current_track toast whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position before the rebuild, so refreshAdapter can return to it once
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio50664");
                handled = true;
                break;

            // Menu repeat choices apply only with a loaded playlist. Otherwise handled stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode
                                    .ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode
                                    .ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            case R.id.share:
                // With a prepared service, the text is the now-playing text plus the uri of a
                // remote current item. Otherwise it describes the local current item. An empty
                // result falls back to the app name.
                String shareText = "";
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String nowPlaying =
                            audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(
                                    R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            // handled stays false for both shuffle choices, so the superclass also receives the
            // item after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Example: title "Song", album "Album" and artist "Band" give "Song (Album, Band)", and a
     * remote item adds its uri after a space. Without a title, only the uri is used. The result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String str = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                    title.length() > 0) {
                str = title;
                String album = item.album;
                boolean hasAlbum =
                        album != null &&
                                album.length() > 0;
                String artist = item.artist;
                boolean hasArtist =
                        artist != null &&
                                artist.length() > 0;
                String year = item.year;
                boolean hasYear =
                        year != null &&
                                year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    str += " (";
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist) {
                            str += ", " + artist;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasArtist) {
                        str += artist;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasYear) {
                        str += year;
                    }
                    str += ")";
                }
                if (item.isRemote()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null &&
                        uri.length() > 0) {
                    str = item.uri;
                }
            }
        }
        return getString(
                R.string.listening_to, str);
    }

    @Override
    protected void setContentView() {
        // The superclass calls this hook to set the layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: controls and listeners first, then the recycler, then restoring the
     * bundle, reading the intent, and finally loading or building the playlist. refreshAdapter
     * needs the recycler and the restored state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio50664_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub controls = (ViewStub)findViewById(
                R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton tempButton =
                (ImageButton)findViewById(R.id.prev);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        tempButton =
                (ImageButton)findViewById(R.id.next);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        tempButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }
        tempButton =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (tempButton != null) {
            tempButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the recycler skip relayout when row content changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId =
                    AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // The keys match those written in onSaveInstanceState. A saved pending item means a
        // track-info fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                populateAudioSongTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Examples: a launch from the launcher gives true, a launch from a notification gives
        // false, and a recreation with a bundle gives false.
        autoPlayOnStart = savedInstanceState == null && !autoPlay;

        // While the manager is idle, either a cached copy of an expandable list is requested or a
        // list is built straight from the resources. While it is busy, this instance waits for the
        // manager's broadcast instead.
        if (!Audio50664_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio50664_track_types,
                            R.array.Audio50664_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The cached playlist is accepted if up to 24 hours old. While
                // track info is shown or being fetched, 0 is passed instead.
                loadPlaylistFromManager(!showingTrackInfo &&
                        !gettingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio50664/playlist_2";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio50664_track_files,
                        R.array.Audio50664_track_titles,
                        R.array.Audio50664_track_descriptions,
                        R.array.Audio50664_track_types);
                tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // A list built from resources can be shown at once, since no manager round trip is
                // involved.
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // A restored instance keeps the expandability flags from the bundle, so they are
            // computed again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio50664_track_types,
                                R.array.Audio50664_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio50664_PlaylistManager.isExpanding(this)) {
                // Show refresh progress
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager wnd = (WindowManager)getSystemService(
                Context.WINDOW_SERVICE);
        Display display = wnd.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive both colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
     * to fill. Dialog 3 is the indeterminate progress dialog shown while info is fetched. Closing
     * dialog 2 either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only while a fetch is pending. It stops the task and
                        // discards the dialog, so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each section only when its text is non-empty and hides the heading, line
        // and text otherwise. Dialog 3 starts the fetch that matches the pending item.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after posting the scroll; the description is the last section.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream whose uri is new gets a StreamFetchTask for listener stats. A stream
            // whose uri matches lastBadHtml shows plain info at once. An asset is probed through
            // its file descriptor, and any other item through a RemoteProbeTask.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamFetchTask.TrackListener statsListener = new Audio50664_StreamStatsListener(this, item);
                        StreamFetchTask streamTask = new StreamFetchTask(statsListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The empty stats sentinel gives a title without a listener section.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingTrackItem = item;
                InfoCallback infoListener = new Audio50664_MediaInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A playlist still loading, as after a rotation, gives no folder yet.
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3". An empty or
                        // missing folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the info dialog still appears, with the
                        // title and description only.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteProbeTask remoteTask = new RemoteProbeTask(infoListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch. The removal is posted rather than
            // done inside this callback.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Spins the refresh action when the menu exists. Otherwise the request is remembered and
     * onCreateOptionsMenu starts the spin.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Stops any spin and clears the pending request, so a later menu creation does not spin.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so no result arrives after the activity is gone. The service
        // reference is dropped; unbinding was done in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (pendingTrackItem != null) {
            pendingTrackItem = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and current track are saved each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Codes 1, 2 and 3 are the ringtone, notification and alarm requests from
     * requestRingtonePermission. The position comes from pendingRequestPosition, not from the
     * callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every outcome, including denial and unknown codes.
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload. EXPANDED rebuilds from the resources; SAVED reloads the
        // saved copy if it is at most 24 hours old. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            switch (Audio50664_PlaylistManager.readStatus(this)) {
                case EXPANDED: {
                    expandPlaylist();
                    break;
                }
                case SAVED: {
                    // Get a playlist cached for up to 24 hours
                    loadPlaylistFromManager(24 * 60 * 60 * 1000);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Binds the player and the cache service and registers the three local receivers. onStop
     * undoes each step and nulls the fields so the next onStart repeats them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts at most once per start cycle. The START intent also serves as the bind
        // intent.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev335074.app408184.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The return value of bindService records whether binding began, so onStop unbinds
            // only then.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app408184.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app408184.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app408184.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app408184.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app408184.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app408184.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The seek bar is synced at once, even before the player connection arrives.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The paused-state blink stops with the screen; the next service connection restarts it.
        resetBlink();
        // Not saved while the manager is saving or expanding, so a save does not compete with
        // another save or an expansion in progress.
        if (playlistExpandable && !Audio50664_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled and dropped before its service is unbound and
        // audioCacheService is nulled.
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }
        // A connection still pending is released as well.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Nulling the service makes every download path fall back to start intents until the
            // next connection.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are cleared so the next use looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised while retaining and lowered again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The scroll offset is taken from the live view
        // while the info dialog is open.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Updates the controls from the player's broadcasts and ignores them when another playlist is
     * playing. The rows are redrawn after every state change.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // React only if this is the local playlist that is playing
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev335074.app408184.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev335074.app408184.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev335074.app408184.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must hold an AudioService.State name; valueOf throws for any
                // other string.
                AudioService.State state =
                        AudioService.State
                                .valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            populateAudioSongTitle(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may be nulled by onStop, so it is looked up again here. The
                    // title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(
                                                R.string.no_track))) {
                            populateAudioSongTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // A pause keeps the labels and starts the blink that marks paused playback.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev335074.app408184.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev335074.app408184.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev335074.app408184.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev335074.app408184.extra.NOW_PLAYING_TEXT");
                // While stopped, a real title is replaced by an empty one. Example: the title
                // shows a song name, the service is Stopped, and new text arrives, so the title
                // becomes "". An empty or missing text shows no_track.
                if (nowPlaying != null &&
                        nowPlaying.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.State.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(
                                                R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                populateAudioSongTitle(nowPlaying);
            } else if ("com.mivorio.dev335074.app408184.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.mivorio.dev335074.app408184.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE");
                // Error messages replace the title text directly.
                if (errorMessage != null) {
                    populateAudioSongTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the manager's load, expand and error broadcasts. A loaded or expanded list
     * replaces the local one, keeps the stored modes, and is handed to the service when the
     * service was idle or on the same playlist.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old list before it is replaced, so a service that had this
                // playlist gets the new instance below.
                boolean same = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist theSharedPlaylist = Audio50664_PlaylistManager.getSharedPlaylist();
                if (theSharedPlaylist != null) {
                    playlist = theSharedPlaylist;
                    // The stored modes override whatever modes the loaded list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() ==
                                    AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The saved playlist could not be loaded, so expand it from the resources
                expandPlaylist();
            } else if ("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same steps as a load, except the manager saves the expanded list itself and
                // the refresh spinner stops at the end.
                boolean same = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist theSharedPlaylist = Audio50664_PlaylistManager.getSharedPlaylist();
                if (theSharedPlaylist != null) {
                    playlist = theSharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus value. Only ERROR_EXPANDING has an
                // effect, which is to stop the refresh spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {

            } else if ("com.mivorio.dev335074.app408184.SetRingtoneService.ERROR"
                    .equals(action)) {

            }
        }
    }

    /**
     * Runs in the background over the activity's fields, matching each playlist item's cache
     * record with the files on disk and, when the player is bound, with its current track. It
     * returns whether any record changed so the rows can be redrawn.
     */
    final class TrackCacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio50664 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // dataAvailable needs fileCompareEnabled. With it false, an item flagged as
                // downloaded is marked not downloaded, and one with status DOWNLOADED goes to
                // NONE.
                boolean fileCompareEnabled = NetworkState.isWifiEnabled();
                boolean doDownloadEnabled = NetworkState.isMobileEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, playingItem is the empty sentinel, and the checks
                    // below also test samePlaylist.
                    AudioItem playingItem =
                            samePlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean playingTrack =
                                    item.matches(playingItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(key);
                                // A record whose downloaded flag is set loses it when its file is
                                // missing. A record whose status is DOWNLOADED but whose flag is
                                // unset gets the flag set, or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean dataAvailable =
                                            fileCompareEnabled &&
                                            activity.isCachedFilePresent(cacheItem.fileName, key);
                                    if (!dataAvailable) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.Status.DOWNLOADED) {
                                    boolean dataAvailable =
                                            fileCompareEnabled &&
                                            activity.isCachedFilePresent(cacheItem.fileName, key);
                                    if (dataAvailable) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // QUEUED items start downloading again when isMobileEnabled allows
                                // it, unless they are live streams or cannot be downloaded.
                                if (doDownloadEnabled &&
                                        (state == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING status stays only on the service's
                                    // current track of this playlist.
                                    if (!samePlaylist || !playingTrack) {
                                        // This track is no longer playing
                                        activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged otherwise.
                            if (samePlaylist && playingTrack) {
                                CacheItem.Status state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.Status.STREAMING;
                                    } else {
                                        state = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.Status.PAUSED;
                                } else {
                                    state = null;
                                }
                                if (state != null) {
                                    activity.audioCacheService.setItemStatus(key, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are checked against the files on
                    // disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean dataAvailable =
                                            fileCompareEnabled &&
                                                    activity.isCachedFilePresent(cacheItem.fileName, key);
                                    if (!dataAvailable) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.Status.DOWNLOADED) {
                                    boolean dataAvailable =
                                            fileCompareEnabled &&
                                                    activity.isCachedFilePresent(cacheItem.fileName, key);
                                    if (dataAvailable) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }

                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported for analytics is the activity title resource.
        return getString(R.string.Audio50664_activity_title);
    }
}
