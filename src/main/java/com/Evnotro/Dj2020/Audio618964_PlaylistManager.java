/*
 * Runs playlist requests one at a time on the IntentService worker thread: loading a saved
 * playlist with an age check, expanding the current playlist with tracks from string-array
 * resources, and saving it to a file. A loaded or expanded playlist is kept in the static
 * sharedPlaylist and announced by a local broadcast, while failures go out as an ERROR broadcast
 * carrying the current status. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so the static is* checks can read progress from any context. Cancel requests
 * are caught in onStartCommand on the main thread, so they can reach a request that is already
 * running.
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
 * <p>An IntentService subclass for handling asynchronous task requests in a service on a separate handler thread.</p>
 */
public class Audio618964_PlaylistManager extends IntentService {

	/**
	 * Common prefix for the action strings and for the broadcast actions this service sends;
	 * receivers match on prefix plus suffix, such as broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix() {
		return "com.Evnotro.Dj2020.Audio618964.PlaylistManager.";
	}
	
	/**
	 * Current load or save helper. Volatile because onStartCommand and onDestroy run on the main
	 * thread and mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader reader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and checked by load and expand after their work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the playlist last loaded or expanded. Other components read it through
	 * getCurrentPlaylist, and ACTION_SAVE writes whatever it holds when the save runs.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; onDestroy reads it to leave a running save
	 * alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist) {
	    sharedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
	    return sharedPlaylist;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy () {
		// While saving, the reader is the save helper, so it is not marked cancelled; an expansion
		// in progress is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
		    if (reader != null) {
		        if (reader.isPending() || reader.isRunning()) {
		            reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		    }
		}
		if (expander != null) {
		    if (expander.isPending() || expander.isRunning()) {
		        expander.cancel();
		    }
		}
		super.onDestroy();
	}

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public static final String EXTRA_FILENAME = "com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.Evnotro.Dj2020.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.Evnotro.Dj2020.PlaylistManager.extra.STATUS";

    public Audio618964_PlaylistManager() {
        super("Audio618964_PlaylistManager");
    }

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, before the intent is queued, because onHandleIntent takes one intent
			// at a time and would reach the cancel only after the running request finished.
			if (ACTION_CANCEL.equals(action)) {
			    cancelled = true;
			    if (reader != null) {
					reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
				if (expander != null) {
					expander.cancel();
				}
				// super.onStartCommand still queues the cancel intent, and onHandleIntent then
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and an ERROR
                // broadcast, without creating a reader.
                if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                } else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation wins over the result: even a playlist that did load is dropped
	                // and reported as CANCELLED_LOADING.
	                if (cancelled || (reader != null && reader.isCancelled()) || 
	                    (expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	                } else if (playlist == null) {
	            		// A null playlist without cancellation goes out with the status
	            		// loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
	            		Intent finishedIntent = new Intent();
	        			finishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	        			finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			finishedIntent.putExtra(EXTRA_STATUS, status.name());
	        			finishedIntent.putExtra(EXTRA_FILENAME, filename);
	                	broadcastManager.sendBroadcast(finishedIntent);
	                } else {
		        		if (playlist != null) {
		            		Intent finishedIntent = new Intent();
		        			finishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		        			finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Replaced before the broadcast so receivers that call
		        			// getCurrentPlaylist see the new playlist.
		        			sharedPlaylist = playlist;
		        			finishedIntent.putExtra(EXTRA_FILENAME, filename);
		        			finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                	broadcastManager.sendBroadcast(finishedIntent);
		                }
	        		}
	            }
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = null;
    			// Expansion starts from the playlist last loaded or expanded; with none, the
    			// request fails with ERROR_EXPANDING and no playlist id.
    			Playlist basePlaylist = sharedPlaylist;
    			String playlistId = null;
    			if (basePlaylist != null) {
    				playlistId = basePlaylist.id;
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// Needs a non-empty filename and the extra set to true; a null filename passes
	    			// this check, but savePlaylist then reports ERROR_SAVING.
	    			boolean saveAfterExpanding = 
	    			    (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, basePlaylist.id);
	            	} else {
	            		playlist = null;
	            		if (basePlaylist != null) {
		        			Resources resources = getResources();
			        		if (resources != null) {
			        			expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
			        			if (expander != null) {
			        				String[] files = resources.getStringArray(filesResId);
			        				String[] titles = resources.getStringArray(titlesResId);
			        				String[] descriptions = resources.getStringArray(descriptionsResId);
			        				String[] trackTypes = resources.getStringArray(trackTypesResId);
			
			        				// Seeding the builder with the base playlist's tracks makes
			        				// addTracks append the resource tracks after them, under the
			        				// base id and name.
			        				expander.files = basePlaylist.files;
			        				expander.descriptions = basePlaylist.descriptions;
			        				expander.titles = basePlaylist.titles;
			        				expander.trackTypes = basePlaylist.trackTypes;
			        				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			        			}
			        		}
		        		}
	            	}
	            	// A cancel that arrived during addTracks or build is reported even if a
	            	// playlist was built, and that playlist is discarded.
	            	if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, basePlaylist.id);
	            	} else {
		            	if (playlist != null) {
		    				setStatus(PlaylistStatus.EXPANDED);
		    				// The audio service is told before the broadcast and before
		    				// sharedPlaylist is replaced.
		    				AudioService.onPlaylistExpanded(playlist);
			        		if (playlist != null) {
			            		Intent finishedIntent = new Intent();
			        			finishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			        			finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			sharedPlaylist = playlist;
			        			finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                	broadcastManager.sendBroadcast(finishedIntent);
			                }
		            		// The save runs on this same worker thread after the EXPANDED
		            		// broadcast, so a PLAYLIST_SAVED or ERROR broadcast follows it.
		            		if (saveAfterExpanding) {
			            		savePlaylist(playlist, filename);
			            	}
		            	} else if (!cancelled) {
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistId);
		            	}
	            	}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
    			}
            } else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null sharedPlaylist or an empty filename ends in ERROR_SAVING with an ERROR
            	// broadcast.
            	savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * read sets no status here, leaving LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
    	// Each load gets a new reader, kept in the field so a cancel from the main thread can
    	// reach it mid-load.
    	reader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (reader != null) {
        	try {
                // The time is taken before load, so time spent reading does not count toward the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
        		reader.load(this, filename);
 	            if (! (reader.isCancelled() || reader.hasFailed())) {
	            		long ageMillis = currentTimeMillis - reader.timestamp;
	            		// A maxAgeMillis of 0 or less turns off the age check. With the one-day
	            		// default, a file stamped 90,000,000 ms ago gives ageMillis 90,000,000 >
	            		// 86,400,000 and is STALE; a timestamp in the future gives a negative age
	            		// and is STALE as well.
	            		if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	            			setStatus(PlaylistStatus.STALE);
	            		} else {
			        		playlist = reader.getPlaylist(this);
			    			setStatus(PlaylistStatus.FRESH);
			    			// FRESH is set before the audio service is told of the playlist.
			    			AudioService.onPlaylistLoaded(playlist);
	            		}
	            } else if (reader.hasFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}

	private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the reader field with a loader wrapped around the playlist; the
            // status is SAVING at this point, so onDestroy will not mark it cancelled.
            reader = new Playlist.PlaylistLoader(playlist);
            if (reader != null) {
	        	try {
	        		reader.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
	        	} catch (IOException e) {
	        		e.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(filename, null);
	        	}
        	}
    	}
	}

	/**
	 * Each status change goes both to the field and to shared preferences, so the static checks
	 * below see it from other components. Call this before broadcastError, which sends the current
	 * status.
	 */
	private void setStatus (PlaylistStatus newStatus) {
	    status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus (String id, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.Evnotro.Dj2020.Audio618964.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
		    SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null) {
		    	editor.putString(id, status.name());
		        // commit writes synchronously, so the stored status is in place before any
		        // broadcast that follows.
		        editor.commit();
		    }
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. It reads only the preferences, so it
	 * reports the last status even after the service has stopped.
	 */
	private static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.Evnotro.Dj2020.Audio618964.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final String id = "STATUS";
			if (preferences.contains(id)) {
		    	state = PlaylistStatus.valueOf(preferences.getString(id, PlaylistStatus.UNKNOWN.name()));
		    }
		}
		return state;
	}

	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check, so a load started by this intent never ends
	 * STALE.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, 
	        	context, Audio618964_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private void broadcastPlaylistSaved (String filename) {
		Intent finishedIntent = new Intent();
		finishedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(finishedIntent);
	}

	/**
	 * The filename and the playlist id are added only when non-null, so receivers must allow for
	 * either one being absent.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent finishedIntent = new Intent();
		finishedIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			finishedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcastManager.sendBroadcast(finishedIntent);
    }

}
