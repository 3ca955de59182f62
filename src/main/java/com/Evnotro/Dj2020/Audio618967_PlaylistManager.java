/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Results reach the app only through
 * local broadcasts, while the playlist itself is kept in a static field that callers read with
 * getCurrentPlaylist. Each status change is stored both in a volatile field and in private
 * SharedPreferences, so the static isExpanding-style checks can read progress from any Context.
 * CANCEL is acted on early in onStartCommand on the main thread, where it flags the running loader
 * or builder.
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
 * Background service that loads, expands and saves a {@link Playlist}
 */
public class Audio618967_PlaylistManager extends IntentService
{
    /**
     * Static so the playlist outlives each service instance, since IntentService stops itself once
     * its queue is empty; it is written by the loaded and expanded broadcasts and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; volatile because onDestroy runs on the main thread
     * while onHandleIntent sets the status on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reassigned by both loadPlaylist and savePlaylist, so during a save it holds the save loader;
     * onDestroy checks status to leave that one alone.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; it is only ever set to
     * true here, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio618967_PlaylistManager()
    {
        super("Audio618967_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once before any intent is handled, because every broadcast helper uses it
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // don't cancel the loader while saving
        if (status != PlaylistStatus.SAVING)
        {
            // Only a pending or running loader is marked cancelled; a finished one keeps its
            // state.
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, a pending or running builder is cancelled even while the status is
        // SAVING.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // the flags while onHandleIntent is still busy with an earlier intent on the worker
        // thread.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf asks the system to stop the service, which leads to onDestroy; the
                // CANCEL intent is still handed to super below, and onHandleIntent does nothing
                // with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the age limit is one day; createLoadIntent passes 0, which turns
            // the age check off.
            final long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);

            // Fails at once with ERROR_LOADING; the error broadcast then carries no filename extra
            // when the name is null.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            final Playlist result = loadPlaylist(filename, maxAgeInMilliSeconds);

            // Any of three signals counts as a cancel, including a builder left over from an
            // earlier EXPAND; a cancel overrides a non-null result, which loadPlaylist has by then
            // already handed to AudioService.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (result == null)
            {
                // A null result here covers STALE, NOT_FOUND, a failed loader or an IOException;
                // the broadcast carries the status that loadPlaylist set, so receivers can tell
                // these cases apart.
                broadcastPlaylistNotLoaded(filename);
            }
            else
            {
                broadcastPlaylistLoaded(filename, result);
            }
        }
        else if (Audio618967_PlaylistManager.ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
            // playlist during expansion.
            final Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            // Kept for the failure broadcast at the end, which reports the id of the playlist that
            // was to be expanded.
            final String oldPlaylistID = playlist.id;

            // Each resource id defaults to 0 when its extra is missing.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a name other than ""; a null filename passes this
            // test, so with the flag set savePlaylist rejects it and broadcasts ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            final Playlist result;

            // A CANCEL that arrived before this intent ran skips the build and reports
            // CANCELLED_EXPANDING; result stays null, and the !cancelled test further down keeps
            // ERROR_EXPANDING from being set afterwards.
            if (cancelled)
            {
                result = null;

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            }
            else if (playlist != null)
            {
                final Resources res = this.getResources();

                if (res != null)
                {
                    // A new builder is made for each EXPAND and keeps the playlist's id and name;
                    // assigning it to the field lets onStartCommand and onDestroy cancel it while
                    // addTracks runs.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                    if (expander != null)
                    {
                        // All four arrays are read in full from resources and passed together to
                        // addTracks.
                        String[] realFiles = res.getStringArray(filesResID);
                        String[] realTitles = res.getStringArray(titlesResID);
                        String[] realDescriptions = res.getStringArray(descriptionsResID);
                        String[] realTrackTypes = res.getStringArray(trackTypesResID);

                        // Metadata is copied from the current playlist so the expanded playlist
                        // keeps it.
                        expander.title = playlist.title;
                        expander.homepage = playlist.homepage;
                        expander.description = playlist.description;
                        expander.category = playlist.category;

                        // builds the expanded playlist from the resource arrays
                        result = expander.addTracks(realFiles, realTitles, realDescriptions, realTrackTypes).build();
                    }
                    else
                    {
                        result = null;
                    }
                }
                else
                {
                    result = null;
                }
            }
            else
            {
                result = null;
            }

            // The builder may have been cancelled from the main thread during addTracks or build;
            // then nothing is announced as expanded and nothing is saved, even if build returned a
            // playlist.
            if (expander != null && expander.isCancelled())
            {
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);

                return;
            }

            if (result != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded result becomes current in broadcastExpandedPlaylist.
                AudioService.onPlaylistExpanded(result);

                broadcastExpandedPlaylist(result);

                // Saving runs only after the expanded broadcast, so receivers learn of the new
                // playlist before the SAVING status is written.
                if (saveAfterExpanding)
                {
                    savePlaylist(result, filename);
                }
            }
            else if (!cancelled)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistID);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current when this intent runs; a null playlist or an
            // empty filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // handled in onStartCommand
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
     * load leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds)
    {
        // The field is replaced on each load, so onStartCommand and onDestroy always reach the
        // newest loader.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (loader != null)
        {
            try
            {
                // The time is taken before load, so a slow read is aged from the moment the load
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    // cancelled or failed, do not parse the possibly incomplete result; the caller
                    // reports a cancel
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    final long millisSinceDownload = now - loader.timestamp;

                    // A max age of 0 or less accepts any file; otherwise the age must lie between
                    // 0 and the limit. Example: now 10,000, timestamp 4,000 and max 5,000 give an
                    // age of 6,000, which is STALE; a timestamp ahead of now gives a negative age
                    // and is also STALE.
                    if (maxAgeInMilliSeconds <= 0 || millisSinceDownload >= 0 && millisSinceDownload <= maxAgeInMilliSeconds)
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller's cancel check and
                        // before broadcastPlaylistLoaded makes the playlist current.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // The input is checked before the loader field is touched, so a rejected save leaves the
        // previous loader in place.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a loader reuses the loader's save; storing it in the field
        // while the status is SAVING keeps onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Memory is updated first and the value is then written to preferences, so broadcasts sent
     * right after carry the same status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(key, status.name());
                // commit writes synchronously on the worker thread before returning.
                ed.commit();
            }
        }
    }

    /**
     * Maps the stored enum name back with valueOf; with no stored value, the result is UNKNOWN.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they work from any Context without holding a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An age of 0 disables the staleness check, so a load started with this intent accepts a file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio618967_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The loaded playlist becomes current before the broadcast goes out, so a receiver
            // that calls getCurrentPlaylist gets it; the intent itself carries only the filename
            // and the id.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * @param playlist
     * The broadcast carries only the playlist id; the expanded playlist itself is kept as the current playlist
     * and can be fetched with {@link #getCurrentPlaylist()}.
     */
    private void broadcastExpandedPlaylist(Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error carries the status name so receivers can tell which step failed; the
        // filename and id are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // ##################################################################################################################################################
    // Constants
    // ##################################################################################################################################################

    public static String getActionPrefix()
    {
        // Shared prefix for all command and broadcast actions; the extras use their own prefix.
        return "com.Evnotro.Dj2020.Audio618967.PlaylistManager.";
    }

    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private final static String EXTRA_FILES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_FILENAME = "com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private final static long DEFAULT_MAX_AGE_IN_MILLISECS = 86400000L;

    public final static String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    public final static String EXTRA_PLAYLIST_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "com.Evnotro.Dj2020.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS.
     */
    private final static String PREFS_FILE = "com.Evnotro.Dj2020.Audio618967.PlaylistManager";
}
