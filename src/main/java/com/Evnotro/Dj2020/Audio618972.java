/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and mirrors playback in a
 * seek bar, time labels, a title line and shuffle and repeat indicators. onCreate either builds
 * the playlist straight from resource arrays or asks the playlist manager service to load a saved
 * copy. That manager answers through local broadcasts, and PlaylistManagerReceiver installs the
 * result, passes it to the audio service and saves it. onStart binds the audio and cache services
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so service
 * callbacks and broadcasts arrive only between those two calls. Per-track context menu actions go
 * through settings and storage permission prompts, and the pending action is held in two int
 * fields until the prompt returns.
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

import com.Evnotro.Dj2020.AudioService.PlayerState;
import com.Evnotro.Dj2020.CacheItem.CacheState;
import com.Evnotro.Dj2020.Playlist.ShuffleMode;
import com.Evnotro.Dj2020.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click listener
 * and context-menu creator for PlaylistAdapter. Every piece of playback, dialog and prompt state
 * lives in the instance fields below.
 */
public class Audio618972 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuCreator {

    private static boolean sFirstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Is the parent class reachable
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of activities in the hierarchical order
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Unique title or this class instance
        return getString(R.string.Audio618972_activity_title);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain R.id.recycler, because onCreate uses it without a
        // null check. The other views looked up by id are optional.
        setContentView(R.layout.audio_main);
    }

    //consts
    //
    private static final String PLAYLIST_FILENAME = "Audio618972_playlist.json";
    /**
     * Once the cache service connects, this name is passed to loadMergeAndDelete right after the
     * service selects its own cache file name.
     */
    private static final String CACHE_FILENAME = "Audio618972_cache.dat";

    /**
     * These ids are used with the Activity's built-in dialog calls. onCreateDialog builds each
     * dialog once, and onPrepareDialog fills it before every show, including when the dialog is
     * restored after recreation.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_PROGRESS_GETTING_TRACKINFO = 3;

    // Preferences
    //
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Both keys store enum names in the file that getPrefs opens, and the read methods turn them
     * back into enums with valueOf.
     */
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    // Member vars
    //
    // app name resource id
    int appNameResId = -1;
    // content view
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;
    // playlist
    private Playlist playlist;
    /**
     * A non-null receiver field means it is registered. onStart registers it only while null, and
     * onStop unregisters it and nulls it again; the other two receiver fields follow the same
     * rule.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private boolean autoPlayPending;
    /**
     * A track index taken from the launching intent, where -1 means none. It is used up by
     * onServiceConnected or refreshPlaylistView once both a playlist and the service exist.
     * autoPlayPending asks for track 0 in the same way.
     */
    private int autoPlayTrack = -1;
    // audio service
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect.
     * bindingInProgress is true from a bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Read from PodcastPreferences in onStart, while every intent built here passes 0 as the
     * player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the list comes from the playlist manager and is saved to PLAYLIST_FILENAME in
     * onStop. It is kept in the saved instance state so a recreated activity does not have to
     * recompute it.
     */
    private boolean playlistExpandable;
    // audio cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop, so any sync runs only while the activity is started.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheStatusNotifier cacheStatusNotifier;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view was missing. It
     * survives recreation through the bundle and decides whether a service update may overwrite
     * the title.
     */
    private String statusText;
    // ringtone service
    private SetRingtoneReceiver ringtoneReceiver;
    // controls
    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily on first use. onStop clears trackTitleView and seekBar
     * so that they are fetched again, and the title rewritten, after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * A single Toast is kept and its text replaced, so a new mode message reuses the toast already
     * on screen rather than creating another one.
     */
    private Toast trackToast = null;
    // blinker
    private boolean blinkVisible = false;
    // for the context menu
    private int pendingRequestCode = -1;
    /**
     * -1 in pendingRequestCode and pendingPermissionPosition means no request is pending. When set, the
     * first holds the sound type (1-3) and the second the track index.
     */
    private int pendingPermissionPosition = -1;
    // for the track info dialog
    private View trackInfoView;
    /**
     * The scroll offset of the track info dialog's scroll view. It is captured when state is saved
     * and reapplied in onPrepareDialog, and a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog. All of them go into the saved bundle so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum;
    String trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The async lookup currently feeding the info dialog. It is cancelled in onDestroy or when the
     * progress dialog is cancelled, and cleared when its result is shown.
     */
    ArtworkTask pendingTask;
    /**
     * The track whose info is being fetched. It is stored as a parcelable, so after recreation the
     * restored progress dialog's onPrepareDialog starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Holds the last live-stream URL whose status lookup returned null, and isNewUrl compares
     * against it. It is written inside the stream info callback, and volatile makes that write
     * visible to other threads reading the field.
     */
    volatile String lastBadUrl;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is, or should be, on screen. The dialog's OK and cancel handlers
     * reset it, and it is saved so the dialog can be reopened after recreation.
     */
    boolean trackInfoShowing;
    /**
     * These toggles are checked both when the context menu is built and again when an entry is
     * handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    // local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // handler
    private final Handler handler = new Handler();
    // toolbar color
    private int toolbarColor = -0x20000001;
    // accent color
    private int accentColor = -0x20000001;
    // controls color
    private int controlsColor;
    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Audio+Video service connection
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /** Defines callbacks for service binding, passed to bindService() */
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The binder exposes the service through serviceReference, and the rest of this
            // callback checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateServiceState();

            // Set player state
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlayerState.Paused) {
                // A paused service on our playlist is shown by blinking the current time label.
                startBlink();
            }

            if (playlist != null && audioService != null) {
                // Sync player service playlist with current state
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none, and the else branch then hands
                // ours over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The audio service had a playlist set
                    if (playlist.matches(servicePlaylist)) {
                        // The audio service has the same playlist as the list manager
                        playlist = servicePlaylist;
                        // When the playlists match, the activity adopts the service's own Playlist
                        // object, so both sides share one instance from now on. The adapter is
                        // switched to it as well. When they do not match, neither side is changed.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist gets ours, so the controls and the list refer to
                    // the same tracks from the first play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play waits for this point, when both the playlist and the service exist.
                // For example, an intent with AutoPlayTrack 3 plays index 3 here. The field then
                // goes back to -1 so a later reconnect does not play the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed last so they reflect the modes after any playlist swap
            // above.
            updateIndicatorsFromState();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference, and onStop later
            // unbinds using this flag.
            serviceBound = false;
        }
    };

    /**
     * Audio+Video cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The cache service is usable only after this callback. Code elsewhere falls back to
            // service intents while cacheService is still null.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The service first selects its own cache file name, then the activity's
            // CACHE_FILENAME is passed to loadMergeAndDelete.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.loadMergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // The notifier is dropped together with the connection it belongs to.
            cacheStatusNotifier = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible. Because blinkVisible
     * starts false, the first tick hides the label. BlinkHelper decides the tick timing.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Refreshes the seek bar and the time label, then posts itself again one second later for as
     * long as the service reports playing. The loop ends when playback stops, when onStop clears
     * seekBar, or when audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        // A position of -1 means the service has none. The time label then shows
                        // 0:00, and ProgressBar clamps the -1 progress to its minimum.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable is posted on the seek bar's own queue, so it runs on the UI
                        // thread next to the view it updates.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All service and playlist manager broadcasts travel through this in-process manager, not
        // system-wide broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618972_activity_title);

        final ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
            // instead of taking a new one from the stub.
            controlView.setInflatedId(View.NO_ID);
            final View controls = controlView.inflate();
            if (controls == null) {
                // If nothing was inflated the stub is hidden. The lookups below then find no
                // buttons and skip attaching listeners.
                controlView.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            // A button is looked up only if its field is still empty, and setPlayButtonsVisible
            // uses the same lazy lookup.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name id has been read yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was on screen or a lookup was under way before recreation. In
        // that case any saved playlist is accepted regardless of age, because maxAge becomes 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pending item marks a lookup that was still running. Once the progress
            // dialog is restored, onPrepareDialog starts that lookup again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTrackTitle also sets statusText again, and that
                // decides whether updateServiceState may overwrite the title later.
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so only the refresh flags and spinner are set in the else branch.
        if (!Audio618972_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio618972_track_types, R.array.Audio618972_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than one day is reloaded unless track info is being restored
                final long maxAge = !trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second one
                // makes the receiver start an expansion from the resource arrays.
                final Intent loadIntent = new Intent("com.Evnotro.Dj2020.Audio618972.PlaylistManager.action.LOAD", null, this, Audio618972_PlaylistManager.class);
                loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable playlists are built synchronously from the four parallel resource
                // arrays and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio618972/playlist_1065934_245788_618972";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio618972_track_files,
                        R.array.Audio618972_track_titles,
                        R.array.Audio618972_track_descriptions,
                        R.array.Audio618972_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // The playlist field is still null here, so these reads use the saved preferences,
                // then the service, then the defaults.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // refreshPlaylistView also handles a pending auto-play if the service happens to
                // be connected already.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start these flags are computed here. After recreation they come from
                // the bundle, so the computation is skipped.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio618972_track_types, R.array.Audio618972_track_files);
            }
            if (Audio618972_PlaylistManager.isExpanding(this)) {
                // startRefreshProgress only records the request here, because the options menu
                // does not exist yet.
                startRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case rotation stays at -1.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take its colors from the toolbar theme, because no
        // palette swatch exists yet.
        applyThemeColors(-1);
    }

    /**
     * -1 means no swatch was given, so toolbarColor becomes the primary text color of the toolbar
     * theme when that theme attribute is set. accentColor is then the theme's secondary text
     * color, with toolbarColor as its fallback. Controls and time labels are tinted with
     * toolbarColor, while the shuffle and repeat indicators start in accentColor, their color for
     * off.
     */
    private void applyThemeColors(final int toolbarSwatchWindowBackground) {
        if (toolbarSwatchWindowBackground == -1) {
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            toolbarColor = toolbarSwatchWindowBackground;
        }
        // Without a toolbar theme the accent color equals toolbarColor, and the indicators then
        // look the same whether on or off.
        accentColor = toolbarColor;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarColor);
        }

        // These locals shadow the button fields and are looked up fresh on every call, so tinting
        // still works after the fields were cleared.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchText, final int toolbarSwatchWindowBackground) {
        // -1 means no text swatch was produced, and then the controls background is left
        // unchanged.
        if (toolbarSwatchText != -1) {
            controlsColor = toolbarSwatchText;
            final LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(controlsColor);
            }
        }

        // Only the window background swatch is passed on, and a value of -1 there falls back to
        // the theme colors.
        applyThemeColors(toolbarSwatchWindowBackground);
    }

    /**
     * Always returns "audio_event", because the lowercased "Audio" gets "_event" appended.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a preference changed elsewhere is picked up when the activity
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress keeps onStart from binding twice before the connection callback
        // arrives. onStop undoes a pending or completed bind and resets both flags.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            final Intent startIntent = new Intent("com.Evnotro.Dj2020.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts until
            // the unbindService call in onStop.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service has no in-progress flag. cacheBound turns true only in its
            // onServiceConnected callback.
            bindService(new Intent("com.sample.dj.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All five service actions share one receiver, and AudioServiceReceiver tells them
            // apart by action.
            IntentFilter intentFilter = new IntentFilter("com.Evnotro.Dj2020.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Evnotro.Dj2020.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Evnotro.Dj2020.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Evnotro.Dj2020.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the connection callback. When audioService is still null, this shows the
        // stopped state; when a reference is left from an earlier start, it shows that service's
        // state.
        updateServiceState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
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

        // Pausing saves the list scroll position and the player state, and onCreate restores the
        // scroll through refreshPlaylistView.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, because an expansion
        // started here saves itself when it completes.
        if (playlistExpandable && !Audio618972_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling with interrupt stops the loop at its next isCancelled check, and
            // onPostExecute is then skipped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is also unbound, because bindService with BIND_AUTO_CREATE
        // must be paired with unbindService. Calling unbindService on a connection that is not
        // bound throws IllegalArgumentException, so the flags gate the call.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With these cleared, progressUpdater stops rescheduling, and the next updateServiceState
        // looks them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed on stop, and an expansion still running will restart it through
        // onCreate after recreation.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before super so its callback cannot show a dialog on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is going through a configuration change, and onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running lookup is saved as its item, because the task itself cannot outlive the
        // activity.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read only while the dialog shows. Otherwise the key is left out,
        // and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The keys written here must match the reads in onCreate one for one.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty playlist with the same path, modes and activity class that
     * onCreate uses. The manager receives it through the static setCurrentPlaylist and is given
     * the resource array ids to fill it from. SAVE_AFTER_EXPANDING asks it to write the result to
     * PLAYLIST_FILENAME. The outcome arrives as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void backgroundExpandPlaylist() {
        final Intent intent = new Intent("com.Evnotro.Dj2020.Audio618972.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618972_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio618972/playlist_1065934_245788_618972";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The playlist must be published before startService, because the manager reads it from
        // the static slot once it starts handling the intent.
        Audio618972_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618972_track_files);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618972_track_titles);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618972_track_descriptions);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618972_track_types);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and context-menu
     * creator. Later calls only swap the playlist in. It then restores the saved scroll position
     * and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618972));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                    // Auto-play never interrupts a playing service, and a paused one only when it
                    // holds a different playlist. For example, with AutoPlayTrack 2 and the
                    // service paused on a matching list, nothing plays. The request is dropped
                    // anyway.
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    final boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the activity playlist's index even when the service is missing, so the list still shows
     * the selection. The item comes from the adapter, so without an adapter or service nothing is
     * played.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play command is sent as a start intent carrying the index. The service then
            // keeps running on its own and does not depend on the binding alone.
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio618972.this, audioService.getClass());
            playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the title view makes updateServiceState rewrite the title from the new
            // now-playing text, even when statusText holds something else.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                // If the service is not bound, the same play intent is used to bind, and the UI
                // refresh then waits for onServiceConnected.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateServiceState();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the shuffle and repeat modes. It is separate from
        // the per-activity file that getPreferences uses for the list position.
        return getSharedPreferences("com.Evnotro.Dj2020.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and persists the
     * enum name. commit writes synchronously, so the next getRepeatMode call already reads the new
     * value. A null or empty toast is not shown.
     */
    private void setRepeatMode(final RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFKEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on both the activity's list and the service's list. Switching to SEQUENTIAL
     * only changes the mode and does not restore any order here. Switching to SHUFFLE shuffles our
     * list, and the service's list is reshuffled only when hasSameOrder reports that its order
     * differs from ours.
     */
    private void setPlaylistMode(final ShuffleMode playlistMode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFKEY_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The saved preference comes first. A missing key already reads as OFF, so the playlist,
     * service and default fallbacks are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same order as getRepeatMode, and a missing key reads as SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = readSavedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private RepeatMode readSavedRepeatMode() {
        RepeatMode repeatMode = null;

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final String repeatModeStr = preferences.getString(PREFKEY_REPEAT_MODE, RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            // A missing key reads as OFF.
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name. A
     * missing key reads as SEQUENTIAL.
     */
    private ShuffleMode readSavedPlaylistMode() {
        ShuffleMode playlistMode = null;

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final String playlistModeStr = preferences.getString(PREFKEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            playlistMode = ShuffleMode.valueOf(playlistModeStr);
        }
        return playlistMode;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences, where a missing listIndex scrolls to the top.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts. When none is, NO_POSITION (-1) is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The player state name and current index are written next to the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is enabled it is forced onto the toolbar with a share icon; otherwise the
        // item is removed from the menu.
        if (shareActionEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. A spinner request recorded
        // before the menu existed is replayed now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, checking the shuffle and repeat sub-items from the current
     * modes. Any repeat mode other than the two named cases checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Set indicator for shuffle state
        final MenuItem plShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (plShuffleMode != null) {
            final SubMenu subMenu = plShuffleMode.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Set indicator for repeat state
        final MenuItem plRepeatMode = menu.findItem(R.id.repeat_mode);
        if (plRepeatMode != null) {
            final SubMenu subMenu = plRepeatMode.getSubMenu();
            if (subMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always shows the "no current track" toast, whatever the playlist
                // state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so the list returns to the same row after
                // the expanded playlist arrives.
                savePosition();
                backgroundExpandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes from the menu are taken only when a playlist exists. Otherwise
                // handled stays false and the item goes on to super.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle cases leave handled false, so super.onOptionsItemSelected also
                // receives the item.
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // A loaded service track takes priority. Its now-playing text is used unless it is
                // empty or equals the "no track" string, and a URL item's uri is appended after a
                // space. For example, now playing "Song" with uri U gives the listening_to text
                // for "Song" followed by " U".
                if (audioService != null && audioService.isTrackLoaded()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null) {
                        if (playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, playingTitle);
                        }
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isUrl()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded service track, the text comes from the playlist's current
                    // item, if it has one.
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    // When no text was found, the share message names the app.
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio618972.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service exists and Playlist.matches reports its playlist matching ours. It
     * does not check whether anything is actually playing.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * The group id encodes the action and the item id encodes the track position, and
     * onContextItemSelected decodes both. Invalid positions get no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // The track info entry is offered only when the row has an item. Without one,
                    // the header falls back to a generic title.
                    contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only when isPhoneIdle returns true.
                if (ringtoneMenuEnabled && isPhoneIdle()) {
                    contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track position placed there by onCreateItemContextMenu, and -1 goes
        // straight to super.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: { // ringtone
                    if (ringtoneMenuEnabled) {
                        // On API 23 and later, setting a sound first needs the write settings
                        // grant. When it is missing, a prompt sends the user to the system screen
                        // and the action resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestSetAs(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: { // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: { // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningTo = getListeningToText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                }
                case 6: { // track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The progress dialog's onPrepareDialog reads pendingItem and starts
                            // the lookup, so pendingItem must be set before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS_GETTING_TRACKINFO);
                        }
                    }
                    break;
                }
                case 11: { // download & play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next, because PendingIntents that differ only in
                                // extras would otherwise be treated as the same and share extras.
                                final int pendingIntentRequestCode = RequestCodes.next();

                                final Playlist itemPlaylist = playlist;

                                final String title = audioItem.title;

                                final Intent playIntent = new Intent("com.Evnotro.Dj2020.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                                if (itemPlaylist != null) {
                                    playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_ID", itemPlaylist.id);
                                }
                                // The extras let the player find this playlist by id and through
                                // the manager's action prefix, because it may run after the
                                // activity is gone.
                                playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_MANAGER_PREFIX", Audio618972_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.Evnotro.Dj2020.extra.TITLE", title);
                                }

                                final Intent loadIntent = Audio618972_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // A second PendingIntent lets the service ask the manager to
                                // reload PLAYLIST_FILENAME before playing.
                                final PendingIntent reloadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);

                                final PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // start the download
                                    if (cacheService != null) {
                                        // The play PendingIntent goes along with the download. If
                                        // the cache service is not bound yet, the same request is
                                        // sent as a DOWNLOAD intent with AUTOPLAY true.
                                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: { // download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Queues the download through the bound cache service, or
                                // otherwise sends a DOWNLOAD intent with AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    // Cancelling needs the bound cache service, and without it this entry does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: { // play
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: { // play
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause if playing this track
                    // Pause is sent only when the service holds a matching playlist and this row
                    // is its current track. Other rows are left alone.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio618972.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: { // stop if playing this track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio618972.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: { // rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        // For the current track, the service seeks to 0 and the cached resume
                        // position is cleared. For any other track, only the cached position is
                        // reset, which needs the cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getItemKey(index), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemKey(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            // The list is redrawn so the row's position display shows the reset.
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete file from cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes through the bound service when it is available, or
                                // otherwise through a DELETE intent to the cache service.
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.sample.dj.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
            // Any handled group returns true, even when its toggle was off and nothing happened.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * pendingRequestCode holds the sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionPosition holds the track index. The sound type is also the permission request
     * code that onRequestPermissionsResult switches on.
     */
    private void requestSetAs(final int ringtoneType, final int index) {
        pendingRequestCode = ringtoneType;
        pendingPermissionPosition = index;
        // Storage permission is checked on every call. When it is already granted, the sound is
        // set at once and the pending pair is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale shown, the request waits behind a confirm dialog.
            // OK requests the permission with the stored sound type as request code, while cancel
            // or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio618972.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // The sound type is used directly as the request code, and
                // onRequestPermissionsResult maps it back through its switch.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Sound types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
            // types, and any other value does nothing.
            switch (ringtoneType) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1-3 are sound types, and the track index comes from pendingPermissionPosition. A
     * denied or empty result sets nothing, and the pending pair is cleared in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                // Only the first result is checked, because a single permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing after super as well keeps a stale pair from leaking into the next prompt.
        pendingRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Stores the sound type and track index, then asks whether to open the system write settings
     * screen. OK starts that screen with request code 50, and onActivityResult resumes from there.
     * Cancel, back or an outside touch clears the pending pair.
     */
    private void requestWriteSettings(final int ringtoneType, final int index) {
        pendingRequestCode = ringtoneType;
        pendingPermissionPosition = index;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the screen opens on this app's
                        // own toggle.
                        writeSettings.setData(Uri.parse("package:com.Evnotro.Dj2020"));
                        startActivityForResult(writeSettings, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Below API 23 no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The pending fields are cleared at once, and the dialog work is posted to the main handler so
     * it runs on the UI thread, whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo downloadResult) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it again and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACKINFO);
                    setTrackInfo(item, downloadResult);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(final AudioItem item, final StreamInfo downloadResult) {
        // StreamInfo.empty() is compared by reference and is treated like null, so the dialog then
        // shows only the item's own title and description.
        if (downloadResult != null && downloadResult != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (downloadResult.getSongTitle().length() > 0) {
                // A known song title goes under the station title after a blank line. For example,
                // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines are joined by the platform line separator: online or offline status,
            // current and unique listeners, peak listeners, max listeners and bitrate. Any
            // non-zero streamStatus counts as online.
            trackInfoShoutcast = getString(downloadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, downloadResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream results carry no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns false for null and for the URL remembered in lastBadUrl, and true for any other URL.
     * For example, with lastBadUrl "s1", "s1" gives false and "s2" gives true.
     */
    private boolean isNewUrl(final String url) {
        boolean newUrl = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                newUrl = true;
            }
        }
        return newUrl;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACKINFO: {
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so it is not reopened after
                                // recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS_GETTING_TRACKINFO: {
                ProgressDialog progress;
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling acts only while a lookup task exists. The task is stopped,
                        // and the dialog is removed so the next request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACKINFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before every show, including dialogs restored after recreation. For the progress dialog
     * this is where the lookup starts, so a restored dialog starts its lookup again from
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            // The fields are applied only while the flag is set and the view exists.
            if (trackInfoShowing && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each of the artist, album, year, stream and description sections shows its
                // heading, rule and text only when the value is non-empty, and hides all three
                // otherwise.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the dialog content has been laid
                        // out. Before layout the scroll view has no content height, and the offset
                        // would not stick.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_GETTING_TRACKINFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's status page is fetched only when isNewUrl allows it. For the URL
                // that failed last, empty info is shown at once without a network call.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        final StreamInfoTask.StreamInfoCallback streamInfoCallback = new StreamInfoTask.StreamInfoCallback() {
                            @Override
                            public void onResult(final StreamInfo downloadResult) {
                                // Remember a stream whose status page could not be read
                                lastBadUrl = downloadResult == null ? item.uri : null;
                                // The null check above clears lastBadUrl after any successful
                                // read, so a failure is remembered only for the stream that failed
                                // last.
                                showTrackInfo(item, downloadResult);
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        pendingTask = streamInfoTask;
                        // The callback sets lastBadUrl and then calls showTrackInfo, which moves
                        // the dialog work onto the UI thread.
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Non-stream items are read for their embedded tags, from app assets or from a
                    // file path.
                    pendingItem = item;
                    final AccessFileCallbackListener accessFileCallbackListener = new AccessFileCallbackListener() {
                        @Override
                        public void accessFileCallback(final String title, final String artist, final String album, final String year) {
                            // The callback removes the progress dialog and shows the info dialog
                            // directly.
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACKINFO);
                            // An empty embedded title falls back to the item's own title, and the
                            // description always comes from the item.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            showDialog(DIALOG_TRACKINFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(accessFileCallbackListener);
                        pendingTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            // A lookup restored after a turn can start before the list is back;
                            // its folder is its id.
                            String path = playlist != null ? playlist.folder : "Audio618972/playlist_1065934_245788_618972";
                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed. The catch then shows the info dialog with just the
                            // item's own fields.
                            final AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_GETTING_TRACKINFO);
                                        // Passing null to setTrackInfo gives the item title and
                                        // description with no stream section.
                                        setTrackInfo(item, null);
                                        trackInfoShowing = true;
                                        showDialog(DIALOG_TRACKINFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(accessFileCallbackListener);
                        pendingTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // Without an item there is nothing to look up, so the restored progress dialog
                    // is removed on the next main loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACKINFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                // Request code 50 comes from requestWriteSettings. If the grant was given,
                // requestSetAs resumes the stored action and goes on to the storage permission. If
                // it was not, the pending pair is cleared.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionPosition != -1) {
                        requestSetAs(pendingRequestCode, pendingPermissionPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionPosition = -1;
                }
                break;
            }
            default:
                break;
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no telephony service exists or the phone type is anything other than
     * PHONE_TYPE_NONE. It returns false only on devices that report PHONE_TYPE_NONE.
     */
    private boolean isPhoneIdle() {
        boolean phoneIsIdle = false;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                phoneIsIdle = true;
            }
        } else {
            phoneIsIdle = true;
        }
        return phoneIsIdle;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-stream item
     * and, for ringtones only, isPhoneIdle. The first failed check shows its own toast. When all
     * pass, the item, its folder and the type are sent to SetRingtoneService, which replies with
     * RINGTONE_SET or ERROR.
     */
    private void setAsSound(final int index, final int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneIdle() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            final String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                            final Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                    } else {
                        final String toastText = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        final Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    }
                } else {
                    final String toastText = getString(R.string.error_could_not_get_selected_item);
                    final Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else {
                final String toastText = getString(R.string.error_no_playlist);
                final Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }
            }
        } else {
            final String toastText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            final Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels, and any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        final String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * the path that the cache service resolves for the name.
     */
    private boolean fileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the title and then any album, artist and year in parentheses, joined by ", ". For
     * example, title "Song", album "LP" and artist "Band" give "Song (LP, Band)". A URL item gets
     * its uri appended after a space, and an item without a title uses the uri alone. The result
     * always goes through the listening_to format string.
     */
    private String getListeningToText(final AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                listeningTo = title;
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                if (item.isUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                final String link = item.uri;
                if (link != null && link.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int controlId = v.getId();
            if (controlId == R.id.play) {
                // Play hands the activity's playlist to the service and plays its current index,
                // or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio618972.this, audioService.getClass());
                    playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (controlId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio618972.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (controlId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio618972.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (controlId == R.id.prev) {
                // When the service holds our playlist, previous and next go to the service.
                // Otherwise only the local index moves, and the list is redrawn to show it.
                if (isPlaylistPlaying()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio618972.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (controlId == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio618972.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (controlId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, and each change shows its own
                // toast.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (controlId == R.id.indicator_repeat) {
                final RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * When the refresh item exists, its action view is expanded. Otherwise the request is
     * recorded, and onCreateOptionsMenu expands it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared too, so a stop also cancels a spinner that has not appeared yet.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Looks up the seek bar again on every call. When the service holds our playlist, it shows
     * duration, position and title, starts the one-second updater while playing and attaches the
     * drag listener. Otherwise it resets the controls to the stopped, no-track state and redraws
     * the list.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is overwritten only when the view was just looked up again or the
                    // status is empty or "no track". This keeps an error message shown by the
                    // service receiver in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int progress = audioService.getCurrentPosition();
                    // -1 from the service means no position, which shows as 0 and 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // If the updater is already queued, this posts a second copy, and each
                        // copy keeps rescheduling itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. User drags seek the service only while
                // it holds our playlist, but the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // recyclerView is used without a null check here, so the layout must provide it.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent is
     * started. The manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.Evnotro.Dj2020.Audio618972.PlaylistManager.action.SAVE", null, Audio618972.this, Audio618972_PlaylistManager.class);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio618972_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(final boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when the caller says playing
        // and the service holds our playlist.
        final boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(final ShuffleMode playlistMode) {
        final ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    // Sequential shows the plain shuffle icon in the off color. SHUFFLE changes
                    // only the tint, to toolbarColor.
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator_shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    // One-track repeat switches to the repeat-one icon. ALL_TRACKS keeps the plain
                    // icon, and the SRC_IN toolbarColor filter applied last is what marks it as
                    // on.
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator_repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator_repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The Toast is created once with empty text, and later calls only change its text and
            // show it again.
            if (trackToast == null) {
                trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (trackToast != null) {
                trackToast.setText(toastText);
                trackToast.show();
            }
        }
    }

    private void setTotalTime(final String time) {
        // Each label is looked up the first time it is needed and cached in its field.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded before the view check, so the text is still saved in the bundle
        // when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // The label is left visible after stopping, so a blink halted mid-cycle does not leave the
        // time hidden.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetProgress() {
        // The seek bar is looked up here if onStop had cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Brings a newly loaded or expanded playlist into the service without losing its place. If the
     * service holds a playlist that is not identical to ours but matches the new
     * one, its current track is carried over. If the service holds a different playlist, the
     * method returns and the service is left untouched. If the service holds no playlist, it is
     * simply handed the new one.
     */
    private void setCurrentPlaylistFromManager(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist is
        // simply handed the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals ours, the search for the current track is
                // skipped, and only the player state is copied before the handover.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (servicePlaylist.matches(newPlaylist)) {
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The index is searched again when the service has none or its item at
                        // that index is not the item actually playing. The search tries the item
                        // itself first, then its uri. For example, an item renamed in the new list
                        // is still found by uri.
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            final AudioItem currentItem = audioService.getCurrentItem();
                            currentIndex = -1;
                            if (currentItem != null) {
                                currentIndex = newPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        // An index that is not valid, including -1, leaves the new list's own
                        // current index as it was.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The service's live state is copied so the list rows show the right playing or
                // paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateIndicatorsFromState() {
        // Both indicators are recomputed from the saved modes, so they match the preferences
        // rather than a stale playlist.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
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
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Evnotro.Dj2020.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist in the same
            // way. Only loading saves it again and refreshes the service UI, and only expansion
            // stops the spinner.
            if ("com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistChanged = true;

                // playlistChanged is decided against the old playlist before it is replaced. It is
                // true only when a service exists and either holds no playlist or Playlist.matches
                // reports its playlist matching ours. A null service therefore never reaches the
                // setPlaylist call below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistChanged = false;
                }

                // The modes are read before the playlist field changes, because the fallbacks in
                // these getters read the old playlist.
                final RepeatMode currentRepeatMode = getRepeatMode();
                final ShuffleMode currentPlaylistMode = getPlaylistMode();

                final Playlist newPlaylist = Audio618972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;
                    setCurrentPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateIndicatorsFromState();
                    // A freshly loaded list is written back at once, so the saved copy carries the
                    // current modes.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is expanded from the resource arrays and
                // then saved by the manager.
                backgroundExpandPlaylist();
            } else if ("com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistChanged = false;
                }

                final RepeatMode currentRepeatMode = getRepeatMode();
                final ShuffleMode currentPlaylistMode = getPlaylistMode();

                final Playlist newPlaylist = Audio618972_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;
                    setCurrentPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateIndicatorsFromState();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if (!"com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Evnotro.Dj2020.Audio618972.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                // A missing extra is ignored.
                final String statusString = intent.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus statusCode = PlaylistStatus.valueOf(statusString);
                    switch (statusCode) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // All service broadcasts are ignored unless the service holds our playlist, so
            // playback of another list leaves these controls alone.
            if (isPlaylistPlaying()) {
                if ("com.Evnotro.Dj2020.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.Evnotro.Dj2020.extra.STATE");
                    intent.getIntExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and name a PlayerState constant. valueOf
                    // throws NullPointerException for null and IllegalArgumentException for an
                    // unknown name.
                    switch (PlayerState.valueOf(stateString)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button, and the time restarts at
                            // 0:00.
                            setPlayButtonsVisible(true);

                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            resetProgress();
                            setPlayButtonsVisible(false);
                            stopTimeBlink();
                            // A stopped player blanks the title unless it already reads "no
                            // track".
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // Playing refreshes everything through updateServiceState, which also
                            // restarts the one-second updater.
                            updateServiceState();
                            setPlayButtonsVisible(true);
                            stopTimeBlink();
                            break;
                        }
                        case Paused: {
                            setPlayButtonsVisible(false);
                            startBlink();
                            break;
                        }
                        default:
                            break;
                    }
                    // After every state change the rows are redrawn, so their playing markers
                    // follow the service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the seek bar's units, the same values
                        // getCurrentPosition returns, and a missing extra means 0.
                        final int pos = intent.getIntExtra("com.Evnotro.Dj2020.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Evnotro.Dj2020.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track". While the service is stopped, new text blanks
                    // the title unless it already reads "no track".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        final PlayerState playerState = audioService.getState();
                        if (playerState == PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.Evnotro.Dj2020.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Evnotro.Dj2020.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title and becomes statusText, which keeps
                    // updateServiceState from overwriting it while the title view stays cached.
                    String error = intent.getStringExtra("com.Evnotro.Dj2020.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for every track with the files on disk and with the
     * player's state, in the background. It returns whether any entry changed, and onPostExecute
     * redraws the list when one did. The activity field must be assigned before execute, because
     * doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio618972 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                final boolean cacheAllowed = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, items are compared against
                    // AudioItem.empty(), and isSameTrack is then used to decide whether a row is
                    // playing.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so the cancel in onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            final boolean playing = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsEntry(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when caching is off or the file is
                                    // gone. An unflagged DOWNLOADED entry is flagged when its file
                                    // exists and otherwise reset to NONE.
                                    if (!(cacheAllowed && activity.fileExists(cacheItem.fileName))) {
                                        activity.cacheService.setEntryFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheState cacheState = cacheItem.state;
                                // Queued entries are queued again when auto-download is on.
                                // Entries left in PLAYING or STREAMING for any track other than
                                // the current one go to STOPPED.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !playing)) {
                                    activity.cacheService.setState(fromUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player as STREAMING, PLAYING
                            // or PAUSED. When the player is neither playing nor paused, the entry
                            // is left as it is.
                            if (samePlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fromUri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(fromUri, CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and file checks are done, and no
                    // playback state is touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (activity.cacheService.containsEntry(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && activity.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setEntryFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is autoboxed to Boolean, and onPostExecute unboxes it again.
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // Cancelled runs and runs with no changes leave the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
