/*
 * Runs load, expand and save requests for one shared current playlist on the IntentService worker
 * thread. Cancel requests are handled at once in onStartCommand on the main thread, by flagging
 * the task objects held in volatile fields. Each handler records progress through setStatus, which
 * mirrors the status into shared preferences for the static isX helpers, and reports results
 * through local broadcasts. A successful load or expand replaces the static current playlist and
 * notifies AudioService, and an expand can chain into a save.
 */
package com.Evnotro.Dj2020;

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
 * Loads, expands and saves the current {@link Playlist} on a background thread.
 * <p>
 * Clients send intents to this {@link IntentService}; the outcome of each task is reported back
 * through local broadcasts, and the current status is also stored in shared preferences.
 * </p>
 */
public class Audio618962_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; the loaded and expanded broadcasts and
     * setCurrentPlaylist write it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields and onDestroy and onStartCommand read
     * them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Only ever set to true, so every LOAD or EXPAND that this same instance handles afterwards
     * reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio618962_PlaylistManager() {
        super("Audio618962_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio618962_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio618962_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING, loadTask holds the saver rather than a loader, so it is left untouched
        // and the write can finish.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null &&
                (this.loadTask.isRunning() || this.loadTask.isPending()))
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending()))
            this.expandTask.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent skips the cancel check and goes straight to IntentService.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        // CANCEL is handled here because queued intents only reach onHandleIntent after the
        // current task returns; the intent still goes to super and later arrives there as a no-op.
        if ("com.Evnotro.Dj2020.Audio618962.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (this.loadTask != null)
                this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expandTask != null)
                this.expandTask.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ("com.Evnotro.Dj2020.Audio618962.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename =
                    intent.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; a value of 0 or less turns the age
            // check off, as createLoadIntent does.
            final long maxAge =
                    intent.getLongExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A null filename leaves the error broadcast without a FILENAME extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked after the load and wins even over a playlist that loaded.
            if (cancelled ||
                    (this.loadTask != null && this.loadTask.isCancelled()) ||
                    (this.expandTask != null && this.expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // A null result covers stale, not-found and failed loads, and the NOT_LOADED broadcast
            // carries the status that tells them apart.
            if (playlist != null)
                sendLoadedBroadcast(filename, playlist);
            else
                sendNotLoadedBroadcast(filename);

        } else if ("com.Evnotro.Dj2020.Audio618962.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on whatever playlist is current, so a LOAD or setCurrentPlaylist
            // must come first.
            final Playlist playlist = Audio618962_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            final String id = playlist.id;

            // All four array ids are required: 0 names no resource, and Resources.getStringArray
            // throws NotFoundException for an id that does not exist.
            final int streamsRes =
                    intent.getIntExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesRes =
                    intent.getIntExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsRes =
                    intent.getIntExtra("com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesRes =
                    intent.getIntExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveAsFilename =
                    intent.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME");
            // A null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !("".equals(saveAsFilename)) &&
                    intent.getBooleanExtra(
                            "com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            final Resources resources;
            Playlist expandedPlaylist;

            // A cancel that arrived before building is reported here, and the !cancelled guard
            // below keeps the error branch from reporting it a second time.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                expandedPlaylist = null;
            } else if (playlist == null || (resources = getResources()) == null)
                expandedPlaylist = null;
            else {
                // Kept in a field so that CANCEL and onDestroy can reach the running builder.
                this.expandTask =
                        new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (this.expandTask != null) {
                    final String[] files = resources.getStringArray(streamsRes);
                    final String[] titles = resources.getStringArray(titlesRes);
                    final String[] descriptions = resources.getStringArray(descriptionsRes);
                    final String[] trackTypes = resources.getStringArray(typesRes);

                    // Metadata is copied from the source playlist, while the tracks come only from
                    // the resource arrays.
                    this.expandTask.description = playlist.description;
                    this.expandTask.version = playlist.version;
                    this.expandTask.author = playlist.author;
                    this.expandTask.comment = playlist.comment;
                    expandedPlaylist = this.expandTask
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                } else
                    expandedPlaylist = null;
            }

            // A builder cancelled mid-build discards its result, even if build() returned a
            // playlist.
            if (this.expandTask != null && this.expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, id);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast goes out, and any save runs
                // afterwards, so the final status becomes SAVED or ERROR_SAVING.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                sendExpandedBroadcast(expandedPlaylist);

                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, saveAsFilename);
            } else if (!this.cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, id);
            }

        } else if ("com.Evnotro.Dj2020.Audio618962.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename =
                    intent.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME");
            final Playlist playlist = Audio618962_PlaylistManager.currentPlaylist;

            // A null current playlist or a missing filename ends in ERROR_SAVING with an error
            // broadcast.
            savePlaylist(playlist, filename);
        } else if ("com.Evnotro.Dj2020.Audio618962.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        // A fresh loader for each load, so CANCEL marks the latest one.
        this.loadTask = new Playlist.PlaylistLoader();
        if (this.loadTask != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();

                this.loadTask.load(this, filename);

                // A cancelled load leaves the status at LOADING, and a failed one that was not
                // cancelled ends in a NOT_LOADED broadcast.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    // Load cancelled or failed; the caller reports a cancel
                    if (loadTask.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Check if file is too old.
                final long age = now - loadTask.timestamp;
                // Example: maxAge 86400000 with a file saved an hour ago gives age 3600000, which
                // is FRESH; a timestamp in the future gives a negative age and STALE.
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = this.loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (final FileNotFoundException ignore) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Saving reuses the loadTask field, which is why onDestroy checks for SAVING.
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (this.loadTask == null)
                return;

            try {
                this.loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when an argument is missing or the save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field and the stored preference are updated together; the static helpers only read the
     * preference.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences("com.Evnotro.Dj2020.Audio618962.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so a later readStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * A missing key yields UNKNOWN, and Enum.valueOf throws IllegalArgumentException on a stored
     * name that is not in the enum.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.Evnotro.Dj2020.Audio618962.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * These read the stored status, so callers need only a context, not the service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to create an {@link Intent} that runs this service to load a playlist.
     *
     * @param context  the context the intent is created for
     * @param filename the name of the playlist file to load
     * @return An {@link Intent} that can be sent using
     * {@link android.app.Activity#startService(Intent)}
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.Evnotro.Dj2020.Audio618962.PlaylistManager.action.LOAD",
                null, context, Audio618962_PlaylistManager.class);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts a saved playlist of any age.
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void sendLoadedBroadcast(final String filename, final Playlist playlist) {
        if (playlist == null)
            return;

        final Intent intent =
                new Intent("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist is replaced before sending, so receivers can read it through
        // getCurrentPlaylist.
        Audio618962_PlaylistManager.currentPlaylist = playlist;

        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(final String filename) {
        final Intent intent =
                new Intent("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent =
                new Intent("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent =
                new Intent("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS", this.status.name());

        // Both extras are optional, so receivers must cope with either one missing.
        if (filename != null)
            intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(final Playlist playlist) {
        if (playlist == null)
            return;

        final Intent intent =
                new Intent("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        Audio618962_PlaylistManager.currentPlaylist = playlist;

        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action string above starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.Evnotro.Dj2020.Audio618962.PlaylistManager.";
    }
}
