/*
 * Runs a screen that shows a fixed audio playlist in a RecyclerView and drives a bound
 * AudioService with play, pause, stop, previous and next intents, and the controls bar mirrors the
 * service's state. When the track resources are expandable, Audio50661_PlaylistManager loads,
 * expands and saves the playlist, and PlaylistManagerReceiver handles its broadcasts. Otherwise
 * the playlist is built directly from string-array resources. onStart binds the audio and cache
 * services and registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * every service reference is checked before use. Context-menu actions set ringtones after
 * permission prompts, share text, manage cached downloads and open a track-info dialog that
 * background tasks fill. Shuffle and repeat modes are stored in shared preferences and applied to
 * both the local and the service playlist.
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
import android.graphics.Color;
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
 * Acts as the click listener for every control-bar button and as the adapter's item-click and
 * context-menu listener, so all user input on the list and the controls passes through this
 * class's own methods.
 */
public class Audio50661 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the activity's own getPreferences store, written together by saveListPosition. Only
     * KEY_LIST_INDEX is read back, by restoreListPosition.
     */
    final static String KEY_LIST_INDEX = "listIndex";
    final static String KEY_PLAYER_STATE = "playerState";
    final static String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared-preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from the getPreferences store used for the list position, so the two kinds of setting never
     * share a file.
     */
    final static String PREFS_NAME = "com.mivorio.dev335074.app408184.AudioActivity";
    private static boolean defaultEnabled = true;


    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has run with needRefreshAction set.
     * Until then showRefreshAction only records progressWhenReady, and the menu expands the
     * refresh item as soon as it is built.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * -1 means the app-name resource id has not been looked up yet. onCreate resolves it once
     * through AppInfo.getAppNameId, and it is used for the fallback share text.
     */
    int appNameId = -1;
    /**
     * These views are looked up lazily by the setters that use them. onStop and playTrack set
     * trackTitleView back to null so the next setTrackTitle finds the current view again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;

    /**
     * A pending ringtone request. pendingRequestCode holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and pendingPermissionCode holds the playlist position. Both stay set
     * while the user visits the write-settings screen or the permission prompt, and -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    //The playlist we are currently managing
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint colours for the control icons and time texts. applyToolbarColors replaces these
     * starting values. The shuffle and repeat indicators use accentColor when off and primaryColor
     * when on.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Gate both the context-menu entries and their handlers. A disabled flag removes the entry and
     * also makes a stale selection do nothing. showShareAction decides whether the share item
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;


    /**
     * State of the track-info dialog (id 2). showTrackInfo fills these strings,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog text survives
     * recreation. onPrepareDialog hides every section whose string is null or empty.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the item whose info dialog 3 is fetching, and pendingTask is the running
     * fetch. The progress dialog's cancel and onDestroy cancel it. pendingItem is also saved in
     * the instance state.
     */
    AudioItem pendingItem;
    ActiveTask pendingTask;

    /**
     * URI that hasNewHtml compares against. A live-stream item whose URI equals it gets empty
     * stats instead of a new StreamFetchTask.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;

    /**
     * Last text passed to setTrackTitle, recorded even when the view is missing, and saved across
     * recreation. Several checks compare it with the no_track string to tell a real title from the
     * idle placeholder.
     */
    private String statusText;
    /**
     * True only on a fresh launch that did not come from the notification. Either refreshList or
     * onServiceConnected consumes it, whichever first has both a playlist and a bound service.
     */
    private boolean autoPlayPending;

    /**
     * serviceBinding is raised before bindService and serviceBound once the connection arrives.
     * Checking both keeps onStart from binding twice while a connection is still pending, and
     * onStop unbinds if either is set.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread. showTrackInfo and the info-fetch error path rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    private Toast toast;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * cacheBound holds the result of bindService in onStart. audioCacheService stays null until
     * cacheConnection connects, and every cache action has an intent-based fallback for that case.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheQueryTask serviceTask;
    private CacheSyncTask cacheTask;

    /* Broadcast receivers */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it. All service and
     * playlist-manager messages arrive as local broadcasts through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A single static checker shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio50661_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A vibrant value of -1 means no swatch colour, so the controls bar keeps its background. The
     * text colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Builds the "listening to" text. Example: title "Song", artist "A", year "1999" gives "Song
     * (A, 1999)". Title "Song" with only album "B" gives "Song (B)". For a remote item the URI
     * follows after a space. An item without a title falls back to its URI. A null item formats an
     * empty string.
     */
    private String formatTrackTitle(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (track.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += track.uri;
                }
                trackTitle = title;
            }
            else {
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0)
                    trackTitle = track.uri;
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }


    /**
     * Color.WHITE is treated as "use the theme". If the toolbar_theme attribute resolves,
     * primaryColor becomes that theme's primary text colour. If it does not resolve, primaryColor
     * keeps its previous value. Any other colour is used as given. onCreate calls this with
     * Color.WHITE.
     */
    private void applyToolbarColors(int primary) {
        if (primary == Color.WHITE) {
            int menuTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (menuTheme != 0) {
                primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, menuTheme));
                primaryColor = primary;
            }
        }
        else {
            primaryColor = primary;
        }

        /* Compute the color of inactive indicators */
        accentColor = primaryColor;
        // accentColor is the theme's secondary text colour derived from primaryColor. Without a
        // toolbar theme it equals primaryColor, so "off" indicators look the same as "on" ones.
        int menuTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (menuTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, menuTheme), primaryColor);
        }

        // SRC_IN keeps the drawable's alpha and replaces its colours with the tint, so each icon
        // takes exactly primaryColor or accentColor.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    //**************** Event Handlers ****************

    @Override
    public void onItemClick(int position) {
        //Ignore invalid positions
        if (position < 0)
            return;

        /* Play this track */
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        // Logs a play event for every tap on a valid position, even when playTrack could not start
        // playback because the service is not bound.
        Analytics.logEvent("Audio", "Play", "Audio50661");
    }

    /**
     * Each item's id is the playlist position and its group id is the action, which is how
     * onContextItemSelected recovers both. Group 6 (info) is offered only when the item exists.
     * Group 1 also requires a phone-capable device. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the request first so the rationale dialog's callback and onRequestPermissionsResult
     * can read it. If storage permission is already granted, the ringtone is set at once and the
     * request cleared. Otherwise the user is asked, with a rationale dialog first when Android
     * says one should be shown.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode rather than the parameter, because the
                                // button is pressed after this method has returned. The field
                                // still holds the same group id.
                                ActivityCompat.requestPermissions(Audio50661.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                // The request code is the context-menu group, so onRequestPermissionsResult can
                // map codes 1, 2 and 3 back to the ringtone type.
                ActivityCompat.requestPermissions(Audio50661.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The request code is also the context-menu group id: 1 ringtone, 2 notification, 3
            // alarm.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. PlaylistManagerReceiver
     * handles the manager's LOADED and NOT_LOADED broadcasts, and NOT_LOADED triggers
     * requestPlaylistExpand. onCreate passes 0 as the maximum age after an info dialog was open,
     * and otherwise one day.
     */
    private void loadPlaylist(long maxAge) {
        final String PLAYLIST_LOAD_ACTION = "com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.action.LOAD";
        final String PLAYLIST_MANAGER_FILENAME = "Audio50661_playlist.json";

        /* Ask the playlist manager to load the saved playlist */
        Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, this, Audio50661_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the pending fetch before posting, so a late cancel of the progress dialog no longer
     * finds a task. The dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {

        /* Clear the pending task variable */
        pendingTask = null;
        pendingItem = null;

        /* Display the results on the UI thread */
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes progress dialog 3 before opening info dialog 2, so the two never show
                    // at the same time.
                    removeDialog(3);
                    String statsText;
                    // Compares by reference with ListenerStats.empty(), so only that exact
                    // instance counts as "no stats".
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the item title, a
                        // blank line, and then the song title.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
                        // The stats text is one line per fact: online or offline, current and
                        // unique listeners, peak, maximum, and then the bitrate with no trailing
                        // separator. A non-zero status counts as online.
                        statsText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        statsText += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator;
                        statsText += getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator;
                        statsText += getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator;
                        statsText += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        statsText = "";
                    }
                    trackInfoShoutcast = statsText;
                    // Stream info never has artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio50661.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /** Forgets the finished fetch, so the progress dialog's cancel finds nothing to cancel. */
    void clearPendingInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The next info dialog starts at its top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Shows every section of the info view; onPrepareDialog(2) then hides the empty ones. */
    void showInfoViews() {
        // Assumes the track-info layout's root is a ViewGroup whose first child holds the
        // sections. Before dialog 2 is first created, trackInfoView is null and the loop does
        // nothing.
        ViewGroup sections = trackInfoView != null ? (ViewGroup) ((ViewGroup) trackInfoView).getChildAt(0) : null;
        for (int i = 0; sections != null && i < sections.getChildCount(); i++) {
            sections.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument.
     * Dismissing the dialog with back or an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Used on Android M and later when the app may not modify system settings. It asks first and
     * then opens the system write-settings screen for this package with request code 50.
     * onActivityResult picks up the stored request from there.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev335074.app408184"));
                        // Request code 50 is the value onActivityResult checks before resuming the
                        // ringtone request.
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position (see onCreateItemContextMenu). An id of -1
        // belongs to some other menu and is passed to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int action = item.getGroupId();
        switch (action) {
            // Setting a sound takes two steps: permission to write system settings first, then
            // storage permission. A missing write permission routes through requestWriteSettings,
            // which resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;

            // Shares the item's formatted title as plain text. With no playlist or no item at that
            // position, only an error toast is shown.
            case 4:
                if (shareEnabled) {
                    int toastId = 0;
                    String trackTitle = null;
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            trackTitle = formatTrackTitle(audioItem);
                            if (trackTitle.length() == 0)
                                trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        } else {
                            toastId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastId = R.string.error_no_playlist;
                    }
                    if (toastId != 0) {
                        Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens progress dialog 3. The background fetch is started
            // by onPrepareDialog(3).
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                /* Download the track and play it when ready */
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded. Other
                    // items are ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code so one does not
                        // replace another. The play intent carries a second PendingIntent that
                        // reloads the saved playlist file.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev335074.app408184.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_MANAGER_PREFIX", Audio50661_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev335074.app408184.extra.TITLE", title);
                        }
                        Intent intent = Audio50661_PlaylistManager.createLoadIntent(this, "Audio50661_playlist.json");
                        playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        // The play intent is wrapped for the cache service to fire after the
                        // download. With the service bound it goes through startDownload.
                        // Otherwise it travels in a DOWNLOAD intent with AUTOPLAY set.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pi);
                            }
                            else {
                                final String CACHE_ACTION = "com.mivorio.dev335074.app408184.AudioCache.action.DOWNLOAD";
                                final String FILE_EXTRA = "com.mivorio.dev335074.app408184.extra.FROM_URI";
                                final String AUTOPLAY_EXTRA = "com.mivorio.dev335074.app408184.extra.AUTOPLAY";
                                final String AUTOPLAY_INTENT = "com.mivorio.dev335074.app408184.extra.AUTOPLAY_INTENT";
                                Intent cache = new Intent(CACHE_ACTION, null, this.getApplicationContext(), AudioCacheService.class);
                                cache.putExtra(FILE_EXTRA, audioItem.uri);
                                cache.putExtra(AUTOPLAY_EXTRA, true);
                                cache.putExtra(AUTOPLAY_INTENT, pi);
                                startService(cache);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio50661");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing. The bound cache service uses downloadDefault, and the
            // unbound fallback sends the DOWNLOAD action with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService == null) {
                            final String CACHE_ACTION = "com.mivorio.dev335074.app408184.AudioCache.action.DOWNLOAD";
                            final String FILE_EXTRA = "com.mivorio.dev335074.app408184.extra.FROM_URI";
                            final String AUTOPLAY_EXTRA = "com.mivorio.dev335074.app408184.extra.AUTOPLAY";
                            intent = new Intent(CACHE_ACTION, null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FILE_EXTRA, audioItem.uri);
                            intent.putExtra(AUTOPLAY_EXTRA, false);
                        }
                        else {
                            audioCacheService.downloadDefault(audioItem.uri);
                            intent = null;
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. With no binding the selection does
                // nothing.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected position, exactly as a list tap does.
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio50661");
                break;
            // Pause and stop (group 17) act only when the service holds this playlist and the
            // selected position is its current track. Auto-resume is turned off first so the
            // service does not restart playback by itself.
            case 16:
                if (audioService != null && this.playlist != null) {
                    boolean samePlaylist = false;
                    boolean sameTrack = false;
                    Playlist p = audioService.getPlaylist();
                    samePlaylist = this.playlist.isSamePlaylist(p);
                    if (samePlaylist) {
                        sameTrack = this.playlist.isCurrentIndex(position);
                    }
                    if (samePlaylist && sameTrack) {
                        /* Pause this track on the audio service */
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    boolean samePlaylist = false;
                    boolean sameTrack = false;
                    Playlist p = audioService.getPlaylist();
                    samePlaylist = this.playlist.isSamePlaylist(p);
                    if (samePlaylist) {
                        sameTrack = this.playlist.isCurrentIndex(position);
                    }
                    if (samePlaylist && sameTrack) {
                        /* Stop this track on the audio service */
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean samePlaylist = false;
                    boolean sameTrack = false;
                    Playlist p = audioService.getPlaylist();
                    samePlaylist = this.playlist.isSamePlaylist(p);
                    if (samePlaylist) {
                        sameTrack = this.playlist.isCurrentIndex(position);    //check if same track as well
                    }
                    // Resets a track's progress. For the playing track the service seeks to 0 and
                    // the cached progress is zeroed. For any other track only the cached progress
                    // changes, which needs the cache binding. The list is redrawn only if
                    // something changed.
                    boolean updateDisplay = false;
                    if (samePlaylist && sameTrack) {
                        /* If we are currently playing this track, reset it and position the recording
                         * back at the start
                         */
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        /* Reset the cached progress as well */
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        updateDisplay = true;
                    }
                    else {
                        /* Update this track's progress info */
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            updateDisplay = true;
                        }
                    }
                    if (updateDisplay) {
                        /* Refresh the list to reflect the update */
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, through the bound service when possible or else through a
            // DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final String CACHE_ACTION = "com.mivorio.dev335074.app408184.AudioCache.action.DELETE";
                            final String FILE_EXTRA = "com.mivorio.dev335074.app408184.extra.FROM_URI";
                            Intent intent = new Intent(CACHE_ACTION, null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(FILE_EXTRA, audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            // Any other group is not this activity's, so the superclass handles it and its return
            // value is passed on.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Opens the PREFS_NAME file in private mode. This is the store for shuffle and repeat modes,
     * not for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL. valueOf throws IllegalArgumentException if the stored
     * string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Prefers the stored mode. The playlist's mode, then the service's, then SEQUENTIAL are used
     * only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored mode, then the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * SHUFFLE tints the current image with primaryColor and leaves the drawable as it is. Every
     * other mode resets the shuffle icon and tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when the mode is SHUFFLE, then to the
     * service's playlist, updates the indicator and stores the mode with a synchronous commit. The
     * options menu passes a null message, so only the indicator toggle shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist p = null;
        if (this.audioService != null)
            p = this.audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = mode;
            // The service copy is reshuffled only if there is no local playlist or hasSameOrder
            // reports a different order, so an order that was just shuffled is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !p.hasSameOrder(this.playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("PLAYLIST_MODE", mode.name());
                prefs_editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and stores the
     * mode, using the same steps as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("REPEAT_MODE", mode.name());
                prefs_editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, for example an empty list, is saved
            // as 0 so restoreListPosition always gets a valid index.
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
                topIndex = 0;
            // getPreferences is private to this activity and is a different file from PREFS_NAME.
            // The player state and current index are written only when a playlist exists.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefs_editor = prefs.edit();
                if (prefs_editor != null) {
                    prefs_editor.putInt(KEY_LIST_INDEX, topIndex);
                    if (playlist != null) {
                        prefs_editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        prefs_editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefs_editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing has been saved. It does nothing before
     * the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * False while the service is unbound or there is no local playlist. Otherwise it reports
     * whether the service holds the same playlist. Most display updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            return playlist.isSamePlaylist(p);
        }
        return false;
    }

    /**
     * True for any non-null URI other than lastBadHtml. A null URI counts as not new.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio50661_activity_title);

        // Replaces the stub with the music_controls layout. With NO_ID, the inflated root keeps
        // the id given in that layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick, which tells them apart by view id. A button
        // missing from the layout is skipped.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout manager created here is the one saveListPosition and restoreListPosition
        // read. Fixed size tells RecyclerView that content changes do not resize the list itself.
        this.recyclerView =
                (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean isTrackInfoShowing = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means an info fetch was under way before recreation. That
            // forces a playlist reload with a maximum age of 0 below.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                isTrackInfoShowing = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title straight away instead of waiting for the service to
            // reconnect.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation restores state, so this is false and playback is not restarted. A
        // launch from the notification is also false. Only a fresh, normal launch sets it.
        this.autoPlayPending = savedInstanceState == null && fromNotification == false;
        // Three paths. If the manager is idle and the tracks are expandable, the saved playlist is
        // loaded. If it is idle and they are not expandable, the playlist is built from resources
        // here. If the manager is busy, only flags are set and its result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio50661_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio50661_track_types, R.array.Audio50661_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 is passed when the track info dialog was open or being fetched
                // before the activity was recreated.
                loadPlaylist((this.showingTrackInfo || isTrackInfoShowing) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                /* Create the list of audio items based on
                 * resources in this activity */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used in requestPlaylistExpand, so both ways of building the
                // playlist give it one identity.
                expander.id = "Audio50661/playlist_0";
                expander = expander.fromResources(this, R.array.Audio50661_track_files, R.array.Audio50661_track_titles, R.array.Audio50661_track_descriptions, R.array.Audio50661_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // On a new instance audioService is still null here, because binding starts in
                // onStart. refreshList's auto-play therefore waits until onServiceConnected.
                this.playlist = expander.build();
                /* Populate the recycler view */
                this.refreshList();
            }
        }
        else {
            // After recreation the restored flags are kept. On a fresh start while the manager is
            // busy they are computed again from the track resources.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio50661_track_types, R.array.Audio50661_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio50661_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ancillaryLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ancillaryLayout);

        /* Get screen rotation */
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }
        // Color.WHITE makes applyToolbarColors take the theme's text colours until
        // onToolbarSwatchReady supplies a toolbar colour.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an action with its icon, or removed entirely when
        // showShareAction is false.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a refresh began before the
        // menu existed, progressWhenReady is set and the item is expanded now.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            /* Find and show the active track */
            case R.id.goto_current_track:
                // Always shows the "no current track" toast. It does not look for the playing
                // track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // A prepared service gives the now-playing text, unless it is the no_track
                // placeholder, plus the URI of a remote item. Otherwise the local playlist's
                // current item is formatted. If both are empty, the text falls back to the app
                // name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = formatTrackTitle(this.playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Saves the list position first, so the row can be restored when the expanded playlist
            // arrives and refreshList runs.
            case R.id.refresh:
                this.saveListPosition();
                this.requestPlaylistExpand();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio50661");
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also sees them after the
            // mode has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries act only when a playlist exists. Without one, handled stays false and
            // the superclass gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio items that match the current modes every time the menu is about to be
     * shown, so changes from the indicator buttons are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Check the current shuffle mode */
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        /* Check the current repeat mode */
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                View trackInfoView;
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in the field, because onPrepareDialog, showInfoViews
                // and onSaveInstanceState all read that same view.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = trackInfoView;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing with OK or by cancelling clears the flag, so a
                                        // later recreation does not reopen the dialog and
                                        // onSaveInstanceState stops saving the scroll offset.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress_dialog = new ProgressDialog(this);
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one. If the fetch has already finished, cancel
                // finds no task and does nothing.
                progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress_dialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }


    /** This callback is invoked to update a dialog view
     * before it is shown.
     *
     * @param dialogId the dialog to update.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {
                // Runs only while showingTrackInfo is set. Each of the five sections is visible
                // only when its string is non-empty, and the title falls back to
                // track_has_no_title.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted because the ScrollView has no layout yet when
                            // the dialog is prepared. Running it later restores the saved offset,
                            // or 0 after showTrackInfo.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                break;
            }
            case 3:
                // onPrepareDialog runs each time dialog 3 is shown, so every showing starts a new
                // fetch for pendingItem. A null pendingItem just removes the dialog again.
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        /* Don't fetch the stream info again for the URL that last failed */
                        String playingUri = audioItem.uri;
                        // Live streams fetch listener stats, unless this URI matches lastBadHtml,
                        // in which case the dialog opens at once with empty stats.
                        if (this.hasNewHtml(playingUri)) {
                            StreamFetchTask task = new StreamFetchTask(new Audio50661_StreamStatsListener(this, audioItem));
                            pendingTask = task;
                            task.execute(playingUri);
                        }
                        else {
                            this.showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    }
                    else {
                        final AudioItem item = audioItem;
                        String path = "";
                        final InfoCallback listener = new Audio50661_MediaInfoListener(this, item);
                        // Asset tracks are read through a file descriptor from the app's assets.
                        // Example: audioFolder "music" and URI "a.mp3" open "music/a.mp3", while
                        // an empty folder opens "a.mp3" as it is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                String audioFolder = playlist.audioFolder;
                                /* Adjust the URI to include the inner folder in the APK, if any */
                                if (audioFolder == null || "".equals(audioFolder)) {
                                    path = uri;
                                }
                                else {
                                    path = audioFolder + "/" + uri;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException ex) {
                                // A missing asset clears the pending fetch and still shows the
                                // info dialog, with empty stats.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is probed by URI in the background, with the same
                            // listener as for assets.
                            RemoteProbeTask task = new RemoteProbeTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int buttonId = view.getId();

        // Play hands the local playlist to the service and starts its current index, or index 0
        // when there is no playlist. startPosition is reset so earlier state does not carry over.
        if (buttonId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.startPosition = 0;
                /* Start the audio service to play this playlist, overriding any prior state
                 * information
                 */
                int autoPlayId = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX", autoPlayId);
                playIntent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio50661");
            }
        }
        else if (buttonId == R.id.pause) {
            /* Pause the current track */
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (buttonId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // only the local index moves and the list is redrawn, so nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.indicator_shuffle) {			// toggle shuffle mode
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as on
            // and switches to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message = null;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            else {
                message = getString(R.string.audio_shuffle_is_off);
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(shuffleMode, message);
        }
        else if (buttonId == R.id.indicator_repeat) {			// toggle repeat mode
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. An unknown mode
            // returns without changing anything.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String message = null;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, message);
        }
    }

    // Setting the total time
    private void setTotalTime(String elapsedTime) {
        // Retrieving a reference to the TextView and changing its text
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null)
            this.timeTotalView.setText(elapsedTime);
    }

    private void setCurrentTime(String elapsedTime) {
        // Retrieving a reference to the TextView and changing its text
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(elapsedTime);
    }

    // Setting the track title
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text can still be saved
        // and shown again later.
        statusText = title;
        // Retrieving a reference to the TextView and changing its text
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch is in progress. Its presence is what
        // onCreate uses to detect an interrupted info request.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no key is written and onCreate reads 0.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        /* Check for a refreshed playlist from the playlist manager */
        if (this.playlistExpandable) {
            // Checked again when the user comes back to the screen, so changes the manager made
            // while the activity was stopped are picked up.
            AdLoader.reset();
            PlaylistStatus status = Audio50661_PlaylistManager.getStatus(this);
            // EXPANDED asks for a fresh expand. SAVED reloads the saved file with a max age of one
            // day.
            if (status == PlaylistStatus.EXPANDED) {
                this.requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read on every start, so a preference change takes effect the next
        // time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to the audio service */
        if (!this.serviceBound && !this.serviceBinding) {
            // Raised before bindService so a second onStart does not bind again before
            // onServiceConnected arrives. The START intent asks for player type 0.
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev335074.app408184.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns true when the binding was set up, and that result is what onStop
            // later relies on to unbind.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        /* Set the audio receiver */
        if (this.audioServiceReceiver == null) {
            //Set up the intent filter. We'll add a category of default
            //so we can receive anything sent from the service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app408184.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app408184.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app408184.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app408184.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app408184.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                // Each receiver is registered only while its field is null, and onStop sets the
                // field back to null after unregistering, so a receiver is never registered twice.
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        /* Set the ringtone service receiver */
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app408184.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        /* Set the Audio50661_PlaylistManager receiver */
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                // After the receivers are registered, updateSeekBar fills the controls from
                // whatever service reference is held. onServiceConnected refreshes them again once
                // the binding completes.
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        /* Populate titles based on service state */
        this.updateSeekBar();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can return to it after a
     * reload or refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        /* Save the top list item */
        this.saveListPosition();

        /* Reset the retaining instance flag */
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        /* The paused-state blink stops with the screen; the next service connection restarts it */
        this.resetBlink();

        /* Save the playlist */
        if (this.playlistExpandable && !Audio50661_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only when it came from the manager and the manager is not
            // already saving or expanding.
            this.savePlaylist();
        }

        // Stops the cache sync. The task checks isCancelled in its loops and skips its list
        // refresh once cancelled.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        /* Unbind from the audio service, also while its connection is still pending */
        if (this.serviceBound || this.serviceBinding) {
            // Unbinds while the connection is still pending too, and clears both flags so the next
            // onStart binds again.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }


        /* Stop receiving audio service messages */
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        /* Stop receiving ringtone set messages */
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }


        /* Stop receiving Audio50661_PlaylistManager messages */
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        /* Clear UI references */
        this.trackTitleView = null;
        // Dropping seekBar also ends the once-a-second seekBarUpdater loop, because it neither
        // updates nor reschedules itself while seekBar is null.
        seekBar = null;

        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A running info fetch is cancelled so its result does not arrive for a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Connection for the AudioService binding. The service instance comes from the ServiceBinder's
     * serviceRef, and every piece of state tied to the connection is updated in these callbacks.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service paused on this playlist restarts the blinking of the elapsed time, which
            // onStop had stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // If the service already holds the same non-empty playlist, its copy replaces the
                // local one, so both refer to one object and share the current index. If the
                // service's playlist is empty or missing, the local one is handed over. A
                // different non-empty playlist is left alone.
                if (p != null && p.size() != 0) {
                    /* If the service holds the same playlist, use the service's copy */
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter =
                                Audio50661.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(p);
                        }
                    }
                } else {
                    /* Copy the playlist to the active audio service */
                    audioService.setPlaylist(playlist);
                    // Reset after handing over the playlist so the service does not resume from an
                    // old position or restart by itself.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent takes precedence over the plain
                // auto-play request. Either request is consumed here, so a later reconnect does
                // not start playback again. As in refreshList, a track starts only if the service
                // is stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Either auto-play request is consumed here whether or not playback starts. This
                // is the path that runs when the service connects after refreshList has already
                // run without it.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };


    /**
     * The local index is updated first, even if nothing can be played. Playback needs an item from
     * the adapter at trackIndex and a service reference.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            /* Start playback of this item */
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Setting the view to null makes the next setTrackTitle look the title view up again.
            this.trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Below Android M, apps need no runtime grant to write system settings, so this always returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE. A missing TelephonyManager is treated
     * as phone-capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and for the ringtone type only, the device is phone-capable. Each
     * failure shows its own toast, and the actual work is left to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (audioItem != null) {
                /* Live streams can't be used */
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                /* Start the service to set the ringtone */
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                // The audio folder is sent with the item so the service can locate asset tracks
                // the same way onPrepareDialog builds "folder/uri".
                ringtoneIntent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                ringtoneIntent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // After the write-settings screen, the stored request is resumed. It then goes
                // through the storage-permission step. Example: group 2 at position 4 continues
                // with requestRingtonePermission(2, 4).
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionCode);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu groups and map to ringtone, notification and
     * alarm. The position comes from pendingPermissionCode because the permission result does not
     * carry it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including a denial and codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    private void savePlaylist() {
        final String PLAYLIST_SAVE_ACTION = "com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.action.SAVE";
        final String PLAYLIST_MANAGER_FILENAME = "Audio50661_playlist.json";

        /* Ask the playlist manager to save the current playlist */
        Intent intent = new Intent(PLAYLIST_SAVE_ACTION, null, this, Audio50661_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        // The playlist object is handed over through a static setter on the manager before its
        // service starts, and the intent carries only the file name.
        Audio50661_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void requestPlaylistExpand() {
        final String PLAYLIST_EXPAND_ACTION = "com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.action.EXPAND";
        final String PLAYLIST_MANAGER_FILENAME = "Audio50661_playlist.json";

        /* Ask the playlist manager to expand the playlist from the track resources */
        Intent intent = new Intent(PLAYLIST_EXPAND_ACTION, null, this.getApplicationContext(), Audio50661_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio50661/playlist_0";

        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // A playlist with only identity and modes set is registered as the manager's current one,
        // and the intent carries the resource array ids the manager expands from.
        Audio50661_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILES_RES_ID", R.array.Audio50661_track_files);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio50661_track_titles);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio50661_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio50661_track_types);
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
        // Tells the manager to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The refresh action stays expanded until an EXPANDED or ERROR_EXPANDING broadcast, or
        // onStop, collapses it.
        this.showRefreshAction();
    }

    private void refreshList() {
        /* Set-up the list of audio items */
        if (this.recyclerView == null)
            return;
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        // The adapter is created only once, with this activity as its click and context-menu
        // listener. Later calls just give it the new playlist.
        if (adapter == null) {
            adapter =
                    new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio50661);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Auto-play needs both a playlist and a service. Without the service, the flags stay as
        // they are for onServiceConnected. A track starts only if the service is stopped, or
        // paused on another playlist.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                // The track request is consumed even when playback was not allowed, and falling
                // through also clears autoPlayPending.
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /* Hands the loaded playlist to the audio service, carrying over the service's current track and state */
    private void transferPlaylistState(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist. If the service has no playlist,
        // the loaded one is handed over without any state copied.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentAudioPlaylist = audioService.getPlaylist();
            if (currentAudioPlaylist != null) {
                Playlist.prepareShuffle();
                // The callers have just set this.playlist to the loaded playlist, so this compares
                // the service's playlist with the loaded one.
                boolean matchingPlaylists = currentAudioPlaylist.isEqualTo(this.playlist);
                if (!matchingPlaylists) {
                    /* This a different playlist from the audio service.
                     * Only go on if the tracks of both match.
                     */
                    if (!currentAudioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index counts only if the loaded playlist's item at that
                    // index is the item the service is playing. Otherwise the playing item is looked up in the
                    // loaded playlist, first as an item and then by URI. If both lookups give -1,
                    // the loaded playlist keeps its index.
                    int index = currentAudioPlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but the loaded playlist's item 3 is a
                    // different item, and the playing item sits at loaded index 5. The loaded
                    // playlist then moves to index 5.
                    if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    /* Set the loaded playlist to the same track */
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                /* Mirror the runtime state (e.g. playing, paused) from the audio service */
                loadedPlaylist.playerState = audioService.getState();
            }

            /* Transfer the playlist to the audio service */
            audioService.setPlaylist(loadedPlaylist);
            // The service then holds the loaded playlist, and its start position is reset so
            // playback does not jump to an old offset.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the text on screen instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Handles the service's state, position, now-playing and error broadcasts. All of them are
     * ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        //
        // Receives state, position and text updates from the AudioService.
        //
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev335074.app408184.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not an AudioService.State
                // name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // elapsed time and slider to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // When playback stops, a real title is blanked, while the no_track placeholder
                    // is left in place.
                    case Stopped:
                        clearPlaybackDisplay();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused switches back to the play button and starts the elapsed-time blink.
                    // Every other state stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }

                /* Refresh the list to reflect the update */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after any state change so the rows can show the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev335074.app408184.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The slider and the elapsed text are set from the same value, which
                    // TimeFormat turns into the displayed time.
                    int pos = intent.getIntExtra("com.mivorio.dev335074.app408184.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev335074.app408184.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, a
                // non-placeholder title is replaced by an empty string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev335074.app408184.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    /* Update title to display error */
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_SET".equals(action)
                    && !"com.mivorio.dev335074.app408184.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * The slider is looked up again on each call, because onStop clears the field. If the service
     * holds this playlist, the controls show its live state. Otherwise they are reset and
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration, so only the slider position
                // is reset. A position or duration of -1 shows "0:00".
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime = null;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormat.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    currentPosition = audioService.getDuration();
                    String totalTime = null;
                    if (currentPosition != -1) {
                        totalTime = TimeFormat.format(currentPosition);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    /* Prepare to update the time slider */
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second seekBarUpdater, which keeps rescheduling itself
                        // while the service is playing.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every call. Only moves made by the user seek,
                // so the updater's own setProgress calls never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    String currentTime = null;
                                    // A drag seeks the service only when it holds this playlist,
                                    // but the elapsed text always follows the thumb.
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    currentTime = TimeFormat.format(progress);
                                    setCurrentTime(currentTime);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                        }

                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or one playing a different playlist, the slider is disabled and
                // the title shows the no_track placeholder.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // A service playing another playlist still shows the play button here. Exactly one of the
        // two buttons is visible at any time.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (this.playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and makes the elapsed time visible again, so stopping mid-blink never leaves
     * the text hidden. It needs the time view to have been looked up already.
     */
    private void resetBlink() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the slider and elapsed time back to zero and leaves the total time as it is.
     */
    private void clearPlaybackDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Loads the ad into the same layout that onCreate loads it into.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        /* Load ad */
        LinearLayout ancillaryLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ancillaryLayout);
    }

    /* Brings the cache states of the playlist's tracks in line with the files and the audio service */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by cacheConnection before execute. doInBackground reads the activity's playlist and
         * service references from the worker thread.
         */
        Audio50661 activity;

        /**
         * For each playlist track that has a cache entry, brings the cache flags in line with the
         * files on disk and with what the service reports. The result tells onPostExecute whether
         * any entry changed. The loop stops early once the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Object... args) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiEnabled = NetworkState.isWifiEnabled();
                boolean mobileEnabled = NetworkState.isMobileEnabled();
                if (activity.audioService != null) {
                    AudioItem playingTrack = null;
                    // When another playlist is playing, every track is compared against an empty
                    // item, so no track counts as current.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingThisPlaylist)
                        playingTrack = activity.audioService.getCurrentItem();
                    else
                        playingTrack = AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(playingTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded whose file is not found is marked not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (wifiEnabled && activity.audioCacheService != null) {
                                        String path = cacheItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            if (new File(activity.audioCacheService.getItemPath(uri)).exists())
                                                exists = true;
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = false;
                                    if (wifiEnabled && activity.audioCacheService != null) {
                                        String path = cacheItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            if (new File(activity.audioCacheService.getItemPath(uri)).exists())
                                                exists = true;
                                        }

                                    }
                                    if (exists)
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    dataChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads resume when mobile data is enabled. Tracks
                                // still marked PLAYING or STREAMING that are not the current track
                                // become STOPPED.
                                if (mobileEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while it plays, and PAUSED while paused.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the file checks run and no playback status
                    // changes.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (wifiEnabled && activity.audioCacheService != null) {
                                        String path = cacheItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            if (new File(activity.audioCacheService.getItemPath(uri)).exists())
                                                exists = true;
                                        }
                                    }
                                    if (exists)
                                        continue;
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    dataChanged = true;
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = false;
                                    if (wifiEnabled && activity.audioCacheService != null) {
                                        String path = cacheItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            if (new File(activity.audioCacheService.getItemPath(uri)).exists())
                                                exists = true;
                                        }

                                    }
                                    if (exists)
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // The list is redrawn only if something changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu expands the item once it is built.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else
            this.progressWhenReady = true;
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not expand a refresh that has
     * already finished.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressWhenReady = false;
    }

    /** Defines callbacks for the audio cache service binding */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On every connection the cache service is switched to the shared cache file and the old
        // per-activity file is merged in. A fresh CacheSyncTask is then started for the current
        // playlist.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio50661_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio50661.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and serviceTask are cleared. audioCacheService keeps its
            // reference until onStop unbinds.
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible. blinkVisible records
     * which state comes next.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int newVisibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(newVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the time slider every second while playing
    private Runnable seekBarUpdater =

            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            // A position of -1 shows "0:00". The updater posts itself again every
                            // 1000 ms only while the service is playing.
                            int pos = audioService.getCurrentPosition();
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                setCurrentTime(TimeFormat.format(pos));
                            }
                            else {
                                seekBar.setProgress(pos);
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying())
                                seekBar.postDelayed(seekBarUpdater, 1000);
                        }
                    }
                }
            };

    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED starts an expand, and an ERROR with status ERROR_EXPANDING hides the
     * refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        //
        // Receives the results of the Audio50661_PlaylistManager service.
        //
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    /* Check for this playlist playing */
                    Playlist currentAudioPlaylist = audioService.getPlaylist();
                    // Computed before the local playlist is replaced, so it compares the service's
                    // playlist with the old local one. A service without a playlist also counts as
                    // playing this playlist.
                    playingThisPlaylist = currentAudioPlaylist == null || currentAudioPlaylist.isSamePlaylist(playlist);
                }
                /* Save the repeat and shuffle modes, which come from preferences or the audio service
                 * and may not be the same as the modes for the loaded playlist.
                 */
                Playlist.RepeatMode repeatMode = Audio50661.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio50661.this.getShuffleMode();

                // The loaded playlist is taken from the manager's static current playlist, not
                // from the broadcast.
                Playlist loadedPlaylist = Audio50661_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /* Copy the current item to the loaded playlist */
                    transferPlaylistState(playlist);

                    /* Refresh the list */
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    /* Save the playlist */
                    savePlaylist();

                    /* Copy the playlist to the active audio service */
                    if (playingThisPlaylist) {
                        // Handed to the service only when it was playing this playlist or had
                        // none. transferPlaylistState may already have done this when their tracks
                        // matched.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // Once the service has the new playlist, a paused state restarts the
                    // elapsed-time blink, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the playlist is expanded from resources
                // instead. That expand saves its result.
                Audio50661.this.requestPlaylistExpand();
            }
            else if ("com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except that there is no explicit save, because the expand
                // request asked the manager to save, and the refresh action is collapsed
                // afterwards.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    /* Check for this playlist playing */
                    Playlist currentAudioPlaylist = audioService.getPlaylist();
                    playingThisPlaylist = currentAudioPlaylist == null || currentAudioPlaylist.isSamePlaylist(playlist);
                }
                /* Save the repeat and shuffle modes, which come from preferences or the audio service
                 * and may not be the same as the modes for the loaded playlist.
                 */
                Playlist.RepeatMode repeatMode = Audio50661.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio50661.this.getShuffleMode();

                Playlist loadedPlaylist = Audio50661_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /* Copy the current item to the loaded playlist */
                    transferPlaylistState(playlist);

                    /* Refresh the list */
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    /* Copy the playlist to the active audio service */
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio50661.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

            }
        }

    }
}
