/*
 * Runs one audio playlist screen. It lists the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. The playlist is either built in onCreate
 * straight from resource arrays or loaded, expanded and saved by Audio618975_PlaylistManager,
 * which replies with local broadcasts; PlaylistManagerReceiver then swaps in the new playlist and
 * keeps the service's copy in step. Binding and receiver registration happen in onStart and are
 * undone in onStop, so service callbacks and broadcasts change the screen only while it is
 * started. Shuffle and repeat choices persist in shared preferences and are put on every playlist
 * that arrives, while track details are fetched by background tasks behind a progress dialog.
 * Setting a track as ringtone, notification or alarm sound passes a write-settings step and a
 * storage-permission step before SetRingtoneService is started.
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
import android.graphics.Color;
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
 * Activity that is also the click listener for the player buttons and the item-click and
 * context-menu source for PlaylistAdapter; refreshPlaylistView passes this activity to the adapter
 * three times.
 */
public class Audio618975 extends AndromoActivity implements View.OnClickListener,
                                                                   PlaylistAdapter.ItemClickListener,
                                                                   PlaylistAdapter.ContextMenuCreator
{
    /**
     * Type name reported to analytics; getEventName lowercases it, so with the empty prefix the
     * event name becomes "audio_event".
     */
    private static final String ANALYTICS_ACTIVITY_NAME  = "Audio";

    /**
     * File name under which the playlist manager loads, expands and saves this screen's playlist;
     * the same name goes into the LOAD, EXPAND and SAVE intents and into the reload intent built
     * for cached playback.
     */
    private static final String PLAYLIST_FILENAME  = "Audio618975_playlist.json";
    /**
     * Cache index file selected on the bound AudioCacheService as soon as it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Older cache file name, handed to loadMergeAndDelete in the cache connection callback after
     * the current file has been selected.
     */
    private static final String AUDIO_CACHE_FILENAME_OLD = "Audio618975_cache.dat";

    private static final String EVENT_NAME_SUFFIX   = "_event";
    private static final String EVENT_PREFIX   = "";

    /**
     * String resource id of the app name, -1 until onCreate resolves it; the app name is the last
     * fallback for share text.
     */
    int appNameResId = -1;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance, so isParentReachable always goes through this one checker object.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last non-white dominant toolbar color, painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for buttons and texts in their active state; applyThemeColors replaces this starting
     * value and the shuffle and repeat indicators read it.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors sets it
     * from the toolbar theme and passes activeColor into that lookup.
     */
    private int inactiveColor = -536870913;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Text last given to setStatusText. It is kept even when the title view is missing, so it can
     * be saved in the instance state and compared against the no-track string.
     */
    private String statusText;
    /**
     * True when the refresh action belongs in the options menu, which is set only for an
     * expandable playlist; onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request once it has the item, and stopRefreshAnimation
     * clears it.
     */
    private boolean progressStartPending;
    private MenuItem refreshMenuItem;
    /**
     * Sound type (ringtone, notification or alarm code) waiting on a permission answer, or -1 when
     * no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index the pending permission request applies to, or -1; set and cleared together
     * with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Whether the playlist comes from the playlist manager rather than a direct build. It picks
     * between the LOAD path and the direct build in onCreate and gates the save in onStop and the
     * ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Playlist shown in the list. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and may be swapped for the service's own instance when the service connects.
     */
    private Playlist playlist;
    /**
     * One toast reused by showToast for mode-change messages.
     */
    private Toast statusToast;

    /**
     * Playback type read from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none;
     * refreshPlaylistView or the service connection consumes it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track once both the playlist and the service are ready; cleared
     * after it is acted on.
     */
    private boolean autoPlayFirst;
    /**
     * Display rotation sampled once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Bound playback service, null until the connection callback runs. onStop unbinds but keeps
     * this reference; onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Receiver for playback broadcasts, non-null exactly while registered, from onStart to onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onServiceConnected until onStop or a disconnect; playTrackAt binds again while it
     * is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called. onStart skips binding while a bind is outstanding, and
     * onStop uses it to unbind even when the connection never completed.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu. Each one adds its entry in onCreateItemContextMenu
     * and is checked again in onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls whether the share action stays in the options menu.
     */
    private boolean shareVisible = true;
    /**
     * Receiver for SetRingtoneService broadcasts, registered from onStart to onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receiver for playlist manager broadcasts; its results drive playlist swaps and the refresh
     * animation.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance when a configuration change recreates the
     * activity, and cleared at the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Play and pause buttons are looked up lazily and kept; updatePlayPauseButtons makes exactly
     * one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * titleView is nulled in onStop and in playTrackAt so that setStatusText looks it up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the elapsed-time blink, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
     * use it to change dialogs there.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog should be open. Its OK button or a cancel clears it; it is
     * saved across recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it, and it is
     * reapplied when a description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog; an empty or null value hides its row, and every one is
     * saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the moment track info is chosen
     * until showTrackInfo or a failure clears it, and it is saved so a recreated activity can run
     * the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running detail fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    ArtworkTask metadataTask;
    /**
     * Stream URL whose last status fetch returned no result; while it matches, opening track info
     * for that stream skips the fetch.
     */
    volatile String lastBadUrl;

    /**
     * Ids of the managed dialogs: the finished track info view and the progress dialog whose
     * preparation starts the fetch.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int METADATA_DIALOG_ID = 3;
    /**
     * Codes 1 to 3 name the sound type being set, and requestStoragePermissionFor and
     * onRequestPermissionsResult switch on them. 50 is the request code for the system
     * write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_WRITE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids routed by onContextItemSelected; the item id of each entry carries
     * the playlist index.
     */
    private static final int MENU_PLAY_TAG = 11;
    private static final int MENU_CACHE_TAG = 12;
    private static final int MENU_PIN_TAG = 13;
    private static final int MENU_STARTPLAYBACK_TAG = 14;
    private static final int MENU_GOTOTRACK_TAG = 15;
    private static final int MENU_PAUSE_TAG = 16;
    private static final int MENU_STOP_TAG = 17;
    private static final int MENU_RESTART_TAG = 18;
    private static final int MENU_DELETE_TAG = 19;

    /**
     * Group ids of the entries added in onCreateItemContextMenu. The first three share values with
     * the permission codes, but onContextItemSelected maps them to those codes explicitly.
     */
    private static final int CONTEXT_RINGTONE_TAG = 1;
    private static final int CONTEXT_NOTIFICATION_TAG = 2;
    private static final int CONTEXT_ALARM_TAG = 3;
    private static final int CONTEXT_SHARE_TAG = 4;
    private static final int CONTEXT_TRACK_INFO_TAG = 6;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all three receivers through this instance and
        // onStop unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618975_activity_title);

        // The player controls come in through a ViewStub; NO_ID keeps the inflated layout's own
        // root id instead of replacing it with one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View music_controls = stub.inflate();
            if (music_controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is optional in the layout and is wired only if found; prev, next, shuffle
        // and repeat are not kept in fields.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view must exist: the calls below and the adapter lookups in playTrackAt and the
        // receivers use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes need no
        // full relayout of it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        Intent intent;

        // True while track info is shown or being fetched
        boolean restoringTrackInfo = false;

        // On recreation restoringTrackInfo becomes true when track info was showing or a fetch for
        // trackInfoItem was running; that forces a fresh playlist load below.
        if (savedInstanceState != null) {
            // Restored fields mirror the keys written in onSaveInstanceState; a missing boolean
            // reads as false and a missing scroll as 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item here means a detail fetch was running when the old instance saved
            // its state.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // Puts the saved title back on screen at once instead of waiting for playback state.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restoring these flags lets the options menu rebuild the refresh action and its
            // animation as they were.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra gives a zero-based index to start; -1 when absent.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is still loading or expanding, no new LOAD is sent; the playlist
        // arrives later through PlaylistManagerReceiver.
        if (Audio618975_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start both flags get the same expandability result; on recreation the
                // restored values stay.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio618975_track_types,
                        R.array.Audio618975_track_files);
            }
            if (Audio618975_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null during onCreate, so this only records the request;
                // onCreateOptionsMenu starts the animation.
                startRefreshAnimation();
            }
        }
        else {
            // Expandability is decided from the resource arrays of track types and files.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio618975_track_types,
                    R.array.Audio618975_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum playlist age: one day, or none while track info is shown or fetched
                long maxAge = 24 * 60 * 60 * 1000;
                // While track info is shown or being fetched the manager gets a maximum age of 0
                // instead of one day; one day is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits
                // in an int before being widened to long.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                // Sent to the manager service with the playlist file name and age limit. It
                // answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
                // receiver expand from resources instead.
                intent = new Intent("com.Evnotro.Dj2020.Audio618975.PlaylistManager.action.LOAD", null,
                        this, Audio618975_PlaylistManager.class);
                intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
                // Create playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Path naming this screen's playlist; expandPlaylist sets the same string, so both
                // build paths describe the same playlist.
                builder.path = "Audio618975/playlist_1065934_245788_618975";
                // Tracks come from four resource arrays: files, titles, descriptions and types.
                builder = builder.addTracks(this,
                        R.array.Audio618975_track_files,
                        R.array.Audio618975_track_titles,
                        R.array.Audio618975_track_descriptions,
                        R.array.Audio618975_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // Shuffle and repeat come from saved preferences, so a directly built playlist
                // starts in the user's last modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                // Refresh playlist UI
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Banner ad placed in the content layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, contentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White is the value that makes applyThemeColors take the toolbar theme's text colors.
        applyThemeColors(Color.WHITE);
    }

    private void applyThemeColors(int newPrimaryColor) {
        // White means no usable swatch color: the active tint then becomes the toolbar theme's
        // primary text color, or stays as it was when the theme attribute is missing (resource id
        // 0).
        if (newPrimaryColor == Color.WHITE) {
            int themeResid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResid != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeResid));
            }
        }
        else {
            activeColor = newPrimaryColor;
        }
        // The inactive tint starts equal to the active one and becomes the theme's secondary text
        // color when the theme is found.
        inactiveColor = activeColor;
        int themeResid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResid != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeResid), activeColor);
        }

        // Play, pause, previous, next and the three texts get the active tint; shuffle and repeat
        // start with the inactive tint until updateShuffleIndicator or updateRepeatIndicator
        // recolors them by mode.
        ImageView controlButton = (ImageView) findViewById(R.id.play);
        if (controlButton != null) {
            controlButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton = (ImageView) findViewById(R.id.pause);
        if (controlButton != null) {
            controlButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        controlButton = (ImageView) findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton = (ImageView) findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int primaryColor) {
        // If dominantColor is WHITE, keep current toolbar color (if any)
        if (dominantColor != Color.WHITE) {
            // Remembered and painted on the controls bar only for a non-white dominant color, so a
            // white swatch keeps the earlier background.
            toolbarColor = dominantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Recolors the controls with the swatch's primary color, or with the theme text colors
        // when that color is white.
        applyThemeColors(primaryColor);
    }

    private static String getEventName() {
        // With the empty prefix this builds "audio" + "_event" = "audio_event".
        return EVENT_PREFIX + ANALYTICS_ACTIVITY_NAME.toLowerCase() + EVENT_NAME_SUFFIX;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618975_activity_title);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Determine service type (stream vs download)
        playerMode = PodcastPreferences.getPlayerType(this);

        Intent intent;
        // Binds once per start cycle: bindRequested stays true until onStop, so a repeated onStart
        // before the connection arrives does not bind twice.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                intent = new Intent("com.Evnotro.Dj2020.audio.action.START",
                        null, this, AudioService.class);
                // The START intent carries player type 0.
                intent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // cacheBound turns true only in the connection callback and goes back to false in onStop
        // or on disconnect.
        if (!cacheBound) {
            bindService(new Intent("com.sample.dj.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach them. Each is registered only while its field is null and is unregistered
        // and nulled in onStop, so it is never registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Evnotro.Dj2020.broadcast.STATE_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.TRACK_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Evnotro.Dj2020.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start audioService is still null because binding completes later, so this
        // shows the reset state until onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on return only for the expandable playlist.
        if (playlistExpandable) {
            AdLoader.refresh();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback state to this activity's preference
        // file each time it leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skips the save while the manager is saving or expanding; EXPAND from this screen is
        // always sent with SAVE_AFTER_EXPANDING set.
        if (playlistExpandable) {
            if (!Audio618975_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling with interruption ends the loop at its next isCancelled check and suppresses
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending or completed bind is undone; both flags are cleared so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound separately; cacheService keeps its reference until the next
        // connection replaces it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forgetting these views makes setStatusText and refreshPlaybackUi look them up again;
        // with seekBar null, a queued progressUpdater run does not reschedule itself.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears any pending animation request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running detail fetch, then drops the pending item and the service reference
        // before the base class runs its own teardown.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; its presence on restore makes onCreate treat
        // track info as being restored.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved under the key "LastBad7Html", which onCreate reads back.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it is showing; otherwise no value is
        // written and it restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh state and title text are saved so the menu and title look the same after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    private void expandPlaylist() {
        // Expands the playlist from resources through the manager. A shell playlist with the
        // current modes becomes the manager's current playlist first, then EXPAND carries the four
        // resource array ids and asks for a save afterwards. The answer comes as
        // PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the refresh animation
        // started at the end.
        Intent intent = new Intent("com.Evnotro.Dj2020.Audio618975.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio618975_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio618975/playlist_1065934_245788_618975";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // Set before the intent is sent, so the manager already holds this shell when EXPAND
        // arrives.
        Audio618975_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618975_track_files);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618975_track_titles);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618975_track_descriptions);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618975_track_types);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why onStop skips its own save while
        // expansion runs.
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Bind playlist items to the list view
     */
    private void refreshPlaylistView()
    {
        // Without a list view nothing is bound, and the autoplay handling below is skipped too.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its listeners; later calls only
        // hand the existing adapter the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio618975));
        }
        else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition, or to row 0 when none was saved.
        restoreListPosition();

        // Autoplay waits until both the playlist and the service exist; whichever arrives later
        // triggers it, here or in onServiceConnected.
        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped, or paused on a different
            // playlist; either way the request is used up. Example: autoPlayTrack 3 while the
            // service is paused on this same playlist leaves playback alone and resets
            // autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No autoplay request is pending, so autoPlayFirst stays as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays item at index
     */
    private void playTrackAt(int index) {
        // The playlist cursor moves even when the service is missing and nothing starts.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so the index is a list position; a missing adapter
        // or item means no playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist, start position 0 and auto-resume off before the play
            // action is sent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action comes from the service itself, and the track index travels as an
            // extra.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Reset references to widgets
            titleView = null;
            // When not yet bound, the same play intent is used to bind and the connection callback
            // refreshes the screen; when bound, the screen refreshes now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // per-activity file that holds the list position.
        return getSharedPreferences("com.Evnotro.Dj2020.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saves repeat mode to preferences and updates current playlist
     *
     * @param toastText Optional text to show as a toast if non-null and non-empty
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The new repeat mode goes to the service, the shown playlist, the indicator and
        // preferences, in that order; a step whose target is missing is skipped.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Saves shuffle mode to preferences and to current playlist
     *
     * @param toastText Optional text to show as a toast if non-null and non-empty
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Switching to SHUFFLE reorders the shown playlist at once; switching to SEQUENTIAL only
        // changes the flag.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist object. It gets the same mode and is shuffled
        // separately only when there is no shown playlist or hasSameOrder(playlist) is false.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win: loadRepeatMode falls back to OFF when the key is absent, so the
        // playlist and service values below are used only when getPrefs returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order of sources as getRepeatMode, with SEQUENTIAL as the preference default.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule: a stored name that is not a ShuffleMode constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Restores saved list position from Activity-specific shared preferences
     */
    private void restoreListPosition() {
        // getPreferences uses a file named after this activity class; a missing listIndex scrolls
        // to row 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves list position and current track position to Activity-specific
     * shared preferences
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // Records the first fully visible row; NO_POSITION, for example when no row fits entirely
        // on screen, is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                // Player state name and current index are written only when a playlist exists;
                // listIndex is always written.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its own icon, or removed when sharing is
        // hidden.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A handle on the refresh item is kept only while the refresh action is wanted; otherwise
        // the item is removed and the handle cleared, so the animation calls change nothing on
        // screen.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now, and startRefreshAnimation
            // clears the pending flag because refreshMenuItem is set.
            if (progressStartPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument variant, with the menu already inflated
        // here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the current shuffle mode; any mode other
                // than SEQUENTIAL counts as on.
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                // Repeat values outside the three cases fall into the OFF entry.
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled go on to the base class; the shuffle entries act first and
        // still pass through.
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position before the expansion replaces the playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices act only with a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's loaded track: the now-playing text formatted into
            // the listening_to string unless it equals the no-track string, followed by the item's
            // URI for URL items. Without a loaded track, buildShareText is used on the playlist's
            // current item.
            case R.id.share:
                String shareString = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildShareText(playlist.getCurrentItem());
                }
                // An empty result, such as no loaded track together with no current index, falls
                // back to the app name.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as the service's own stop action; the item counts as handled even
                // without a service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service is bound and holds a playlist matching this one, whatever its
        // player state; prev, next, pause button visibility and playback broadcasts all depend on
        // it.
        boolean playing = audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
        return playing;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        // Every entry's item id is the playlist index and its group id is the action, which
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(itemIndex);
        if (selectedItem != null) {
            // With a valid item the header is its title and track info is the first entry;
            // otherwise a generic header is used.
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(CONTEXT_TRACK_INFO_TAG, itemIndex, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone-capable device; notification and alarm entries
        // need only their switches.
        if (ringtoneAllowed && isPhoneCapable()) {
            contextMenu.add(CONTEXT_RINGTONE_TAG, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(CONTEXT_NOTIFICATION_TAG, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(CONTEXT_ALARM_TAG, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(CONTEXT_SHARE_TAG, itemIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Context items carry the playlist index as their item id and the action as their group
        // id, as added in onCreateItemContextMenu; -1 means no index.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent startIntent;
        // Sound entries go straight to the storage permission step when settings can already be
        // written; otherwise the write-settings screen comes first and onActivityResult continues
        // the flow.
        switch (item.getGroupId()) {
            case CONTEXT_RINGTONE_TAG:
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionFor(PERMISSION_WRITE_RINGTONE, itemId);
                }
                else {
                    requestWriteSettingsPermission(PERMISSION_WRITE_RINGTONE, itemId);
                }
                break;
            case CONTEXT_NOTIFICATION_TAG:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionFor(PERMISSION_WRITE_NOTIFICATION, itemId);
                }
                else {
                    requestWriteSettingsPermission(PERMISSION_WRITE_NOTIFICATION, itemId);
                }
                break;
            case CONTEXT_ALARM_TAG:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionFor(PERMISSION_WRITE_ALARM, itemId);
                }
                else {
                    requestWriteSettingsPermission(PERMISSION_WRITE_ALARM, itemId);
                }
                break;
            // Shares one item's text, falling back to the app name, or shows a toast when the item
            // or the playlist is missing.
            case CONTEXT_SHARE_TAG:
                if (!shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareString = buildShareText(audioItem);
                        if (shareString.length() == 0) {
                            shareString = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            // Only records the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case CONTEXT_TRACK_INFO_TAG:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(METADATA_DIALOG_ID);
                    }
                }
                break;
            // Downloads a non-live item and plays it afterwards. The play request, with track
            // index, playlist id, the manager's action prefix, the title when set and a second
            // PendingIntent that reloads the playlist file, is wrapped in a PendingIntent and
            // handed to the download as its autoplay intent.
            case MENU_PLAY_TAG:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play and reload intents stay distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Evnotro.Dj2020.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio618975_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Evnotro.Dj2020.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio618975_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the same PendingIntent to
                            // the service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.sample.dj.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.sample.dj.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case MENU_CACHE_TAG:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.sample.dj.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancels the item's download; it needs the bound cache service, as there is no intent
            // fallback here.
            case MENU_PIN_TAG:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_STARTPLAYBACK_TAG:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GOTOTRACK_TAG:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the service's current item of a matching playlist; other
            // rows are ignored.
            case MENU_PAUSE_TAG:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startIntent = new Intent(audioService.getPauseAction(),
                            null, Audio618975.this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case MENU_STOP_TAG:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startIntent = new Intent(audioService.getStopAction(),
                            null, Audio618975.this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            // Restart seeks the current track to 0 and also resets its stored cache position; for
            // any other row only the stored position is reset, which needs the cache service. The
            // list redraws when something changed.
            case MENU_RESTART_TAG:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemKey(itemId), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemKey(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached file through the bound service, or through a DELETE intent
            // when unbound.
            case MENU_DELETE_TAG:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.sample.dj.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sample.dj.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every group above returns true even when
                // its guard skipped the action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request permission to write to external storage.
     * Certain functions such as setting ringtone or notification sounds will
     * fail on Android 6.0+ unless this permission has been obtained.
     *
     * @param type  The request type: ringtone, notification sound or alarm sound
     * @param index Playlist item index of selected audio item
     */
    private void requestStoragePermissionFor(int type, int index) {
        // Track type and index for permission callback
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Without storage permission the request goes out after a rationale dialog or directly,
        // and onRequestPermissionsResult sets the sound using pendingTrackIndex. With permission
        // the sound is set at once and the pending state cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio618975.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, abandons the flow.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The result is handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }
        }
        else {
            // Already have storage permission, set the sound now
            switch (type) {
                // Each request type maps to the matching RingtoneManager type; any other type does
                // nothing.
                case PERMISSION_WRITE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing with back goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first grant result is read, as exactly one permission is requested; an empty
        // array sets nothing.
        switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request permission to write to Android settings.
     * Certain functions such as setting ringtone or notification sounds will
     * fail on Android 6.0+ unless this permission has been obtained.
     *
     * @param type  The request type: ringtone, notification sound or alarm sound
     * @param index Playlist item index of selected audio item
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Track type and index for permission callback
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Explains the need first: OK opens the system screen for this package, while Cancel or
        // back clears the pending request.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI is built from the Java package of this class.
                                intent.setData(Uri.parse("package:" + Audio618975.class.getPackage().getName()));
                                // Launch the prompt activity and wait for return value
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Check whether app is authorized to write to Android system settings
     *
     * @return true if app has system settings write permission, false else
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true; // Always allowed on SDK < 23
    }

    /**
     * Called by the fetch callbacks, or directly for a stream known to fail. It clears the fetch
     * state at once and posts the dialog switch to the main thread, where the progress dialog is
     * removed, the fields filled and the track info dialog shown.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo result) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(METADATA_DIALOG_ID);
                    // StreamInfo.empty() is compared by identity and means no data; the dialog then shows
                    // the item title alone with an empty stream section.
                    if (result != null && result != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();
                        // With a song title the text is the item title, an empty line, then the
                        // song: item "Morning Mix" with song "Track 5" gives "Morning Mix", a
                        // blank line and "Track 5". Without one the item title stands alone.
                        if (result.getSongTitle().length() > 0) {
                            sb.append(item.title)
                                    .append(newline)
                                    .append(newline)
                                    .append(result.getSongTitle());
                            trackInfoTitle = sb.toString();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // streamStatus 0 means offline; any other value online.
                        sb = new StringBuilder()
                                .append(getString(result.streamStatus != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners))
                                .append(newline)
                                .append(getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners))
                                .append(newline)
                                .append(getString(
                                        R.string.metadata_max_listeners,
                                        result.maxListeners))
                                .append(newline)
                                .append(getString(
                                        R.string.metadata_bitrate,
                                        result.bitrate));
                        // The stream status text lists online state, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // dialogs opened from here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetch result.
                    trackInfoDescription = item.description;
                    // A newly filled dialog starts at the top; only a restored one reuses a saved
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing runs onPrepareDialog, which fills the rows from the fields set
                    // above.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasStatusChanged(item.uri);
                }
            });
        }
    }

    /** Marks the track-info fetch as finished, as showTrackInfo does first. */
    void clearPendingTrackInfo() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /** The next track-info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null url that differs from lastBadUrl; a null url always gives false,
     * and a null lastBadUrl with a url gives true.
     */
    private boolean hasStatusChanged(String url) {
        // onPrepareDialog uses a false result to skip the fetch. Example: with lastBadUrl holding
        // stream A, asking for A gives false and asking for stream B gives true.
        boolean changed = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            // Inflated without a parent and kept in trackInfoView, so onPrepareDialog can fill it
            // and onSaveInstanceState can read its scroll.
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing by OK or cancel marks the info as not showing,
                                        // so a later save records it as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress shown while details are fetched.
            case METADATA_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item and removes the dialog so
                        // the next showDialog builds a fresh one; with no running task the fields
                        // are left alone.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(METADATA_DIALOG_ID);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog for these ids.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Nothing is filled unless the info is meant to be showing and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View sepLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description follow one rule: a non-empty
            // value shows its heading, separator and text, and an empty or null one hides all
            // three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            sepLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            sepLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            sepLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            sepLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll is reapplied only when a description is shown, and is
                    // posted to the scroll view so it runs after the pending layout work.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (sepLine != null) {
                    sepLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == METADATA_DIALOG_ID) {
            // This dialog starts the fetch for trackInfoItem; with no item it closes again with a
            // no-info toast.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless the URL last failed; other items use
                // AssetInfoTask for bundled assets and FileInfoTask otherwise. Every path reports
                // back through showTrackInfo.
                if (item.type.isLiveStream()) {
                    // Live stream: only query the stream status if it has changed
                    String url = item.uri;
                    // A URL equal to lastBadUrl is not fetched again; the dialog opens at once
                    // with the item title and an empty stream section.
                    if (!hasStatusChanged(url)) {
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    trackInfoItem = item;
                    StreamInfoTask.InternetStreamCallback streamCallback =
                            new StreamInfoTask.InternetStreamCallback()
                    {
                        @Override
                        public void onStreamResultReady(AudioItem resultItem,
                                                        StreamInfo result) {
                            // A failed fetch is remembered, so this stream then opens with its
                            // title alone.
                            if (result == null) {
                                lastBadUrl = url;
                            }
                            showTrackInfo(item, result);
                        }
                    };
                    StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                    // Stored before execute so a cancel from the progress dialog can stop it.
                    metadataTask = streamTask;
                    streamTask.execute(url);
                }
                else {
                    trackInfoItem = item;
                    FileInfoTask.InternetResourceCallback downloadCallback =
                            new FileInfoTask.InternetResourceCallback()
                    {
                        @Override
                        public void onResultReady(AudioItem resultItem,
                                                  StreamInfo result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(downloadCallback);
                        metadataTask = assetTask;
                        try {
                            String filePath = item.uri;
                            String audioFolder = playlist.folder;
                            // A set folder is put in front of the asset path: folder "audio" and
                            // uri "intro.mp3" open "audio/intro.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the fetch state and reports that no info is available.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(afd);
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(METADATA_DIALOG_ID);
                                        Context context = getApplicationContext();
                                        String errorMessage = getString(R.string.no_track_info_available);
                                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        // The asset path ends here whether it started a task or failed.
                        return;
                    }
                    FileInfoTask fileTask = new FileInfoTask(downloadCallback);
                    metadataTask = fileTask;
                    // Non-asset items are fetched by their URI.
                    fileTask.execute(item.uri);
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(METADATA_DIALOG_ID);
                            Context context = getApplicationContext();
                            String errorMessage = getString(R.string.no_track_info_available);
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here; every result also reaches the base
        // class.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            // Got result back, so check again whether we can write settings
            if (canWriteSettings()) {
                // Permission has been granted, go to file permission step
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Both pending values must have survived the trip to the settings screen; the
                    // storage step then runs with the same type and index.
                    requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission has been denied, no more to do
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered for the ringtone service's success and error broadcasts from onStart to onStop;
     * neither action changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.Evnotro.Dj2020.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receiver for broadcasts from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the shown one with the user's current shuffle and repeat
            // modes, is synced into the service, redrawn and saved back through the manager.
            if ("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only when the service exists and holds either no playlist or one matching
                // the shown playlist before the swap; with no service it is false.
                boolean playing = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    playing = false;
                }

                // Sync playlists
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read from preferences before the swap, so the user's choices, not
                // those stored with the loaded playlist, end up on it.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static field; nothing changes when
                // it holds none.
                Playlist newPlaylist = Audio618975_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the new list here, so syncServicePlaylist's
                    // isEqualTo check compares the service's list with the new one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that was on the old playlist, or had none, is handed the new one
                    // with start position 0.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshPlaybackUi();
                    refreshPlaybackUi();
                    isDebugEnabled();
                    // If this playlist is paused in the service, the elapsed time starts blinking.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                    isCacheSyncEnabled();
                }
            }
            else if ("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except nothing is saved here, as EXPAND asked the
                // manager to save, and the refresh animation stops even when no playlist came
                // back.
                boolean playing = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    playing = false;
                }

                // Sync playlists
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio618975_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                stopRefreshAnimation();
            }
            else if ("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.Evnotro.Dj2020.Audio618975.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything, by stopping the refresh animation;
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

    /**
     * Receiver for broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Receiver for broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist matches the shown one, so a
            // different playlist's playback leaves these controls alone.
            boolean isActivePlaylist = isCurrentPlaylistPlaying();
            if (!isActivePlaylist) {
                return;
            }
            if ("com.Evnotro.Dj2020.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Evnotro.Dj2020.extra.STATE");
                intent.getIntExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the now-playing text, the pause button, a steady 0:00 and an
                    // empty seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole player area, which also schedules the seek bar
                    // updater.
                    case Playing:
                        shouldRefreshPlaybackUi();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused swaps back to the play button and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // Stopped resets progress and clears the title unless it already shows the
                    // no-track string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so its rows can reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions go straight to the seek bar, in the same units as its maximum from
                // getDuration, and are formatted for the elapsed time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Evnotro.Dj2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    isDebugEnabled();
                }
            }
            else if ("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();
                String text = intent.getStringExtra("com.Evnotro.Dj2020.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while the service is stopped and the title
                // holds something else, the new text is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setStatusText(text);
            }
            else if ("com.Evnotro.Dj2020.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves it.
                String text = intent.getStringExtra("com.Evnotro.Dj2020.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    /**
     * Determines whether current device has phone functions
     */
    private boolean isPhoneCapable() {
        // Use TelephonyManager to find out if this device is phone-capable
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only PHONE_TYPE_NONE, as on a device
        // without telephony, gives false.
        boolean capable = tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return capable;
    }

    /**
     * Sets specified track as ringtone, notification sound or alarm sound
     */
    private void setAsRingtone(int index, int type) {
        // Checks run in order: external storage mounted, a valid index, not a live stream, and for
        // ringtones a phone-capable device; each failure shows its own toast and stops.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    // Live streams can't be set as a sound
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                // type; its answer comes back to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state, so read-only or absent storage counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildShareText(AudioItem item) {
        // Builds the title with optional details and URL, then wraps it in the listening_to
        // string. Example: title "Song", artist "Band", no album and year "1999" give "Song (Band,
        // 1999)", followed by a space and the URI for URL items.
        String shareString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the first present one is written without a comma.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                shareString = title;
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        shareString += " ";
                    }
                    shareString += item.uri;
                }
            }
            else {
                // Without a title the URI alone is used when it is non-empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareString);
    }

    /**
     * Handles clicks on the player controls
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent startIntent;
        int id = view.getId();
        // Play hands the shown playlist to the service and starts its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                startIntent = new Intent(audioService.getPlayAction(),
                        null, Audio618975.this, audioService.getClass());
                startIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startIntent = new Intent(audioService.getPauseAction(),
                        null, Audio618975.this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startIntent = new Intent(audioService.getStopAction(),
                        null, Audio618975.this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist it steps the track; otherwise only the shown
            // playlist's cursor moves and the list redraws.
            if (isCurrentPlaylistPlaying()) {
                startIntent = new Intent(audioService.getPreviousAction(),
                        null, Audio618975.this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio618975.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startIntent = new Intent(audioService.getNextAction(),
                        null, Audio618975.this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio618975.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        return;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; the null checks that follow
            // allow for a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes the player area now that a service is known, then starts the blink if this
            // playlist is paused.
            refreshPlaybackUi();
            isDebugEnabled();
            // Establish current playback state
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Sync playlists
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that matches the shown one replaces it, so the
                // activity shows the service's own instance; a missing or empty service playlist
                // is replaced by the shown one; a non-matching one is left alone.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        // isCacheSyncEnabled returns false, so auto-resume is switched off in both
                        // branches.
                        audioService.setAutoResume(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // Pending autoplay runs here without the stopped-or-paused check that
                // refreshPlaylistView applies, and clears both requests.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn from the saved modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Keep a reference to the bound cache service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Right after connecting, the current cache file is selected and then the older file
            // is given to loadMergeAndDelete.
            cacheBound = true;
            cacheService.selectCacheFile(AUDIO_CACHE_FILENAME);
            cacheService.loadMergeAndDelete(AUDIO_CACHE_FILENAME_OLD);
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops cacheStatusNotifier; cacheService itself is
            // kept.
            cacheStatusNotifier = null;
            isCacheSyncEnabled();
        }
    };
    private CacheStatusNotifier cacheStatusNotifier;

    /**
     * Keeps the service playlist in step with a newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service's old playlist is not isEqualTo the
        // shown one, the new list is taken only if it matches the old one, carrying over the
        // playing track's position; otherwise the service is left untouched. The service's player
        // state is copied onto the new list first.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceOldPlaylist = audioService.getPlaylist();
            if (serviceOldPlaylist != null) {
                Playlist.prepare();
                if (!serviceOldPlaylist.isEqualTo(playlist)) {
                    if (!serviceOldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept if its item is the service's current item;
                    // otherwise that item is looked up in the new list, first as an item and then
                    // by URI, giving -1 when absent or nothing plays. Example: old index -1 and
                    // the current item found at index 4 make 4 the new current index.
                    int trackIndex = serviceOldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceOldPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            // Find the playing track in the new playlist
                            trackIndex = newPlaylist.indexOf(selectedItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied only when the service held a playlist before.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path that reaches here also resets the start position to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static boolean shouldRefreshPlaybackUi() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Updates state of the play/pause buttons
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing and the service holds this playlist; otherwise play is
        // shown.
        boolean samePlaylist = isCurrentPlaylistPlaying();
        boolean showPause = playing && samePlaylist;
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
     * Updates state of the shuffle indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL, and any other unlisted mode, restores the shuffle icon with the inactive
            // tint; SHUFFLE only changes the tint.
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates state of the repeat indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // OFF and unlisted modes use the repeat icon in the inactive tint; ONE_TRACK switches
            // to the repeat-one icon and ALL_TRACKS to the repeat icon, both in the active tint.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeat 1
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeat all
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created on first use and reused, so quick mode changes update its text
            // instead of adding new toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(Audio618975.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Updates text for total track time
     *
     * @param text The text to show
     */
    private void setTotalTimeText(String text) {
        // Views are looked up on first use and cached; a layout without them makes these calls do
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates text for current time elapsed
     *
     * @param text The text to show
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Resets the seek bar and the elapsed time display
     */
    private void resetProgress() {
        // Puts the seek bar at 0 and the elapsed time at 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates track title display
     *
     * @param text The text to show
     */
    private void setStatusText(String text) {
        // The text is stored even when no title view exists.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Resets the blinker and shows the current time view
     */
    private void startBlinking() {
        // Stops the blinker and leaves the elapsed time visible; nothing happens until
        // currentTimeView has been looked up.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it is started on pause
     * and stopped by startBlinking.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates player progress seek bar
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Runs every 1000 ms while the service plays; a -1 position shows as 0:00, and it
            // stops rescheduling once playback stops or the seek bar is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    private void startRefreshAnimation()
    {
        // Expands the refresh action view; without the menu item the request is only recorded for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Collapses the action view when present and always clears the pending request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call; without it nothing in the player area is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If selected track is currently playing, update state display
            // and start updater for seek bar
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // With this playlist in the service the seek bar is enabled and, once a track is
                // loaded, sized to its duration. The title is replaced only when no view is
                // cached, no text is set or it shows the no-track string, so other shown text
                // stays.
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    // A -1 from the service shows as 0:00 for both position and duration.
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The 1000 ms updater is posted only while the service is actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it still plays this playlist; the elapsed
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If current playlist is playing, change player position
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play or pause button follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // If not playing, reset display
                seekBar.setEnabled(false);
                // Without this playlist in the service everything resets: disabled seek bar, 0:00
                // times, the no-track title and a steady time view, and the list redraws.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Hands the shown playlist to the manager through its static setter and sends SAVE with
        // the playlist file name; the receiver takes no action on PLAYLIST_SAVED.
        Intent intent = new Intent("com.Evnotro.Dj2020.Audio618975.PlaylistManager.action.SAVE", null,
                this, Audio618975_PlaylistManager.class);
        intent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio618975_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

/**
 * Nested task that reconciles the cache entry of every playlist row with the files on disk and
 * with live playback, then redraws the list if anything changed.
 */
final class CacheSyncTask extends AsyncTask {

    /**
     * Activity whose playlist, services and list view the task reads.
     */
    Audio618975 activity;

    @Override
    protected Object doInBackground(Object[] params) {
        boolean playlistChanged = false;
        if (activity.playlist != null && activity.cacheService != null) {
            // Both cache preferences are read once per run.
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean queueMissingItems = CachePreferences.isQueueEnabled();
            int count;
            boolean playing = false;
            // With a playback service the task also tracks which row is playing; without one only
            // the file checks run.
            if (activity.audioService != null) {
                playing =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service holds another playlist the current item is AudioItem.empty(),
                // so no row counts as playing.
                AudioItem currentItem = playing
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                count = activity.playlist.size();
                // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem1 = activity.playlist.getItem(i);
                    if (audioItem1 == null) {
                        continue;
                    }
                    String url = audioItem1.uri;
                    boolean currentlyPlaying = audioItem1.isSameTrack(currentItem) && playing;
                    if (activity.cacheService.containsEntry(url) == true) {
                        CacheItem ci = activity.cacheService.getItem(url);
                        // A row flagged cached keeps its flag only if caching is enabled, it has a
                        // file name and that file exists; otherwise the flag is cleared. Example:
                        // caching disabled in preferences clears every cached flag.
                        if (ci.cached) {
                            boolean cached = false;
                            if (cacheEnabled && activity.cacheService != null
                                    && ci.fileName != null
                                    && ci.fileName.length() > 0) {
                                StringBuilder sb = new StringBuilder()
                                        .append(activity.cacheService
                                                .getCachePath(ci.fileName));
                                File file = new File(sb.toString());
                                if (file.exists()) {
                                    // Item is still cached
                                    cached = true;
                                }
                            }
                            if (cached == false) {
                                // Remove if we don't have corresponding file
                                activity.cacheService.setEntryFlag(url, false);
                                playlistChanged = true;
                            }
                        }
                        else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED row not flagged cached gets the flag when its file is
                            // found, or drops back to NONE when it is not.
                            boolean cached = false;
                            if (cacheEnabled && activity.cacheService != null
                                    && ci.fileName != null
                                    && ci.fileName.length() > 0) {
                                StringBuilder sb = new StringBuilder()
                                        .append(activity.cacheService
                                                .getCachePath(ci.fileName));
                                File file = new File(sb.toString());
                                if (file.exists()) {
                                    // Item is still cached
                                    cached = true;
                                }
                            }
                            if (cached == true) {
                                // Update if we have corresponding file
                                activity.cacheService.setEntryFlag(url, true);
                            }
                            else {
                                // Mark no longer cached if we don't have corresponding file
                                activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            playlistChanged = true;
                        }
                        CacheItem.CacheState state = ci.state;
                        // Queued rows are queued again when the queue preference is on and the row
                        // is downloadable and not live.
                        if (queueMissingItems && state == CacheItem.CacheState.QUEUED) {
                            if (audioItem1.isDownloadable() == true && !audioItem1.type.isLiveStream()) {
                                activity.cacheService.queueDownload(audioItem1.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            // Mark as stopped unless it is the current track of the active playlist
                            if (!playing || !currentlyPlaying) {
                                // A row left PLAYING or STREAMING that is not the current track
                                // goes back to STOPPED.
                                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }
                    }
                    // The current row gets STREAMING, PLAYING or PAUSED from the service; an
                    // inactive player leaves it and marks no change.
                    if (playing && currentlyPlaying) {
                        if (activity.audioService.isPlaying() == true) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setState(url,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setState(url,
                                      CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused() == true) {
                            activity.cacheService.setState(url,
                                    CacheItem.CacheState.PAUSED);
                        }
                        else {
                            // Nothing to do, player is inactive
                            continue;
                        }
                        playlistChanged = true;
                    }
                }
            }
            else {
                // Without a playback service only the file checks run; rows whose file is
                // confirmed, and rows in other states, do not count as changes.
                count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem1 = activity.playlist.getItem(i);
                    if (audioItem1 == null) {
                        continue;
                    }
                    String url = audioItem1.uri;
                    if (activity.cacheService.containsEntry(url) == true) {
                        CacheItem ci = activity.cacheService.getItem(url);
                        if (ci.cached) {
                            boolean cacheExists = false;
                            if (cacheEnabled && activity.cacheService != null
                                    && ci.fileName != null
                                    && ci.fileName.length() > 0) {
                                StringBuilder sb = new StringBuilder()
                                        .append(activity.cacheService
                                                .getCachePath(ci.fileName));
                                File file = new File(sb.toString());
                                if (file.exists()) {
                                    // Item is still cached
                                    cacheExists = true;
                                }
                            }
                            if (cacheExists) {
                                continue;
                            }
                            // Remove if we don't have corresponding file
                            activity.cacheService.setEntryFlag(url, false);
                        } else if (ci.state ==
                                CacheItem.CacheState.DOWNLOADED) {
                            boolean cacheExists = false;
                            if (cacheEnabled && activity.cacheService != null
                                    && ci.fileName != null
                                    && ci.fileName.length() > 0) {
                                StringBuilder sb = new StringBuilder()
                                        .append(activity.cacheService
                                                .getCachePath(ci.fileName));
                                File file = new File(sb.toString());
                                if (file.exists()) {
                                    // Item is still cached
                                    cacheExists = true;
                                }
                            }
                            if (cacheExists) {
                                // Update if we have corresponding file
                                activity.cacheService.setEntryFlag(url, true);
                            }
                            else {
                                // Mark no longer cached if we don't have corresponding file
                                activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        else {
                            continue;
                        }
                        playlistChanged = true;
                    }
                }
            }
        }
        else if (activity.playlist != null) {
            AudioCacheService audioCacheService = activity.cacheService;
        }

        // The result is boxed for the untyped AsyncTask.
        return new Boolean(playlistChanged);
    }

    @Override
    protected void onPostExecute(Object result) {
        boolean changed = (Boolean) result;
        // The list redraws only after a run that was not cancelled and changed something.
        if (!isCancelled() && changed) {
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
    }
}

}
