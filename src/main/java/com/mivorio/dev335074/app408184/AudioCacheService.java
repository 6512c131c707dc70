/*
 * Runs an Android service that keeps a URL-keyed AudioCacheMap for one named cache file at a time.
 * It drives downloads, deletes, loads and saves by starting FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, then reacts to their local broadcasts through four
 * receivers registered in onCreate and unregistered in onDestroy. Requests arrive as start intents
 * in onStartCommand or as direct calls from bound clients. The methods and receivers share cache,
 * currentFileName, the in-flight names savingFileName and loadingFileName, pendingUrls, and
 * activeDownloads, which keeps the service in the foreground until it drops to zero. Status
 * changes stamp lastChangeTime and finished saves stamp lastSaveTime; comparing the two decides
 * whether a save is due.
 */
package com.mivorio.dev335074.app408184;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public getters and setters below forward to cache and fall back to empty or false results
 * once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheQueryTask {
  /**
   * Static registry from cache file name to map, shared by every instance of the service and
   * visible to any caller of findCacheMap. It is created lazily on the first registration, so it
   * stays null until then.
   */
  private static Map<String, AudioCacheMap> audioCacheMaps;

  /**
   * A null or empty filename is ignored. A null cacheMap removes the entry, so this call registers
   * a map under a name and also unregisters one.
   */
  public static void registerCacheMap(final String filename, final AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0) {
      if (null == audioCacheMaps) {
        audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (null != audioCacheMaps) {
        if (null != cacheMap) {
          audioCacheMaps.put(filename, cacheMap);
        } else {
          audioCacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any registration, or when the name is
   * unregistered. switchToFile and the LOADED handler treat null as "no map in memory for this
   * file".
   */
  public static AudioCacheMap findCacheMap(final String filename) {
    if (null != filename && filename.length() > 0 && null != audioCacheMaps) {
      return audioCacheMaps.get(filename);
    }
    return null;
  }

  /**
   * Size given to every AudioCacheMap this service constructs.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * The empty string means no cache file is selected yet, and selectFile relies on that to decide
   * whether to merge.
   */
  private String currentFileName = "";
  /**
   * Name whose load waits for the running save to finish; the saver receiver starts it and clears
   * it after any save outcome.
   */
  private String pendingFileName = "";
  /**
   * URLs whose downloads this service is tracking. The field is reset to null whenever the set
   * empties, so isPending and the receivers check for null before using it.
   */
  private Set<String> pendingUrls;
  /**
   * Set to the wall-clock time in milliseconds on each status change, load or merge.
   * hasChangedSinceSave compares it with lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Set only when AudioCacheSaver reports SAVED for the name in savingFileName.
   */
  private long lastSaveTime;
  /**
   * Name of the save in flight, or empty when none is running. startSaver refuses a second save
   * with the same name, and the saver receiver ignores results for any other name.
   */
  private String savingFileName;
  /**
   * Name of the load in flight, or empty. It guards startLoader against duplicate loads and
   * filters loader results the same way savingFileName filters saver results.
   */
  private String loadingFileName;

  /**
   * Turns a delete result into a DELETED broadcast on success, or into an ERROR broadcast whose
   * message includes the path on failure.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleted(String url, String path, boolean success) {
      if (success) {
        broadcastDeleted(url, path);
      } else {
        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Created at construction, so the field is non-null before onCreate runs. onCreate replaces it
   * only if it is null or the shared EMPTY map, and then attaches statusListener, which this
   * initializer does not do.
   */
  private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

  private CacheListener statusListener = new CacheListener() {
    @Override
    public void onStatusChanged(String url, CacheItem.Status status) {
      // Stamping the time here makes hasChangedSinceSave true after any status change. The next
      // ONLY_IF_CHANGED save, the end of the last download, or onDestroy will then write the map.
      lastChangeTime = System.currentTimeMillis();
      // STATUS carries the enum constant name, for example "READY", and FILE carries the URL
      // rather than a cache file name.
      localBroadcastManager.sendBroadcast(new Intent()
          .setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.STATUS_CHANGE")
          .addCategory(Intent.CATEGORY_DEFAULT)
          .putExtra("com.mivorio.dev335074.app408184.extra.STATUS", status.name())
          .putExtra("com.mivorio.dev335074.app408184.extra.FILE", url));
      if (null != listener) {
        listener.onStatusChanged(url, status);
      }
    }
  };

  private CacheListener listener;

  /**
   * Assigned in onCreate. The broadcast helpers and receivers dereference it, so they depend on
   * onCreate having run.
   */
  LocalBroadcastManager localBroadcastManager;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * One count per showForegroundNotification call. The count is decremented when a tracked
   * download finishes, is cancelled or fails, and is clamped at 0. When it reaches 0 the service
   * saves if anything changed and leaves the foreground.
   */
  private int activeDownloads;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  public AudioCacheService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder built around this service, so bound clients can call its
    // public methods directly.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Obtained first because every receiver registration below goes through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O. The id "audio_cache" must match the one
    // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen, and
    // has no badge, lights or vibration.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      final NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replacing the shared EMPTY map avoids attaching this service's listener to an object that
    // other code may also hold.
    if (null == cache || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }
    cache.statusListener = statusListener;

    // Each receiver is registered only if its field is null, so a second pass through this code
    // cannot register it twice. onDestroy nulls the fields after unregistering.
    if (null == downloaderReceiver) {
      final IntentFilter downloaderIntentFilter =
          new IntentFilter("com.mivorio.dev335074.app408184.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntentFilter.addAction("com.mivorio.dev335074.app408184.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntentFilter.addAction("com.mivorio.dev335074.app408184.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("com.mivorio.dev335074.app408184.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("com.mivorio.dev335074.app408184.FileDownloader.broadcast.ERROR");
      downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (null != downloaderReceiver) {
        localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
      }
    }

    if (null == saverReceiver) {
      final IntentFilter saverIntentFilter =
          new IntentFilter("com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.SAVED");
      saverIntentFilter.addAction("com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.CANCELLED");
      saverIntentFilter.addAction("com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.ERROR");
      saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (null != saverReceiver) {
        localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
        // Starts with no save marked as running, so the first startSaver call for any name goes
        // ahead.
        savingFileName = "";
      }
    }

    if (null == loaderReceiver) {
      final IntentFilter loaderIntentFilter =
          new IntentFilter("com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.LOADED");
      loaderIntentFilter.addAction("com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderIntentFilter.addAction("com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.CANCELLED");
      loaderIntentFilter.addAction("com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.ERROR");
      loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (null != loaderReceiver) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
        loadingFileName = "";
      }
    }

    if (null == updaterReceiver) {
      final IntentFilter updaterIntentFilter =
          new IntentFilter("com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.SAVED");
      updaterIntentFilter.addAction("com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.CANCELLED");
      updaterIntentFilter.addAction("com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.ERROR");
      updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (null != updaterReceiver) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
      }
    }
  }

  /**
   * Dispatches on the intent action. START and SET_ITEM do nothing, and any unknown action is
   * ignored. START_NOT_STICKY tells the system not to recreate the service just to redeliver work
   * after it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    if (action.equals("com.mivorio.dev335074.app408184.AudioCache.action.START")) {
      // currently does nothing
    } else if (action.equals("com.mivorio.dev335074.app408184.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current file. If no file is selected either,
      // startSaver ignores the empty name.
      if ((null == filename || filename.length() == 0)
          && null != currentFileName && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only if something
      // changed after the last save. For example, lastChangeTime 2000 and lastSaveTime 1500 save,
      // but 1500 and 1500 do not.
      if (!intent.getBooleanExtra("com.mivorio.dev335074.app408184.extra.ONLY_IF_CHANGED", false)
          || hasChangedSinceSave()) {
        saveFile(filename);
      }
    } else if (action.equals("com.mivorio.dev335074.app408184.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FILENAME");
      if ((null == filename || filename.length() == 0)
          && null != currentFileName && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      startLoader(filename);
    } else if (action.equals("com.mivorio.dev335074.app408184.AudioCache.action.SET_ITEM")) {
      // currently does nothing
    } else if (action.equals("com.mivorio.dev335074.app408184.AudioCache.action.DOWNLOAD")) {
      // Missing OVERWRITE and AUTOPLAY extras default to false. A missing AUTOPLAY_INTENT gives
      // null, which startDownload accepts.
      startDownload(intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FROM_URI"),
          intent.getBooleanExtra("com.mivorio.dev335074.app408184.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.mivorio.dev335074.app408184.AudioCache.action.DELETE")) {
      deleteCached(intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FROM_URI"));
    }
    return Service.START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, rather than onBind, when clients bind again
    // later.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * The receivers are unregistered first. Clearing savingFileName before the final startSaver
   * means that save is not blocked by one already in flight, but its result will not reach this
   * service.
   */
  @Override
  public void onDestroy() {
    if (null != downloaderReceiver) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (null != saverReceiver) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (null != loaderReceiver) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (null != updaterReceiver) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // if there's anything changed that hasn't been saved, start saving it now
    if (hasChangedSinceSave()) {
      startSaver(currentFileName, cache);
    }

    // The map may live on in the static registry, so its listeners are detached to stop callbacks
    // into a destroyed service.
    if (null != cache) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  // Public methods:
  public final CacheItem getItem(final String url) {
    if (null != cache) {
      return cache.getItem(url);
    }
    return CacheItem.empty();
  }

  public final boolean hasItem(final String url) {
    if (null != cache) {
      return cache.hasItem(url);
    }
    return false;
  }

  public final boolean isCached(final String url) {
    if (null != cache) {
      return cache.isCached(url);
    }
    return false;
  }

  /**
   * The path getters return an empty string, not null, when there is no cache.
   */
  public final String getItemPath(final String url) {
    if (null != cache) {
      return cache.getPath(url);
    }
    return "";
  }

  public final String getItemAlternatePath(final String url) {
    if (null != cache) {
      return cache.getAlternatePath(url);
    }
    return "";
  }

  public final String getCacheDirectory() {
    if (null != cache) {
      return cache.getDirectory();
    }
    return "";
  }

  /**
   * The item setters below do nothing when cache is null.
   */
  public final void setItemStatus(final String url, final CacheItem.Status status) {
    if (null != cache) {
      cache.setStatus(url, status);
    }
  }

  public final void setItemDownloaded(final String url, final boolean downloaded) {
    if (null != cache) {
      cache.setDownloaded(url, downloaded);
    }
  }

  public final void setItemProgress(final String url, int progress) {
    if (null != cache) {
      cache.setProgress(url, progress);
    }
  }

  public final void setItemProgressAndStatus(final String url, int progress, final CacheItem.Status status) {
    if (null != cache) {
      cache.setProgressAndStatus(url, progress, status);
    }
  }

  /**
   * filename must be non-null. Reselecting the current name returns at once. With no file selected
   * yet, the items gathered so far are merged into the new file's map. Otherwise the current map
   * is saved under its own name first and the switch does not merge. With no cache at all, the
   * switch happens without a save.
   */
  public final void selectFile(final String filename) {
    if (filename.length() > 0) {
      if (null != cache) {
        if (filename.equals(currentFileName)) {
          return;
        }
        if (null == currentFileName || currentFileName.length() <= 0) {
          switchToFile(filename, true);
          return;
        } else {
          saveCurrent();
        }
      }
      switchToFile(filename, false);
    }
  }

  /**
   * filename must be non-null. The call returns early if the file was earlier marked not found, or
   * if it is the current file. The merge itself happens when the loader replies LOADED with
   * MERGE_AND_DELETE set. Unlike startLoader, this load is not deduplicated through
   * loadingFileName.
   */
  public final void mergeAndDelete(final String filename) {
    if (filename.length() > 0) {
      if (isNotFound(this, filename)) {
        return;
      }
      if (filename.equals(currentFileName)) {
        return;
      }
      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev335074.app408184.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev335074.app408184.extra.MERGE_AND_DELETE", true);

      startService(intent);
    }
  }

  /**
   * Increments the count before entering the foreground. Repeated calls reuse one notification id,
   * so concurrent downloads share a single notification.
   */
  private void showForegroundNotification(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Ignores a null or empty name, a null map, or a name already being saved. The map is registered
   * under the name first so it can be found with findCacheMap from only the FILENAME extra.
   * ContextCompat starts it as a foreground service on Android O and later.
   */
  private void startSaver(final String filename, final AudioCacheMap cacheMap) {
    if (null != filename && filename.length() > 0
        && null != cacheMap
        && !filename.equals(savingFileName)) {
      final Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(filename, cacheMap);
      intent.putExtra("com.mivorio.dev335074.app408184.extra.FILENAME", filename);
      savingFileName = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * With an empty currentFileName, both the registration and the save ignore the call.
   */
  private void saveCurrent() {
    registerCacheMap(currentFileName, cache);
    saveFile(currentFileName);
  }

  /**
   * Always saves the current cache, even when filename is not currentFileName, for example a
   * SAVE_CACHE intent with an explicit FILENAME.
   */
  private void saveFile(final String filename) {
    startSaver(filename, cache);
  }

  /**
   * Persists a flag under "notfound_" plus the name in this service's private preferences. apply()
   * writes to disk asynchronously, but the in-memory value can be read at once.
   */
  private static void markNotFound(final Context context, final String filename) {
    if (null != filename && filename.length() > 0) {
      final SharedPreferences sharedPreferences =
          context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (null != sharedPreferences) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (null != editor) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Returns false for a null or empty name, or when no flag was stored.
   */
  private static boolean isNotFound(final Context context, final String filename) {
    boolean notFound = false;
    if (null != filename && filename.length() > 0) {
      final SharedPreferences sharedPreferences =
          context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (null != sharedPreferences) {
        notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
      }
    }
    return notFound;
  }

  /**
   * With no registered map, a placeholder is made current and registered, and a load is started
   * that fills it in later; with mergeCurrent it holds what the current map gathered. With a
   * registered map, it is reused and takes this service's listeners. currentFileName changes at
   * once in both cases, so the LOADED check for this name will match.
   */
  private void switchToFile(final String filename, boolean mergeCurrent) {
    AudioCacheMap cacheMap = findCacheMap(filename);
    if (null == cacheMap) {
      // The outgoing map is kept so its items can be merged into the new placeholder.
      final AudioCacheMap gathered = cache;
      cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      if (mergeCurrent && null != gathered) {
        cache.mergeFrom(gathered);
      }
      cache.statusListener = statusListener;
      // Registering before the load matters. When LOADED arrives for this name, switchToFile runs
      // again, finds a registered map, and merges the current cache into it whenever it is not
      // that same map.
      registerCacheMap(filename, cache);
      // This is skipped if a load for the same name is already in flight.
      startLoader(filename);
    } else {
      cacheMap.deleteListener = deleteListener;
      cacheMap.statusListener = statusListener;
      // The identity check stops a map from being merged into itself when the registered map is
      // already the current one.
      if (mergeCurrent && null != cache && cacheMap != cache) {
        cacheMap.mergeFrom(cache);
      }
      cache = cacheMap;
    }
    currentFileName = filename;
  }

  /**
   * Ignores a null or empty name and duplicate loads. loadingFileName stays set until the loader
   * receiver sees LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
   */
  final void startLoader(final String filename) {
    if (null != filename && filename.length() > 0 && !filename.equals(loadingFileName)) {
      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev335074.app408184.extra.FILENAME", filename);
      loadingFileName = filename;
      startService(intent);
      if (filename.equals(pendingFileName)) {
        pendingFileName = "";
      }
    }
  }

  /**
   * Null-safe for both the set and the URL.
   */
  final boolean isPending(final String url) {
    return null != pendingUrls && null != url && pendingUrls.contains(url);
  }

  /**
   * Built once and reused. Content text and progress set on it persist into later notifications
   * unless overwritten, which is why startDownload clears the text.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (null == notificationBuilder) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Downloads without overwriting, autoplay or an autoplay intent.
   */
  public final boolean downloadDefault(final String url) {
    return startDownload(url, false, false, null);
  }

  /**
   * Returns true if the URL is already pending, if it is cached and its file exists (marked READY
   * with ALREADY_IN_CACHE sent), or if a download was started. Returns false when there is no
   * cache, the URL is empty, or there is no network. A cached item whose file is missing is
   * downloaded again.
   */
  public final boolean startDownload(final String url, boolean overwrite, boolean autoplay,
                                     final PendingIntent autoplayIntent) {
    if (isPending(url)) {
      return true;
    }

    if (null != cache && null != url && url.length() > 0) {
      if (!overwrite && cache.isCached(url)) {
        final String toPath = cache.getPath(url);
        if ((new File(toPath)).exists()) {
          cache.setStatus(url, CacheItem.Status.READY);
          broadcastAlreadyInCache(url, toPath);
          return true;
        }
      }
      if (NetworkState.isConnected()) {
        // QUEUED is set before the downloader starts, so cancelDownload can act on the item right
        // away.
        cache.setStatus(url, CacheItem.Status.QUEUED);
        (new File(cache.getDirectory())).mkdirs();

        // A fresh alternate path is recorded on the item, while the downloader receives the main
        // path as TO_PATH.
        final String tempPath = cache.newAlternatePath(url);
        cache.setAlternatePath(url, tempPath);
        final Intent intent = new Intent(this, FileDownloader.class);
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");

        intent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev335074.app408184.extra.TO_PATH", cache.getPath(url));
        intent.putExtra("com.mivorio.dev335074.app408184.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY", autoplay);
        // The receiver compares this name with currentFileName to tell whether the result belongs
        // to the current cache file or must go through AudioCacheUpdater.
        intent.putExtra("com.mivorio.dev335074.app408184.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev335074.app408184.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoplayIntent) {
          intent.putExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev335074.app408184.extra.OVERWRITE", overwrite);
        intent.putStringArrayListExtra("com.mivorio.dev335074.app408184.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);
        // Enters the foreground before starting the download, with the shared builder's text
        // cleared of any previous file name.
        final Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        startService(intent);
        // Marked pending only after the start, so a repeat call for the same URL returns true
        // without downloading twice.
        markPending(url);
        return true;
      }
    }

    return false;
  }

  /**
   * Needs a cache, a non-empty URL, a network connection and a cached item. Once those hold it
   * returns true, even if the path is empty or the delete later fails. The outcome arrives as a
   * DELETED or ERROR broadcast. A file that is already gone is only reset to not downloaded and
   * READY, with no broadcast.
   */
  public final boolean deleteCached(final String url) {
    if (null != cache && null != url && url.length() > 0 && NetworkState.isConnected()
        && cache.isCached(url)) {
      final String cachedPath = cache.getPath(url);
      if (null != cachedPath && cachedPath.length() > 0) {
        final File file = new File(cachedPath);
        if (file.exists()) {
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(final boolean result) {
              if (result) {
                // On success the item stays in the map, marked not downloaded and READY, so it can
                // be downloaded again.
                cache.setDownloaded(url, false);
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastDeleted(url, cachedPath);
              } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, cachedPath));
              }
            }
          });
          task.execute(cachedPath);
        } else {
          cache.setDownloaded(url, false);
          cache.setStatus(url, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Only a QUEUED or DOWNLOADING item gets a cancel request. The result comes back as the
   * downloader's CANCELLED broadcast, which the receiver uses to set status and release the
   * foreground count.
   */
  public final void cancelDownload(final String url) {
    if (null != cache && null != url && url.length() > 0) {
      final CacheItem.Status status = cache.getStatus(url);
      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        final Intent intent = new Intent("com.mivorio.dev335074.app408184.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);

        intent.putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev335074.app408184.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev335074.app408184.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * The set ignores duplicates, so marking the same URL again on DOWNLOADING changes nothing.
   */
  private void markPending(final String url) {
    if (null == pendingUrls) {
      pendingUrls = new ArraySet<String>();
    }
    pendingUrls.add(url);
  }

  /**
   * Called when the foreground count reaches zero, so a burst of downloads is saved once at the
   * end.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSaver(currentFileName, cache);
    }
  }

  /**
   * Strictly greater. A change stamped in the same millisecond as the last save does not count.
   */
  private boolean hasChangedSinceSave() {
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Each broadcast helper sends through localBroadcastManager, so only receivers in this app
   * process receive it.
   */
  final void broadcastDownloaded(final String url, final String toPath) {
    Intent intent = new Intent();

    intent.setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.DOWNLOADED")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI", url)
        .putExtra("com.mivorio.dev335074.app408184.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastAlreadyInCache(final String url, final String toPath) {
    Intent intent = new Intent();

    intent.setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.ALREADY_IN_CACHE")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI", url)
        .putExtra("com.mivorio.dev335074.app408184.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(final String url, final String toPath) {
    Intent intent = new Intent();

    intent.setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.DELETED")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI", url)
        .putExtra("com.mivorio.dev335074.app408184.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an empty FILE extra and no ERROR_MESSAGE, for failures that have no URL or text
   * attached.
   */
  final void broadcastError() {
    Intent intent = new Intent();

    intent.setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.ERROR")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.mivorio.dev335074.app408184.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The name goes into the FILE extra. Callers in this class pass a URL there.
   */
  final void broadcastErrorMessage(final String filename, final String errorMessage) {
    Intent intent = new Intent();

    intent.setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.ERROR")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE", errorMessage)
        .putExtra("com.mivorio.dev335074.app408184.extra.FILE", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * LOADED and CANCELLED carry the cache file name in FILENAME, not a URL in FROM_URI.
   */
  final void broadcastLoaded(final String filename) {
    Intent intent = new Intent();

    intent.setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.LOADED")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.mivorio.dev335074.app408184.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(final String filename) {
    Intent intent = new Intent();

    intent.setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.CANCELLED")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.mivorio.dev335074.app408184.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Registered from onCreate until onDestroy, a span in which cache is never null. Each result
   * applies to the current map if it belongs to the current cache file, or if the current map
   * already holds the URL.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String audioCacheFilename =
          intent.getStringExtra("com.mivorio.dev335074.app408184.extra.AUDIO_CACHE_FILENAME");
      // A missing AUDIO_CACHE_FILENAME counts as not current.
      final boolean isCurrentAudioCache = null != audioCacheFilename && audioCacheFilename.equals(currentFileName);

      // This check is a separate if rather than part of the chain below, so a DOWNLOADING intent
      // also falls through the remaining comparisons, none of which match it.
      if ("com.mivorio.dev335074.app408184.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String url = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FROM_URI");
        if (null != url && url.length() > 0
            && (isCurrentAudioCache || cache.hasItem(url))) {
          final String path = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.TO_PATH");

          cache.setStatus(url, CacheItem.Status.DOWNLOADING);
          // Also tracks downloads started from another cache file, so their later results count as
          // pending.
          markPending(url);

          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.DOWNLOADING")
              .addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra("com.mivorio.dev335074.app408184.extra.FROM_URI", url)
              .putExtra("com.mivorio.dev335074.app408184.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(localIntent);
        }
      }
      if ("com.mivorio.dev335074.app408184.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        // downloaded from inside audio cache, or outside audio cache
        final String url = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FROM_URI");
        if (null != url && url.length() > 0) {
          // Decides whether this result releases one foreground count. It does not when the result
          // belongs to another cache file and was not tracked as pending.
          boolean activeDownload = true;
          if (isCurrentAudioCache || cache.hasItem(url)) {
            final String path = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.TO_PATH");

            cache.setDownloaded(url, true);
            cache.setStatus(url, CacheItem.Status.DOWNLOADED);

            if (intent.getBooleanExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY", false)) {
              final PendingIntent autoplayIntent =
                  intent.getParcelableExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY_INTENT");
              if (null != autoplayIntent) {
                try {
                  // A cancelled PendingIntent is ignored, so the download still completes
                  // normally.
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // isPending must be read before the URL is removed below, otherwise every non-current
            // result would look untracked.
            if (!isCurrentAudioCache && !isPending(url)) {
              activeDownload = false;
            }
            if (null != pendingUrls) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }

            broadcastDownloaded(url, path);

            // For example, with two downloads running the count goes from 2 to 1 and the service
            // stays in the foreground. The next result brings it to 0, saves if changed and calls
            // stopForeground(true), which also removes the notification.
            if (activeDownload) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // The updater receives every original extra plus the cache file name, KEY and PATH. If
          // the URL was pending, it was already removed above, so the updater's SAVED reply does
          // not decrement the count a second time.
          if (!isCurrentAudioCache) {  // if this isn't current, we need to ask the updater
            final String path = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.TO_PATH");
            if (null != audioCacheFilename && !audioCacheFilename.isEmpty()
                && null != url && !url.isEmpty()
                && null != path && !path.isEmpty()) {
              final Intent updateIntent =
                  new Intent("com.mivorio.dev335074.app408184.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      getApplicationContext(), AudioCacheUpdater.class);

              if (null != intent) {
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra("com.mivorio.dev335074.app408184.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
              updateIntent.putExtra("com.mivorio.dev335074.app408184.extra.KEY", url);
              updateIntent.putExtra("com.mivorio.dev335074.app408184.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.mivorio.dev335074.app408184.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String url = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FROM_URI");
        if (null != url && url.length() > 0
            && (isCurrentAudioCache || cache.hasItem(url))) {
          final long downloaded = intent.getLongExtra("com.mivorio.dev335074.app408184.extra.PROGRESS_BYTES", 0);
          final long total = intent.getLongExtra("com.mivorio.dev335074.app408184.extra.TOTAL_BYTES", 0);
          final String path = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.TO_PATH");
          String fileName = "";
          if (null != path) {
            // Keeps the text after the last '/', or else after the last '\\'. For example
            // "/a/b/song.mp3" gives "song.mp3", and a path with neither separator is used whole.
            int i = path.lastIndexOf('/');
            if (i < 0) {
              i = path.lastIndexOf('\\');
            }
            if (i >= 0) {
              fileName = path.substring(i + 1);
            } else {
              fileName = path;
            }
          }
          NotificationCompat.Builder builder =
              getNotificationBuilder().setContentText(fileName)
                  .setProgress((int) total, (int) downloaded, false);
          final Notification notification = builder.build();
          // Posting with the foreground id updates the existing download notification in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.mivorio.dev335074.app408184.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String url = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FROM_URI");
        if (null != url && url.length() > 0
            && (isCurrentAudioCache || cache.hasItem(url))) {
          cache.setStatus(url, CacheItem.Status.CANCELLED);
          // Cancellations release the count only for the current file or a pending URL, which
          // mirrors the DOWNLOADED branch.
          if (isCurrentAudioCache || isPending(url)) {
            if (null != pendingUrls) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.mivorio.dev335074.app408184.FileDownloader.broadcast.ERROR".equals(action)) {
        final String url = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FROM_URI");
        if (null != url && url.length() > 0
            && (isCurrentAudioCache || cache.hasItem(url))) {
          cache.setStatus(url, CacheItem.Status.ERROR);

          final String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE");
          // A downloader message is passed on with the URL in FILE. Without one, the generic ERROR
          // with an empty FILE is sent.
          if (null != errorMessage && errorMessage.length() > 0) {
            localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.mivorio.dev335074.app408184.extra.FILE", url));
          } else {
            broadcastError();
          }
          if (isCurrentAudioCache || isPending(url)) {
            if (null != pendingUrls) {
              pendingUrls.remove(url);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Acts only on results whose FILENAME matches savingFileName, so a stale result from a save
   * replaced in onDestroy or superseded is ignored. Every matching outcome clears savingFileName
   * and then starts any waiting load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FILENAME");
        if (null != filename && filename.equals(savingFileName)) {
          // Only a successful save updates lastSaveTime. After CANCELLED or ERROR,
          // hasChangedSinceSave stays true and the next save-if-changed tries again.
          lastSaveTime = System.currentTimeMillis();
          final Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev335074.app408184.AudioCache.broadcast.SAVED")
              .addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra("com.mivorio.dev335074.app408184.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(localIntent);
          savingFileName = "";
          if (null != pendingFileName && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FILENAME");
        if (null != filename && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          savingFileName = "";
          if (null != pendingFileName && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.mivorio.dev335074.app408184.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FILENAME");
        if (null != filename && filename.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (null != pendingFileName && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles results from both plain loads and merge-and-delete loads. The MERGE_AND_DELETE extra
   * tells them apart.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FILENAME");
        if (null != filename && filename.length() > 0) {
          if (intent.getBooleanExtra("com.mivorio.dev335074.app408184.extra.MERGE_AND_DELETE", false)) {
            if (null != filename && filename.length() > 0) {
              // Nothing happens unless the loaded map is registered under the name and is not the
              // current file.
              if (!filename.equals(currentFileName)) {
                AudioCacheMap audioCacheMap = findCacheMap(filename);
                if (null != audioCacheMap) {  // can't do this unless it is loaded

                  // now that it's loaded, merge it with the current cache and make it current
                  if (null != audioCacheMap) {
                    audioCacheMap.deleteListener = deleteListener;
                    audioCacheMap.statusListener = statusListener;
                    if (audioCacheMap != cache && null != cache) {
                      // The loaded map takes in the current items and becomes current, and is
                      // re-registered under currentFileName. The merged data therefore belongs to
                      // the current file, while the source name is dropped below.
                      audioCacheMap.mergeFrom(cache);
                    }
                    cache = audioCacheMap;
                    registerCacheMap(currentFileName, cache);
                  }

                  // The source file is resolved in the app's private files directory and deleted
                  // in the background. Its result is not checked.
                  final File file = getFileStreamPath(filename);
                  final String deletePath = file.getAbsolutePath();
                  if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                      public void onResult(boolean result) {
                        // ignore result
                      }
                    });

                    task.execute(deletePath);
                  }

                  // The not-found flag makes later mergeAndDelete calls for this name return
                  // early.
                  markNotFound(AudioCacheService.this, filename);

                  if (null != filename && filename.length() > 0 && null != audioCacheMaps) {
                    audioCacheMaps.remove(filename);
                  }
                  // Stamping the change makes the merged map eligible for the next
                  // save-if-changed.
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
                }
              }
            }
          } else {
            // A plain load counts only if its file is still current. switchToFile then picks up
            // the registered map and merges the placeholder's items into it.
            if (filename.equals(currentFileName)) {
              switchToFile(filename, true);
              if (filename.equals(pendingFileName)) {
                pendingFileName = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFileName = "";
            }
          }
        }
      } else if ("com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FILENAME");
        if (null != filename && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      } else if ("com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FILENAME");
        // A missing source during merge-and-delete is only recorded in preferences. A missing file
        // on a plain load reports a generic error if it was the load in flight.
        if (intent.getBooleanExtra("com.mivorio.dev335074.app408184.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (null != filename && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("com.mivorio.dev335074.app408184.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.FILENAME");
        // Errors from merge-and-delete loads are not reported.
        if (!intent.getBooleanExtra("com.mivorio.dev335074.app408184.extra.MERGE_AND_DELETE", false)) {
          if (null != filename && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Receives replies from AudioCacheUpdater for downloads forwarded because they belonged to
   * another cache file. KEY carries the URL and PATH the file path.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.KEY");
        if (null != key && key.length() > 0) {
          String path = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.PATH");
          if (intent.getBooleanExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY", false)) {
            final PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.mivorio.dev335074.app408184.extra.AUTOPLAY_INTENT");
            if (null != autoplayIntent) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // A pending URL is released and counted down. A URL already released by the DOWNLOADED
          // branch only gets its DOWNLOADED broadcast.
          if (isPending(key)) {
            if (null != pendingUrls) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }

            broadcastDownloaded(key, path);

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.KEY");

        if (null != key && key.length() > 0) {
          // Cancellations and errors send no broadcast here. They only release a pending URL and
          // its foreground count.
          if (isPending(key)) {
            if (null != pendingUrls) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.mivorio.dev335074.app408184.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev335074.app408184.extra.KEY");

        if (null != key && key.length() > 0) {
          if (isPending(key)) {
            if (null != pendingUrls) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
