/*
 * Owns a single MediaPlayer and the Playlist it plays from. onStartCommand routes action intents
 * to play, pause, stop, next and previous, and every state change goes out as a local broadcast
 * and is mirrored in a foreground notification. Playback is asynchronous: playTrack releases the
 * old player, sets a data source and calls prepareAsync, and onPrepared seeks and starts. When a
 * play request names a list the service does not hold, it records the pending id and index, fires
 * the list's load intent, and plays once adopt receives that list on the main thread.
 */
package com.Evnotro.Dj2020;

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

import java.io.IOException;

/**
 * Plays the tracks of the Playlist the screens hand it (asset, file and URL/stream tracks) through
 * a MediaPlayer. Screens bind it (action START) to read its state and start it with its play,
 * pause, stop, next and previous actions; it answers with local broadcasts (STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR). At the end of a track it
 * moves on by the list's repeat and shuffle modes. A play request for a list it does not hold
 * (an autoplay after a download) has the list's manager reload it and plays once it is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.Evnotro.Dj2020.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static calls; null when none runs. */
    private static volatile AudioService instance;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    MediaPlayer player;
    private Playlist playlist;
    /** The item loaded in the player; null when stopped. */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and the next release. seekTo, position and duration depend on
     * it because an unprepared player cannot report them.
     */
    private boolean prepared;
    private String nowPlayingText;
    /**
     * Kept from the last play intent and echoed in every state broadcast; the service itself does
     * not branch on it.
     */
    private int playerType;

    /** Position (ms) the next track starts from. */
    int startPosition;
    /** Play the pending track once its list has been loaded by its manager. */
    private boolean autoResume;
    /**
     * The id and index of the track to start once adopt receives a list with this id. pendingIndex
     * may be -1, which adopt replaces with 0.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // A null intent gives a null action, which matches none of the branches.
        if (getPlayAction().equals(action))
            play(intent);
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action)) {
            // playTrack runs only when moveToNext or moveToPrevious reports a move; otherwise the
            // current track keeps going.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious())
                playTrack(playlist.getCurrentIndex());
        }
        // NOT_STICKY: once the system kills the service, it is recreated only if start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /** A manager has loaded a list: the service plays its pending track or takes the list over. */
    static void onPlaylistLoaded(Playlist playlist) {
        keepInStep(playlist);
    }

    /** A manager has expanded a list (it passes the list it expanded). */
    static void onPlaylistExpanded(Playlist playlist) {
        keepInStep(playlist);
    }

    /** The managers call from their worker thread; the service's list is used on the main one. */
    private static void keepInStep(final Playlist playlist) {
        // Posted to the main looper because the list, autoResume and the player are touched only
        // on the main thread, while the managers call from a worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read on the main thread, where onDestroy clears it, so a list loaded after the
                // service has gone is simply dropped.
                final AudioService service = instance;
                if (service != null && playlist != null)
                    service.adopt(playlist);
            }
        });
    }

    private void adopt(Playlist loaded) {
        // This is the list a play request is waiting for. An index that is not valid in the loaded
        // list falls back to the first track.
        if (autoResume && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoResume = false;
            pendingPlaylistId = null;
            playlist = loaded;
            playTrack(loaded.isValidIndex(pendingIndex) ? pendingIndex : 0);
        } else if (loaded != playlist && loaded.matches(playlist)) {
            // The same list anew: it takes over, still pointing at the item being played.
            int index = loaded.indexOf(currentItem);
            // The playing item is looked up first as an item and then by uri alone. If neither
            // finds it, the new list keeps its own current index.
            if (index == -1 && currentItem != null)
                index = loaded.indexOfUri(currentItem.uri);
            if (index != -1)
                loaded.setCurrentIndex(index);
            playlist = loaded;
        }
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        final String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        final PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        // Taken only when the intent carries both an id and a load intent and the id differs from
        // the held list's; otherwise the held list plays.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoResume = true;
            // Shown at once so the screens have a title while the list loads; getNowPlayingText
            // lets it through because autoResume is set.
            setNowPlayingText(intent.getStringExtra(PREFIX + "extra.TITLE"));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent leaves nothing to wait for, so the pending play is
                // dropped.
                autoResume = false;
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // The fallback order is the requested index, then the list's current index, then 0. For
        // example, -1 with current index 3 in a five-item list plays index 3.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        // Resuming the same paused track restarts the prepared player where it paused instead of
        // reloading it.
        if (state == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        } else
            playTrack(index);
    }

    private void playTrack(int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The old player is released before the new one is built, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the list's folder when it has one; for example,
                // folder music and uri a.mp3 open music/a.mp3.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once setDataSource has returned, before the player is
                // prepared.
                fd.close();
            } else
                player.setDataSource(item.uri);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            setState(PlayerState.Preparing);
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // A failed open takes the same path as a player error: stop, then an ERROR broadcast
            // naming the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A saved position is applied once, to the first track prepared after it was set, and is
        // then cleared.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The track ended: on to the next one by the repeat and shuffle modes, or stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Captured before stop clears currentItem, so the message can still name the track.
        final String title = currentItem != null ? currentItem.title : "";
        stop();
        sendError(getString(R.string.unable_to_play, title));
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Ignored unless playing, so a pause while preparing or stopped does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // The service stops itself along with the track, though a screen still bound to it keeps
        // it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int position) {
        // Without a prepared player the seek is dropped and no POSITION_CHANGED is sent.
        if (prepared) {
            player.seekTo(position);
            final Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        final Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcast(intent);
        // Every state change refreshes the notification, which also decides whether the service
        // stays in the foreground.
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        final Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void sendError(String message) {
        final Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Adding a category means only receivers whose filter also lists CATEGORY_DEFAULT get
        // these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** In the foreground with a notification that reopens the list's screen while a track plays. */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        // Runs on every update because creating a channel that already exists changes nothing;
        // versions before O have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? R.drawable.ic_pause : R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != PlayerState.Paused);
        if (playlist != null && playlist.activityClassName != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.activityClassName), 0));
        // When paused, the service enters the foreground and leaves it at once while keeping the
        // notification. That notification is not ongoing, so it can be swiped away.
        startForeground(NOTIFICATION_ID, builder.build());
        if (state == PlayerState.Paused)
            stopForeground(false);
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

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing from the network (a URL or live stream) rather than a local file. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The track's text, or the no-track text when nothing is loaded. */
    public String getNowPlayingText() {
        // The stored text is shown only while a track is loaded or a requested list is loading;
        // after stop it is the no-track text.
        return nowPlayingText != null && (currentItem != null || autoResume) ? nowPlayingText : getString(R.string.no_track);
    }

    /** Position in ms; -1 when no track is loaded. */
    public int getCurrentPosition() {
        // Returns -1 instead of asking an unprepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms; -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
