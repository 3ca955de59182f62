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
 * A background service that loads, expands and saves the current playlist and reports the
 * outcome through local broadcasts.
 * 
 * <p>
 * The current playlist itself is read and set through {@link #getCurrentPlaylist()} and
 * {@link #setCurrentPlaylist(Playlist)}. A load can be started with
 * {@link #createLoadIntent(Context, String)}.
 * 
 * @see Playlist
 * @see Audio618963
 */
public class Audio618963_PlaylistManager extends IntentService {

	/** The current state of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The currently loaded playlist. This object can be obtained by calling
	 * {@link #getCurrentPlaylist()}.
	 */
	private static Playlist currentPlaylist;

	/** Set to <tt>true</tt> when a cancel action is received. */
	private volatile boolean cancelled;

	/** Used to broadcast events to the GUI. */
	private LocalBroadcastManager broadcaster;

	/** Used to load and save playlists. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** Used to expand the current playlist. */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// /////////////////////////////////////////////////////////////////////////////
	// Init

	public Audio618963_PlaylistManager() {
		// The name labels the worker thread on which onHandleIntent runs each queued intent, one
		// at a time.
		super("Audio618963_PlaylistManager");
	}

	public static String getActionPrefix() {
		// Actions use this prefix, but extra keys use a shorter prefix without Audio618963.
		return "com.Evnotro.Dj2020.Audio618963.PlaylistManager.";
	}

	/**
	 * Set the playlist for this app.
	 * 
	 * @param playlist
	 *            A playlist that is either new or loaded from disk
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Static, so the playlist outlives this service instance and is shared by every caller in
		// the process.
		currentPlaylist = playlist;
	}

	/**
	 * Gets the (top-level) playlist for this app.
	 * 
	 * @return <tt>null</tt> if no playlist was loaded.
	 * @see #setCurrentPlaylist(Playlist)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Service & component state cycle

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this being set before any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** Stops loading (unless saving) and expanding that are still under way. */
	@Override
	public void onDestroy() {

		// Stop loading the playlist
		if (this.status != PlaylistStatus.SAVING) {
			// A save in progress is never cancelled; only a pending or running load is.
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop expanding the playlist
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles the cancel action as soon as it arrives, before the queued intents are processed.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// This runs on the main thread while onHandleIntent may be busy, so the volatile fields
		// let a running load or expansion see the cancel. The flag is never cleared, so later
		// loads and expansions in this instance also end as cancelled.
		if (intent != null && "com.Evnotro.Dj2020.Audio618963.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null)
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Intent routing: determine what to do based on the intent passed in

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.Evnotro.Dj2020.Audio618963.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A value of 0 turns
				// the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						"com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any of the three sources wins, even when a playlist was read.
					if (this.cancelled
							|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylist("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_LOADED", filename,
									playlist);
						} else {
							// Not loaded, e.g. missing or stale: report the status
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							notLoadedIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
							this.broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				}

			} else if ("com.Evnotro.Dj2020.Audio618963.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				/**
				 * For expanding, playlist MUST BE LOADED first
				 */
				final Playlist topPlaylist = Audio618963_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (topPlaylist != null) {
					final String expandedPlaylistId = topPlaylist.id;
					// A missing id defaults to 0. Each id must name a string-array resource, or
					// getStringArray throws.
					final int filesResId = intent.getIntExtra(
							"com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(
							"com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, topPlaylist.id);
						expandedPlaylist = null;
					} else {
						/**
						 * Execute the playlist expanding operation task
						 */
						expandedPlaylist = this.expandPlaylist(topPlaylist, expandedPlaylistId,
								filesResId, titlesResId, descriptionsResId, typesResId);
					}
					// This is checked even when build returned a playlist, so a late cancel drops
					// the result.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The broadcast below makes the expanded playlist current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							this.broadcastPlaylist("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null,
									expandedPlaylist);
						}
						if (saveAfter) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else if (!this.cancelled) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, expandedPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			} else if ("com.Evnotro.Dj2020.Audio618963.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist topPlaylist = Audio618963_PlaylistManager.getCurrentPlaylist();
				final String filename = intent
						.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME");
				// A null playlist or filename is reported by savePlaylist as ERROR_SAVING.
				savePlaylist(topPlaylist, filename);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Playlist operations

	/**
	 * Loads the playlist.
	 * 
	 * @param filename
	 *            The name of the file to load
	 * @param maxAgeMillis
	 *            Used to determine if the playlist is "fresh" or "stale" (set to 0 to avoid
	 *            checking the age of the playlist)
	 * @return The playlist loaded or <tt>null</tt> if the playlist could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		// Stored in the field before open so a cancel from onStartCommand or onDestroy can reach
		// it.
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (this.playlistLoader != null) {
			try {
				// Taken before open, so time spent opening does not count toward the age.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					final long playlistAge = now - this.playlistLoader.timestamp;
					// A timestamp in the future gives a negative age and counts as stale. For
					// example, with maxAgeMillis 86,400,000 and a file written 25 hours ago, the
					// age is 90,000,000, so the status is STALE and nothing is loaded.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (this.playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so its catch must stay
				// first.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Expands the given playlist with the tracks listed in the given string array resources.
	 * 
	 * @return The expanded playlist or <tt>null</tt> if it could not be built
	 */
	private Playlist expandPlaylist(final Playlist topPlaylist,
			final String expandedPlaylistId, final int filesResId, final int titlesResId,
			final int descriptionsResId, final int typesResId) {

		Playlist expandedPlaylist = null;
		if (topPlaylist != null) {
			final Resources r = this.getResources();
			if (r != null) {
				// Kept in the field so a cancel can reach the builder while tracks are added.
				this.playlistExpander = new Playlist.PlaylistBuilder(topPlaylist.id,
						topPlaylist.name);
				if (this.playlistExpander != null) {
					final String[] files = r.getStringArray(filesResId);
					final String[] titles = r.getStringArray(titlesResId);
					final String[] descriptions = r.getStringArray(descriptionsResId);
					final String[] types = r.getStringArray(typesResId);
					final Playlist.PlaylistBuilder expander = this.playlistExpander;
					// The expanded playlist keeps the top playlist's id, title and metadata.
					expander.description = topPlaylist.description;
					expander.artwork = topPlaylist.artwork;
					expander.author = topPlaylist.author;
					expander.homepage = topPlaylist.homepage;
					expandedPlaylist = expander.addTracks(files,
							titles, descriptions, types).build();
				}
			}
		}
		return expandedPlaylist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {

		// Every path that does not return after a successful save falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces any load loader; with the status at SAVING, onDestroy leaves it alone.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null)
				return;
			try {
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Status & error reporting

	/**
	 * Set the current status. The status is also stored in
	 * {@link android.content.SharedPreferences}.
	 */
	private void setStatus(final PlaylistStatus status) {
		// broadcastError reads this.status, so an error status must be set before the error is
		// broadcast.
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	/**
	 * Persisted so the static checks can read the status without a service instance. commit writes
	 * synchronously, so the value is visible when setStatus returns. Mode 0 is MODE_PRIVATE.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {

		final SharedPreferences settings = this.getSharedPreferences(
				"com.Evnotro.Dj2020.Audio618963.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * @return The information stored in {@link android.content.SharedPreferences}
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {

		// valueOf throws if the stored name no longer matches a constant, so renaming a
		// PlaylistStatus constant breaks stored values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				"com.Evnotro.Dj2020.Audio618963.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These read the last persisted status, which remains after the service stops or its process
	 * dies.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A helper method to create an intent for loading a playlist.
	 * 
	 * @param context
	 *            The app's context
	 * @param filename
	 *            The name of the playlist file that is to be loaded
	 * @return An intent for starting the playlist service (which may not be already started)
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.Evnotro.Dj2020.Audio618963.PlaylistManager.action.LOAD", null, context,
				Audio618963_PlaylistManager.class);
		intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
		// 0 turns off the age check, so a load from this intent never reports STALE.
		intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Makes the given playlist the current one and broadcasts its id (and the file name, if
	 * any).
	 */
	private void broadcastPlaylist(final String broadcast, final String filename,
			final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(broadcast);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist see this playlist. The
		// playlist must not be null.
		currentPlaylist = playlist;
		if (filename != null)
			intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts the current status as an error, with the file name and playlist id if given.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

}
