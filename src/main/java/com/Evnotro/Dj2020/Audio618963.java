/*
 * Shows a playlist of audio tracks in a RecyclerView, controls playback through a bound
 * AudioService, and tracks download state through a bound AudioCacheService. The playlist is
 * either built from string-array resources in onCreate or, when Playlist.isExpandable says so,
 * obtained from Audio618963_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE
 * intents and replies with local broadcasts that PlaylistManagerReceiver handles. Playback
 * commands go out as startService intents so the service keeps playing after unbinding, and
 * AudioServiceReceiver turns the service's state, position and text broadcasts into seek bar, time
 * label, title and button updates. Bindings and receivers are created in onStart and dropped in
 * onStop, while ringtone, notification and alarm actions pass through write-settings and storage
 * permission steps first.
 */
package com.Evnotro.Dj2020;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio618963 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns local broadcasts from AudioService into UI updates. It is registered in onStart and
	 * unregistered in onStop, and it drops every broadcast unless this screen's playlist matches
	 * the one the service holds, so playback of another playlist never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isCurrentPlaylistActive())
			{
				// Not targeting this activity
				return;
			}
			if ("com.Evnotro.Dj2020.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.Evnotro.Dj2020.extra.STATE");
				intent.getIntExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState constant, and NullPointerException when the STATE extra is missing,
				// so the service must always send a valid name with STATE_CHANGED.
				switch(AudioService.PlayerState.valueOf(stateName))
				{
					// A new track is starting. Its title is shown, the pause button is shown
					// because playback is about to begin, and position and time are reset to zero
					// until POSITION_CHANGED broadcasts arrive.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopCurrentTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopCurrentTimeBlink();
						// statusText holds whatever setTrackTitle last wrote. The title is blanked
						// unless it already shows the no-track text, so that text survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlaybackUi reloads duration, position and title from the service
						// and posts progressUpdater, which keeps ticking every second while the
						// service plays.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopCurrentTimeBlink();
						break;

					case Paused:
						// While paused, the current time label blinks. The Preparing, Stopped and
						// Playing branches all stop the blink and make the label visible again.
						updatePlayPauseButtons(false);
						if (currentTimeBlinker != null)
						{
							currentTimeBlinker.start();
						}
						break;

					default:
						break;
				}

				// Refresh the row visuals
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same scale as the seek bar's max, which
					// refreshPlaybackUi sets from getDuration. A missing extra reads as 0 and
					// shows as the start of the track.
					final int position = intent.getIntExtra("com.Evnotro.Dj2020.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.Evnotro.Dj2020.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. A non-empty text is blanked
				// while the service is stopped, unless the label already shows no-track. This
				// matches the Stopped branch, so a late text broadcast cannot bring a title back
				// after a stop.
				if (status == null || status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					status = "";
				}
				setTrackTitle(status);
			}
			else if ("com.Evnotro.Dj2020.broadcast.TRACK_CHANGED".equals(action))
			{
				// Ignore
			}
			else if ("com.Evnotro.Dj2020.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.Evnotro.Dj2020.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title in place. Otherwise the error
				// text replaces the title until the next state or text broadcast.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles replies from Audio618963_PlaylistManager. A loaded or expanded playlist replaces the
	 * field, a missing saved playlist starts an expansion, and an expansion error stops the
	 * refresh spinner. The playlist itself travels through the manager's static current-playlist
	 * slot, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist, before it is replaced. The service is updated
				// only if it exists and either has no playlist or one that matches ours. Example:
				// if the service is playing a playlist from another screen, the flag becomes
				// false, so this load leaves that playback alone.
				boolean needToUpdateAudioService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					needToUpdateAudioService = false;
				}

				// Repeat and shuffle modes may have been changed from the options menu
				// without the playlist being loaded
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// getCurrentPlaylist reads a static slot shared with the manager. A null result
				// leaves the existing playlist and UI untouched.
				final Playlist newPlaylist = Audio618963_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Restore repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track index over to the new playlist object
					// and hands the playlist to the service, unless the service holds an unrelated
					// playlist.
					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// savePlaylistFile also puts this playlist back into the manager's static slot
					// before it starts the SAVE action.
					savePlaylistFile();

					// Update audio service with updated tracks
					if (needToUpdateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// refreshPlaybackUi does not start the blink, so a reload while this playlist
					// is paused starts it here to keep the paused cue.
					if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (currentTimeBlinker != null)
						{
							currentTimeBlinker.start();
						}
					}
				}
			}
			else if ("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Create playlist because it doesn't exist
				expandPlaylist();
			}
			else if ("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except that the playlist is not saved here,
				// because the EXPAND intent sets SAVE_AFTER_EXPANDING. The refresh spinner is also
				// hidden even when no playlist came back.
				boolean needToUpdateAudioService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					needToUpdateAudioService = false;
				}

				// Repeat and shuffle modes may have been changed from the options menu
				// without the playlist being loaded
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio618963_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// Restore repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Update audio service with updated tracks
					if (needToUpdateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Ignore
			}
			else if ("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS carries a PlaylistStatus name, which valueOf turns back into a constant.
				// Only ERROR_EXPANDING changes the UI: it stops the spinner that expandPlaylist
				// started.
				final String statusName = intent.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for the two results of SetRingtoneService, which setAsSound starts. Both actions are
	 * ignored on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing
			}
			else if ("com.Evnotro.Dj2020.SetRingtoneService.ERROR".equals(action))
			{
				// Errors are not reported here
			}
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService entries with files on disk and with the
	 * live player state. It returns true when any entry changed, so that onPostExecute refreshes
	 * the rows. The activity field must point at the owning screen before execute, because
	 * doInBackground dereferences it at once. onStop cancels whatever task cacheSyncTask holds,
	 * and each loop checks isCancelled between items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio618963 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			// NOTE: Not running on UI thread, so be careful that object references aren't
			// being destroyed!

			boolean changed = false;

			// Runs only when both a playlist and the cache service are present. Otherwise changed
			// stays false and no rows are refreshed.
			final Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// The preferences are read once per pass. With the cache disabled, found stays
				// false, so every cached entry loses its flag and every DOWNLOADED entry is reset
				// to NONE.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean queueEnabled = CachePreferences.isQueueEnabled();

				if (activity.audioService != null)
				{
					// The current item is taken from the service only when both share a playlist.
					// The later state writes also require isCurrentPlaylist, so a track from
					// another screen never marks a row here.
					final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						// Check if file exists if marked as downloaded, and
						// delete item if missing

						final AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							// Skip null items
							continue;
						}
						final String fromUri = item.uri;
						final boolean isCurrentItem = item.isSameTrack(currentAudioItem);

						if (activity.audioCacheService.containsEntry(fromUri))
						{
							CacheItem audioCacheItem = activity.audioCacheService.getItem(fromUri);
							// An entry flagged as cached whose file is gone has its flag cleared,
							// but the entry itself stays in the cache service.
							if (audioCacheItem.cached)
							{
								// Check for original file

								boolean found = false;
								if (cacheEnabled)
								{
									found = activity.doesCachedFileExist(audioCacheItem.fileName);
								}
								if (found == false)
								{
									activity.audioCacheService.setEntryFlag(fromUri, false);
									changed = true;
								}
							}
							else
							{
								// Check for cache file

								if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean found = false;
									if (cacheEnabled)
									{
										found = activity.doesCachedFileExist(audioCacheItem.fileName);
									}
									if (found)
									{
										activity.audioCacheService.setEntryFlag(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							final CacheItem.CacheState cacheState = audioCacheItem.state;
							// With queuing enabled, QUEUED entries are handed back to the download
							// queue, except live streams and items that are not downloadable.
							// PLAYING or STREAMING entries that are not the service's current
							// track are moved to STOPPED.
							if (queueEnabled
								&& cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable())
								{
									if (!item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								if (!isCurrentPlaylist || !isCurrentItem)
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// This runs whether or not containsEntry was true. The service's current
						// track gets STREAMING, PLAYING or PAUSED from the live player, while a
						// stopped player leaves its entry unchanged.
						if (isCurrentPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file checks run and no state is
					// taken from playback.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						// Check if file exists if marked as downloaded, and
						// delete item if missing

						final AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							// Skip null items
							continue;
						}
						final String fromUri = item.uri;

						if (activity.audioCacheService.containsEntry(fromUri))
						{
							CacheItem audioCacheItem = activity.audioCacheService.getItem(fromUri);
							if (audioCacheItem.cached)
							{
								// Check for original file

								boolean found = false;
								if (cacheEnabled)
								{
									found = activity.doesCachedFileExist(audioCacheItem.fileName);
								}
								if (found == false)
								{
									activity.audioCacheService.setEntryFlag(fromUri, false);
									changed = true;
								}
							}
							else
							{
								// Check for cache file

								if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean found = false;
									if (cacheEnabled)
									{
										found = activity.doesCachedFileExist(audioCacheItem.fileName);
									}
									if (found)
									{
										activity.audioCacheService.setEntryFlag(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// MUST be running on UI thread

			final Boolean changed = (Boolean)result;
			// No rows are refreshed after a cancel. Otherwise the adapter is notified only when
			// doInBackground returned true, and the Boolean is unboxed from its Object result.
			if (!isCancelled())
			{
				if (changed)
				{
					// Refresh the row visuals
					if (activity.recyclerView != null)
					{
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	// Service
	private AudioService audioService;
	/**
	 * Created and registered in onStart, then unregistered and nulled in onStop. The null check in
	 * onStart keeps it to one registration per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is pending.
	 * onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Cache service
	private AudioCacheService audioCacheService;
	/**
	 * Set on connect and cleared on disconnect or in onStop. onStart binds the cache service only
	 * while this is false.
	 */
	private boolean cacheBound;
	private CacheStatusNotifier cacheStatusNotifier;

	private CacheSyncTask cacheSyncTask;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Set ringtone service
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Flags that decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	// Share
	private boolean shareEnabled = true;

	// Playlist manager
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	int appNameResId = -1;

	/**
	 * pendingPermissionType holds 1 for ringtone, 2 for notification or 3 for alarm, and the same
	 * value is used as the permission request code. pendingPermissionTrack is the playlist index.
	 * Both return to -1 once a request ends or is declined.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Text and scroll offset of the track info dialog (id 2). They are saved in
	 * onSaveInstanceState and read back in onCreate, so the dialog can be filled again after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows. pendingTask is the
	 * running task. onDestroy cancels it, and so does cancelling that progress dialog.
	 */
	AudioItem pendingTrackItem;
	ArtworkTask pendingTask;
	/**
	 * Last stream URI whose info lookup failed, written by the stream task's error callback.
	 * isNewUrl compares against it so that the same stream is not queried again.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the playlist comes from the manager rather than from the static resources. It
	 * decides saving in onStop and the ad refresh in onRestart, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	private boolean playFirstOnConnect;
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the built menu includes the refresh item. show/hideRefreshAction expand
	 * or collapse it.
	 */
	private MenuItem refreshMenuItem;
	private boolean showShareAction = true;
	/**
	 * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it
	 * once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the menu. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private boolean currentTimeVisible = false;
	boolean showingTrackInfo;
	/**
	 * Track index to start automatically, where -1 means none. It comes from the AutoPlayTrack
	 * extra and is cleared once used, so a configuration change or reconnect does not start it
	 * again.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the label view is missing and is
	 * saved across recreation, and several branches compare it with the no-track string.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private Toast toast = null;

	// Used for play button tint
	private int toolbarColor;
	// Used for UI control tints
	private int highlightColor = -536870913;
	// Used for shuffle/repeat when "off"
	private int dimColor = -536870913;

	private static boolean reachableByDefault = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * On connect, takes the service from the binder, refreshes the controls and reconciles the
	 * playlists. A matching non-empty service playlist replaces ours so both share one object;
	 * otherwise ours is pushed to the service. A pending auto-play track is started last, once the
	 * service holds the playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null)
			{
				if (isCurrentPlaylistActive())
				{
					if (audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (currentTimeBlinker != null)
						{
							// In case coming back after screen locked while playing
							currentTimeBlinker.start();
						}
					}
				}
			}

			// Set up playlist on update service
			if (playlist != null && audioService != null)
			{
				// We've loaded the playlist (and possibly expanded it) and audio
				// service just started, so make the audio service use our new
				// playlist (in case we changed something)
				final Playlist oldPlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is overwritten with ours. A non-empty one
				// that does not match is left alone, so playback started from elsewhere continues.
				if (oldPlaylist != null
					&& oldPlaylist.size() != 0)
				{
					if (playlist.matches(oldPlaylist))
					{
						// Adopting the service's object means that index and state changes made by
						// the service show in this list without copying, and the adapter is
						// switched to the same object.
						playlist = oldPlaylist;

						// Make sure the player is ready to go even if
						// getting here after changing playlist
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update adapter with newly selected playlist
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					// Make sure the player is ready to go even if
					// getting here after changing playlist
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// autoPlayTrack takes priority over playFirstOnConnect. Both are cleared so that a
				// later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					// Clear it so we don't auto-play on a configuration change
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect)
				{
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy
			// nulls it, so null checks alone do not prove that the service is connected.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// The cache file is selected first, and then this screen's own file is handed to
			// loadMergeAndDelete. That order is kept on every connect.
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.loadMergeAndDelete("Audio618963_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// The notifier is dropped together with the binding; nothing here recreates it.
			cacheBound = false;
			cacheStatusNotifier = null;
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio618963_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Overridden with an empty body and no call to super, so the base class does nothing when the
	 * user leaves this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Inflates the controls from a stub, connects every button to onClick, restores dialog and
	 * title state from the bundle, and then either starts the playlist manager or builds a static
	 * playlist. Service binding waits for onStart, so on a first launch audioService is still null
	 * here and refreshPlaylistView returns before any auto-play.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio618963_activity_title);

		// Create controls bar from stub
		final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated layout keeps its own root id instead of taking the
			// stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			final View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				// Hide stub if couldn't inflate it, just in case
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setOnClickListener(this);
		}
		final ImageButton repeatView = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setOnClickListener(this);
		}

		// Setup playlist and adapter
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not alter its own size, so data updates
		// skip a full relayout of the list's container.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means unset; the app name's id is fetched once and used in share texts.
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restores the state of the track info dialog. A saved pendingTrackItem means a lookup
			// was running, which makes the manager load below skip its cache.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				isGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we got an intent to maybe auto-play a track
		final Intent intent = getIntent();
		if (intent != null)
		{
			// Reads the AutoPlayTrack extra with a default of -1, so no track is started when the
			// extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// Check if we need to use the playlist manager to expand playlist in a background
		// service or if we can create directly
		if (!Audio618963_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Test if playlist resources exist because they might have been removed
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio618963_track_types,
				R.array.Audio618963_track_files);
			// With the manager idle, an expandable playlist is loaded by the manager service
			// and a plain one is built from resources right away.
			if (playlistExpandable)
			{
				// Show indicator while loading
				needRefreshAction = true;

				// One day: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the age limit passed to
				// the manager with the LOAD action.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				// Don't use cache (max age 0) when coming back to the track info dialog
				if (showingTrackInfo || isGettingTrackInfo)
				{
					maxAgeMillis = 0;
				}

				// Load (and update) playlist asynchronously in new/reused service
				final Intent loadIntent = new Intent("com.Evnotro.Dj2020.Audio618963.PlaylistManager.action.LOAD",
					null, this, Audio618963_PlaylistManager.class);
				loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", "Audio618963_playlist.json");
				loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				// PlaylistManagerReceiver, which handles both, is registered in onStart.
				startService(loadIntent);
			}
			else
			{
				// Can create static playlist (from text resources)

				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio618963/playlist_1065934_245788_618963";
				final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
					R.array.Audio618963_track_files,
					R.array.Audio618963_track_titles,
					R.array.Audio618963_track_descriptions,
					R.array.Audio618963_track_types);
				// The tracks builder carries the modes read from preferences, so a rebuilt static
				// list keeps the user's shuffle and repeat choices.
				tracksBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = this.getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Test if playlist resources exist if we're running the app for first time
			// because they might have been removed in an update
			if (savedInstanceState == null)
			{
				// Reached while the manager is already loading or expanding. On a fresh start the
				// flags are computed here; with a bundle, both were already restored from it
				// above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio618963_track_types,
					R.array.Audio618963_track_files);
			}

			// Only an expansion in progress shows the spinner; a plain load in progress does not.
			if (Audio618963_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys change the music stream while this screen is in front, even when
		// nothing is playing.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 selects the theme's default highlight. onToolbarSwatchReady calls applyThemeColors
		// again with a theme color from the base class.
		applyThemeColors(-1);
	}

	/**
	 * With -1, the toolbar theme's primary text color becomes the highlight, if the theme
	 * attribute resolves; any other value is used as it is. dimColor is then taken from the
	 * theme's secondary text color, with highlightColor passed along. Shuffle and repeat are
	 * tinted dim here and tinted again by updateShuffleIcon and updateRepeatIcon.
	 */
	private void applyThemeColors(final int themeColor)
	{
		if (themeColor == -1)
		{
			// Default highlight for theme

			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A result of 0 means the attribute is absent, so highlightColor keeps its previous
			// value.
			if (toolbarTheme != 0)
			{
				highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(Audio618963.this,
					toolbarTheme));
			}
		}
		else
		{
			// Custom highlight
			highlightColor = themeColor;
		}

		// Dim color (used when controls are "off")

		dimColor = highlightColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(Audio618963.this,
				toolbarTheme), highlightColor);
		}

		// Update control colors to match theme

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null)
		{
			trackTitleTextView.setTextColor(highlightColor);
		}
		final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(highlightColor);
		}
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(highlightColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int themeColor)
	{
		// -1 means no swatch. The bar background is then left as it is, and only the control tints
		// are applied again.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			// Update the controls bar to match toolbar
			final LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsBar != null)
			{
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	/**
	 * Lower-cases Audio and appends _event, giving audio_event.
	 */
	private static String buildEventName()
	{
		// Name for activity-specific analytics events
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is guarded by its
	 * flag or null field, so a repeated onStart without onStop does not do anything twice.
	 * Finally, the controls are refreshed from whatever service reference is currently held.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;

			final Intent intent = new Intent("com.Evnotro.Dj2020.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if needed. The service outlives onStop's unbind
			// only if it was also started with startService, as playTrack and the button handlers
			// do.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.sample.dj.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.Evnotro.Dj2020.broadcast.STATE_CHANGED");
			filter.addAction("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED");
			filter.addAction("com.Evnotro.Dj2020.broadcast.TRACK_CHANGED");
			filter.addAction("com.Evnotro.Dj2020.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver,
					filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Evnotro.Dj2020.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver,
					filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Evnotro.Dj2020.Audio618963.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver,
					filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list position, player state and current index to this activity's private
	 * preferences, so restoreListPosition can scroll back when the list is shown again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Save position in list for when we return
		saveListPosition();

		retainedForConfigChange = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding. An expansion saves on its own because
		// expandPlaylist sets SAVE_AFTER_EXPANDING.
		if (playlistExpandable)
		{
			if (!Audio618963_PlaylistManager.isSavingOrExpanding(this))
			{
				// Save playlist
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is included so that a bind still in progress is also undone. Both flags
		// are then cleared, so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			// Note that we do NOT stop the service here, so that it can keep playing
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear UI refs
		trackTitleText = null;
		// Nulled so they are looked up fresh next time. setTrackTitle and refreshPlaybackUi repeat
		// the findViewById lookup when these are null.
		seekBar = null;

		// Collapses the spinner and clears startProgressWhenReady, even if an expansion is still
		// running in the manager.
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// Cancel pending task
		if (pendingTask != null)
		{
			// Cancelling with true may interrupt the task's thread. Clearing the fields keeps a
			// late callback's cleanup from touching a stale item.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		// Destroy references
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		// The keys must match those read in onCreate. The scroll offset is taken from the live
		// dialog only while it is shown; otherwise no offset is saved and onCreate falls back to
		// 0.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// Save y so we can put it back
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Puts a playlist with this screen's path and current modes, but no tracks added, into the
	 * manager's static slot. It then asks the manager to expand it and sends the resource array
	 * ids and the file name. The manager replies with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("com.Evnotro.Dj2020.Audio618963.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio618963_PlaylistManager.class);

		// Save incoming playlist until service gets it
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio618963/playlist_1065934_245788_618963";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio618963_PlaylistManager.setCurrentPlaylist(builder.build());

		// Also send text files in case loading fails
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio618963_track_files);
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio618963_track_titles);
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio618963_track_descriptions);
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio618963_track_types);
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME",
			"Audio618963_playlist.json");
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// If the menu is not built yet, showRefreshAction records the request in
		// startProgressWhenReady instead.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist in after that, then restores the
	 * scroll. It may also start a requested track: autoPlayTrack if set, or else track 0 when
	 * playFirstOnConnect is set. Playback starts only when the service is stopped, or paused on a
	 * different playlist, so a paused track from this list is not restarted.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			// We've probably been destroyed
			return;
		}

		// Create or update adapter with newly selected playlist
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this, // context, always activity
					this, // buttons listener, always activity
					this, // context menu creator, always activity
					playlist,
					// Use our own layout so we can use our own now playing indicator
					R.layout.audio_list_row_audio618963));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll list to last position viewed
		restoreListPosition();

		if (playlist == null
			|| audioService == null)
		{
			// Service not ready
			return;
		}

		if (autoPlayTrack >= 0)
		{
			final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped()
				|| (audioService.isPaused()
					&& !isCurrentPlaylist))
			{
				playTrack(autoPlayTrack);
			}
			// Always reset in case playlist wasn't valid for current service (so play won't start later on)
			autoPlayTrack = -1;
		}
		else
		{
			if (!playFirstOnConnect)
			{
				return;
			}
			final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped()
				|| (audioService.isPaused()
					&& !isCurrentPlaylist))
			{
				playTrack(0);
			}
		}
		playFirstOnConnect = false;
	}

	/**
	 * Negative indices come from rows that are no longer bound to a position and are ignored. Any
	 * other index starts that track through playTrack.
	 */
	@Override
	public final void onItemClick(final int index)
	{
		if (index < 0)
		{
			// Not an actual position
			return;
		}

		playTrack(index);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the index on our playlist, hands the playlist to the service and sends the play action
	 * with TRACK_INDEX through startService, so playback survives unbinding. Nothing happens when
	 * the adapter has no item at that index or the service reference is null.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem selectedAudioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (selectedAudioItem != null)
		{
			if (audioService != null)
			{
				// Make service use our new playlist
				audioService.setPlaylist(playlist);
				// Make sure the player is ready to go even after changing playlist
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				// Play audio in the service with an intent so that it keeps playing
				// when we unbind from it
				final Intent audioIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				audioIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", index);
				startService(audioIntent);

				// Clear old track name
				trackTitleText = null;

				// Bind to service if necessary
				if (serviceBound == false)
				{
					// Binds with the play intent itself. onServiceConnected then refreshes the UI,
					// so refreshPlaybackUi is only called directly when already bound.
					serviceBinding = true;
					bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager == null)
		{
			return;
		}
		// NO_POSITION (-1) is returned when no row is fully visible, and it is stored as 0, the
		// top of the list.
		int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstItem == RecyclerView.NO_POSITION)
		{
			firstItem = 0;
		}
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstItem);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously on the UI thread, so the values are on disk before
				// onPause returns.
				editor.commit();
			}
		}
	}

	private void restoreListPosition()
	{
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// A default of 0 scrolls to the top when nothing has been saved yet.
			final int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private SharedPreferences getAppPrefs()
	{
		// Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
		// per-activity getPreferences file used for the list position.
		return getSharedPreferences("com.Evnotro.Dj2020.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, then stores it. Because
	 * getRepeatMode reads the preference first, the stored value is what later reads return, for
	 * every playlist on this screen.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		// Update player
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		final SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shuffles our playlist, then the service's playlist unless hasSameOrder shows they already
	 * share that order. For example, when both fields hold the same object adopted in
	 * onServiceConnected, shuffling it a second time is skipped. The mode is stored under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Shuffle current playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Update audio service
		Playlist audioServicePlaylist = null;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
			// Don't shuffle the same items twice
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null
					|| !audioServicePlaylist.hasSameOrder(playlist))
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		final SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// getSavedRepeatMode returns OFF by default whenever the preferences object exists, so the
		// playlist and service fallbacks apply only when getAppPrefs returns null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				// Use playlist if no previous preference
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: the stored preference (SEQUENTIAL by default), then the
		// playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				// Use playlist if no previous preference
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		final SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		final SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Keeps or removes the share and refresh items according to their flags. When refresh is kept,
	 * its reference lets show/hideRefreshAction expand or collapse it, and a spinner requested
	 * earlier is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove action
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;

			// Remove action
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the radio items from getShuffleMode and getRepeatMode every time the menu opens. Any
	 * repeat mode other than ONE_TRACK or ALL_TRACKS selects the Off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				// Select radio item
				final MenuItem radioItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (radioItem != null)
				{
					radioItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				// Select radio item
				final Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(mode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				final MenuItem radioItem = repeatModeMenu.findItem(itemId);
				if (radioItem != null)
				{
					radioItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				isHandled = true;
				break;

			case R.id.refresh:
				// Refresh playlist
				saveListPosition();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;

			case R.id.share:
				// Prefers the service's now-playing text, plus the URI for URL items. Otherwise it
				// uses the current playlist item through buildShareText. Example: a loaded track
				// with no now-playing text and no URL leaves the text empty, so the app-name
				// fallback below is used.
				String listeningText = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
					{
						listeningText = getString(R.string.listening_to,
							trackTitle);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl())
					{
						if (listeningText.length() > 0)
						{
							listeningText += " ";
						}
						listeningText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningText = buildShareText(playlist.getCurrentItem());
				}

				if (listeningText.length() == 0)
				{
					// Fall back to app listening to text
					listeningText = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
					listeningText);
				startActivity(shareIntent);
				isHandled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					final Intent audioIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					// The stop action goes through startService, like play, so it reaches the
					// service even when it is not bound.
					startService(audioIntent);
				}
				isHandled = true;
				break;

			default:
				break;
		}

		if (isHandled)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Used as the gate for broadcast handling, prev/next routing and the pause button. It is true
	 * only when the service and the playlist both exist and matches() holds against the service's
	 * playlist.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Group ids carry the action: 6 for track info, 1 ringtone, 2 notification, 3 alarm and 4
	 * share. The item id carries the row index, which onContextItemSelected reads back as the
	 * playlist index.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index)
	{
		if (playlist == null
			|| !playlist.isValidIndex(index))
		{
			return;
		}

		final AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			contextMenu.setHeaderTitle(audioItem.title);

			// Add "Show Track Info"
			contextMenu.add(6,
				index,
				0 /*list order*/,
				R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only where isPhoneCapable finds a phone type other than
		// none.
		if (ringtoneEnabled
			&& isPhoneCapable())
		{
			contextMenu.add(1,
				index,
				0 /*list order*/,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			contextMenu.add(2,
				index,
				0 /*list order*/,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			contextMenu.add(3,
				index,
				0 /*list order*/,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			contextMenu.add(4,
				index,
				0 /*list order*/,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		// An item id of -1 carries no row index, so the base class handles it.
		if (itemId == -1)
		{
			// Not handled
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();

		switch(groupId)
		{
			case 6:
			{
				// Track info
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// showDialog(3) creates the progress dialog, and onPrepareDialog then
						// starts the info task for pendingTrackItem.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 1:
				if (ringtoneEnabled)
				{
					// Ringtone-type actions need WRITE_SETTINGS, checked by canWriteSettings, and
					// then storage permission. Without the first, the user is sent to settings and
					// onActivityResult resumes the chain.
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(1, itemId);
					}
					else
					{
						checkWriteSettingsThenSet(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(2, itemId);
					}
					else
					{
						checkWriteSettingsThenSet(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(3, itemId);
					}
					else
					{
						checkWriteSettingsThenSet(3, itemId);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String listeningText = buildShareText(audioItem);

							if (listeningText.length() == 0)
							{
								// Fall back to app listening to text
								listeningText = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
								listeningText);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Download and play. Builds a play intent for the service with the track index, plus a
			// nested PendingIntent that reloads the playlist file, and gives it to the cache
			// service to fire after the download. Each PendingIntent gets its own
			// RequestCodes.next() code, so one does not replace the other.
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = audioItem.title;
						// A PendingIntent with another PendingIntent inside of it
						// (to set up audio service and load the playlist) plays the track
						// after the download finishes
						final Intent intentPlay = new Intent("com.Evnotro.Dj2020.audio.action.PLAY",
							null, this, AudioService.class);
						intentPlay.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", itemId);
						intentPlay.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							intentPlay.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intentPlay.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_MANAGER_PREFIX", Audio618963_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							intentPlay.putExtra("com.Evnotro.Dj2020.extra.TITLE", title);
						}
						final Intent intentLoadPlaylist = Audio618963_PlaylistManager.createLoadIntent(this,
							"Audio618963_playlist.json");
						intentPlay.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
								RequestCodes.next(),
								intentLoadPlaylist,
								0));
						final PendingIntent intentPlayPending = PendingIntent.getService(this, // context
							requestCode,
							intentPlay,
							0); // flags
						if (intentPlayPending != null)
						{
							// With the cache service bound, it is called directly. Otherwise a
							// DOWNLOAD intent starts the service with the same autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri,
									false, // don't clear
									true, // show toast
									intentPlayPending);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
								// Auto-play when done
								downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY_INTENT", intentPlayPending);
								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12:
			{
				// Download
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same path as case 11, but queued without autoplay.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							final Intent downloadIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			case 13:
			{
				// Queue
				if (playlist != null
					&& audioCacheService != null)
				{
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrack(itemId);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
			{
				// Pause
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final Intent audioIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			}

			case 17:
			{
				// Stop
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final Intent audioIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			}

			// Zeroes the row's stored position through getItemKey. For the current track, the
			// service also seeks to 0. Without the cache service, only the current track can be
			// reset.
			case 18:
			{
				// Reset progress
				if (audioService != null && playlist != null)
				{
					boolean isReset = false;
					if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
						}
						isReset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
						isReset = true;
					}
					if (isReset)
					{
						// Refresh the row visuals
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
			{
				// Delete
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Falls back to a DELETE intent when the cache service is not bound.
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
						else
						{
							final Intent deleteIntent = new Intent("com.sample.dj.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// A known group returns true even when its guard skipped the action, so the base class
		// never sees it.
		return true;
	}

	/**
	 * Stores the type and index first, because a grant arrives later in
	 * onRequestPermissionsResult, which reads pendingPermissionTrack. The type is also used as the
	 * request code. If permission is already granted, setAsSound runs at once and the pending pair
	 * is cleared.
	 */
	private void checkStoragePermissionThenSet(final int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		final int status = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status != PackageManager.PERMISSION_GRANTED)
		{
			// A rationale dialog is shown when the user previously denied the permission. OK
			// requests it again, while cancel or any other outcome clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the user needs to allow access
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
					message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Show perms request
									ActivityCompat.requestPermissions(
										Audio618963.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;

								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialogInt)
						{
							// User canceled the dialog
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
			}
			else
			{
				// Show perms request
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			// Permission already granted
			switch(type)
			{
				case 1:
					// Uses pendingPermissionTrack, which was set from index at the top of this
					// method.
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Helper method to show a confirm dialog
	 */
	private void showConfirmDialog(final String message,
		final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons, and callers switch on which.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 match the type values. grantResults can be empty when the request
		// is interrupted, and that case sets nothing. Every result clears the pending pair,
		// including denials.
		switch(requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * A positive answer opens the system write-settings screen for this app's package, with
	 * request code 50. The pending pair is kept, so onActivityResult can continue.
	 */
	private void checkWriteSettingsThenSet(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		// Ask to open the settings
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(final DialogInterface dialog, final int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// View the settings
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Evnotro.Dj2020"));
							Audio618963.this.startActivityForResult(intent, 50);
							break;

						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialogInt)
				{
					// User canceled the dialog
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M), WRITE_SETTINGS is granted at install time, so the answer is simply
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Called from the task callbacks. It clears the pending task at once, then on the UI thread
	 * closes the progress dialog, fills the trackInfo fields and shows dialog 2. Stream details
	 * are added only when streamInfo is non-null and is not the object StreamInfo.empty() returns.
	 */
	void onTrackInfoLoaded(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		// Clean up
		pendingTask = null;
		pendingTrackItem = null;

		if (handler == null)
		{
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);
				if (streamInfo != null
					&& streamInfo != StreamInfo.empty())
				{
					final String lineSeparator = System.getProperty("line.separator");

					// Title
					if (streamInfo.getSongTitle().length() > 0)
					{
						// Example: item title "Track A" with song title "Song B" gives "Track A",
						// two line separators, then "Song B".
						trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					// streamStatus 0 means offline and any other value means online. The listener,
					// peak, max and bitrate lines each follow on their own line.
					trackInfoShoutcast = getString(
						(streamInfo.streamStatus != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline
					) + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
						+ lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
						+ lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
						+ lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
				}
				else
				{
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are always blanked here, so onPrepareDialog hides their
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				// Description
				trackInfoDescription = audioItem.description;

				// ScrollView
				trackInfoScrollY = 0;

				// Show the dialog
				showingTrackInfo = true;
				showDialog(2);

				isNewUrl(audioItem.uri);
			}
		});
	}

	/**
	 * True for a non-null uri that differs from lastBadUrl. onPrepareDialog uses it to skip a new
	 * lookup for a stream that already failed.
	 */
	private boolean isNewUrl(final String uri)
	{
		if (uri != null
			&& !uri.equals(lastBadUrl))
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds the dialogs: 2 is the track info view, kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; 3 is an indeterminate progress dialog whose cancel stops the running
	 * task. removeDialog makes the next showDialog build them again.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Cancelling only tears things down while a task is pending; otherwise
						// onTrackInfoLoaded removes the dialog.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs before each showing of a dialog. For 2, it fills the title and shows each of the
	 * artist, album, year, stream and description sections only when its text is non-empty, hiding
	 * the heading and divider otherwise. For 3, it starts the lookup task for pendingTrackItem, so
	 * preparing that dialog has side effects.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
			{
				// Just because we're going to show this dialog, doesn't
				// mean that we have any track info to show
				if (showingTrackInfo && trackInfoView != null)
				{
					// Update track info view

					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty or null title shows the track-has-no-title string instead.
						if (trackInfoTitle != null
							&& trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
						&& trackInfoYear.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so that the scroll runs after layout, once the
								// description's height allows the saved offset.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Restore the saved scroll position
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (separator != null)
						{
							separator.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null)
				{
					// Live streams query their URI unless it failed before, as recorded in
					// lastBadUrl. In that case the generic dialog is shown directly.
					if (audioItem.type.isLiveStream())
					{
						// Stream

						if (isNewUrl(audioItem.uri))
						{
							pendingTrackItem = audioItem;
							final TrackInfoCallbacks callbacks = new TrackInfoCallbacks()
							{
								@Override
								public final boolean onStreamError(final AudioItem errorItem)
								{
									// Records the failure, so the next request for the same stream
									// skips the lookup.
									Audio618963.this.lastBadUrl = audioItem.uri;

									// Show generic dialog
									onTrackInfoLoaded(audioItem, StreamInfo.empty());
									return true;
								}

								@Override
								public final boolean onStreamInfoFound(final AudioItem foundItem, final StreamInfo streamInfo)
								{
									// Show the dialog with the info
									onTrackInfoLoaded(audioItem, streamInfo);
									return true;
								}
							};
							final StreamInfoTask streamTask = new StreamInfoTask(callbacks);
							pendingTask = streamTask;
							streamTask.execute(new String[] { audioItem.uri });
						}
						else
						{
							// Show generic dialog
							onTrackInfoLoaded(audioItem, StreamInfo.empty());
						}
					}
					else
					{
						// File (or asset)

						pendingTrackItem = audioItem;
						final TrackInfoCallbacks callbacks = new TrackInfoCallbacks()
						{
							@Override
							public final boolean onStreamError(final AudioItem errorItem)
							{
								// Show generic dialog
								onTrackInfoLoaded(audioItem, StreamInfo.empty());
								return true;
							}

							@Override
							public final boolean onStreamInfoFound(final AudioItem foundItem, final StreamInfo streamInfo)
							{
								// Show the dialog with the info
								onTrackInfoLoaded(audioItem, streamInfo);
								return true;
							}
						};
						// Asset paths are relative to the playlist folder. Example: folder "music"
						// and uri "a.mp3" open "music/a.mp3". openFd throws an IOException for a
						// missing or compressed asset, which leads to the generic dialog.
						if (audioItem.isAsset())
						{
							final AssetInfoTask assetTask = new AssetInfoTask(callbacks);
							pendingTask = assetTask;
							try
							{
								String fileName = audioItem.uri;

								final String folderName = playlist.folder;
								if (folderName != null && !"".equals(folderName))
								{
									fileName = folderName + "/" + fileName;
								}

								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
							}
							catch(final IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Show generic dialog
											onTrackInfoLoaded(audioItem, StreamInfo.empty());
										}
									});
								}
							}
						}
						else
						{
							final FileInfoTask fileTask = new FileInfoTask(callbacks);
							pendingTask = fileTask;
							fileTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else
				{
					// No item is pending, so the progress dialog is removed on the next pass of
					// the message loop.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Nothing to show, close the progress dialog
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 returns from the write-settings screen. The chain resumes with the storage check
		// only if the setting is now granted and a request is still pending; otherwise the pair is
		// cleared.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1
					&& pendingPermissionTrack != -1)
				{
					checkStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable()
	{
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE rules the device out.
		final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks external storage, the playlist and the index, and refuses live streams and ringtones
	 * on devices without a phone. It then hands the item, the folder and the RingtoneManager type
	 * to SetRingtoneService, whose results go to SetRingtoneReceiver.
	 */
	private void setAsSound(final int index, final int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream() == true)
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable()
						&& type == RingtoneManager.TYPE_RINGTONE)
					{
						// Unable to set ringtone on phone-less device
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start service to set ringtone/notification/alarm sound

						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(final int type)
	{
		String name = null;
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			default:
				// Only the three RingtoneManager types have names. Callers here pass only those,
				// and any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}

	private static boolean isStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Builds "title (album, year, artist)" with only the parts present, plus the URI for URL
	 * items. Without a title, it uses the URI. Example: title "Song" and artist "Band" give "Song
	 * (Band)". The result is always wrapped in listening_to, so it is never empty, even for a null
	 * item.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		String listeningText = "";
		if (audioItem != null)
		{
			final String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				final String album = audioItem.album;
				final String year = audioItem.year;
				final String artist = audioItem.artist;

				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);

				String songName = title;
				if (hasAlbum || hasYear || hasArtist)
				{
					songName += " (";
					if (hasAlbum)
					{
						if (hasYear)
						{
							if (hasArtist)
							{
								// Album, year, and artist
								songName += album + ", " + year + ", " + artist;
							}
							else
							{
								// Album and year
								songName += album + ", " + year;
							}
						}
						else if (hasArtist)
						{
							// Album and artist
							songName += album + ", " + artist;
						}
						else
						{
							// Album only
							songName += album;
						}
					}
					else
					{
						if (hasYear)
						{
							if (hasArtist)
							{
								// Year and artist
								songName += year + ", " + artist;
							}
							else
							{
								// Year only
								songName += year;
							}
						}
						else if (hasArtist)
						{
							// Artist only
							songName += artist;
						}
					}
					songName += ")";
				}

				if (audioItem.isUrl())
				{
					if (songName.length() > 0)
					{
						songName += " ";
					}
					songName += audioItem.uri;
				}

				listeningText = songName;
			}
			else
			{
				// Don't have song name so share file name instead
				final String path = audioItem.uri;
				if (path != null && path.length() > 0)
				{
					listeningText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	// Implement from View.OnClickListener
	@Override
	public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}

		// Play pushes our playlist into the service and starts the current index. Prev and next go
		// to the service only when it plays this playlist; otherwise they move this list's
		// selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
		// OFF.
		final int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Make service use our new playlist
				audioService.setPlaylist(playlist);
				// Make sure the player is ready to go even after changing playlist
				audioService.startPosition = 0;

				final Intent audioIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				// A null playlist requests track 0.
				audioIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
				startService(audioIntent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent audioIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent audioIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isCurrentPlaylistActive())
			{
				final Intent audioPrevIntent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(audioPrevIntent);
			}
			else
			{
				if (playlist != null)
				{
					// Without the service playing this list, only the local selection moves and
					// the rows are redrawn to show it.
					playlist.moveToPrevious();

					// Refresh the row visuals
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistActive())
			{
				final Intent audioNextIntent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(audioNextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

					// Refresh the row visuals
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	//
	// Progress bar for refresh
	//

	private void showRefreshAction()
	{
		// expandActionView shows the refresh item's action view. Without the menu item, the
		// request waits in startProgressWhenReady until onCreateOptionsMenu runs.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in every case, so that a later menu build does not restart the spinner.
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// Looks up the seek bar each time, because onStop clears it. With this playlist active, it
		// sets max to the duration, fills position and labels, attaches the seek listener and
		// starts progressUpdater when playing. Otherwise the controls reset to disabled, 0:00 and
		// the no-track title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null
				&& isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					// Set max to be total time
					seekBar.setMax(audioService.getDuration());

					// Show title if we can
					if (trackTitleText == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Show current track time if we can
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the position is unknown, so the seek bar and label start at zero.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						// Show total time as well
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// progressUpdater re-posts itself every 1000 ms while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only change when user sets the position manually
						if (fromUser && audioService != null)
						{
							// The service seeks only for the active playlist, but the label
							// follows the drag either way.
							if (isCurrentPlaylistActive())
							{
								// Seek track position
								audioService.seekTo(progress);
							}

							// Show dragging on screen so UI doesn't look jumpy
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// If no service, show disabled controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopCurrentTimeBlink();

				// Refresh the row visuals
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylistFile()
	{
		// Start service to save a playlist asynchronously

		final Intent saveIntent = new Intent("com.Evnotro.Dj2020.Audio618963.PlaylistManager.action.SAVE",
			null, this, Audio618963_PlaylistManager.class);
		// The manager reads the playlist from its static slot, so setCurrentPlaylist must run
		// before startService.
		saveIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", "Audio618963_playlist.json");

		Audio618963_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/*
	 * Show/Hide Buttons
	 */

	private void updatePlayPauseButtons(final boolean playing)
	{
		// Pause is shown only while playing with this playlist active. Exactly one of the two
		// buttons is visible once both views are found.
		final boolean showPause = playing && isCurrentPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/*
	 * Shuffle
	 */

	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE keeps the current drawable and only switches to the highlight tint. Every other
		// mode resets the drawable and dims it.
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK uses the repeat-one drawable. For ALL_TRACKS, the last setColorFilter call
		// wins, so it ends with the highlight tint like ONE_TRACK, while OFF is dimmed.
		final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch(repeatMode)
			{
				case OFF:
				{
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(final String text)
	{
		// One Toast is reused, so rapid shuffle or repeat taps replace its text instead of
		// queueing separate toasts.
		if (text == null || text.length() == 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/*
	 * Time
	 */

	private void setTotalTime(final String text)
	{
		// Looked up on first use and then cached. Nothing is shown if the layout has no such view.
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTime(final String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private void setTrackTitle(final String text)
	{
		// statusText is updated even when the label is not found, so saved state and the no-track
		// checks see the latest text.
		statusText = text;
		if (trackTitleText == null)
		{
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(text);
		}
	}

	/*
	 * Progress threads
	 */

	private BlinkHelper currentTimeBlinker = new BlinkHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run flips the label's visibility. BlinkHelper decides the timing; the blink is
			// started on pause and stopped by stopCurrentTimeBlink.
			if (currentTimeText != null)
			{
				// Alternate between visible and invisible
				if (currentTimeVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				// Update last to get alternating effect
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	private void stopCurrentTimeBlink()
	{
		// Stops only when the label exists, then forces it visible, so a blink stopped in its
		// hidden phase does not leave the time invisible.
		if (currentTimeBlinker != null && currentTimeText != null)
		{
			currentTimeBlinker.stop();
			// Reset
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Progress updater
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Ends quietly without a service or seek bar. It re-posts only while playing, so a
			// pause or stop ends the loop.
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Register for more updates
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private boolean doesCachedFileExist(final String path)
	{
		// False when there is no cache service or the path is empty. Otherwise it checks on disk
		// the file at getCachePath. CacheSyncTask calls this from its worker thread.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Makes the audio service use the given playlist, keeping the current track
	 * when the service is already playing a matching playlist.
	 */
	private void syncPlaylistWithService(final Playlist newPlaylist)
	{
		// If the service holds a playlist that is not equal to ours but matches the new one, the
		// new playlist's current index is set to the service's current track. Example: service
		// index 3 whose item no longer equals getCurrentItem(); the new list is then searched by
		// object, then by URI, and a match at 5 becomes current.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's player state, so the rows show playing or paused correctly
				// for the new object.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
}
