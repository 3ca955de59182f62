/*
 * Runs a screen that lists one playlist's tracks, plays them through a bound playback service and
 * keeps their download state through a bound cache service. The list is built at once from
 * resource arrays or, when expandable, loaded or expanded by a playlist manager service that
 * replies by local broadcast. onCreate builds the views and starts loading, onStart binds both
 * services and registers three receivers, and onStop undoes both. The playlist and audioService
 * fields are the shared state; isPlaylistActive, true when both hold the same list, gates the
 * controls and player broadcasts. Row long-presses offer details, system sounds, sharing and cache
 * actions.
 */
package com.Evnotro.Dj2020;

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

/**
 * Serves as the click listener for the player buttons, the row-click listener and the context-menu
 * builder of the list, so populateList passes the activity itself to PlaylistAdapter.
 */
public class Audio618962 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Shared by all instances of this class; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;
    int appNameResId;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen, null until onCreate builds it or a manager broadcast delivers it.
     * onServiceConnected may swap it for the service's own copy when the two match, so later edits
     * such as setCurrentIndex then act on the same object the service plays.
     */
    private Playlist playlist;
    private PlayerType playerType;
    /**
     * Reused by showMessage, which keeps one Toast and only changes its text, so quick repeated
     * taps on shuffle or repeat update a single message.
     */
    private Toast toast;
    private boolean cacheBound;
    /**
     * Text color for the main controls and, in updateShuffleIcon and updateRepeatIcon, for an
     * active mode; applyColors sets it, and the starting value stays only when no toolbar theme
     * attribute resolves and no swatch color arrives.
     */
    private int primaryColor;
    /**
     * Color for the shuffle and repeat indicators when their mode is off; applyColors starts it
     * equal to primaryColor and then derives it from the toolbar theme.
     */
    private int secondaryColor;
    /**
     * Background of the music controls panel, stored only when onToolbarSwatchReady receives a
     * panel color other than -1.
     */
    private int controlsColor;
    /**
     * serviceBound turns true in onServiceConnected, while bindingRequested turns true as soon as
     * bindService is called; onStart checks both so a bind already in flight is not repeated, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean bindingRequested;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When set, track 0 starts once both the service and the playlist are ready;
     * onServiceConnected and populateList clear it after acting, and autoPlayTrack takes
     * precedence over it.
     */
    private boolean autoPlayPending;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * titleView and seekBar are dropped in onStop, and titleView also in playTrack, so
     * setTrackTitle and updateControls look them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped by each blinker tick; while it is false the tick hides the time, while it is true
     * the tick shows it.
     */
    private boolean blinkVisible;
    /**
     * Flashes currentTimeView while the service is paused on this list; stopBlinking halts it and
     * leaves the time visible.
     */
    private BlinkHelper blinker;
    /**
     * Created with the no-argument constructor, so it posts to the thread that constructed the
     * activity, the main thread; the track-info callbacks use it to touch dialogs and toasts.
     */
    private final Handler handler;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * its field is null, and onStop unregisters and nulls it, which keeps registrations paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop; its row loop checks isCancelled between rows.
     */
    private CacheSyncTask cacheTask;
    /**
     * The toolbar refresh item, or null before the menu is built or when the menu removed it
     * because needsRefresh was false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to spin the refresh item that came before the item existed;
     * onCreateOptionsMenu honors it, and it is kept in the saved state across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; on a fresh start onCreate sets it from
     * playlistExpandable.
     */
    private boolean needsRefresh;
    /**
     * The last text given to setTrackTitle, stored even when no title view exists; updateControls
     * and the receiver compare it with the no-track string, and onCreate restores it into the
     * title.
     */
    private String statusText;
    private int displayRotation;
    /**
     * True when the track arrays describe a list that the manager must load or expand, as
     * Playlist.isExpandable decides; it selects the load path in onCreate, file saving in onStop
     * and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Index requested by the AutoPlayTrack intent extra, or -1 for none; it is consumed once, by
     * onServiceConnected or populateList, whichever finds both the list and the service first.
     */
    private int autoPlayTrack;
    private boolean retainingConfig;
    /**
     * The request code of a system-sound request in progress, 1 for ringtone, 2 for notification
     * and 3 for alarm, or -1 when none is pending; pendingPermissionPosition holds its row.
     * Neither is in the saved state.
     */
    private int pendingPermRequest;
    private int pendingPermissionPosition;
    /**
     * True while the track-info dialog is open; it is saved across recreation and makes onCreate
     * ask the manager for a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text for the track-info dialog sections; onPrepareDialog hides any section whose value is
     * null or empty. trackShoutcast holds the multi-line stream status that showTrackInfo builds.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
     * reapplied by onPrepareDialog; 0 opens at the top.
     */
    int trackInfoScrollY;
    private CacheStatusNotifier cacheStatusNotifier;
    /**
     * The item whose details are being looked up while the progress dialog is up; it is saved so a
     * recreated progress dialog can restart the lookup, and cleared once a result, error or cancel
     * arrives.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or in onDestroy,
     * and nulled by each callback.
     */
    ArtworkTask infoTask;
    /**
     * Address of the last stream whose details came back failed or empty; isNewUrl compares
     * against it. It is volatile because the error callback writes it before posting anything to
     * handler, while the main thread reads it.
     */
    volatile String lastBadUrl;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Refreshes the seek bar and time about once a second while the service is playing, and stops
     * rescheduling itself as soon as playback stops or the seek bar or service reference is gone.
     */
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels and creates the service connections, blinker and progress updater once
     * per instance, so the very same connection objects reach bindService and later unbindService.
     */
    public Audio618962() {
        this.appNameResId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindingRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.autoPlayPending = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.pendingPermRequest = -1;
        this.pendingPermissionPosition = -1;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service; get() may yield null, which is
                // why each use below is guarded.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Runs before the lists are reconciled below, so the controls show the state as
                // isPlaylistActive judges it at this moment.
                updateControls();
                if (audioService != null) {
                    // If the service is paused on this same list, the time display starts blinking
                    // again after a reconnect.
                    if (isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A non-empty service list that matches this one is adopted, so the
                        // adapter shows the service's current track and state; an empty or missing
                        // service list is replaced by this one. A non-empty list that does not
                        // match is left untouched.
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        }
                        // An explicit track from the intent wins over autoPlayPending; both are
                        // cleared so auto-play happens once per request.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
                // The icons are redrawn from the modes getShuffleMode and getRepeatMode resolve,
                // which read the stored preferences first.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.loadMergeAndDelete("Audio618962_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // With the flag cleared, the next onStart binds the cache service again.
                cacheBound = false;
                // cacheStatusNotifier is dropped along with the cache connection.
                cacheStatusNotifier = null;
            }
        };
        // Each tick toggles the current time's visibility: starting from false, the first tick
        // hides it, the second shows it, and so on, which gives the blink while paused.
        this.blinker = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar == null) {
                    return;
                }
                // getCurrentPosition returns -1 when no position is known; the bar then receives
                // -1, which ProgressBar clamps to its minimum, and the text reads 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Rescheduling only while playing ends the loop on pause or stop; updateControls
                // and the Playing broadcast start it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        };
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker, with the "material" key, whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618962_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views before reading saved state, because restoring statusText writes into the
     * title view, then chooses how the playlist is obtained and records colors and rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same manager registers the receivers in onStart and unregisters them in onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio618962_activity_title);
        // The control bar is a ViewStub inflated here, before the buttons below are looked up;
        // NO_ID lets the inflated root keep the id from its own layout rather than one set here.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control is optional; a layout lacking one simply gets no listener for it.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not alter its own size, so adapter updates
        // can skip a full layout pass.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means unset; the app name's id is fetched once and used in share texts.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        // Marks a track-info lookup that was running when the previous instance saved its state;
        // it forces a max age of 0 below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown straight away, before any service is connected.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
        } else {
            gettingTrackInfo = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Absent extras give -1, meaning no track is started automatically.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is off for each new instance.
        this.autoPlayPending = false;
        // While the manager is busy loading or expanding, no new request is made here.
        if (!Audio618962_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio618962_track_types, R.array.Audio618962_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // The max age passed to the manager is 86400000 ms, which is 24 hours, or 0 while
                // the info dialog is shown or a lookup was pending.
                long maxAgeMillisecs = 86400000;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                // The manager's replies are handled by PlaylistManagerReceiver, which onStart
                // registers; a not-loaded reply leads to requestPlaylistExpand.
                Intent intent = new Intent("com.Evnotro.Dj2020.Audio618962.PlaylistManager.action.LOAD", null, this, Audio618962_PlaylistManager.class);
                intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", "Audio618962_playlist.json");
                intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(intent);
            } else {
                // A non-expandable list is built directly from the four track arrays with the
                // resolved shuffle and repeat modes and shown at once; its path is the same one
                // requestPlaylistExpand uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio618962/playlist_1065934_245788_618962";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio618962_track_files, R.array.Audio618962_track_titles, R.array.Audio618962_track_descriptions, R.array.Audio618962_track_types);
                tracksBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                populateList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the saved values already
            // hold.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio618962_track_types, R.array.Audio618962_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            // An expansion already under way shows the spinning refresh item, or marks it pending
            // until the menu exists.
            if (Audio618962_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyColors to derive colors from the toolbar theme; onToolbarSwatchReady may
        // call it again with real colors.
        applyColors(-1);
    }

    /**
     * Computes primaryColor and secondaryColor and tints the controls. A toolbarColor of -1 takes
     * the primary color from the toolbar theme's primary text color; any other value is used as
     * is. secondaryColor starts as a copy of primaryColor and is then derived from the theme with
     * primaryColor as input. Main buttons and texts get primaryColor; the shuffle and repeat
     * indicators get secondaryColor.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            this.primaryColor = toolbarColor;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), this.primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int panelColor, int toolbarColor) {
        // -1 means no panel color was found, so the panel keeps its background; the toolbar color
        // is passed on even when it is -1, which applyColors reads as a request to use the theme.
        if (panelColor != -1) {
            this.controlsColor = panelColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }
        applyColors(toolbarColor);
    }

    /**
     * Builds the analytics event name: "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the receivers on each start, all undone in onStop;
     * updateControls runs at the end so the controls show current state before the connection
     * callback refreshes them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read at each start, so a change made while the screen was hidden takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingRequested) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind twice.
            this.bindingRequested = true;
            Intent playerIntent = new Intent("com.Evnotro.Dj2020.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.sample.dj.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        if (this.audioServiceReceiver == null) {
            // Player broadcasts for AudioServiceReceiver, which ignores them unless this list is
            // the one the service plays.
            intentFilter = new IntentFilter("com.Evnotro.Dj2020.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Evnotro.Dj2020.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Evnotro.Dj2020.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Evnotro.Dj2020.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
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
        // Saves the list scroll position and current track each time the screen goes to the
        // background.
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only expandable lists are written to the json file; a list built from resource arrays is
        // rebuilt in every onCreate, so it needs no file.
        if (this.playlistExpandable && !Audio618962_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // Cancelled with interruption allowed; the task checks isCancelled between rows and skips
        // its redraw once cancelled.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A pending or completed bind is undone. Both flags are reset so the next onStart binds
        // again.
        if (this.serviceBound || this.bindingRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these forces fresh lookups in the next updateControls and setTrackTitle, and
        // makes progressUpdater stop at its seekBar check.
        this.titleView = null;
        this.seekBar = null;
        // No receiver is left to report the end of an expansion, so the spinner is collapsed here.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops any running detail lookup; onSaveInstanceState runs before onDestroy, so a saved
        // bundle still carries pendingItem for the next instance.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system keeps data across a configuration change; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a lookup is running, so the restoring onCreate reads
        // null otherwise.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it shows; otherwise no
        // offset is written and the next instance reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to rebuild and then save the list: it receives a playlist holding only the
     * path, modes and activity class, with no tracks added, plus the resource ids of the four
     * track arrays. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.Evnotro.Dj2020.Audio618962.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618962_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio618962/playlist_1065934_245788_618962";
        playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio618962_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618962_track_files);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618962_track_titles);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618962_track_descriptions);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618962_track_types);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", "Audio618962_playlist.json");
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call and swapping
     * its playlist on later ones, then restores the scroll position and serves any pending
     * auto-play request.
     */
    private void populateList() {
        if (this.recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio618962);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null) {
            // Without a connected service the auto-play request is kept, and onServiceConnected
            // serves it instead.
            if (this.audioService != null) {
                // The requested track starts when the service is stopped, or paused on a different
                // list; if it is playing, or paused on this list, nothing starts yet the request
                // is still consumed. Example: autoPlayTrack 3 with the service paused on this list
                // leaves playback alone and resets autoPlayTrack to -1.
                if (this.autoPlayTrack >= 0) {
                    boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrack(this.autoPlayTrack);
                    } else if (this.audioService.isPaused() && !playlistsMatch) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        playTrack(0);
                    } else if (this.audioService.isPaused() && !playlistsMatch) {
                        playTrack(0);
                    }
                } else {
                    // No request is pending, and autoPlayPending is already false here.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, for example -1, which RecyclerView uses as NO_POSITION.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a track: moves the local cursor, hands this list to the service and sends its play
     * action with the track index. startService keeps the service running apart from the binding;
     * when not bound yet, the same intent is used to bind, and the connection callback then
     * refreshes the controls.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The cursor moves even when no service is connected.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Nothing is sent when the adapter has no item at this position or no service is
        // connected.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Forces setTrackTitle to look the title view up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindingRequested = true;
                bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name, so any code opening that name
     * shares them; the list index uses the activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.Evnotro.Dj2020.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the icon and stores the
     * mode; commit writes synchronously, so the next getRepeatMode sees it. A null or empty
     * message shows no toast, as for menu choices.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageString != null && messageString.length() > 0) {
            showMessage(messageString);
        }
    }

    /**
     * Shuffles the local list first. The service's list is shuffled as well only when there is no
     * local list or hasSameOrder reports that its order differs from the freshly shuffled local
     * one. The mode is then stored like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageString) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageString != null && messageString.length() > 0) {
            showMessage(messageString);
        }
    }

    /**
     * Resolves the repeat mode from the stored preference, then the local list, then the service,
     * then OFF. getSavedRepeatMode returns null only when no preferences object is available, so
     * the later sources are used only then.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same order of sources as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF; a stored name that is not a constant of the enum makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to the
     * top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so
            // restoreListPosition scrolls to the top.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the toolbar menu: share is pinned as an icon when shareMenuEnabled, refresh stays
     * only when needsRefresh, and a spin requested before the menu existed starts now that
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share action shows in the toolbar at all times.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the resolved modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem;
                int i = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    i = R.id.shuffle_mode_off;
                }
                subItem = shuffleMenu.findItem(i);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem subItem;
                int i = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = repeatMenu.findItem(i);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets populateList restore it when the expanded
                // list arrives.
                saveListPosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are applied only when a list exists; otherwise handled stays
                // false and the base class receives the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // Share text, in order of preference: the service's now-playing text wrapped as
                // listening-to unless it equals the no-track string, plus the address of a URL
                // item; else a label built from the local current item; else the app name.
                // Example: now playing Song A on a URL item gives the listening-to text for Song
                // A, a space, then the item address.
                String trackString = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            trackString = getString(R.string.listening_to, new Object[]{nowPlaying});
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (trackString.length() > 0) {
                            trackString = trackString + " ";
                        }
                        trackString = trackString + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    trackString = buildTrackLabel(this.playlist.getCurrentItem());
                }
                // If no text was built, the app name from appNameResId is shared instead.
                if (trackString.length() == 0) {
                    trackString = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", trackString);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and plays a list that matches the local one;
     * controls, seek drags and player broadcasts depend on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back: a long-press on row 5 adds the ringtone entry as group 1,
     * id 5. The ringtone entry needs a phone device; a missing item at a valid index gets a
     * generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int contextChildPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(contextChildPosition)) {
            AudioItem item = this.playlist.getItem(contextChildPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, contextChildPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && isPhoneDevice()) {
                contextMenu.add(1, contextChildPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, contextChildPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, contextChildPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, contextChildPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 is not a row, so the base class handles it.
        int menuPosition = item.getItemId();
        if (menuPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int menuAction = item.getGroupId();
        // The info entry stores the item and opens the progress dialog; showDialog then runs
        // onPrepareDialog for dialog 3, which starts the lookup.
        if (menuAction == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(menuPosition);
                if (infoItem != null) {
                    this.pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (menuAction) {
            // System-sound requests first need the right to write system settings, then storage
            // permission; the group number doubles as the permission request code.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, menuPosition);
                    } else {
                        requestSettingsPermission(1, menuPosition);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, menuPosition);
                    } else {
                        requestSettingsPermission(2, menuPosition);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, menuPosition);
                    } else {
                        requestSettingsPermission(3, menuPosition);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    // Shares the row's label, falling back to the app name; a missing item or list
                    // shows an error toast instead.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem contextItem = this.playlist.getItem(menuPosition);
                        if (contextItem != null) {
                            String shareString = buildTrackLabel(contextItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-then-play for a downloadable, non-live row: the play intent for
            // AudioService, with track index, playlist id, manager prefix, optional title and a
            // pending load intent, is wrapped in a PendingIntent and handed to the cache service,
            // directly when bound or through a DOWNLOAD intent with AUTOPLAY true otherwise.
            case 11:
                if (this.playlist != null) {
                    AudioItem playItem = this.playlist.getItem(menuPosition);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = playItem.title;
                        Intent serviceIntent = new Intent("com.Evnotro.Dj2020.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", menuPosition);
                        serviceIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_MANAGER_PREFIX", Audio618962_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.Evnotro.Dj2020.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio618962_PlaylistManager.createLoadIntent(this, "Audio618962_playlist.json");
                        serviceIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent notifyIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (notifyIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(playItem.uri, false, true, notifyIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.sample.dj.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY_INTENT", notifyIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download with no auto-play; live streams and non-downloadable rows are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem2 = this.playlist.getItem(menuPosition);
                    if (selectedItem2 != null && selectedItem2.isDownloadable() && !selectedItem2.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(selectedItem2.uri);
                        } else {
                            Intent queueIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.sample.dj.extra.FROM_URI", selectedItem2.uri);
                            queueIntent.putExtra("com.sample.dj.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13:
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    AudioItem selectedItem3 = this.playlist.getItem(menuPosition);
                    if (selectedItem3 != null) {
                        this.audioCacheService.cancelDownload(selectedItem3.uri);
                    }
                }
                break;
            // Both of these groups start the row just as a tap does.
            case 14:
                playTrack(menuPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(menuPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and rewind act on the player only when the row is the current track of
            // the list the service plays.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            // Rewinds the row: for the playing track the player seeks to 0 and its stored position
            // is reset; for any other row only the stored position is reset, which needs the cache
            // service. The rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshAdapter = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemKey(menuPosition), 0);
                        }
                        refreshAdapter = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getItemKey(menuPosition), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service when available or a DELETE
            // intent otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(menuPosition);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCacheFile(selectedItem.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.sample.dj.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.sample.dj.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group reports true even when its checks let nothing happen.
        return true;
    }

    /**
     * The second argument is the row position from the context menu. It is kept in pendingPermissionPosition
     * and later passed to setAsSound as the item position. Both pending fields are set before any
     * prompt so the dialog, permission and settings callbacks can resume or clear the request.
     */
    private void requestStoragePermission(int requestCode, int itemPosition) {
        this.pendingPermRequest = requestCode;
        this.pendingPermissionPosition = itemPosition;
        // When storage permission is missing, either a rationale dialog runs first or the system
        // prompt opens directly; in both cases the work continues in onRequestPermissionsResult,
        // and the pending fields carry the row there.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermissionPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermRequest still equals requestCode here, so the system
                                // prompt reports back under the same code.
                                ActivityCompat.requestPermissions(Audio618962.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
                                return;
                            default:
                                pendingPermRequest = -1;
                                pendingPermissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Permission already granted: act at once and clear the pending request.
        switch (requestCode) {
            case 1:
                setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1, 2 and 3 finish a system-sound request using the stored row; an empty grant
     * array, as after an interrupted prompt, counts as a denial. Any other code goes to the base
     * class. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
                if (granted) {
                    setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
                if (granted) {
                    setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
                if (granted) {
                    setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Explains the need to write system settings and, on OK, opens the system screen that grants
     * it for this app's package under request code 50, which onActivityResult handles; any other
     * answer clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int itemPosition) {
        this.pendingPermRequest = requestCode;
        this.pendingPermissionPosition = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPermissionPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.Evnotro.Dj2020"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        pendingPermRequest = -1;
                        pendingPermissionPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so it reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Fills the info dialog from a stream lookup and shows it. The lookup state is cleared at
     * once, before posting, so a cancel of the progress dialog arriving in between finds no task
     * to cancel; the UI work runs on handler's thread.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            final StreamInfo streamInfo = info;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // A null or empty result shows only the item's title and description.
                    // Otherwise the song title follows after a blank line, and trackShoutcast gets
                    // five lines: online or offline, where a nonzero streamStatus means online,
                    // then current and unique listeners, peak, maximum and bitrate.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    } else {
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        trackShoutcast = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    }
                    // Streams carry no artist, album or year here, so those sections stay hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    // A fresh result opens scrolled to the top; showDialog then runs
                    // onPrepareDialog, which reads these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null address that differs from the last stream whose details could not
     * be fetched.
     */
    private boolean isNewUrl(String url) {
        if (url == null || url.equals(this.lastBadUrl)) {
            return false;
        }
        return true;
    }

    /** Clears the pending track-info fetch, as showTrackInfo does first. */
    void clearPendingTrackInfo() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /** The track-info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Creates the two managed dialogs: 2 shows track details from an inflated view kept in
     * trackInfoView, and 3 is an indeterminate progress dialog for the lookup. Managed dialogs are
     * created once per id until removeDialog, so their content is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both mark the dialog closed, so onSaveInstanceState records it as
                // not showing.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back-cancelling the progress dialog cancels the lookup; once the task has
                // finished and nulled infoTask, the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the track fields, or starts the lookup for dialog 3; it runs each time
     * either dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the no-title text.
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackTitle);
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View rule = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, here artist, hides its heading, rule and text together
                // when its value is null or empty, and shows all three with the value otherwise;
                // album, year, stream status and description follow the same pattern.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                rule = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                rule = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                rule = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll is posted so it runs after the dialog is laid out,
                        // since before layout the scroll view has no content height to scroll
                        // into. It is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
            }
        } else if (id == 3) {
            // A live stream is looked up by address, an asset through its file descriptor and
            // anything else as a file; each path ends in showTrackInfo, the file callback's
            // dialog, or an error toast that closes the progress dialog.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Stream details are fetched only for an address other than lastBadUrl, which
                    // is set only after a failed fetch, so a stream shown with its details is
                    // fetched again next time, and one whose fetch failed opens with an empty
                    // StreamInfo (title and description only).
                    if (isNewUrl(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        // The error path records the address so the next request skips the lookup,
                        // then closes the progress dialog and shows a toast on handler's thread.
                        InfoCallback streamCallback = new InfoCallback() {
                            @Override
                            public void onError() {
                                infoTask = null;
                                pendingItem = null;
                                lastBadUrl = audioItem.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio618962.this, R.string.stream_info_failed, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResult(Object result) {
                                StreamInfo info = (StreamInfo) result;
                                // An empty result is also remembered as a failure, yet still shown
                                // with title and description.
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadUrl = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // The file callback copies title, artist, album and year from the metadata; a null
                // result reports failure as an error does. Both paths clear the lookup state first
                // and do their UI work on handler's thread.
                InfoCallback fileCallback = new InfoCallback() {
                    @Override
                    public void onResult(Object result) {
                        final TrackInfo metadata = (TrackInfo) result;
                        infoTask = null;
                        pendingItem = null;
                        if (handler == null) {
                            return;
                        }
                        if (metadata == null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio618962.this, getString(R.string.file_info_failed, new Object[]{audioItem.title}), Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                trackTitle = metadata.title;
                                trackArtist = metadata.artist;
                                trackAlbum = metadata.album;
                                trackYear = metadata.year;
                                trackShoutcast = "";
                                trackDescription = audioItem.description;
                                removeDialog(3);
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio618962.this, getString(R.string.file_info_failed, new Object[]{audioItem.title}), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // Assets are read through an AssetFileDescriptor rather than a path; if openFd
                // throws, for a missing asset for example, the catch path shows the same failure
                // toast.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                    this.infoTask = assetInfoTask;
                    try {
                        String filename = audioItem.uri;
                        // Assets are opened relative to the playlist folder when it is set, e.g.
                        // folder "music" and address "a.mp3" open "music/a.mp3". With a null or
                        // empty folder the address is used alone.
                        // A lookup restored after a turn can start before the list is back;
                        // its folder is its id.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio618962/playlist_1065934_245788_618962";
                        if (!(folder == null || "".equals(folder))) {
                            filename = folder + "/" + filename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio618962.this, getString(R.string.file_info_failed, new Object[]{audioItem.title}), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are passed to the file task by address.
                FileInfoTask fileInfoTask = new FileInfoTask(fileCallback);
                this.infoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item is pending, so the progress dialog is closed; the removal is posted to run
            // after this prepare step returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen; the result code is ignored and the
     * grant is checked again. If granted and a request is pending, it goes on to the storage step;
     * otherwise the request is dropped. After a recreation both pending fields are -1, so nothing
     * resumes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermRequest == -1 || this.pendingPermissionPosition == -1)) {
                    requestStoragePermission(this.pendingPermRequest, this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermRequest = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Treated as a phone when the telephony service is missing or reports any phone type other
        // than none.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid row, not a live stream,
     * and for ringtones a phone device; the first failed check shows its toast. When all pass,
     * SetRingtoneService gets the item, the list's folder and the sound type. Example: on a device
     * reporting no phone type, a notification sound goes through but a ringtone request shows the
     * unable-to-set-ringtone message.
     */
    private void setAsSound(int itemPosition, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem selectedItem = null;
            if (this.playlist.isValidIndex(itemPosition)) {
                selectedItem = this.playlist.getItem(itemPosition);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                } else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for toasts; callers here pass only the three RingtoneManager types, and
     * any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share label, always wrapped in the listening-to string. A titled item gets the
     * present fields among album, artist and year in brackets, comma-separated and in that order,
     * plus a space and the address for URL items. Examples: title Song, album Live, artist Band
     * gives Song (Live, Band); title Song with only an artist gives Song (Band). An untitled item
     * uses its address alone, and a null item inserts an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String address = audioItem.uri;
                if (address != null && address.length() > 0) {
                    result = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                result = title;
                if (audioItem.isUrl()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * Handles the player bar. Play hands this list to the service and plays its current index, or
     * 0 without a list. Previous and next go through the service when it plays this list,
     * otherwise they move the local cursor and redraw the rows. The shuffle indicator toggles; the
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
     * step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The refresh item's action view is expanded as the spinner; if the item is not known yet,
     * startProgressPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressPending = false;
            return;
        }
        this.startProgressPending = true;
    }

    private void stopRefreshAnimation() {
        // Collapses the spinner if the item exists and drops any pending request.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Syncs the player bar with the service, looking the seek bar up again on each call. With no
     * service or another list playing, everything resets to zero and the no-track text, blinking
     * stops and the rows redraw. Otherwise the bar is enabled and, for a loaded track, its max set
     * to the duration and both times filled, with -1 shown as 0:00; playing schedules
     * progressUpdater one second ahead.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The now-playing text is applied only when no title view is cached, no status is
                // known or the status is the no-track text, so a title set by a broadcast is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                position = this.audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormatter.format(position));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // User drags show the new time at once and seek the player only when it plays this
            // list; changes made in code, where fromUser is false, are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            setPlayButtonsVisible(this.audioService.isPlaying());
        }
    }

    /**
     * The list is placed in the manager's static slot before the SAVE request is sent; a
     * PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Evnotro.Dj2020.Audio618962.PlaylistManager.action.SAVE", null, this, Audio618962_PlaylistManager.class);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", "Audio618962_playlist.json");
        Audio618962_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and this list is the
     * active one, play otherwise. Both buttons are looked up lazily and cached.
     */
    private void setPlayButtonsVisible(boolean playing) {
        boolean playerActive = false;
        if (playing && isPlaylistActive()) {
            playerActive = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playerActive) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playerActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable tinted with primaryColor; sequential and any other
     * mode use the plain shuffle icon with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Repeat one swaps in the repeat-one drawable; one and all end tinted with primaryColor, while
     * off and any other mode use the plain icon with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created on first use with empty text.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached; when a view is missing the call changes
     * nothing.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view check, so it stays current and saved even without a
     * title view.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Blinking may stop with the time hidden, so it is forced visible.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache path for it
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping its current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; if the service has no list, it simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list equals the old local one, the new list's cursor is left as
                // it is. Otherwise the new list is handed over only if it matches the service
                // list: the index is the service's current index when that still names the playing
                // item, else the playing item's position in the new list, found by item then by
                // address. Example: service index -1 with item X playing, and X at 6 in the new
                // list, gives index 6.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state before it is handed over.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles the cache entry of each row with the files on disk and, when the service is
     * connected, with what it plays; it returns whether anything changed so onPostExecute can
     * redraw the rows. Cancelling stops the row loop early and suppresses the redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            // Needs both a list and a bound cache service; otherwise nothing is checked and false
            // is returned.
            if (currentPlaylist != null && audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isQueueEnabled();
                if (audioService != null) {
                    boolean playlistActive = playlist.matches(audioService.getPlaylist());
                    // When this list is not playing, each row is compared with AudioItem.empty()
                    // rather than the service's current item.
                    AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String address = listItem.uri;
                            boolean isCurrent = listItem.isSameTrack(currentItem);
                            if (audioCacheService.containsEntry(address)) {
                                CacheItem cacheItem = audioCacheService.getItem(address);
                                // A cached entry whose file is gone, or with caching off, loses
                                // its cached flag; a DOWNLOADED entry becomes cached when its file
                                // exists and caching is on, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setEntryFlag(address, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setEntryFlag(address, true);
                                    } else {
                                        audioCacheService.setState(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED rows are queued again when
                                // downloadable and not live; PLAYING or STREAMING marks left on
                                // rows that are not the current one of the playing list become
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(listItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    audioCacheService.setState(address, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and no change in any other player state.
                            if (playlistActive && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(address, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(address, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setState(address, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String address = listItem.uri;
                            if (audioCacheService.containsEntry(address)) {
                                CacheItem cacheItem = audioCacheService.getItem(address);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setEntryFlag(address, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setEntryFlag(address, true);
                                    } else {
                                        audioCacheService.setState(address, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager replies. LOADED and EXPANDED adopt the manager's current list, reapply the
     * saved modes, sync it to the service and redraw; LOADED also writes the list back to file.
     * NOT_LOADED asks for an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the list goes to the service only when it
                // is connected and holds no list or one matching the old local list. A null
                // service makes this false, so the later audioService calls are reached only when
                // connected.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio618962_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
                return;
            }
            if ("com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio618962_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager has no list to hand over.
                stopRefreshAnimation();
                return;
            }
            if (!"com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Evnotro.Dj2020.Audio618962.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Evnotro.Dj2020.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors player broadcasts on the controls, but only while the service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.Evnotro.Dj2020.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Evnotro.Dj2020.extra.STATE");
                intent.getIntExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                // Preparing shows pause, resets the time and takes the title from the service;
                // Stopped resets to zero and blanks the title unless it is the no-track text;
                // Playing runs updateControls, which also restarts the progress loop; Paused shows
                // play and starts blinking. The rows redraw after each state.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.Evnotro.Dj2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Evnotro.Dj2020.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track text; a real text arriving while
                // the service is stopped blanks the title when it already holds something other
                // than the no-track text. Example: stopped with title Song A, new text Song B
                // shows an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR shows its message in the title slot.
            if (!"com.Evnotro.Dj2020.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Evnotro.Dj2020.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Evnotro.Dj2020.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
