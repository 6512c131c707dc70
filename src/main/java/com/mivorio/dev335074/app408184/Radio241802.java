/*
 * Runs a screen that lists audio tracks and live streams, with play, pause and stop controls and
 * an elapsed-time text, driven by a bound AudioService and a bound AudioCacheService. onCreate
 * either builds the playlist from resource arrays or asks Radio241802_PlaylistManager to load it;
 * onStart binds both services and registers local broadcast receivers, and onStop saves, unbinds
 * and unregisters them. The playlist field is shared by the list adapter, the receivers and the
 * service, and updateServicePlaylist keeps the service's current track when a reloaded playlist
 * replaces it. Service broadcasts change the controls only while the service plays this playlist,
 * and a pending autoplay fires from refreshList or onServiceConnected, whichever first finds both
 * the playlist and the service. Context-menu actions show track info through managed dialogs and
 * set system sounds after write-settings and storage permission checks.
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
 * Serves as its own click listener for the playback buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter built in refreshList.
 */
public class Radio241802 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

	/**
	 * Turns AudioService broadcasts into control updates. Registered in onStart and unregistered
	 * in onStop, so broadcasts sent while the screen is stopped are never seen here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about some other playlist the service is playing must not touch these
			// controls, so everything is ignored unless isPlayingPlaylist holds.
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev335074.app408184.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.STATE");
				intent.getIntExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws if the STATE extra is missing or names no constant, so the
				// service must always send a valid state name.
				switch (AudioService.State.valueOf(state))
				{
					// A track is being prepared: the title is taken from the service, the time
					// text and seekbar go back to zero, and the pause button is shown ahead of
					// actual playback.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						// refreshPlaybackUi also restarts the one-second progressUpdater while the
						// service reports it is playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// The blinking time text is the paused indicator; every other state stops
						// it and leaves the text visible.
						startBlinking();
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared when stopping, except when it already reads the
						// no-track string, which is then kept on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}
				// Rows show per-track player state, so the whole list is redrawn after each state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev335074.app408184.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is fed both to the seekbar and, formatted by TimeFormat, to the
					// time text; a missing extra counts as 0 and shows as 0:00.
					int seekPos = intent.getIntExtra("com.mivorio.dev335074.app408184.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormat.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.mivorio.dev335074.app408184.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.mivorio.dev335074.app408184.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track string. Non-empty text that arrives
				// while the service is stopped is blanked, unless the shown title is null or
				// already the no-track string; for example, a late title after Stop over a shown
				// station name leaves the title empty.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev335074.app408184.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev335074.app408184.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title in place; any other message replaces it.
				String message = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev335074.app408184.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to Radio241802_PlaylistManager outcomes: a loaded or expanded playlist replaces the
	 * shown one, a missing one triggers an expand, and an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced at the assignment below: it is
				// true when the service has no playlist or is playing the one shown so far.
				// Afterwards the comparison would be made against the new playlist instead.
				boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// We will save the repeat mode for the next playlist
				Playlist.RepeatMode savedRepeatMode = getDefaultRepeatMode();
				// We will save the playback mode for the next playlist
				Playlist.ShuffleMode savedPlaybackMode = getShuffleMode();

				// The manager hands the result over through its static current-playlist slot; null
				// means nothing was loaded and the broadcast changes nothing.
				Playlist newPlaylist = Radio241802_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The loaded playlist's own modes are replaced. Repeat always becomes OFF via
					// getDefaultRepeatMode, and the playback mode comes from getShuffleMode: the
					// shown playlist's, else the service's, else SEQUENTIAL.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedPlaybackMode;

					// Order matters: the service is matched to the new playlist first, then
					// refreshList rebinds the adapter and may autoplay, then savePlaylist stores
					// the playlist under Radio241802_playlist.json.
					updateServicePlaylist(playlist);

					refreshList();
					savePlaylist();
					// Still reached when updateServicePlaylist returned early for a different kind
					// of source, so a service that had no playlist, or played the previous one, is
					// handed the new one anyway.
					if (handToService && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						// A load while the service is paused on this playlist would otherwise
						// leave the time text steady, so the paused blink is restarted.
						if (isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand from asset file(s)
				expandPlaylist();
			}
			else if ("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over test as for a load, taken before the playlist field changes. No
				// save follows here, because expandPlaylist already asked the manager to save
				// after expanding.
				boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// We will save the repeat mode for the next playlist
				Playlist.RepeatMode savedRepeatMode = getDefaultRepeatMode();
				// We will save the playback mode for the next playlist
				Playlist.ShuffleMode savedPlaybackMode = getShuffleMode();

				Playlist newPlaylist = Radio241802_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// As for a load, repeat is forced to OFF and the shuffle mode is carried over
					// through getShuffleMode.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedPlaybackMode;

					updateServicePlaylist(playlist);

					refreshList();
					if (handToService && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a playlist came back, so the spinner never outlives the
				// expand request.
				stopRefreshSpinner();

			}
			else if ("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has an
					// effect, and other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						// Stop spinner if it's running
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Match the current/selected track of the old service playlist to the new playlist,
	// since track indexes may have changed, then hand the new playlist to the service.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. With no old service playlist,
		// the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepareShuffle();
				// When the old and new playlists are equal, index matching is skipped and only the
				// player state is copied.
				if (!oldPlaylist.isEqualTo(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						// Not the same type of audio source, so the service is left alone
						return;
					}
					// Worked case: the service played index 4, and after the reload two entries
					// come before it, so index 4 now holds another item. areSame fails, indexOf
					// finds the same title and asset at 6, and 6 becomes current. If only the uri
					// still matches, indexOfUri finds it.
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old playlist's current index is trusted only while it points, in the
					// new playlist, at the item the service is actually playing. Otherwise the service's current
					// item is searched for in the new playlist.
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null)
						{
							// Find item in playlist with same title and asset name
							currentIndex = newPlaylist.indexOf(selectedItem);
							if (currentIndex == -1)
							{
								// Find item in playlist with same asset name
								currentIndex = newPlaylist.indexOfUri(selectedItem.uri);
							}
						}
						else
							currentIndex = -1;
					}
					// If found, we set it as the current item
					if (newPlaylist.isValidIndex(currentIndex))
					{
						// An index that is still -1 or outside the new playlist leaves the new
						// playlist's current index untouched.
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist carries the service's state so that saveListState can persist
				// it with the current track.
				newPlaylist.playerState = audioService.getState();
			}
			// The service switches to the new instance; each hand-over in this class also sets
			// playerType to 3.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Created and registered in onStart and unregistered and nulled in onStop; a null field means
	 * that receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set in onCreate; onStart and onStop use it to (un)register the receivers, so it must exist
	 * before onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Color of the play, pause and stop icons and of the texts in the music controls
	private int toolbarTextColor = 0xDFFFFFFF;

	/**
	 * Starts equal to the text color; applyToolbarColors blends it with the toolbar theme
	 * background when a theme is resolved.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;

	// Tracks whether the activity is bound to the service
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop. It keeps onStart from binding a second time while a
	 * connection is still pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds; the ringtone entry also needs
	 * phone service.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * -1 means the app name resource id has not been read yet; onCreate fills it once.
	 */
	int appNameId = -1;
	/**
	 * Last swatch color from onToolbarSwatchReady, used as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Vertical scroll of the track-info dialog. It is saved and restored across recreation and
	 * reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	// Saved so we know what sound type to set once write permissions are granted
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Caches the most recently seen error page, so the same error
	// does not repeatedly trigger a new status lookup
	volatile String lastErrorHtml;

	/**
	 * Item whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so a
	 * recreated activity restarts the fetch; cancelling or finishing the fetch sets it to null.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	ActiveTask currentTask;
	/**
	 * The shown playlist. onServiceConnected may swap it for the service's own instance when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Whether the playlist is loaded through the manager. It decides load versus local build in
	 * onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private Toast toast = null;
	/**
	 * Set when a spinner is requested before the options menu exists; onCreateOptionsMenu then
	 * starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Play track 0 once the playlist and the service are both available; set only for a fresh
	 * launch not started from a notification.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Null until the menu is created, or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while the track-info dialog (id 2) is open; its OK button and its cancel clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog; a null or empty value hides that field's heading, line
	 * and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	// The playback controls, except for seekbar
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Set when the player connection connects and cleared in onDestroy, so every use checks it for
	 * null.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder's serviceRef can yield null, which the later null checks allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist is replaced by this one, with auto-resume
				// turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				else
				{
					// When both describe the same playlist, the service's instance is adopted so
					// the list shows its current track and state, and the adapter is rebound to
					// it.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// The service may connect after refreshList has already run. Pending autoplay is
				// therefore also honoured here, once both the playlist and the service exist, and
				// as there only if the service is stopped, or paused on another playlist.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// An explicit AutoPlayTrack wins over the pending play of track 0. Both are
				// consumed whether or not playback starts, so they fire at most once: with
				// AutoPlayTrack 3 and a stopped service, track 3 plays; with a playing service,
				// nothing plays and the request is dropped.
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						if (mayPlay)
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: id 2 shows track info and id 3 is the indeterminate progress shown
		// while that info is fetched.
		Dialog dialog;
		switch (id)
		{
		case 2:
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
			break;
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// A cancel with no running task does nothing. Clearing pendingItem also
						// keeps onSaveInstanceState from storing the item, so the fetch is not
						// restarted after recreation.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							// Drops the cached dialog instance so the next request builds a new
							// one.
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// onPrepareDialog runs on every showDialog, including a dialog restored after recreation,
		// so case 3 starts a fresh fetch each time the progress dialog appears.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			// Fields are filled only while the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null)
				break;

			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				// An empty title shows a placeholder; every other field follows one rule, where
				// null or empty hides its heading, divider and text and a value shows all three.
				if (trackTitle == null || trackTitle.length() == 0)
					textView.setText(getString(R.string.track_has_no_title));
				else
					textView.setText(trackTitle);
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View divider = trackInfoView.findViewById(R.id.artist_line);
			TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist == null || trackArtist.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (valueText != null)
					valueText.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (valueText != null)
				{
					valueText.setText(trackArtist);
					valueText.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			divider = trackInfoView.findViewById(R.id.album_line);
			valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum == null || trackAlbum.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (valueText != null)
					valueText.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (valueText != null)
				{
					valueText.setText(trackAlbum);
					valueText.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			divider = trackInfoView.findViewById(R.id.year_line);
			valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear == null || trackYear.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (valueText != null)
					valueText.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (valueText != null)
				{
					valueText.setText(trackYear);
					valueText.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			divider = trackInfoView.findViewById(R.id.shoutcast_line);
			valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast == null || trackShoutcast.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (valueText != null)
					valueText.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (valueText != null)
				{
					valueText.setText(trackShoutcast);
					valueText.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			divider = trackInfoView.findViewById(R.id.description_line);
			valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription == null || trackDescription.length() == 0)
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (valueText != null)
					valueText.setVisibility(View.GONE);
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (valueText != null)
				{
					valueText.setText(trackDescription);
					valueText.setVisibility(View.VISIBLE);
					// The saved scroll is applied in a posted runnable because the scroll view has
					// no laid-out content before then.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}

			break;
		case 3:
			{
				// A null pendingItem means the fetch was cancelled before this ran, so the
				// progress dialog is only removed.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream whose uri equals lastErrorHtml already failed to return
						// stats, so its info is shown at once with empty stats instead of fetching
						// again.
						if (isNewErrorHtml(item.uri))
						{
							pendingItem = item;
							StreamFetchTask.TrackListener response = new StreamFetchTask.TrackListener()
							{
								@Override
								public void onTrackInfo(ListenerStats listenerStats)
								{
									showTrackInfo(item, listenerStats);
								}

								@Override
								public void onPathUpdate(String path, int type)
								{
									// A stream whose stats could not be read is kept in lastErrorHtml
									if (type == StreamFetchTask.ERROR_FORMAT || type == StreamFetchTask.ERROR_FETCH)
										lastErrorHtml = path;
								}
							};

							StreamFetchTask statusTask = new StreamFetchTask(response);
							// Stored so the dialog's cancel handler and onDestroy can cancel it.
							currentTask = statusTask;
							statusTask.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, ListenerStats.empty());
					}
					else
					{
						pendingItem = item;
						// The callback passes on only the item and empty stats to showTrackInfo;
						// the loaded MediaInfo is not shown.
						InfoCallback response = new InfoCallback()
						{
							@Override
							public void onInfoLoaded(MediaInfo fileInfo)
							{
								showTrackInfo(item, ListenerStats.empty());
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(response);
							currentTask = assetInfoTask;
							try
							{
								// Assets are housed by folder
								String fileName = item.uri;
								String groupName = playlist.audioFolder;
								// Example: audioFolder "music" and uri "a.mp3" give "music/a.mp3";
								// a null or empty folder gives "a.mp3".
								String filePath = groupName != null && !"".equals(groupName) ? groupName + "/" + fileName : fileName;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								currentTask = null;
								pendingItem = null;
								// The fallback display and dialog removal are posted so they run
								// after onPrepareDialog has returned.
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, ListenerStats.empty());
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							RemoteProbeTask probeTask = new RemoteProbeTask(response);
							currentTask = probeTask;
							probeTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Interrupted by cancel
					if (handler != null)
					{
						// Removal is posted rather than done while the dialog is still being
						// prepared.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}

				}
			}
			break;
		}
	}

	/**
	 * Called from fetch callbacks, which may run off the main thread, so the work that touches the
	 * UI is posted to the handler. The task and pending item are cleared first, so a later cancel
	 * finds nothing to cancel.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats listenerStats)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{

					removeDialog(3);
					String listenerStatsInfo = "";
					// Any stats other than the empty() value, compared by reference, add a status
					// and listener block.
					if (listenerStats != null && listenerStats != ListenerStats.empty())
					{
						String newline = System.getProperty("line.separator");

						// Example: item title "Station" and song "News" give "Station", two line
						// separators, then "News"; an empty song title keeps just "Station".
						if (listenerStats.getSongTitle().length() > 0)
							trackTitle = item.title + newline + newline + listenerStats.getSongTitle();
						else
							trackTitle = item.title;
						// A non-zero status counts as online; zero counts as offline.
						listenerStatsInfo = getString(
							listenerStats.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						listenerStatsInfo += newline + getString(
							R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners);
						listenerStatsInfo += newline + getString(
							R.string.metadata_peak_listeners, listenerStats.peakListeners);
						listenerStatsInfo += newline + getString(
							R.string.metadata_max_listeners, listenerStats.maxListeners);
						listenerStatsInfo += newline + getString(
							R.string.metadata_bitrate, listenerStats.bitrate);
					}
					else
					{
						trackTitle = item.title;
					}
					// The stats block is kept in trackShoutcast; artist, album and year are
					// emptied so those rows hide in onPrepareDialog.
					trackShoutcast = listenerStatsInfo;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onDestroy()
	{
		// A fetch still running would call back into a destroyed activity, so it is cancelled and
		// the pending item dropped.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Each tick flips the time text between visible and invisible; BlinkController decides when
	 * ticks happen.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posts through it run on that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Without a looked-up time view, nothing is stopped; otherwise the blink stops and the
		// text is left visible.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seekbar, if found, and the time text back to zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * True for a non-null uri that differs from the last uri whose stats failed.
	 */
	private boolean isNewErrorHtml(String html)
	{
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * Records which sound and track are pending, then asks for confirmation. OK opens the system
	 * write-settings screen for this package, and onActivityResult resumes the request; Cancel or
	 * dismissing clears both pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev335074.app408184"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					// Cancel current request due to closing dialog
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancel current request due to dialog being cancelled
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void updatePlayPauseButtons(boolean showPause)
	{
		// The pause button shows only when asked for and the service plays this playlist;
		// otherwise play shows. For example, showPause true while the service plays another
		// playlist still shows play.
		boolean playing = showPause && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and its playlist is the same as the shown one by
		// isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCachedFileAvailable(String fileName, String uri)
	{
		// Needs a bound cache service, a non-empty file name and an existing file at the cache
		// path for the uri. CacheSyncTask calls it from a background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	private void savePlaylist()
	{
		// The playlist is put in the manager's static slot before the SAVE service starts, so the
		// manager saves this instance under Radio241802_playlist.json.
		Intent intent = new Intent("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.action.SAVE",
			null, this, Radio241802_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", "Radio241802_playlist.json");

		Radio241802_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void setTimeText(String text)
	{
		// Views are looked up lazily, because onStop nulls some of them and the controls come from
		// an inflated stub.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText mirrors the title even when the view is missing; the receivers compare it
		// with the no-track string, and it survives recreation through the saved state.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read from preferences each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind once; the pending flag stops a second bind before onServiceConnected arrives, and
		// onStop clears both flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev335074.app408184.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound)
		{
			// bindService's return value marks the cache service as bound, so a failed bind is
			// retried on the next onStart.
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app408184.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev335074.app408184.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev335074.app408184.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev335074.app408184.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev335074.app408184.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev335074.app408184.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Usually returns at once because the service is not connected yet; onServiceConnected
		// calls it again.
		refreshPlaybackUi();
	}

	private void refreshPlaybackUi()
	{
		// Only the service's playback of this playlist is reflected in the controls.
		if (audioService == null || !isPlayingPlaylist())
			return;

		if (audioService.isPrepared())
		{
			// The title is read from the service only when the title view has not been looked up;
			// playTrack and onStop null that view to force a fresh read.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int currentTimeNow = audioService.getCurrentPosition();
			// A position of -1 means none is known and shows as 0:00.
			setTimeText(currentTimeNow != -1 ? TimeFormat.format(currentTimeNow) : "0:00");
			// Starts the once-a-second progress updater while playing.
			if (audioService.isPlaying() && timeCurrentView != null)
				timeCurrentView.postDelayed(progressUpdater, 1000L);
		}
		else
		{
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Reposts itself every second only while the service is playing, so it stops by itself on
	 * pause or stop. It updates the seekbar when one is present and the time text either way.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int currentTimeNow = audioService.getCurrentPosition();
				if (currentTimeNow != -1)
				{
					seekBar.setProgress(currentTimeNow);
					setTimeText(TimeFormat.format(currentTimeNow));
				}
				else
				{
					seekBar.setProgress(currentTimeNow);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000L);
				}
			}
			else
			{
				int currentTimeNow = audioService.getCurrentPosition();
				if (currentTimeNow != -1)
				{
					setTimeText(TimeFormat.format(currentTimeNow));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(this, 1000L);
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void stopRefreshSpinner()
	{
		// Collapsing the refresh action view ends the spinner; any start still waiting for the
		// menu is cancelled too.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void startRefreshSpinner()
	{
		// Without a menu yet, the start is deferred until onCreateOptionsMenu finds the refresh
		// item.
		boolean startLater;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else
			startLater = true;
		startProgressWhenReady = startLater;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio241802_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared checker with the "material" parent.
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing enabled the share item always shows as an action with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null)
				{
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for manager-loaded playlists, and a spinner requested
		// earlier is started now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The parent's three-argument variant receives the inflater and the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the ad into the same layout that onCreate used.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// Refresh stores the list position, then re-expands the playlist from its resources
		// through the manager, which also shows the spinner.
		case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio241802");

				handled = true;
				break;
			}

		case R.id.goto_current_track:
			// This entry only shows a toast; it never scrolls the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// The shuffle entries leave handled false, so the parent's onOptionsItemSelected also
			// receives them.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);

				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				handled = true;
			}
			break;

		// Share text comes from the service when it has a prepared track: its now-playing text
		// plus, for remote items, the uri. Otherwise it comes from the playlist's current item,
		// and with neither, from the app name.
		case R.id.share:
			{
				String listeningTo = "";
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
						listeningTo = getString(
							R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (listeningTo.length() > 0)
							listeningTo = listeningTo + " ";
						listeningTo = listeningTo + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningTo = describeNowPlaying(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				handled = true;
				break;
			}

		case R.id.stop:
			if (audioService != null)
			{
				// Stop goes through the service's own stop action rather than a direct call.
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The outcome reaches PlaylistManagerReceiver, which shows a LOADED playlist and expands the
	 * playlist on NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The maximum age is in milliseconds. onCreate passes 0 when a track-info dialog was open
		// or being fetched.
		Intent intent = new Intent("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.action.LOAD",
			null, this, Radio241802_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", "Radio241802_playlist.json");
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private SharedPreferences getAppPreferences()
	{
		// A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
		// activity's own preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev335074.app408184.AudioActivity",
			MODE_PRIVATE);
	}

	private void setPlaylistMode(Playlist.ShuffleMode playbackMode, String toastText)
	{
		// The mode goes to both the shown playlist and the service's playlist, which may be
		// different objects, and is then stored by name.
		if (playlist != null)
			playlist.shuffleMode = playbackMode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = playbackMode;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playbackMode.name());
				editor.commit();
			}
		}
		// Menu choices pass null, so only the indicator button shows a toast.
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// The service gets the mode through its setter, while the shown playlist's field is set
		// directly; the name is stored in preferences.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Priority: the shown playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode mode;
		if (playlist != null)
			mode = playlist.shuffleMode;
		else if (audioService != null)
			mode = audioService.getShuffleMode();
		else
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		return mode;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. refreshList or
	 * onServiceConnected uses it once and resets it.
	 */
	int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio241802_activity_title);

		// The controls layout is inflated into the stub; NO_ID lets the inflated view keep its own
		// id.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// The buttons found here exist only after the stub has been inflated.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name as not yet read.
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		boolean gettingTrackInfo = false;

		// Restores track-info and title state; a restored pendingItem makes the progress dialog
		// restart its fetch when Android shows it again.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Play after the playlist is loaded, but only if not started from a notification
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, either ask it to load the saved playlist, or build the
		// playlist here from resource arrays without the manager.
		if (!Radio241802_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio241802_track_types, R.array.Radio241802_track_files);
			if (playlistExpandable)
			{
				// Show "needs update" refresh menu item
				needRefreshAction = true;
				// Ask playlist manager to load if expired (older than one day)
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Expand from asset file(s)
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id as expandPlaylist uses, so locally built and expanded playlists match.
				expander.id = "Radio241802/radio_playlist_8";
				expander = expander.fromResources(
					this,
					R.array.Radio241802_track_files,
					R.array.Radio241802_track_titles,
					R.array.Radio241802_track_descriptions,
					R.array.Radio241802_track_types
				);

				Playlist playlist;
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				// New playlists always start with repeat OFF.
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				this.playlist = playlist;
				// Autoplay is usually left pending here, because the service has not connected
				// this early.
				refreshList();
			}
		}
		else
		{
			// When the manager is busy, its result arrives through the receiver registered in
			// onStart; only the menu flags are set, and the spinner is started if an expand is
			// running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio241802_track_types, R.array.Radio241802_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio241802_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Use default color before potentially changing it via calling callback
		applyToolbarColors(-1);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position and current track are saved each time the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	private int lastRotation = -1;

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void expandPlaylist()
	{
		// Built on the application context. The manager answers with PLAYLIST_EXPANDED or ERROR,
		// which PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.mivorio.dev335074.app408184.Radio241802.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Radio241802_PlaylistManager.class);
		// The expander carries only modes, update mode and owner class. The track files, titles,
		// descriptions and types go to the manager as resource ids, and it builds the items from
		// those.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio241802/radio_playlist_8";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The expander is stored in the manager's static slot before the service starts, so the
		// manager builds from this id and these modes.
		Radio241802_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241802_track_files);
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241802_track_titles);
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio241802_track_descriptions);
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241802_track_types);
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", "Radio241802_playlist.json");
		// The manager saves after expanding, which is why the expand branch of the receiver does
		// not save.
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until PlaylistManagerReceiver stops it on expanded or on an expand
		// error.
		startRefreshSpinner();
	}

	private void refreshList()
	{
		// Called from onCreate before the recycler exists only if the layout lacks it; then
		// nothing happens.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity as every listener; later calls
			// only rebind the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio241802));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Scroll position comes from the activity's preferences, written by saveListState.
		restoreListState();
		// Autoplay needs both the playlist and the service. With only one of them the request
		// stays pending, and onServiceConnected handles it later.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist. For
				// example, with the service paused on this playlist, track 3 is not started and
				// the request is dropped.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// No explicit track and no pending autoplay: nothing to start.
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private void restoreListState()
	{
		// Default 0 when no position was stored yet.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						// The player state name and current index are stored alongside the scroll
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Commit values
					editor.commit();
				}
			}
		}
	}

	private static String getEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for an item. Example: title "Morning", no artist, album "Live", year
	 * "2001" gives "Morning (Live, 2001)"; a remote item adds a space and its uri; an empty title
	 * falls back to the uri alone. The result is always wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String playDetails = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasAlbum)
					{
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote())
				{
					playDetails = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					playDetails = title;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					playDetails = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, playDetails);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		boolean isPlaying = false;
		if (v != null)
		{
			switch (v.getId())
			{
			// Play hands this playlist to the service and starts its current index, or 0 without a
			// playlist; only this button logs an analytics event.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 3);
					startService(intent);

					isPlaying = true;
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Prev and next go through the service only while it plays this playlist; otherwise
			// only the shown playlist's cursor moves and the list is redrawn, without starting
			// playback.
			case R.id.prev:
				if (isPlayingPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					// Notify data set changed, to update items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist())
				{
					intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceType.MANUAL);
					// Notify data set changed, to update items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
				// starts from OFF and goes to ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode())
				{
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
				break;
			}
		}
		if (intent != null)
		{
			if (isPlaying)
			{
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio241802");
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio241802");
	}

	/**
	 * The position must be valid for the adapter, which supplies the item. Nothing starts without
	 * an item and a bound service. The title view is dropped so refreshPlaybackUi reads the new
	 * title. When not yet bound, the play intent itself is also used to bind.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(position);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Request code for the write-settings screen, kept apart from the sound request codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			// The screen's result code is not consulted; canWriteSettings decides whether the
			// pending sound request continues.
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 map to ringtone, notification and alarm. A grant sets the pending
		// track; every outcome clears the pending request afterwards.
		switch (requestCode)
		{
		case REQUEST_RINGTONE_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case REQUEST_NOTIFICATION_SOUND_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case REQUEST_ALARM_SOUND_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cancel current request
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position)
	{
		// Menu entries carry the action in the group id and the playlist position in the item id;
		// onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position,
					Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position,
					Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed)
			{
				menu.add(2, position,
					Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed)
			{
				menu.add(3, position,
					Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position,
					Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * These codes serve both as runtime permission request codes and as the sound type passed to
	 * setSoundWithPermission.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		// An item id of -1 carries no playlist position, so such items go to the parent.
		if (id == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		switch (item.getGroupId())
		{
		case 6:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					// Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
					showDialog(3);
				}
			}
			break;

		case 1:
			if (ringtoneAllowed)
			{
				// Write-settings access is checked first, on API 23 and up; setSoundWithPermission
				// then checks storage permission.
				if (canWriteSettings())
					setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, id);
				else
					requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, id);
			}
			break;

		case 2:
			if (notificationSoundAllowed)
			{
				if (canWriteSettings())
					setSoundWithPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, id);
				else
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, id);
			}
			break;

		case 3:
			if (alarmSoundAllowed)
			{
				if (canWriteSettings())
					setSoundWithPermission(REQUEST_ALARM_SOUND_PERMISSION, id);
				else
					requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, id);
			}
			break;

		case 4:
			if (shareAllowed)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						String listeningTo = describeNowPlaying(audioItem);
						if (listeningTo.length() == 0)
							listeningTo = getString(R.string.listening_to,
								AppInfo.getAppName(this, appNameId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;

		// Download then play: the PLAY intent names the track, playlist, manager prefix and title,
		// plus a pending load intent, and is wrapped in a PendingIntent that the cache service
		// fires when the download finishes.
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// The play PendingIntent and the load PendingIntent take separate codes from
					// IdGenerator. Two service PendingIntents with the same code and intent would
					// otherwise be treated as the same one.
					int requestCode = IdGenerator.next();
					Playlist actionPlaylist = playlist;
					String title = audioItem.title;

					intent = new Intent("com.mivorio.dev335074.app408184.audio.action.PLAY",
						null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev335074.app408184.extra.TRACK_INDEX", id);
					intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYER_TYPE", 3);

					if (actionPlaylist != null)
					{
						intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_ID", actionPlaylist.id);
					}

					intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_MANAGER_PREFIX", Radio241802_PlaylistManager.getPrefix());

					if (title != null && !title.isEmpty())
						intent.putExtra("com.mivorio.dev335074.app408184.extra.TITLE", title);

					// Tell audio service to load from the correct location if it isn't initialized
					Intent loadIntent = Radio241802_PlaylistManager.createLoadIntent(this, "Radio241802_playlist.json");
					// Flags 0 with a fresh request code from IdGenerator.
					intent.putExtra("com.mivorio.dev335074.app408184.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (playIntent != null)
					{
						String trackName = audioItem.uri;
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carries the same play intent as its AUTOPLAY_INTENT.
						if (audioCacheService != null)
							audioCacheService.startDownload(trackName, false, true, playIntent);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev335074.app408184.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI", trackName);
							downloadIntent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio241802");
					}
					else
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;

		// Download only, with AUTOPLAY false when no cache service is bound; live streams and
		// non-downloadable items are skipped.
		case 12:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (audioCacheService == null)
					{
						intent = new Intent("com.mivorio.dev335074.app408184.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						audioCacheService.downloadDefault(audioItem.uri);
					}
				}
			}
			break;

		case 13:
			// Cancelling a download needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;

		case 14:
		case 15:
			playTrack(id);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio241802");
			break;

		case 16:
			// Pause and stop act only on the track that is current in the service's copy of this
			// playlist.
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
			{
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
			{
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			break;

		case 18:
			// Stop and rewind the track if it is playing, then reset its cached position
			if (audioService != null && playlist != null)
			{
				boolean updated = false;
				// For the playing track the player also seeks to 0; for any other track only the
				// stored cache progress is reset, which needs the cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
						audioCacheService.setItemProgress(
							playlist.getUri(id), 0);

					updated = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(
						playlist.getUri(id), 0);

					updated = true;
				}
				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19:
			// Deletes the cached copy, through the bound service or else a DELETE intent.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					if (audioCacheService == null)
					{
						intent = new Intent("com.mivorio.dev335074.app408184.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
					{
						audioCacheService.deleteCached(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its conditions stopped the action.
		return true;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no separate write-settings grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasPhoneService()
	{
		// Defaults to true when no TelephonyManager is available.
		boolean hasService = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			// PHONE_TYPE_NONE means there is no phone service
			hasService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasService;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel and branches on which; back or tapping outside
		// goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
			.create().show();
	}


	/**
	 * Stores the request first, so a later permission result can finish it. With storage
	 * permission already granted, the sound is set at once and the request cleared; otherwise the
	 * request code equals requestType, and onRequestPermissionsResult maps it back.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex)
	{
		// Save pending request
		permissionRequestCode = requestType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
							// The rationale path requests with the stored permissionRequestCode,
							// which equals requestType unless another request replaced it
							// meanwhile.
							ActivityCompat.requestPermissions(Radio241802.this,
								new String[]{permission},
								permissionRequestCode
							);
							break;
						default:
							// Cancel current request due to dialog cancelled
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel current request due to dialog cancelled
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{
						permission
					},
					requestType
				);
			}
			// Permission request will finish later
		}
		else
		{
			// Permission already granted
			switch (requestType)
			{
			case REQUEST_RINGTONE_PERMISSION:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND_PERMISSION:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Discard pending request
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private String getRingtoneTypeName(int soundType)
	{
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		int idResource = 0;
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			idResource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			idResource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			idResource = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(idResource);
	}

	private void setRingtone(int itemIndex, int soundType)
	{
		// Checks in order: storage mounted, playlist present, index valid, not a live stream, and
		// phone service for ringtones. Each failure shows its own toast; success hands the item,
		// folder and type to SetRingtoneService.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String ringtoneTypeName = getRingtoneTypeName(soundType);
						String messageFormat =
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, messageFormat, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.mivorio.dev335074.app408184.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(soundType);
			String messageFormat = getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName);
			Toast.makeText(this,
				messageFormat, Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast instance is created lazily and reused, with its text replaced on each
			// call.
			if (toast == null)
				toast = Toast.makeText(this,
					"", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStop()
	{
		// Order: stop the blink, save the playlist if needed, cancel the cache sync, unbind both
		// services, unregister all receivers, drop cached views and stop the spinner.
		super.onStop();
		// The paused-state blink stops with the screen; the next service connection restarts it.
		stopBlinking();
		// The playlist is saved only when it is expandable and the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Radio241802_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			// The sync task reads service fields that become null once unbound, so it is cancelled
			// first.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			// Detach our existing connection, or the one still pending.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			// Cleared so no code uses the cache service between onStop and the next connection.
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
				audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
				setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
				playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are looked up again after restart, through the lazy lookups.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only a fetch in progress is saved; onCreate restores it and the fetch restarts.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For manager-loaded playlists, an EXPANDED status triggers a fresh expand and a SAVED
		// status a load with a one-day maximum age; other statuses change nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Radio241802_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// On connection the cache switches to the shared audio_cache.dat file and merges in
			// Radio241802_cache.dat, then a sync task reconciles the item states.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio241802_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads the activity's fields, so it must have the activity before execute.
			cacheTask.activity = Radio241802.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			loadTask = null;
		}
	};

	private CacheQueryTask loadTask;
	private CacheSyncTask cacheTask;
	private String statusText;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch color; only the colors are applied then.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	private void applyToolbarColors(int textColor)
	{
		// -1 picks a color contrasting with the toolbar theme background; any other value is used
		// as given.
		if (textColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				toolbarTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeResId));
			}
		}
		else
			toolbarTextColor = textColor;

		// Icon color blends the theme background with the text color, while the buttons themselves
		// are tinted with the text color.
		toolbarIconColor = toolbarTextColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			toolbarIconColor = ThemeUtils.blendColors(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId), toolbarTextColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(toolbarTextColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(toolbarTextColor);

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; every field access goes through it.
		 */
		Radio241802 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and returns whether any cache state changed. With the
			// audio service present, playing and paused states are synced too; without it, only
			// download flags are.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean storageReadable = StorageState.isStorageReadable();
				boolean storageWritable = StorageState.isStorageWritable();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current-item tests below are
					// all false whatever matches returns, because playingThisPlaylist is false.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean isCurrent = audioItem.matches(currentItem);
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								// A downloaded flag is dropped when storage is unreadable or the
								// file is gone.
								if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName, uri)))
								{
									activity.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								// Status DOWNLOADED without the flag: the flag is set if the file
								// exists, otherwise the status falls back to NONE.
								if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName, uri))
									activity.audioCacheService.setItemDownloaded(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								changed = true;
							}
							CacheItem.Status state = cacheItem.status;
							// Queued items are queued for download again only on writable storage,
							// and only when downloadable and not live streams.
							if (storageWritable && state == CacheItem.Status.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.downloadDefault(audioItem.uri);
							}
							else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
								&& (!playingThisPlaylist || !isCurrent))
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						// The current item takes STREAMING, PLAYING or PAUSED from the service; a
						// stopped service leaves its status unchanged.
						if (playingThisPlaylist && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								// A downloaded item with its file still present needs no change
								// and is not counted as changed.
								if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName, uri))
									continue;
								activity.audioCacheService.setItemDownloaded(uri, false);
							}
							else
							{
								// Items neither downloaded nor marked DOWNLOADED are left as they
								// are.
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName, uri))
									activity.audioCacheService.setItemDownloaded(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only for a run that was not cancelled and changed something.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
