/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: a
 * load reads a file through a PlaylistLoader and checks its age, an expand builds a new playlist
 * from four string-array resources with a PlaylistExpander, and a save writes the current playlist
 * through a PlaylistLoader. The last loaded or expanded playlist is kept in a static field that
 * callers reach through getPlaylist and setPlaylist. Every status change is also committed to
 * shared preferences, so other components can query progress through the static getStatus helpers.
 * A cancel intent is caught in onStartCommand on the main thread, which flags the active loader or
 * expander and stops the service.
 */
package com.mivorio.dev335074.app408184;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audio50663_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the last status under the key STATUS; getPrefsName returns this
	 * name with a trailing dot added.
	 */
	private final static String SHARED_PREFENCES_NAME = "com.mivorio.dev335074.app408184.Audio50663" + ".PlaylistManager";

	/* playlist file actions */
	public static final String ACTION_LOAD = "com.mivorio.dev335074.app408184.Audio50663" + ".PlaylistManager.action.LOAD";
	/**
	 * Actions accepted by onHandleIntent are load, save and expand; ACTION_CANCEL is acted on in
	 * onStartCommand and does nothing once it reaches onHandleIntent.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev335074.app408184.Audio50663" + ".PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev335074.app408184.Audio50663" + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev335074.app408184.Audio50663" + ".PlaylistManager.action.CANCEL";

	/* broadcast action names */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev335074.app408184" + ".Audio50663.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev335074.app408184" + ".Audio50663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev335074.app408184" + ".Audio50663.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev335074.app408184" + ".Audio50663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev335074.app408184" + ".Audio50663.PlaylistManager.broadcast.ERROR";

	/**
	 * The four RES_ID extras name string-array resources read during expansion, and EXTRA_STATUS
	 * carries a PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev335074.app408184" + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app408184" + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app408184" + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app408184" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app408184" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev335074.app408184" + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app408184" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app408184" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app408184" + ".PlaylistManager.extra.PLAYLIST_ID";


	/** Default maximum age of a loaded playlist, used when the load intent
	 * carries no EXTRA_MAX_AGE_MILLISECS extra.
	 *
	 * Currently one day.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread;
	 * each field holds the most recent loader or expander and is not cleared after use.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set by a cancel intent and never reset in this class, so every later load or expand handled
	 * by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast helper uses it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an PlaylistManger.
	 */
	public Audio50663_PlaylistManager() {
		// The name labels the worker thread that IntentService creates for onHandleIntent.
		super("Audio50663_PlaylistManager");
	}

	/**
	 * Builds a load request for startService; because it stores a max age of zero, the file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;

		intent = new Intent(ACTION_LOAD, null, context, Audio50663_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		/* a max age of zero disables the staleness check, so the
		 * playlist is always loaded. */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 *
	 * Note: this should only be called from within the onHandleIntent()
	 * method so that it can be shutdown if a stop intent is seen.
	 *
	 * @param filename of playlist to load
	 * @param maxAgeMilliSecs maximum age of the playlist, or 0 for no limit
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns a playlist only when the loader ends neither cancelled nor failed and the age
		// test passes, setting FRESH and notifying AudioService; otherwise returns null with
		// status STALE, NOT_FOUND or ERROR_LOADING, or unchanged when the loader was cancelled or
		// failed.
		Playlist playlist;
		long now;
		long age;

		playlist = null;
		// A new loader per call, stored in the field so onStartCommand and onDestroy can mark it
		// cancelled while load runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the duration of the load itself does not
				// count toward the playlist's age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// do nothing
				}
				else {
					// Example: a file stamped 1000 ms before now with a one-day limit gives age
					// 1000, inside 0 to 86400000, so it is FRESH; a timestamp later than now gives
					// a negative age and is STALE unless the limit is 0 or less.
					age = now - loader.timestamp;
					if ((maxAgeMilliSecs <= 0)
							|| ((age >= 0) && (age <= maxAgeMilliSecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and so must be caught first;
				// it maps to NOT_FOUND without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Shared by every instance and by static callers; replaced after a successful load or expand,
	 * or through setPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * getStatus and saveStatus use the name without this trailing dot.
	 */
	public static String getPrefsName() {
		return SHARED_PREFENCES_NAME + '.';
	}

	/**
	 * Reads the status last committed by setStatus, from any instance; UNKNOWN when nothing is
	 * stored, and valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistPrefs =
				context.getSharedPreferences(SHARED_PREFENCES_NAME, Context.MODE_PRIVATE);

		if ((playlistPrefs != null) && playlistPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy for both this check and isSavingOrExpanding, since an expand with
	 * EXTRA_SAVE_AFTER_EXPANDING goes on to save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Replaces the playlist that later expand and save requests work on.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves only a non-null playlist under a non-empty filename; any other input, or an
	 * IOException from the write, ends in ERROR_SAVING and an error broadcast, while success ends
	 * in SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved;

		saved = false;
		if ((playlist != null)
				&& (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy sees it, but onDestroy skips cancelling the loader
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences playlistPrefs;
		SharedPreferences.Editor editor;

		playlistPrefs =
				getSharedPreferences(SHARED_PREFENCES_NAME, Context.MODE_PRIVATE);

		if (playlistPrefs != null) {
			editor = playlistPrefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so every caller sets the status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Called when the service now exists and is created.
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// IntentService delivers intents only after onCreate, so this is set before any broadcast
		// is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Called when the service is stopped, make sure the actions that it is executing
	 * are also halted.
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress, so a write
		// is not interrupted by this path; the expander is cancelled whenever it is running or
		// pending.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on a worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		Playlist expanded;
		String action;
		String filename;
		Intent broadcastIntent;
		Resources resources;
		long maxAgeMilliSecs;
		int filesResId, titlesResId;
		int descriptionsResId, trackTypesResId;
		String[] files, titles, descriptions, tracktypes;
		boolean save;
		String playlistId;

		// A null intent is ignored.
		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a one-day limit applies; createLoadIntent always sets 0,
				// meaning no limit.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so the cancel flag or a cancelled
					// loader or expander gives CANCELLED_LOADING even when a playlist was
					// returned.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// A null result without cancellation carries the status loadPlaylist left:
						// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
						// failed.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename is an error and no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared currentPlaylist; with none set it fails with
				// ERROR_EXPANDING and an error broadcast without an id.
				playlist = getPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
					// All four ids are expected in the intent; a missing extra defaults to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows expansion only when the extra asks for it and the filename is
					// not the empty string; a null filename passes this test and is then rejected
					// by savePlaylist with ERROR_SAVING.
					save = !"".equals(filename)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;
					expanded = null;
					// A cancel that arrived before this point skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					}
					else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// copy the playlist's own properties over to the expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								tracktypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.artist = playlist.artist;
								expander.artwork = playlist.artwork;
								expander.ownerClassName = playlist.ownerClassName;
								// build yields a new playlist; the original stays in
								// currentPlaylist until the expanded branch below replaces it.
								expanded = expander.expand(files, titles, descriptions, tracktypes)
										.build();
							}
						}
					}

					// A cancelled expander takes precedence over a result, so a cancel during
					// expansion reports CANCELLED_EXPANDING even if expand returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is switched to the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The expanded broadcast is sent before the save starts, which then ends
						// in SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
					// A cancel seen before expanding was reported there.
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a missing current playlist or
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = getPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/*
	 * Intercepts the command to cancel the service and cancels any action that the service is doing.
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
		// cancel reaches the active loader or expander instead of waiting in the queue.
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for a loader or
				// expander still running or pending.
				stopSelf();
			}
		}

		// The cancel intent is still passed to super, which queues it for onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
