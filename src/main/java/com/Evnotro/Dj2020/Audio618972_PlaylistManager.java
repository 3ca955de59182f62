/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process listeners through LocalBroadcastManager. Callers start it
 * with intents whose actions are getActionPrefix() plus a suffix, for example the one built by
 * createLoadIntent. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static is... helpers without a
 * reference to the service. The loaded or expanded playlist is kept in a static field, so an
 * EXPAND or SAVE request works on whatever the last LOAD or EXPAND, or setCurrentPlaylist, left
 * there. A CANCEL intent takes effect at once in onStartCommand on the main thread, instead of
 * waiting in the queue behind the running request.
 */
package com.Evnotro.Dj2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Evnotro.Dj2020.Playlist.PlaylistBuilder;
import com.Evnotro.Dj2020.Playlist.PlaylistLoader;
import com.Evnotro.Dj2020.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618972_PlaylistManager extends IntentService {
    // Suffixes appended to getActionPrefix()
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    /**
     * Broadcast actions also get the prefix, so receivers must register for the full prefixed
     * string to hear them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.Evnotro.Dj2020.PlaylistManager.extra.STATUS";
    /**
     * The four *_RES_ID extras name string-array resources read only by EXPAND;
     * EXTRA_MAX_AGE_MILLISECS is read only by LOAD.
     */
    private static final String EXTRA_FILES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.Evnotro.Dj2020.Audio618972.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so after a save it holds the saving loader rather than
     * the one used to load.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private static Playlist currentPlaylist = null;
    /**
     * Set only from onStartCommand on the main thread and read on the worker thread; once set it
     * stays true for this instance.
     */
    private volatile boolean cancelled = false;

    public Audio618972_PlaylistManager() {
        super("Audio618972_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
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
    public void onDestroy() {
        // Leaves the loader alone while status is SAVING, because savePlaylist has then put the
        // loader that is writing the file into playlistLoader; otherwise a loader still pending or
        // running is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader and expander while onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // The cancel intent is still handed to super below and queued, where its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The fallback is 86,400,000 ms, which is 24 hours; createLoadIntent always sends 0,
            // which loadPlaylist treats as no age limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even
                // when a playlist was read.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces the shared
                            // currentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // A null or empty filename skips loading and reports ERROR_LOADING; with a null
                // name the error broadcast carries no filename extra.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever playlist was last loaded, expanded or set through
            // setCurrentPlaylist; with none, the outer else reports ERROR_EXPANDING with neither
            // filename nor id.
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Missing extras default to 0, and getStringArray throws
                // Resources.NotFoundException for an id it cannot find, so callers must pass all
                // four array ids.
                final int resIdForFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        resIdForTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        resIdForDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        resIdForTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // still runs and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the source playlist's id, name, description, category
                        // and timestamps and adds the tracks from the four arrays; keeping it in
                        // the field lets a cancel from onStartCommand or onDestroy reach it.
                        playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(resIdForFiles);
                            final String[] titles = resources.getStringArray(resIdForTitles);
                            final String[] descriptions = resources.getStringArray(resIdForDescriptions);
                            final String[] trackTypes = resources.getStringArray(resIdForTrackTypes);
                            playlistExpander.description = playlist.description;
                            playlistExpander.created = playlist.created;
                            playlistExpander.category = playlist.category;
                            playlistExpander.modified = playlist.modified;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during addTracks or build is caught here and wins over any
                // result the builder returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving starts only after the EXPANDED broadcast has gone out, so
                        // listeners hear EXPANDED first and then SAVED or an ERROR broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
            // Saves the shared currentPlaylist; savePlaylist sets SAVING again and ends in SAVED
            // or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {

        }
    }

    /**
     * Returns the playlist only when status becomes FRESH; every other outcome returns null and
     * leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING, or LOADING unchanged when the
     * loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist returnValue = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before load, so the time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = now - playlistLoader.timestamp;
                    // maxAgeMillis <= 0 accepts any age, and a negative age (timestamp after
                    // now) counts as stale. For example, timestamp 1,000,000 and now
                    // 1,060,000 give an age of 60,000 ms, within the 86,400,000 default.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        returnValue = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(returnValue);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    /**
     * A null playlist, a null or empty filename or an IOException all fall through to the
     * ERROR_SAVING report at the end; success returns early after broadcasting SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the saving loader in playlistLoader lets onDestroy see it and, while status
            // is SAVING, leave it running.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted, so readStatus called from another component sees the
     * latest step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the value is stored before the worker moves on
                // to the next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus defaultReturnValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains(STATUS_KEY) ?
                PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) :
                defaultReturnValue;
    }


    /**
     * These helpers read the persisted value rather than the field, so they work from any context
     * and reflect the last step recorded by setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component targets this service, and the max age of 0 makes the load accept
        // a file of any age.
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio618972_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Puts the current status field into the broadcast, so callers set the failure status first;
     * filename and playlistId are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, for example the prefix
     * followed by action.LOAD.
     */
    public static String getActionPrefix() {
        return "com.Evnotro.Dj2020.Audio618972.PlaylistManager.";
    }
}
