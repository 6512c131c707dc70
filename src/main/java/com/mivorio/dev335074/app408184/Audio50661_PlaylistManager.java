/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a playlist file, EXPAND
 * builds a new playlist from four string-array resources and can save it, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in a field and under the STATUS
 * key of a private preferences file, so the static getStatus helpers can read progress from any
 * context. Results go out as local broadcasts named after getActionPrefix. The static
 * currentPlaylist links the steps: a successful load or expand replaces it, and EXPAND and SAVE
 * read it. CANCEL is acted on in onStartCommand before queuing.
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

/**
 * IntentService that loads, expands and saves playlists. Its status is kept
 * in shared preferences and reported through local broadcasts.
 */

public class Audio50661_PlaylistManager extends IntentService {
	
	/**
	 * Written by the worker thread in setStatus and read in onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; LOAD and EXPAND replace it and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Base of every action and broadcast name; with its trailing dot removed it is also the
	 * preferences file name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev335074.app408184.Audio50661.PlaylistManager.";
	}
	
	public Audio50661_PlaylistManager() {
		super("Audio50661_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null,
				context,
				Audio50661_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev335074.app408184.PlaylistManager" + ".extra.FILENAME",
				filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
		// old it is; without this extra the default is one day.
		intent.putExtra(
				"com.mivorio.dev335074.app408184.PlaylistManager" + ".extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}
	
	/**
	 * Reads the last status stored by setStatus, or UNKNOWN if none was stored yet. A stored
	 * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			lastStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return lastStatus;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio50661_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return Audio50661_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio50661_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so CANCEL is applied here at once instead of waiting in the queue behind the running
		// request.
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent is still queued, CANCEL included, whose branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// a running save is left to complete
		if (status != PlaylistStatus.SAVING) {
			// Reached only when no save is running, so a loader that is saving is never cancelled
			// here.
			if (loader != null) {
				// cancel any loading still in progress
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests arrive one at a time on the worker thread, so only one LOAD, EXPAND or SAVE
		// runs at once.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// a load request
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);		// default is one day
				// A missing or empty filename fails at once with ERROR_LOADING and never touches
				// the loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel flag wins over the result, so even a non-null playlist is dropped
					// here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The broadcast carries the status loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// an exception.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before receivers are told, so they can
							// fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// a request to expand the current playlist, optionally saving the result
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever playlist was last loaded, expanded or set; with none it fails
				// with ERROR_EXPANDING and a broadcast with no filename or id.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// Each of these ids must name a string array resource; getStringArray throws
					// Resources.NotFoundException for the default 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one leaves the extra in charge,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel that came before expanding reports CANCELLED_EXPANDING here and
					// skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist == null) {
						expandedPlaylist = null;
					} else {
						final Resources res = getResources();
						if (res == null) {
							expandedPlaylist = null;
						} else {
							// setup the expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander == null) {
								expandedPlaylist = null;
							} else {
								final String[] trackFiles = res.getStringArray(filesResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// carry the playlist's state over to the expander
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.order = playlist.order;
								currentExpander.position = playlist.position;
								currentExpander.history = playlist.history;
								currentExpander.options = playlist.options;
								currentExpander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = currentExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// The checks run in order: an expander cancelled during expand, then a cancel
					// already reported above, which gets no second broadcast, then a null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// a cancel seen before expanding was reported there
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the playlist as it was before expanding;
						// currentPlaylist becomes the expanded one only below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs on this same worker thread and moves status from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// a request to save the current playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves currentPlaylist, so the file gets whatever the last successful load or
				// expand produced, or what setCurrentPlaylist set.
				String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	/**
	 * The loader is kept in the field so a CANCEL on the main thread can mark it cancelled while
	 * load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// load the playlist file into memory
		
		Playlist initialPlaylist;
		long loadTimestamp = 0;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			initialPlaylist = null;
		} else {
			try {
				loadTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					initialPlaylist = null;
				} else {
					// not cancelled and no error, so come up with a Playlist
					// if playlist isn't too old.
					long playlistTimestamp = loader.timestamp;
					long deltaMillis = loadTimestamp - playlistTimestamp;
					// With maxAge one day, a file stamped 25 hours before the load gives
					// deltaMillis of 25 hours, past the limit, so it is STALE; a timestamp in the
					// future gives a negative delta and is STALE too.
					if (maxAge > 0 && (deltaMillis < 0 || deltaMillis > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						// playlist is too old to load
						initialPlaylist = null;
					} else {
						// FRESH is set and AudioService told only for a playlist that passed the
						// age check.
						initialPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(initialPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is NOT_FOUND rather than ERROR_LOADING; this catch must stay
				// ahead of IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
				initialPlaylist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				initialPlaylist = null;
			}
		}
		return initialPlaylist;
	}
	
	/**
	 * Keeps the field for this instance's checks and writes the same value to preferences for the
	 * static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String statusName, PlaylistStatus statusValue) {
		SharedPreferences preferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusName, statusValue.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Also called from EXPAND. The loader field is replaced by one wrapping the playlist, which
	 * onDestroy leaves running while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			Broadcast:
			{
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				} else {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						// Leaves the labelled block so the error steps below run only after an
						// IOException.
						break Broadcast;
					} catch (IOException e) {
						e.printStackTrace();
					}
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * STATUS comes from the current field, so setStatus must run first; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev335074.app408184.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
