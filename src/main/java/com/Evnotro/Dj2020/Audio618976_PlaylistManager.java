/*
 * Runs playlist work on a background thread, one request at a time: loading a playlist file with
 * an optional age check, expanding the current playlist with tracks from string-array resources,
 * and saving it. Results and failures go out as local broadcasts, and each step also writes a
 * status into shared preferences so other components can poll it through the static helpers. The
 * playlist being worked on sits in a static field shared with other classes, and expanding needs
 * it, so a load (or setCurrentPlaylist) has to come before an expand or save. Cancel requests
 * bypass the queue and act on the running loader or expander directly.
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

// Loads, expands and saves playlists in the background and broadcasts the results.
public class Audio618976_PlaylistManager extends IntentService {
    /**
     * Request actions that onHandleIntent dispatches on; cancel is also caught earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions sent with the results; they share the prefix returned by
     * getActionPrefix.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME =
            "com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.Evnotro.Dj2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file holding the last status, stored under PREF_KEY_STATUS
     * as the enum's name.
     */
    private static final String PLAYLIST_PREFS_NAME =
            "com.Evnotro.Dj2020.Audio618976.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance; load and expand replace it, while expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    // Track the status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so later load and expand
     * requests on the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * The name given to the superclass is used for its worker thread.
     */
    public Audio618976_PlaylistManager ( ) { super("Audio618976_PlaylistManager"); }

    @Override
    public void onCreate () {
        super.onCreate ();
        // Created before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is also used for saving, so while the status is SAVING it is left running to
     * finish the write.
     */
    @Override
    public void onDestroy () {
        // Cancel loading a playlist that may be running.
        if (status != PlaylistStatus.SAVING && loader != null && (
                loader.isPending() || loader.isRunning()))
            loader.state = LoaderState.CANCELLED;
        // Clean up any playlist expansion that may be running.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy ( );
    }

    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {
        // Cancelling is handled here, as onHandleIntent runs only after the current work is done.
        if (intent != null && ACTION_CANCEL.equals (intent.getAction ())) {
            cancelled = true;
            if (loader != null)
                loader.state = LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel ();
            stopSelf ();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it
        // when it comes up.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction ( );
            if (Audio618976_PlaylistManager.ACTION_LOAD.equals (action)) {
                setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra (
                        Audio618976_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, files older than 86,400,000 ms (one day) count as stale;
                // intents from newLoadIntent carry 0 and skip the check.
                final long maxAgeMillisecs = intent
                        .getLongExtra (Audio618976_PlaylistManager.
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty name fails at once; for null the error broadcast carries no
                // filename extra.
                if (filename == null || "".equals (filename)) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
                else {
                    playlist = loadPlaylist (filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and wins even if a playlist came back,
                    // so a cancelled load never broadcasts success.
                    if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ())) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent ();
                            loadedIntent.setAction (ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra (EXTRA_FILENAME, filename);
                            loadedIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast (loadedIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra (EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra (EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Callers must supply all four ids; 0 is not a valid resource id, and
                    // getStringArray throws NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra (EXTRA_FILENAME);
                    // An empty filename disables saving whatever the flag says; a null filename
                    // with the flag set still reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources ( );
                        if (resources != null) {
                            // The builder copies the current playlist's id, name and metadata, so
                            // the expanded playlist keeps the same identity with the new tracks
                            // added.
                            expander = new PlaylistBuilder (playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray (filesResId);
                                final String[] titles = resources.getStringArray (titlesResId);
                                final String[] descriptions = resources.getStringArray (descriptionsResId);
                                final String[] trackTypes = resources.getStringArray (trackTypesResId);
                                expander.title = playlist.title;
                                expander.artist = playlist.artist;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks (files, titles, descriptions,
                                        trackTypes)
                                        .build ( );
                            } // if expander
                        } // if resources
                    } // else currentPlaylist

                    // The expander may be cancelled from the main thread during addTracks or
                    // build, so this is checked before any result is used.
                    if (expander != null && expander.isCancelled ()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus (PlaylistStatus.EXPANDED);
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded (expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent ();
                            expandedIntent.setAction (ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers read the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast (expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, moving the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist (expandedPlaylist, filename);
                    }
                    else if (!cancelled) {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
                else {
                    // Nothing has been loaded yet, so there is nothing to expand.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action)) {
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when it is
                // null.
                setStatus (PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                savePlaylist (playlist, filename);
            }
            else if (ACTION_CANCEL.equals (action)) {
                // Handled in onStartCommand.
            }
        }
    } // onHandleIntent

    /**
     * Returns the playlist only when it loads and passes the age check; otherwise returns null and
     * leaves the reason in status, except on cancellation, which leaves status at LOADING for the
     * caller's cancel check.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis( );
                loader.load (this, filename);
                if (!loader.isCancelled () && !loader.hasFailed ()) {
                    final long fileAge = now - loader.timestamp;
                    // Example: with a max of 86,400,000 and an age of 90,000,000 ms the file is
                    // STALE and null is returned; a negative age (timestamp in the future) is also
                    // stale, and a max of 0 skips the check.
                    if (maxAgeMillisecs > 0L &&
                            (fileAge < 0L ||
                                    fileAge > maxAgeMillisecs))
                        setStatus (PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }
                else if (loader.hasFailed ())
                    setStatus (PlaylistStatus.ERROR_LOADING);
            } catch (final FileNotFoundException fnfe) {
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace ();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } // loadPlaylist

    /**
     * error starts true so every path that does not reach a successful save, including null or
     * empty input, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist (final Playlist playlist, final String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals (filename)) {
            setStatus (PlaylistStatus.SAVING);
            // Replacing loader with one wrapping the playlist, while status is SAVING, is what
            // makes onDestroy leave the save alone.
            loader = new PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save (this, filename);
                    setStatus (PlaylistStatus.SAVED);
                    broadcastSaved  (filename);
                    error = false;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
        }
        if (error) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
    } // savePlaylist

    /**
     * Kept both in the volatile field, for broadcasts and onDestroy, and in preferences, for the
     * static queries made by other components.
     */
    private void setStatus (final PlaylistStatus status) {
        this.status = status;
        saveStatus (PREF_KEY_STATUS, status);
    } // setStatus

    private void saveStatus (final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = getSharedPreferences (PLAYLIST_PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString (key, playlistStatus.name ());
                // commit writes synchronously, so once setStatus returns readStatus sees the new
                // value; it runs on the worker thread, off the main thread.
                editor.commit ();
            }
        }
    } // saveStatus

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored string is not an enum constant name.
     */
    private static PlaylistStatus readStatus (final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences (PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains (PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf (prefs.getString (PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name ( )));
        return status;
    } // readStatus

    /**
     * These read the persisted status, so they reflect the last step recorded even after the
     * service instance has gone.
     */
    static boolean isExpanding (final ContextWrapper context) {
        return readStatus (context) == PlaylistStatus.EXPANDING;
    } // isExpanding

    static boolean isLoadingOrExpanding (final ContextWrapper context) {
        final PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    } // isLoadingOrExpanding

    static boolean isSavingOrExpanding (final ContextWrapper context) {
        final PlaylistStatus status = readStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    } // isSavingOrExpanding

    /**
     * Builds a load request with the age check turned off, so any existing file is accepted
     * however old.
     */
    static Intent newLoadIntent (final Context context, final String filename) {
        final Intent loadIntent = new Intent (ACTION_LOAD, null, context,
                Audio618976_PlaylistManager.class);
        loadIntent.putExtra (EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        loadIntent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    } // newLoadIntent

    private void broadcastSaved (final String filename) {
        final Intent savedIntent = new Intent ();
        savedIntent.setAction ( ACTION_BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra (EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast (savedIntent);
    } // broadcastSaved

    /**
     * Always carries the current status name; filename and playlist id are added only when known.
     */
    private void broadcastError (final String filename, final String playlistId) {
        final Intent errorIntent = new Intent ();
        errorIntent.setAction ( ACTION_BROADCAST_ERROR);
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra (EXTRA_STATUS, status.name ( ));
        if (filename != null)
            errorIntent.putExtra (EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast (errorIntent);
    } // broadcastError

    /**
     * Receivers can match broadcast actions by this prefix; the extra keys do not start with it.
     */
    public static String getActionPrefix () {
        return "com.Evnotro.Dj2020.Audio618976.PlaylistManager.";
    }

}
