/*
 * Plays one Playlist's tracks through a MediaPlayer and reports playback to the screens.
 * onStartCommand dispatches each action. play() does one of three things: it asks for another
 * playlist to be loaded and waits for onPlaylistLoaded, it resumes the paused player, or it calls
 * playCurrent(). playCurrent() replaces the player and prepares it asynchronously, then onPrepared
 * starts it and onCompletion advances or stops. Every state change goes through setState, which
 * broadcasts it, restarts the position broadcasts and shows or removes the foreground
 * notification. The static instance lets the playlist managers' worker threads post back onto this
 * service's main-thread handler.
 */
package com.mivorio.dev335074.app408184;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of the playlist it is given. Screens bind to it and start it with the
 * play, pause, stop, next and previous actions; it reports its state through local broadcasts
 * and, while it has a track, a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** Names are sent in the STATE extra and read back with valueOf. */
    public enum State {Preparing, Playing, Paused, Stopped}

    static final String ACTION_START = "com.mivorio.dev335074.app408184.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev335074.app408184.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev335074.app408184.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev335074.app408184.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev335074.app408184.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev335074.app408184.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev335074.app408184.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev335074.app408184.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app408184.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev335074.app408184.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev335074.app408184.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev335074.app408184.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev335074.app408184.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev335074.app408184.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev335074.app408184.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev335074.app408184.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev335074.app408184.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev335074.app408184.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev335074.app408184.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Period of the position broadcasts while playing: one every 1000 ms.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, for the hooks the playlist managers call from their worker threads. */
    private static volatile AudioService instance;

    /** Where the next track starts, in ms. */
    public int startPosition;
    /** The PLAYER_TYPE of the last request, sent back with state changes. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean prepared;
    private boolean fromNetwork;
    private String nowPlayingText = "";
    /** Whether the next PLAY of the paused current track resumes it; reset to true after each PLAY. */
    private boolean autoResume = true;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reschedules itself only while Playing with a prepared player, so the chain ends by itself on
     * pause, stop or a new track.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing && prepared) {
                sendLocal(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so runnables posted by the static hooks from worker threads
        // run on the same thread as the player callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Clears the reference only when it still points at this service, so an instance set by a
        // newer onCreate is kept.
        if (instance == this) {
            instance = null;
        }
        release();
        // Drops pending position updates and any hook runnables not yet run.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Every action updates playerType, keeping the previous value when the extra is
            // absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (action.equals(ACTION_PLAY)) {
                play(intent);
            } else if (action.equals(ACTION_PAUSE)) {
                // Pause is ignored unless the player is prepared and playing, for example while a
                // track is still Preparing.
                if (state == State.Playing && prepared) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (action.equals(ACTION_STOP)) {
                stop();
            } else if (action.equals(ACTION_NEXT)) {
                // playCurrent runs only when the playlist reports that it moved.
                if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                    playCurrent();
                }
            } else if (action.equals(ACTION_PREVIOUS)) {
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // -1 means the request names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The flag is consumed by this call: a setAutoResume(false) affects only the next PLAY,
        // then resuming is allowed again.
        boolean resume = autoResume;
        autoResume = true;
        // A PLAY for a playlist other than the held one is deferred: the id and index are kept
        // until onPlaylistLoaded delivers that playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another screen's playlist: the manager loads it, and onPlaylistLoaded plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                if (loadIntent != null) {
                    // Without a load intent the request still stays pending, and only a matching
                    // onPlaylistLoaded plays it.
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // Clears the pending id so that a later load of this playlist starts nothing.
                pendingPlaylistId = null;
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
        } else if (resume && state == State.Paused && prepared && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(State.Playing);
        } else {
            if (index == -1) {
                // With no index given, the current track plays, or track 0 when the current index
                // is -1.
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            // Plays only when the playlist accepts the index and reports it valid; otherwise an
            // error is broadcast.
            if (playlist.setCurrentIndex(index) && index != -1 && playlist.isValidIndex(index)) {
                playCurrent();
            } else {
                sendError(getString(R.string.error_could_not_get_selected_item));
            }
        }
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // Releasing first clears prepared, so position and duration read -1 until the new player
        // is ready.
        release();
        currentItem = item;
        // Falls back to the URI when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Preparing is set before the new player exists; the position updater sends nothing in
        // this state, but the notification is posted with the new text.
        setState(State.Preparing);
        sendLocal(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            fromNetwork = false;
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Asset paths are relative to the playlist's audioFolder: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3", and no folder opens the uri as is.
                try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // A cached copy is played from disk when there is one; otherwise the URI is
                // streamed and fromNetwork makes isStreaming true while playing.
                File cached = AudioCacheMap.cachedFile(item.uri);
                fromNetwork = cached == null;
                player.setDataSource(cached != null ? cached.getPath() : item.uri);
            }
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void fail() {
        release();
        setState(State.Stopped);
        sendError(getString(R.string.error_playing_track, nowPlayingText));
    }

    private void stop() {
        release();
        setState(State.Stopped);
    }

    private void release() {
        // prepared is cleared even when there is no player, so every caller leaves the service
        // unprepared.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // startPosition is read on each prepare; this class never changes it.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Automatic advance lets the playlist apply its repeat and shuffle rules; when it cannot
        // advance, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so whoever holds the playlist can read it.
            playlist.playerState = newState;
        }
        sendLocal(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Removing and then running the updater keeps a single chain, and on Playing sends a
        // position broadcast immediately.
        handler.removeCallbacks(positionUpdater);
        positionUpdater.run();
        if (newState == State.Stopped) {
            // Stopped removes the notification; every other state reposts it with the current icon
            // and text.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, notifications need a channel; creating one that already
            // exists does nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(state != State.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            // NEW_TASK is required to start an activity from a notification, and SINGLE_TOP reuses
            // the screen when it is already on top.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild update the same
            // PendingIntent's extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendLocal(Intent intent) {
        // Each broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        sendLocal(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Called on a manager's worker thread after a saved playlist was loaded. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read once so that the posted runnable works on the service it checked
        // for null.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A PLAY for this playlist was waiting for it.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        // The index is checked for validity before it is set on the loaded
                        // playlist.
                        if (loaded.isValidIndex(service.pendingTrackIndex) && loaded.setCurrentIndex(service.pendingTrackIndex)) {
                            service.playCurrent();
                        } else {
                            service.sendError(service.getString(R.string.error_could_not_get_selected_item));
                        }
                    }
                }
            });
        }
    }

    /** Called on a manager's worker thread with a playlist that its expansion replaces. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A stopped copy is dropped, so no later PLAY plays the list it replaces.
                    if (service.playlist == expanded && service.state == State.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        // False while paused or preparing, even for a network track.
        return state == State.Playing && fromNetwork;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 when there is no prepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seeks before preparation are ignored; the broadcast carries the requested position, not the
     * one the player reaches.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            sendLocal(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Defaults apply when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is not stored.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
