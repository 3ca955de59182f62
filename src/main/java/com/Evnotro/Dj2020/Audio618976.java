/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat requests to a bound AudioService, then
 * mirrors that service's state back into the transport controls. State comes back two ways: by
 * reading the bound service object directly, and through local broadcasts handled by the inner
 * receivers. Both paths end in updatePlayerControls, setStatusText and updatePlayPauseButtons.
 * Expandable playlists are loaded, expanded and saved by a separate playlist manager service; each
 * result arrives as a broadcast, replaces the local playlist and is synced into the player
 * service. Services and receivers are bound in onStart and released in onStop, so any code that
 * uses audioService or audioCacheService must cope with null outside that window.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The activity is its own click listener for every transport button, and the adapter's item-click
 * and context-menu callback. A tap on a PlaylistAdapter row therefore lands in onItemClick, and a
 * long press lands in onCreateItemContextMenu.
 */
public class Audio618976
		extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuCreator {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable hands it this
	 * activity and a fixed key on each call.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True only between cacheConnection's onServiceConnected and either onServiceDisconnected or
	 * onStop. onStart binds the cache service only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
	 * dialog is showing, and onPrepareDialog applies it after layout. It is reset to 0 whenever
	 * new info is filled in.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is non-null from the moment the info menu entry
	 * is chosen until the lookup finishes or is cancelled. It is saved as a parcelable, so a
	 * lookup interrupted by recreation resumes when dialog 3 is prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background lookup feeding dialog 3. The progress dialog's cancel listener and onDestroy use
	 * it to cancel the work; each completion path sets it back to null.
	 */
	ArtworkTask trackInfoTask;
	/**
	 * Compared against a live stream's URI in isNewTrackInfo. A matching URI skips the network
	 * request and shows empty stream info instead. It is volatile, so a write from any thread is
	 * seen by the next read.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the bound service are available.
	 * onCreate clears it, and both onServiceConnected and refreshPlaylistView clear it after their
	 * attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed.
	 * onCreateOptionsMenu replays the request once the item is found, and the flag is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu. It is true whenever the playlist is expandable,
	 * and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) should be showing. Both the OK button and cancelling
	 * clear it. It is saved so that a restored screen knows the dialog was open.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusNotifier cacheStatusNotifier;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
	 * AppInfo.
	 */
	int appNameResId = -1;
	/**
	 * Both are -1 when no ringtone request is pending. The request holds the context menu group
	 * (1, 2 or 3) and the position is the chosen playlist item.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;
	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls: play, pause, prev, next, the time and title texts, and an active
	 * shuffle or repeat icon. applyToolbarColors replaces the initial value once a toolbar theme
	 * or swatch colour is known.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat icons. applyToolbarColors derives it from the toolbar
	 * theme's secondary text colour, starting from accentColor.
	 */
	private int defaultIconColor = -536870913;
	/**
	 * serviceBound is set when the player connection completes. serviceBinding is set as soon as
	 * bindService is called. onStart binds only when both are false, so a bind already in flight
	 * is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. showShareAction decides whether the toolbar share item is
	 * kept.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick; it says whether the next tick shows or hides the current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread. Runnables posted to it from
	 * lookup callbacks therefore touch views and dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastDisplayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. The first of
	 * onServiceConnected or refreshPlaylistView that has both a playlist and a service consumes it
	 * once.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder carries the service through serviceReference. The result is null-checked
			// below before any call is made on it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlayerControls();
			// A service that is already paused on this screen's playlist resumes the blinking time
			// display straight away.
			if (audioService != null && isCurrentPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that matches the local one is adopted. The activity
				// and the service then share one instance, and its current index and states agree.
				// A non-matching service playlist is left alone, and the local list stays
				// separate.
				if (audioServicePlaylist != null &&
						audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						// Every hand-off to the service in this class resets its start offset to 0
						// and turns auto-resume off before any play request.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter playlistAdapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist yet, so hand it the local one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit index from the launching intent wins over autoPlayPending. Both are
				// cleared afterwards, so only one track starts from this connection.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Refreshed last, after the service is known, because getShuffleMode and getRepeatMode
			// may fall back to the service's modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// After this, audioCacheService is non-null and the context-menu download actions call
			// it directly instead of sending intents.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected first; then this screen's own cache file is handed
			// to loadMergeAndDelete. The calls stay in this order.
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.loadMergeAndDelete("Audio618976_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The notifier depends on the cache service, so it is dropped along with it.
			cacheStatusNotifier = null;
		}

	};

	// While the player is paused, the current time blinks on and off.
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {

		// Each tick applies the current blinkVisible value and then flips it, so visible and
		// invisible alternate on successive calls. A missing time view leaves the flag untouched.
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	}
	);

	/**
	 * Polls the service once a second while a track plays, updating the seek bar and the elapsed
	 * time. A position of -1 shows 0:00; SeekBar clamps the -1 progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(
								TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// The runnable re-posts itself only while playing, so the loop ends on pause
					// or stop. updatePlayerControls starts it again when playback resumes.
					if (audioService.isPlaying()) {
						// Call this runnable again in one second. 
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio618976_activity_title);
	}

	@Override
	protected void setContentView() {
		// Supplies the base layout; the transport controls are added later into the music_controls
		// stub.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs in this order: controls are inflated and wired, the list is set up, saved state is
	 * restored, the autoplay request is read from the intent, and then the playlist is either
	 * built now or requested from the playlist manager. Ads, display rotation and colours come
	 * last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio618976_activity_title);

		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking one
			// from the stub. onToolbarSwatchReady later relies on finding the controls again.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not cached yet; updatePlayPauseButtons uses the same lazy
		// lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain the recycler; many later methods call recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// True when the info dialog was showing or a lookup was in flight before recreation; it
		// drives the playlist max age below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Bundle keys here must match the ones written in onSaveInstanceState exactly, or the
			// value silently comes back null or false.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored status is written straight back into the track title view, so the text
			// survives rotation before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read on every creation, including recreation. A restarted activity whose intent
			// still carries the extra tries the autoplay again.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Create the playlist. 
		if (!Audio618976_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio618976_track_types,
					R.array.Audio618976_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The manager gets a maximum age of 86,400,000 ms (24 hours) on a normal start. It
				// gets 0 when track info was showing or being fetched before recreation.
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				Intent loadIntent = new Intent(
						"com.Evnotro.Dj2020.Audio618976.PlaylistManager.action.LOAD",
						null,
						this,
						Audio618976_PlaylistManager.class);
				loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME",
						"Audio618976_playlist.json");
				loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
				// Results come back through PlaylistManagerReceiver as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED. Until then playlist stays null and the list is empty.
				startService(loadIntent);
			}
			else {
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays. The path string is the same one expandPlaylist uses and the one
				// onPrepareDialog falls back to.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio618976/playlist_1065934_245788_618976";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
						R.array.Audio618976_track_files,
						R.array.Audio618976_track_titles,
						R.array.Audio618976_track_descriptions,
						R.array.Audio618976_track_types);
				tracksBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				// Modes come from saved preferences first, so a rebuilt playlist keeps the user's
				// last shuffle and repeat choice.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();

				// No manager broadcast follows this branch, so the view and any pending autoplay
				// are handled immediately.
				refreshPlaylistView();
			}
		}
		else {
			// Only a fresh launch recomputes these; a recreated screen keeps the values it
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio618976_track_types,
						R.array.Audio618976_track_files);
			}

			// If the manager is mid-expansion, the spinner is shown now. hideRefreshProgress runs
			// when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			if (Audio618976_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}

		// -1 means no explicit text colour, so applyToolbarColors derives one from the toolbar
		// theme.
		applyToolbarColors(-1);
	}

	/**
	 * A value of -1 asks for the toolbar theme's primary text colour. When the theme attribute
	 * resolves to 0, accentColor keeps its previous value. Shuffle and repeat get the secondary
	 * colour derived from the theme and the accent; every other control gets the accent.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			final int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		}
		else {
			accentColor = toolbarTextColor;
		}

		defaultIconColor = accentColor;
		final int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			defaultIconColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView trackTimeCurrent = (TextView) findViewById(R.id.time_current);
		if (trackTimeCurrent != null) {
			trackTimeCurrent.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTimeTotal = (TextView) findViewById(R.id.time_total);
		if (trackTimeTotal != null) {
			trackTimeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * A swatch of -1 leaves the controls background untouched, but the text colour is still
	 * applied. A text colour of -1 makes applyToolbarColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int swatch,
			int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout musicControls = (LinearLayout) findViewById(
					R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Always yields audio_event, because the literal is lowercased before the suffix is added.
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player and cache services and registers three local receivers. Every step is
	 * guarded, so a second onStart without an onStop in between binds or registers nothing twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent(
					"com.Evnotro.Dj2020.audio.action.START",
					null,
					this,
					AudioService.class);
			// The bind intent also carries the start action and player type 0; BIND_AUTO_CREATE
			// creates the service if needed.
			playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.sample.dj.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// These receivers are registered with LocalBroadcastManager, so only broadcasts sent
		// inside this process reach them. onStop nulls each one, which lets the next onStart
		// register fresh instances.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.Evnotro.Dj2020.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Evnotro.Dj2020.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Evnotro.Dj2020.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Evnotro.Dj2020.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service connection completes, so the controls first show their idle
		// state; onServiceConnected calls it again.
		updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The ad refresh happens only for expandable playlists.
		if (playlistExpandable) {
			AdLoader.refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored on every pause, so restoreListPosition can return to it
		// after a refresh or relaunch.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist if needed, cancels background sync, unbinds both services, unregisters
	 * all three receivers and drops cached view references. onStart reverses each step.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The playlist contains updated cache information. Save it
		// to file storage.
		if (playlistExpandable && !Audio618976_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A pending or completed binding is undone. Both flags are reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping trackTitleText also makes the next updatePlayerControls refresh the status text
		// from the service. Dropping seekBar forces a fresh lookup.
		trackTitleText = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// onSaveInstanceState has already run by now, so clearing the item here does not lose a
		// lookup that is due to resume after recreation.
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is captured only while the info dialog is open and its scroll view exists.
	 * Otherwise the key is not written, and onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sends the manager an empty playlist shell carrying the path and current modes, together with
	 * the resource array ids it needs to fill the shell. SAVE_AFTER_EXPANDING asks it to write the
	 * result to the JSON file. The outcome returns as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.Evnotro.Dj2020.Audio618976.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio618976_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio618976/playlist_1065934_245788_618976";
		playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		// The shell is handed over through the manager's static slot before startService, so the
		// service finds it when the EXPAND intent arrives.
		Audio618976_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio618976_track_files);
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio618976_track_titles);
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio618976_track_descriptions);
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio618976_track_types);
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME",
				"Audio618976_playlist.json");
		expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Installs or swaps the adapter, scrolls back to the saved position, and then attempts any
	 * pending autoplay. It returns early if the recycler is missing.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this, this, playlist,
							R.layout.audio_list_row_audio618976));
		}
		else {
			PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				// Because && binds tighter than ||, this reads as "stopped, or paused on a
				// different playlist". A service paused on this very playlist is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(autoPlayTrackIndex);
				}
				// The index is cleared even when nothing was played, so a launch intent triggers
				// autoplay at most once.
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending) {
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(0);
				}
			}
			// autoPlayPending is cleared only when both playlist and service exist; otherwise it
			// waits for the next call or for onServiceConnected.
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; the adapter may report -1 for a row without a position.
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist's current index moves even when the service is null. Playback starts only when
	 * the adapter has an item at that position and the service is bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter playlistAdapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ?
				(AudioItem) playlistAdapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// The service receives the whole local playlist before the play intent, so the
			// TRACK_INDEX extra refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing the cached title view makes updatePlayerControls pull the new now-playing
			// text from the service.
			trackTitleText = null;

			// If the service is not bound yet, the same play intent is used to bind.
			// onServiceConnected then updates the controls, so this method returns early.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	/**
	 * Shared by every audio screen that opens this preferences file. It holds the REPEAT_MODE and
	 * PLAYLIST_MODE keys as enum constant names.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.Evnotro.Dj2020.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then persists it. commit
	 * writes synchronously, so the next getRepeatMode read sees the new value. An empty or null
	 * toastText shows nothing.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode,
			String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shuffles the local playlist and then updates the service's copy. The service list is
	 * reshuffled only if its order differs from the local one, so a playlist instance shared with
	 * the service, as adopted in onServiceConnected, is not shuffled twice.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode shuffleMode,
			String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The saved preference wins. getSavedRepeatMode substitutes OFF for a missing key, so the
	 * playlist, service and OFF fallbacks below apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode: saved preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * A stored value that is not a RepeatMode constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			final String defaultValue = Playlist.RepeatMode.OFF.name();
			String persistedValue = preferences.getString(
					"REPEAT_MODE", defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(persistedValue);
		}

		return repeatMode;
	}

	/**
	 * A missing key reads as SEQUENTIAL; a value that is not a ShuffleMode constant name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			final String defaultValue =
					Playlist.ShuffleMode.SEQUENTIAL.name();
			String persistedValue = preferences.getString(
					"PLAYLIST_MODE", defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(persistedValue);
		}

		return shuffleMode;
	}

	/**
	 * Reads the activity-private preferences from getPreferences, which are separate from the
	 * player preferences file. A missing listIndex scrolls to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored. NO_POSITION, for an empty or fully clipped
			// list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is pinned to the toolbar or removed, depending on showShareAction. The
	 * refresh item is kept only for expandable playlists, and is remembered so showRefreshProgress
	 * can expand it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
	
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is honoured now that refreshMenuItem
			// can be expanded.
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called each time the menu opens, so the check marks always reflect the current saved modes.
	 * Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on; any repeat mode without its
	 * own case checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode (submenu).
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem shuffleModeSubItem = shuffleModeSubMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeSubItem != null) {
					shuffleModeSubItem.setChecked(true);
				}
			}
		}

		// Repeat mode (submenu).
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeResourceId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeResourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeResourceId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeSubItem = repeatModeSubMenu.findItem(
						repeatModeResourceId);
				if (repeatModeSubItem != null) {
					repeatModeSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that leave handled false pass the item on to the superclass as well; the shuffle
		// entries are among them.
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// Repeat choices take effect only when a playlist exists; without one, the item is
			// passed to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved first, so refreshPlaylistView can restore it when
				// the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				handled = true;
				break;
			}

			// The text is chosen in this order: first the service's now-playing text plus the item
			// URI for URL items; then, when no track is loaded, the local current item through
			// buildListeningToText; and finally a listening_to line naming the app.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null &&
							nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (shareText.length() > 0) {
							// A space separates the now-playing text from the URI only when some
							// text is already present.
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = buildListeningToText(currentItem);
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Uses matches rather than identity, so an equivalent playlist instance counts as current.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The group id encodes the action and the item id carries the playlist position;
	 * onContextItemSelected decodes both. Nothing is added for an invalid position. The ringtone
	 * entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasPhoneRadio()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id. Every handled group returns true even when its guards let
	 * nothing happen; unknown groups and an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				// Only records the item and opens the progress dialog; onPrepareDialog for id 3
				// starts the actual lookup.
				case 6: {
					// Track info.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				// On API 23 and up, write-settings access is requested first.
				// requestRingtonePermission then handles storage access. The group id 1, 2 or 3
				// travels along as the permission request code.
				case 1: {
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}

				case 2: {
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}

				case 3: {
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}

				case 4: {
					if (showShareOption) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String shareText = buildListeningToText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				// Builds a PendingIntent that plays the item after download and passes it to the
				// cache service. A second PendingIntent lets the player service reload the
				// playlist file. Live streams and non-downloadable items are skipped.
				case 11: {
					// Download and play.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent takes its own code from RequestCodes.next.
							// PendingIntents that differ only in their extras are otherwise
							// treated as the same one and reused.
							final int playRequestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							final String notificationContentTitle = audioItem.title;
							Intent playIntent = new Intent(
									"com.Evnotro.Dj2020.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_MANAGER_PREFIX",
									Audio618976_PlaylistManager.getActionPrefix());
							if (notificationContentTitle != null &&
									!notificationContentTitle.isEmpty()) {
								playIntent.putExtra("com.Evnotro.Dj2020.extra.TITLE",
										notificationContentTitle);
							}
							// The player service uses this to reload the playlist.
							Intent loadIntent =
									Audio618976_PlaylistManager.newLoadIntent(this,
											"Audio618976_playlist.json");
							playIntent.putExtra(
									"com.Evnotro.Dj2020.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											RequestCodes.next(),
											loadIntent,
											0));
						
							PendingIntent playPendingIntent = PendingIntent.getService(
									this,
									playRequestCode,
									playIntent,
									0);
							if (playPendingIntent != null) {
								// A bound cache service is called directly; without a binding, the
								// same request goes through a DOWNLOAD intent with AUTOPLAY set.
								if (audioCacheService != null) {
									audioCacheService.startDownload(
											audioItem.uri, false, true, playPendingIntent);
								}
								else {
									Intent downloadIntent = new Intent(
											"com.sample.dj.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
								}

								buildEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Queues a download without autoplay, either directly or through a DOWNLOAD intent
				// with AUTOPLAY false.
				case 12: {
					// Enqueue download.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							}
							else {
								Intent enqueueService = new Intent(
										"com.sample.dj.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								enqueueService.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
								enqueueService.putExtra("com.sample.dj.extra.AUTOPLAY", false);
								startService(enqueueService);
							}
						}
					}
					break;
				}

				// Cancelling works only through a bound cache service; there is no intent fallback
				// here.
				case 13: {
					// Cancel enqueued download.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				// Groups 14 and 15 both play through playTrack, which picks cached or streamed
				// playback on the service side.
				case 14:
				case 15: {
					// Play cached file or stream.
					playTrack(itemId);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; other rows do nothing.
				case 16: {
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				}

				case 17: {
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				}

				// Rewinds the item to 0. A current item is seeked at once and its stored cache
				// position is cleared. Any other item only has its stored cache position cleared.
				// The list is redrawn when something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean playlistItemsChanged = false;
						if (playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
							}
							playlistItemsChanged = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
							playlistItemsChanged = true;
						}
						if (playlistItemsChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes the cached file directly, or through a DELETE intent when the cache
				// service is not bound.
				case 19: {
					// Delete cached file.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCacheFile(audioItem.uri);
							}
							else {
								Intent deleteService = new Intent(
										"com.sample.dj.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteService.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
								startService(deleteService);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request first so that later callbacks know which item and type to set.
	 * If storage access is missing, it shows a rationale dialog or asks the system, then returns;
	 * onRequestPermissionsResult finishes the job. With access granted, it sets the sound at once
	 * and clears the pending state.
	 */
	private void requestRingtonePermission(int groupId, int itemId) {
		pendingPermissionRequest = groupId;
		pendingPermissionPosition = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionPosition = -1;
										return;

									case DialogInterface.BUTTON_POSITIVE:
										// The stored pendingPermissionRequest, equal to groupId
										// here, becomes the request code;
										// onRequestPermissionsResult maps it back to a ringtone
										// type.
										ActivityCompat.requestPermissions(Audio618976.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										return;

									default:
										pendingPermissionRequest = -1;
										pendingPermissionPosition = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					groupId);
			return;
		}

		switch (groupId) {
			case 1:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1, 2 and 3 become ringtone, notification and alarm. The sound is set only if
	 * the first result is a grant. The pending request is cleared on every path, including
	 * unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Explains why write-settings access is needed, then opens the system screen that grants it to
	 * this app. Request code 50 brings control back to onActivityResult, which retries the flow.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId) {
		pendingPermissionRequest = groupId;
		pendingPermissionPosition = itemId;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.Evnotro.Dj2020"));
								startActivityForResult(intent, 50);
								return;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								return;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				};

		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Below API 23 (M) there is no separate permission to grant, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * May be called from a lookup callback off the UI thread. The fields are cleared now, and the
	 * dialog swap runs on the handler. The progress dialog is removed, the fields are filled, the
	 * scroll is reset, and the info dialog is opened.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(trackItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Clears the lookup in flight, as showTrackInfo does before it shows the result.
	 */
	void clearPendingTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * A newly filled track info dialog opens scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * A null URL is never new. With lastBadUrl null, any non-null URL counts as new.
	 */
	private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * The activity manages these dialogs, so each id is created once and reused until
	 * removeDialog. onPrepareDialog refills them every time they are shown, which is why the info
	 * view is kept in trackInfoView.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing the dialog, by OK or by cancelling, clears the flag, so a later
						// recreation does not reopen it.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Cancelling only tears things down when a lookup exists; it
								// cancels the task and forgets both the task and the item.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
								}
							}
						}
				);
				break;
			}

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	// Called each time a dialog is about to be shown. 
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section shows its heading, divider and text only when its value is
		// non-empty; otherwise all three are GONE. The title alone falls back to
		// track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
						trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
						trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied only when a description is present.
						// It is posted so that it runs after the dialog has laid out its text.
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(
										R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(
											0,
											trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					// A live stream whose URL equals lastBadUrl skips the request and shows empty
					// info.
					if (isNewTrackInfo(pendingItem.uri)) {
						pendingTrackInfoItem = pendingItem;
						StreamInfoListener streamInfoListener =
								new StreamInfoListener() {
									@Override
									public void onStreamInfoRequestComplete(
											StreamInfo streamInfo) {
										// showTrackInfo posts its own UI work, so this callback
										// does not need the handler.
										showTrackInfo(pendingItem, streamInfo);
									}

									@Override
									public void onStreamInfoRequestCancelled(
											StreamInfo streamInfo) {
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(3);
													trackInfoTask = null;
													pendingTrackInfoItem = null;
												}
											});
										}
									}
								};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{pendingItem.uri});
						return;
					}
					// Reached when the URI equals lastBadUrl; the dialog opens with the item's
					// title and description and no stream statistics.
					showTrackInfo(pendingItem, StreamInfo.empty());
					return;
				}

				pendingTrackInfoItem = pendingItem;
				final FileInfoListener trackInfoListener =
						new FileInfoListener() {
							@Override
							public void onFileInfoRequestComplete(final TrackInfo fileInfo) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											// A null result closes the progress dialog without
											// showing info. The task and item are cleared either
											// way.
											if (fileInfo != null) {
												trackInfoTitle = pendingItem.title;
												// File lookups have no stream statistics, so that
												// section is blanked and hidden in onPrepareDialog.
												trackInfoShoutcast = "";
												trackInfoArtist = fileInfo.artist;
												trackInfoAlbum = fileInfo.album;
												trackInfoYear = fileInfo.year;
												trackInfoDescription = pendingItem.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
											trackInfoTask = null;
											pendingTrackInfoItem = null;
										}
									});
								}
							}

							@Override
							public void onFileInfoRequestCancelled(TrackInfo fileInfo) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTask = null;
											pendingTrackInfoItem = null;
										}
									});
								}
							}
						};
				if (pendingItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetInfoTask;
					try {
						String afdUrl = pendingItem.uri;
						// A lookup restored after a turn can start before the list is back;
						// its folder is its id.
						final String folder = playlist != null ? playlist.folder : "Audio618976/playlist_1065934_245788_618976";
						// The asset path is the playlist folder plus the item URI, for example
						// folder F and URI a.mp3 give F/a.mp3. An empty folder uses the URI alone.
						String assetPath = folder != null && !"".equals(folder) ?
								folder + "/" + afdUrl : afdUrl;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the lookup is abandoned and only the
						// progress dialog is closed; no info dialog follows.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{pendingItem.uri});
				return;
			}
			// With nothing to look up, the progress dialog is closed on the next loop pass.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. If access is now granted and a request is
		// still pending, the storage check resumes; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionPosition);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneRadio() {
		final TelephonyManager telephonyManager = (TelephonyManager)
				this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE rules one out.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid position, not a live stream,
	 * and a phone radio for the ringtone type. Each failed check shows its own toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back
	 * through SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Live streams cannot be used as ringtones.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && ringtoneType ==
							RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
			}
		}

		return ringtoneTypeName;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Adds available details in parentheses after the title, for example title T, artist A and
	 * year Y give "T (A, Y)", and appends the URI for URL items. Without a title the URI alone is
	 * used. The result is always wrapped in the listening_to string, even when the text is empty.
	 */
	private String buildListeningToText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = audioItem.isUrl() ?
						(title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play restarts the playlist's current index, or index 0 when there is no
				// playlist, after handing the service the local list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, prev is delegated to it. Otherwise only
				// the local cursor moves, and the list is redrawn to show it. With no playlist at
				// all, a toast is shown.
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it leaves
	 * progressWhenReady set, so onCreateOptionsMenu can do it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
			return;
		}
		progressWhenReady = true;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call, because onStop drops it. The controls are live
	 * only when the service is playing this playlist. Otherwise everything resets to the idle
	 * state and the list is redrawn.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The status is taken from the service when the title view was dropped, when
					// no status is known, or when it still shows the no_track placeholder.
					if (trackTitleText == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second poll in progressUpdater; it stops by itself once
					// playback is no longer active.
					if (audioService.isPlaying()) {
						// Call this runnable again in one second. 
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek the service. The playlist is rechecked at drag time
						// because the listener outlives this call.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				}
				);

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setStatusText(
					getString(R.string.no_track));

			resetBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent is sent, so the
	 * service finds it when the intent arrives.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.Evnotro.Dj2020.Audio618976.PlaylistManager.action.SAVE",
				null,
				this,
				Audio618976_PlaylistManager.class);
		saveIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME",
				"Audio618976_playlist.json");
		Audio618976_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean playerIsActive) {
		// Exactly one of play and pause is visible. Pause shows only when the player is active on
		// this screen's playlist.
		boolean showPause = playerIsActive && isCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is showing and only switches to the accent tint. Every other
	 * mode restores the plain shuffle icon with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(defaultIconColor,
							PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					return;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(defaultIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK has its own drawable. OFF and ALL_TRACKS share the plain repeat drawable, and
	 * ALL_TRACKS is told apart by ending with the accent tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)
				findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							defaultIconColor, PorterDuff.Mode.SRC_IN);
					return;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					return;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					return;

				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace the visible text instead of
	 * queuing separate toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setStatusText(String status) {
		// The text is stored even when the view is missing, so onSaveInstanceState can still save
		// it.
		statusText = status;

		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(status);
		}
	}

	private void resetBlink() {
		// Only acts when the time view has been found; after stopping the blink it leaves the time
		// visible.
		if (blinkHelper != null && currentTimeText != null) {
			blinkHelper.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file that exists at the
	 * service's cache path.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * With real stream info, the song title follows the track title after two line breaks, and the
	 * stream statistics become one multi-line block. A streamStatus of 0 reads as offline.
	 * StreamInfo.empty() is compared by identity and gets the plain title and no statistics.
	 * Artist, album and year are always blanked here.
	 */
	private void setTrackInfo(AudioItem trackItem, StreamInfo streamInfo) {
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title + newLine + newLine + streamInfo.getSongTitle();
			}
			else {
				trackInfoTitle = trackItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(streamInfo.streamStatus != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newLine)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners),
							Integer.valueOf(streamInfo.uniqueListeners)))
					.append(newLine)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners)))
					.append(newLine)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners)))
					.append(newLine)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(streamInfo.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	private void resetSeekBar() {
		// Used when playback stops; it also resets the elapsed time to 0:00.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's old playlist differs from the local one but matches the new one, the
		// new list's current index is recomputed to keep the service's track. The service's player
		// state is then copied. If the old list differs and does not match, the method returns and
		// the service keeps its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					int position = oldPlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first as an item and
					// then by URI. For example, a track at index 3 before and index 5 after gets
					// index 5.
					if (position == -1 ||
							!AudioItem.areSame(
									oldPlaylist.getItem(position),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							position = newPlaylist.indexOf(audioItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Registered in onStart for the ringtone service's result and error actions, and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.Evnotro.Dj2020.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the local playlist and sync it
	 * into the service. NOT_LOADED falls back to expanding from resources. An ERROR with
	 * ERROR_EXPANDING hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is reassigned, so it compares the service's list with
				// the outgoing local list.
				boolean passToService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				// Modes are read before the reassignment as well, so any fallback inside
				// getRepeatMode sees the outgoing playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio618976_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded playlist is saved again straight away, with the current modes it
					// was just given.
					savePlaylist();

					if (passToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();
					
					if (audioService != null && isCurrentPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
				return;
			}
			if ("com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Unlike LOADED, this branch does not save the list itself (the expand request asked
			// the manager to) and does not refresh the controls. It always hides the spinner, even
			// when no playlist came back.
			if ("com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean passToService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio618976_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (passToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
				return;
			}
			// PLAYLIST_SAVED needs no action; only ERROR goes on to read its status.
			if (!"com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.Evnotro.Dj2020.Audio618976.PlaylistManager.broadcast.ERROR".equals(action)) {
				String reasonString = intent.getStringExtra(
						"com.Evnotro.Dj2020.PlaylistManager.extra.STATUS");
				if (reasonString != null) {
					PlaylistStatus errorStatus =
							PlaylistStatus.valueOf(reasonString);
					switch (errorStatus) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Mirrors player broadcasts into the controls, but only while the service plays this screen's
	 * playlist; broadcasts for other lists are ignored entirely.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylist()) {
				return;
			}

			if ("com.Evnotro.Dj2020.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
						"com.Evnotro.Dj2020.extra.STATE");
				intent.getIntExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; a missing or unknown name
				// makes valueOf throw.
				switch (AudioService.PlayerState.valueOf(stateString)) {
					// Preparing already shows the pause button and resets the time, so the
					// controls react before audio starts.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();

						// On stop, a real title is blanked, while the no_track placeholder is
						// kept.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;

					case Playing:
						// A full refresh restarts the position poll and reloads the duration for
						// the track that just started.
						updatePlayerControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}

				// Redraws every row after any state change, so per-row play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra(
							"com.Evnotro.Dj2020.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(
							TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.Evnotro.Dj2020.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// A non-empty text is still blanked while the service is stopped and the
					// status is not the placeholder. An empty or missing text becomes no_track.
					if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setStatusText(nowPlayingText);
				return;
			}
			// TRACK_CHANGED needs no action; an ERROR with a message replaces the status text.
			if (!"com.Evnotro.Dj2020.broadcast.TRACK_CHANGED".equals(action) &&
					"com.Evnotro.Dj2020.broadcast.ERROR".equals(action)) {
				final String errorMessage =
						intent.getStringExtra("com.Evnotro.Dj2020.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}

	}

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback state on a
	 * background thread. If anything changed, onPostExecute redraws the list on the UI thread.
	 * onStop cancels it, and the loops check isCancelled between items.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be assigned before execute; doInBackground dereferences it without a check.
		 */
		Audio618976 activity;

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean haveChanges = false;
			if (playlist != null && activity.audioCacheService != null) {
				// keepCachedFiles decides whether a cached flag may stay set; startDownloads lets
				// QUEUED entries be queued again.
				boolean keepCachedFiles = CachePreferences.isCacheEnabled();
				boolean startDownloads = CachePreferences.isQueueEnabled();
				if (activity.audioService != null) {
					boolean playlistIsCurrent =
							activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, an AudioItem.empty() placeholder stands
					// in for the current item.
					AudioItem currentItem = playlistIsCurrent ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					haveChanges = false;
					for (int p = 0; p < count && !isCancelled(); p++) {
						AudioItem audioItem = activity.playlist.getItem(p);
						if (audioItem != null) {
							String fileUrl = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.containsEntry(fileUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);
								// A cached flag is cleared when caching is off or the file is
								// gone. A DOWNLOADED entry without the flag is flagged if its file
								// is kept, and reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!(keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setEntryFlag(fileUrl, false);
										haveChanges = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setEntryFlag(fileUrl, true);
									}
									else {
										activity.audioCacheService.setState(fileUrl,
												CacheItem.CacheState.NONE);
									}
									haveChanges = true;
								}

								CacheItem.CacheState cacheItemState = cacheItem.state;
								if (startDownloads &&
										cacheItemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
										cacheItemState == CacheItem.CacheState.STREAMING) &&
										(!playlistIsCurrent || !isCurrentItem)) {
									activity.audioCacheService.setState(fileUrl,
											CacheItem.CacheState.STOPPED);
									haveChanges = true;
								}
							}
							// The current item mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. In any other state the item is skipped
							// without counting as a change.
							if (playlistIsCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(fileUrl,
												CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(fileUrl,
												CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(fileUrl,
											CacheItem.CacheState.PAUSED);
								}
								haveChanges = true;
							}
						}
					}
				}
				else {
					// Without a player service, only the cached flags are reconciled. Kept files
					// that are present are skipped, and DOWNLOADED entries are flagged or reset as
					// above.
					int count = activity.playlist.size();
					haveChanges = false;
					for (int p = 0; p < count && !isCancelled(); p++) {
						AudioItem audioItem = activity.playlist.getItem(p);
						if (audioItem != null) {
							String fileUrl = audioItem.uri;
							if (activity.audioCacheService.containsEntry(fileUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);
								if (cacheItem.cached) {
									if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setEntryFlag(fileUrl, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setEntryFlag(fileUrl, true);
									}
									else {
										activity.audioCacheService.setState(fileUrl,
												CacheItem.CacheState.NONE);
									}
								}
								haveChanges = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// False when there was no playlist, no cache service, or nothing changed, so
			// onPostExecute leaves the list alone.
			return haveChanges;
		}

		@Override
		protected final void onCancelled() {
		}

	}

}
