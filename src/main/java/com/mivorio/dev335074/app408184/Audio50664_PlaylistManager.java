/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, chosen by the intent's action. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll progress through the static is…
 * helpers, and each step reports its outcome as a local broadcast whose action starts with
 * getActionPrefix(). Playlists pass between requests and clients through the static
 * sharedPlaylist: a successful load or expand stores its result there, and expand and save read
 * from it. A cancel intent is caught in onStartCommand on the main thread, where it flags
 * cancellation and cancels the current loader or expander while the worker is still busy.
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
 * Background service that loads, expands and saves playlists.
 * 
 * @see IntentService
 */
public class Audio50664_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives one service instance; a successful load or expand overwrites it just
	 * before broadcasting, so receivers calling getSharedPlaylist() see the new playlist.
	 */
	private static Playlist sharedPlaylist; 
	
	private LocalBroadcastManager broadcastManager; 
	
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent and read or
	 * cancelled on the main thread in onStartCommand and onDestroy.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio50664_PlaylistManager() {
		super("Audio50664_PlaylistManager");
	}

	/**
	 * Request actions ("action.LOAD" and so on) and broadcast actions ("broadcast.ERROR" and so
	 * on) are this prefix plus a suffix, so receivers must register for the full string.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev335074.app408184.Audio50664.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status, not a running instance, so any context can call it; the stored
	 * value stays until the next setStatus, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper client) {
		
		PlaylistStatus status = readStatus(client);
		
		return 	status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper client) {
		
		PlaylistStatus status = readStatus(client);
		
		return 	status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper client) {
		
		PlaylistStatus status = readStatus(client);
		
		return 	status == PlaylistStatus.EXPANDING;
	}
	
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}
	
	/**
	 * Because this always sets a max age, the one-day default applies only to LOAD intents built
	 * without that extra.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio50664_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set value zero to put no limit on max age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;		
	}
	
	/**
	 * A missing key gives UNKNOWN; a stored string that is not a PlaylistStatus constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper client) {
		PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = client.getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		if (sp != null) {
			if (sp.contains("STATUS")) {
				statusVal = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusVal;
	}
		  
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPreference("STATUS", newStatus);
	}
	
	private void saveStatusPreference(String prefKey, PlaylistStatus prefVal) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit(); 
			if (e != null) {
				e.putString(prefKey, prefVal.name()); 
				// commit() writes synchronously, so the status is persisted before any broadcast
				// that follows on this thread.
				e.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
				
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			Playlist newlyLoaded = null;
			
			// A null or empty filename fails at once with ERROR_LOADING and never creates a
			// loader.
			if (filename != null && !"".equals(filename)) {
				newlyLoaded = loadPlaylist(filename, maxAge); 
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// This flag must be checked after loadPlaylist() returns, to see if it was cancelled 
			if (cancelled) {
				// cancelled is set on the main thread and can flip while loadPlaylist runs;
				// CANCELLED_LOADING here replaces whatever status loadPlaylist set.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Catches a loader cancelled by onDestroy, which changes the loader state but not the
			// cancelled flag.
			if (loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;			
			}

			if (newlyLoaded != null) {
				broadcastPlaylistLoaded(newlyLoaded, filename);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// The loaded playlist to expand is kept in a static field
			Playlist loaded = sharedPlaylist;
			
			// EXPAND needs an earlier load or expand to have filled sharedPlaylist; otherwise it
			// reports ERROR_EXPANDING with neither filename nor ID.
			if (loaded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Loaded playlist's ID, kept for the broadcasts below
			String loadedPlaylistId = loaded.id;
			
			// Each of the four IDs must name a string-array resource; a missing extra yields 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// An empty filename turns saving off; a null filename leaves it on when requested, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expanded = null;
			// A cancel that arrived earlier skips expanding and leaves status at
			// CANCELLED_EXPANDING, which the check further down relies on.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loaded.id);
			} else {
				if (loaded != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expand() runs so onStartCommand and onDestroy
						// can cancel it midway.
						expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
					
							Playlist.PlaylistExpander playlistExpander = expander;
							// The ID and title go to the constructor, the other metadata is copied
							// here, and expand() takes the track data from the four arrays.
							playlistExpander.description = loaded.description;
							playlistExpander.imageUrl = loaded.imageUrl;
							playlistExpander.author = loaded.author;
							playlistExpander.link = loaded.link;
							playlistExpander.ownerClassName = loaded.ownerClassName;
						
							expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			// The expander may be cancelled by a cancel intent or by onDestroy while expand
			// runs.
			if (expander != null && expander.isCancelled()) {				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			} else {
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loaded);
					
					if (expanded != null) {
						Intent bi = new Intent();
						bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						
						sharedPlaylist = expanded;
						bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(bi); 
					}

					// Saving runs inside this same call, so status moves from EXPANDED through
					// SAVING to SAVED or ERROR_SAVING before the next queued intent is handled.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {	// a cancel seen before expanding was reported there
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// The playlist to save is kept in a static field
			final Playlist playlist = sharedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null sharedPlaylist or a missing filename ends in ERROR_SAVING with an error
			// broadcast.
			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand()
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent waits
		// for the current request; that is what lets a cancel interrupt a running load or expand.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued to onHandleIntent, where it matches ACTION_CANCEL and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Don't interrupt the loader while it is saving a playlist.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is, unlike the loader.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist loaded = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return loaded;
		}

		try {
			long millis = System.currentTimeMillis();

			loader.load(this, filename);
			
			// A cancelled or failed load returns null without changing status, so it stays LOADING
			// unless the caller's cancel checks replace it.
			if (loader.isCancelled() || loader.isFailed()) {
				// Nothing to load
			} else {
				long lastUpdated = loader.timestamp;
				long age = millis - lastUpdated;
				// If maxAge is zero, load no matter how old the playlist is.   
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					loaded = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded);
				} else {
					setStatus(PlaylistStatus.STALE);
					return loaded;				
				}
			}			
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so receivers can tell a missing file
			// (NOT_FOUND) from an unreadable one (ERROR_LOADING).
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e)	{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loaded;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
					
		setStatus(PlaylistStatus.SAVING);
		
		// This replaces the field, so a later cancel acts on this saving loader, while onDestroy
		// leaves it alone as long as status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {

			loader.save(this, filename);
		
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace(); 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist loaded, String filename) {
		
		if (loaded == null) {
			broadcastPlaylistNotLoaded(filename);
			return;
		}
		
		Intent intent = new Intent();
		String action = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		sharedPlaylist = loaded;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {

		Intent intent = new Intent();
		String action = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND as set
		// in loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
		
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		String action = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastError(String filename, String playlistID) {
		
		Intent intent = new Intent();
		String action = getActionPrefix() + "broadcast.ERROR";
		intent.setAction(action); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status always tells the cancel and error cases apart; filename and playlist ID are
		// added only when non-null, so receivers must allow for them to be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	private static final String PREFS_NAME = "com.mivorio.dev335074.app408184.Audio50664.PlaylistManager";

	private static final String EXTRA_STATUS = "com.mivorio.dev335074.app408184.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev335074.app408184.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app408184.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used only when a LOAD intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60 * 24;
	
	// ID of the loaded or expanded playlist
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.PLAYLIST_ID";
	
	// Extras of the EXPAND action
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app408184.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app408184.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
}
