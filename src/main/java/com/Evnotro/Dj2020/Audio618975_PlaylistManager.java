/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes the current status to shared preferences
 * so other components can poll it through the static isX helpers. onHandleIntent picks
 * loadPlaylist, expandPlaylist or savePlaylist by action, and an expand can chain into a save. A
 * cancel request is caught in onStartCommand on the main thread and sets flags that the worker
 * checks after each step, so the volatile fields are shared between the two threads. The loaded or
 * expanded playlist is kept in a static field that later expand and save requests read.
 */
package com.Evnotro.Dj2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Evnotro.Dj2020.Playlist.PlaylistBuilder;
import com.Evnotro.Dj2020.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio618975_PlaylistManager extends IntentService {

	/**
	 * Last value passed to setStatus; sendErrorBroadcast sends it and onDestroy reads it from the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL and never reset in this class, so once set, every later expand on
	 * this instance stops at expandPlaylist's first check.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance; it is replaced after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio618975_PlaylistManager() {
		super("Audio618975_PlaylistManager");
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
	public void onDestroy() {
		// The loader field also holds the writer during a save, so a save in progress is left to
		// finish while a pending load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect even while
		// the worker is busy; the cancel intent still reaches onHandleIntent through super, where
		// no branch matches it.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio618975_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service regardless of requests still
				// queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio618975_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String infoFileName = intent
						.getStringExtra(Audio618975_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long millis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (infoFileName == null || "".equals(infoFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(infoFileName, null);
				} else {
					final Playlist playlist = loadPlaylist(infoFileName,
							millis);
					// Cancellation is checked first, so a cancel that arrives during loading
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(infoFileName, null);
					} else if (playlist != null) {
						sendLoadedBroadcast(playlist, infoFileName);
					} else {
						// send result intent
						Intent messageIntent = new Intent();
						// A null playlist without a cancel carries the status loadPlaylist left,
						// such as STALE, NOT_FOUND or ERROR_LOADING.
						messageIntent
								.setAction(ACTION_PLAYLIST_LOADED_UNSUCCESSFULLY);
						messageIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra(
								Audio618975_PlaylistManager.EXTRA_STATUS,
								status.name());
						messageIntent.putExtra(
								Audio618975_PlaylistManager.EXTRA_FILENAME,
								infoFileName);
						broadcastManager
								.sendBroadcast(messageIntent);
					}
				}
			} else if (Audio618975_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					final String outFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off, but a null name with the flag set gives
					// true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(outFileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// Resource ids that are not in the intent default to 0.
					final Playlist results = expandPlaylist(playlist,
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (results != null) {
						// Status becomes EXPANDED before the broadcast; a chained save then moves
						// it on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(results);
						sendExpandedBroadcast(results);
						if (saveAfterExpanding) {
							savePlaylist(results, outFileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (Audio618975_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing name ends in an
				// ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(Audio618975_PlaylistManager.EXTRA_FILENAME));
			}
		}
	}

	private Playlist loadPlaylist(String infoFileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading so onStartCommand and onDestroy can cancel it through
		// its state.
		loader = new PlaylistLoader();
		if (loader != null) {
			long currentTimeMillis = 0L;
			try {
				currentTimeMillis = System.currentTimeMillis();
				loader.load(this, infoFileName);
				// On cancel the status stays LOADING here; onHandleIntent detects the cancel and
				// sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// the caller reports a cancel
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// a playlist older than maxAgeMillis is stale
				long ageMillis = currentTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0
						&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh playlist is returned and passed on.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ffne) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private Playlist expandPlaylist(Playlist oldPlaylist, int filesRes, int titlesRes,
			int descriptionsRes, int trackTypesRes) {
		Playlist results = null;
		// Checked before the null test and reads oldPlaylist.id, which holds because the only
		// caller passes a non-null playlist.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, oldPlaylist.id);
			return null;
		}
		if (oldPlaylist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				// Stored in the field so a cancel or onDestroy can reach the builder while it
				// runs.
				expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
				if (expander != null) {
					String[] fileNames = resources.getStringArray(filesRes);
					String[] titles = resources.getStringArray(titlesRes);
					String[] descriptions = resources
							.getStringArray(descriptionsRes);
					String[] trackTypes = resources
							.getStringArray(trackTypesRes);
					// carry the playlist metadata over to the expanded playlist
					expander.description = oldPlaylist.description;
					expander.genre = oldPlaylist.genre;
					expander.author = oldPlaylist.author;
					expander.artwork = oldPlaylist.artwork;
					// expand the playlist with the track resources
					results = expander.addTracks(fileNames, titles, descriptions, trackTypes)
							.build();
				}
			}
		}
		return results;
	}

	private void savePlaylist(Playlist playlistToSave, String outFileName) {
		// The error broadcast includes the file name only when it is not null.
		if (playlistToSave == null || outFileName == null
				|| "".equals(outFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(outFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field for writing, so onDestroy's SAVING check sees this save and
		// leaves it running.
		loader = new PlaylistLoader(playlistToSave);
		if (loader != null) {
			try {
				loader.save(this, outFileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(outFileName);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(outFileName, null);
			}
		}
	}

	private void sendLoadedBroadcast(Playlist playlist, String infoFileName) {
		if (playlist != null) {
			// send result intent
			Intent messageIntent = new Intent();
			messageIntent.setAction(ACTION_PLAYLIST_LOADED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is updated before sending, so receivers that call
			// getCurrentPlaylist see the new playlist.
			Audio618975_PlaylistManager.setCurrentPlaylist(playlist);
			messageIntent
					.putExtra(EXTRA_FILENAME, infoFileName);
			messageIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcastManager.sendBroadcast(messageIntent);
		}
	}

	private void sendSavedBroadcast(String savedFileName) {
		// send result intent
		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_FILENAME, savedFileName);
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void sendExpandedBroadcast(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			// send result intent
			Intent messageIntent = new Intent();
			messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio618975_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			messageIntent.putExtra(EXTRA_PLAYLIST_ID,
					expandedPlaylist.id);
			broadcastManager.sendBroadcast(messageIntent);
		}
	}

	private void sendErrorBroadcast(String fileName, String playlistId) {
		// send result intent
		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_PLAYLIST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the enum name of the status set just before the call, so receivers can tell a
		// cancel from a failure.
		messageIntent.putExtra(Audio618975_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (fileName != null) {
			messageIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every change is persisted, so readStatus can report it from any context without binding
		// to the service.
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREF_SHARED_OPTIONS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the following broadcast goes out.
				editor.commit();
			}
		}
	}

	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(
						PREF_SHARED_OPTIONS_FILE, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN; a stored name is parsed back with valueOf.
		if (preferences != null && preferences.contains("STATUS")) {
			statusValue = PlaylistStatus.valueOf(preferences
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The stored status stays until the next setStatus, so a task that never finishes leaves
		// EXPANDING or LOADING in place.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = readStatus(contextWrapper);
		return ((statusValue == PlaylistStatus.LOADING) || (statusValue == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus statusValue = readStatus(contextWrapper);
		return ((statusValue == PlaylistStatus.SAVING) || (statusValue == PlaylistStatus.EXPANDING));
	}

	/**
	 * Max age 0 turns off the age check, so a load started this way never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio618975_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** preferences file holding the status */
	private static final String PREF_SHARED_OPTIONS_FILE = "com.Evnotro.Dj2020.Audio618975.PlaylistManager";

	/**
	 * Every action name shares this prefix, and getActionPrefix returns it.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.Evnotro.Dj2020.Audio618975.PlaylistManager.";

	/** actions */
	private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_LOADED_UNSUCCESSFULLY = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

	/** extras */
	public static final String EXTRA_FILENAME = "com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.Evnotro.Dj2020.PlaylistManager.extra.STATUS";

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
}
