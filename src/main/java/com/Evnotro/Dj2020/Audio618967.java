/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, skip, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onCreate either builds the playlist straight from the track resource arrays
 * or, when Playlist.isExpandable says so, asks Audio618967_PlaylistManager to load or expand it,
 * and that result arrives later as a local broadcast handled by PlaylistManagerReceiver. onStart
 * binds both services and registers the three receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so services and receivers are only live between those calls. Shuffle and
 * repeat modes are kept in shared preferences and copied into both the activity's and the
 * service's playlist. Long-pressing a row opens a context menu whose group id picks the action and
 * whose item id carries the row position.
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

import com.Evnotro.Dj2020.Playlist.AdvanceReason;
import com.Evnotro.Dj2020.Playlist.CreationMode;
import com.Evnotro.Dj2020.Playlist.RepeatMode;
import com.Evnotro.Dj2020.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter calls back into this activity for row clicks and for building each row's context
 * menu, and every control button shares onClick, which tells them apart by view id.
 */
public class Audio618967 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuCreator {
    /**
     * Static, so one checker serves every instance of the activity; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;
    /**
     * Background color for the music controls, set only when onToolbarSwatchReady receives a
     * swatch other than -1.
     */
    private int toolbarSwatchColor;

    /**
     * True when the track arrays need the playlist manager. It is set in onCreate or restored from
     * saved state, and it decides whether onStop saves the playlist and whether onRestart
     * refreshes the ad.
     */
    private boolean playlistExpandable;

    /**
     * -1 means the app name's resource id hasn't been looked up yet; onCreate fills it, and the
     * share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * When true, refreshAdapter or the service connection plays the first track once both a
     * playlist and the service are present, then clears it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing. It is saved
     * and restored, and it is compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    // playlist list view and its layout manager
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item captured by onCreateOptionsMenu. It is null while the menu isn't built or
     * when the refresh entry was removed, and in that case showRefreshAction can only set
     * startProgressPending.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it survives recreation through saved state.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh menu entry is kept; it follows playlistExpandable in onCreate and is
     * saved and restored with the other state.
     */
    private boolean refreshPending;

    // track information
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text. It is read from the live scroll view on save, restored
     * after recreation and reapplied by onPrepareDialog once layout has run; showTrackInfo resets
     * it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, saved and restored across recreation,
     * and read by onPrepareDialog to fill dialog 2. An empty or null value hides that field's
     * section, except for the title, which gets a placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded; non-null means dialog 3 should start a loader for it. It is
     * saved as a parcelable so a load in progress restarts after recreation, and it is cleared
     * when the load finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running loader task. onDestroy and a cancel of the progress dialog both cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    ArtworkTask infoTask;
    /**
     * Uri of a stream whose info isn't queried: a live-stream item with this uri gets title-only
     * info. The value is carried through saved state.
     */
    volatile String lastBadUrl;
    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;

    // tint colors for the music controls
    private int tintOn = 0xDFFFFFFF;
    /**
     * tintOn colors the active controls, and tintOff colors the shuffle and repeat indicators when
     * their mode is off. Both start equal and are recomputed by applyToolbarColors.
     */
    private int tintOff = 0xDFFFFFFF;

    // audio service connection
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and stops a second bind while the first is
     * pending; serviceBound is set on connection. onStop unbinds if either is set and clears both.
     */
    private boolean serviceBinding = false;
    /**
     * Obtained from the binder in onServiceConnected and released in onDestroy. It stays set
     * across onStop and onServiceDisconnected, so uses check it for null but not for an active
     * binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service or null; most cache actions fall back to starting AudioCacheService with
     * an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private CacheStatusNotifier cacheStatusNotifier;
    /**
     * Receivers are registered on this manager in onStart and unregistered in onStop, so they only
     * get broadcasts sent within this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // visual elements
    private SeekBar seekBar;
    /**
     * Views looked up lazily by their setters. onStop clears titleView and seekBar so the next use
     * finds them again in the current layout.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility that the blinker runnable applies to the current-time view on its next run; it
     * flips after each run.
     */
    private boolean blinkVisible = false;

    /**
     * The activity's playlist. It is replaced wholesale by the playlist manager's result, or by
     * the service's own object when onServiceConnected finds that they match.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared by onStop; CacheSyncTask checks isCancelled between items.
     */
    private CacheSyncTask cacheTask;

    /**
     * Request code 1, 2 or 3 (ringtone, notification or alarm sound) and the row position waiting
     * for a permission result; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 if absent. It is played
     * once both playlist and service are available and is then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // return class names of possible parents
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // return a title for activity tracking
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618967_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    // set the main content view at startup
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // return whether the toolbar is enabled
    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order matters here. The controls are inflated and wired before the list is set up, and saved
     * state is read before the playlist decision because it feeds playlistExpandable and the load
     * age. The playlist is then either built here or requested from the manager. audioService is
     * still null at this point, so any auto-play waits for onServiceConnected.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618967_activity_title);

        // inflate music control layout stub
        final ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout rather than taking one
        // from the stub; a null inflation hides the stub.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            // inflate music controls
            final View musicView = musicStub.inflate();
            if (musicView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // initialize music controls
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

        // set up list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip re-measuring itself when adapter content changes, since
        // refreshAdapter swaps the list and redraws often.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean isGettingInfo = false;
        // Restores what onSaveInstanceState wrote. A restored pendingTrackInfoItem marks a
        // track-info load that was in progress, and below it forces a zero max age on the load
        // request. A restored statusText is put back on the title at once.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadUrl = state.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isGettingInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = state.getBoolean("StartProgressWhenActionReady");
            refreshPending = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager isn't already loading or expanding, the decision is made afresh:
        // expandable track lists go to the manager, and others are built locally. If the manager
        // is running, its broadcast will deliver the playlist, so only the flags are set here.
        if (!Audio618967_PlaylistManager.isLoadingOrExpanding(this)) {
            // check for live streams and cached audio files
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio618967_track_types, R.array.Audio618967_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 86400000 ms is 24 hours. A zero age is sent instead when the track-info dialog
                // is showing or was loading before recreation.
                long maxAgeMillis = showingTrackInfo || isGettingInfo ? 0L : 86400000L;
                final Intent loadIntent = new Intent("com.Evnotro.Dj2020.Audio618967.PlaylistManager.action.LOAD",
                        null, this, Audio618967_PlaylistManager.class);
                loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", "Audio618967_playlist.json");
                loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
                // PlaylistManagerReceiver, which is registered in onStart; PLAYLIST_NOT_LOADED
                // leads to expandPlaylist.
                startService(loadIntent);
            } else {
                // no live streams or cached files exist, therefore no need for the playlist manager
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio618967/playlist_1065934_245788_618967";
                builder = builder.addTracks(this,
                        R.array.Audio618967_track_files, R.array.Audio618967_track_titles,
                        R.array.Audio618967_track_descriptions, R.array.Audio618967_track_types);
                builder.creationMode = CreationMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // the playlist manager is already running
            if (state == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio618967_track_types, R.array.Audio618967_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio618967_PlaylistManager.isExpanding(this)) {
                // refreshItem is still null before the menu is built, so this only sets
                // startProgressPending for onCreateOptionsMenu to replay.
                showRefreshAction();
            }
        }

        // associate the volume buttons with the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    // -1 means the colors come from the toolbar theme
    private void applyToolbarColors(int initialColor) {
        // -1 takes tintOn from the toolbar theme's primary text color, or keeps the current value
        // when no theme attribute resolves; any other value becomes tintOn directly.
        if (initialColor == -1) {
            final int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintOn = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, resId));
            }
        } else {
            tintOn = initialColor;
        }
        // tintOff starts equal to tintOn so it has a value when the theme lookup below finds
        // nothing; with a theme it becomes the secondary text color derived from tintOn.
        tintOff = tintOn;

        final int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, resId), tintOn);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintOn);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintOn);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators are painted with tintOff here whatever their mode; the
        // next updateShuffleIndicator or updateRepeatIndicator call repaints them from the mode.
        final ImageView indShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintOn);
        }
    }

    /**
     * A swatchColor of -1 leaves the controls' background alone. detailTextColor is passed on,
     * where -1 again means the toolbar theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int detailTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            // customize music controls color
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(detailTextColor);
    }

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three local receivers, guarded by
     * the bound and binding flags and the receiver fields; onStop undoes all of it. The final UI
     * refresh uses whatever service reference is still held, and onServiceConnected refreshes
     * again once binding completes.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service initially
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 go with the bind, and BIND_AUTO_CREATE creates
            // the service if it isn't running.
            final Intent playIntent = new Intent("com.Evnotro.Dj2020.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.sample.dj.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop sets each receiver to null after unregistering it, which is what lets these
        // blocks register a fresh one on the next start.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Evnotro.Dj2020.broadcast.STATE_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.TRACK_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Evnotro.Dj2020.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // PlaylistManagerReceiver works only on LOADED, NOT_LOADED, EXPANDED and ERROR;
        // PLAYLIST_SAVED is received but takes no branch there.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // ensure controls match playback state
        updatePlaybackUi();
    }

    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onPause() {
        super.onPause();
        // Records the first fully visible row and the current track on every pause, so
        // restoreListPosition in refreshAdapter returns the list to the same row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override public void onStop() {
        super.onStop();

        // expandPlaylist asks the manager to save after expanding, so no separate save is started
        // while the manager is saving or expanding.
        if (playlistExpandable && !Audio618967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // After the save the cache sync is cancelled, both services are unbound and the receivers
        // unregistered; the service references themselves are kept until onDestroy.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is included so that a bind still waiting for its connection is released
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater loop, whose next run sees null and
        // doesn't post again; setTrackTitle looks titleView up afresh.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override public void onDestroy() {
        // When the activity is being recreated, onSaveInstanceState has already stored the pending
        // item, so cancelling the loader and clearing the item here doesn't lose a load that
        // should resume.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // save current information and program state
    @Override public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The scroll offset is taken from the live view
        // only while dialog 2 is showing; otherwise no offset is written and the default of 0 in
        // onCreate applies.
        super.onSaveInstanceState(outState);

        // save track information state
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // called when restoring state
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty playlist that carries only path, modes and activity class through
     * a static setter, plus the resource ids of the four track arrays, and asks it to fill and
     * then save the playlist. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the progress shown here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.Evnotro.Dj2020.Audio618967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio618967_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio618967/playlist_1065934_245788_618967";
        builder.creationMode = CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // pass the playlist to the playlist manager
        Audio618967_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618967_track_files);
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618967_track_titles);
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618967_track_descriptions);
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618967_track_types);
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", "Audio618967_playlist.json");
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // show progress to indicate status
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * saved row. Auto-play needs both playlist and service, and an explicit index wins over
     * autoPlayPending. Playback starts only when the service is stopped or paused on another
     * playlist, so a session already on this playlist isn't interrupted. Example: index 3 with the
     * service paused on this playlist plays nothing, yet the index is still reset to -1.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618967));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // With no auto-play request the method ends here, leaving autoPlayPending as
                    // it is.
                    return;
                }

                boolean isCurrentPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index from the start with
     * auto-resume off. The item comes from the adapter, so nothing is sent before refreshAdapter
     * has set one or while the service is null. If the service isn't bound yet, it is bound with
     * the same intent and the UI update is left to onServiceConnected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                // bind to the service
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE; it is separate from
     * the getPreferences file used for the list position.
     */
    private SharedPreferences getPlayModePreferences() {
        return getSharedPreferences("com.Evnotro.Dj2020.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity's playlist, repaints the indicator and
     * persists the enum name with a synchronous commit. The toast appears only for a non-empty
     * message, so menu selections, which pass null, show none.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPlayModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The activity's playlist is reshuffled on SHUFFLE. The service's playlist is reshuffled only
     * when there is no activity playlist or when hasSameOrder reports an order different from the
     * one just produced, so two lists already in the same order aren't shuffled again.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist audioPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPlayModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns null only when the preferences can't
     * be obtained and otherwise yields the stored mode or OFF, so the playlist and service
     * fallbacks are reached only in that case.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPlayModePreferences();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string isn't a RepeatMode
            // constant name; a missing key yields OFF.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPlayModePreferences();
        if (prefs != null) {
            // A missing PLAYLIST_MODE key yields SEQUENTIAL, and a stored name that isn't a
            // ShuffleMode constant makes valueOf throw.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity's own preferences, defaulting to 0 (the top), and scrolls
     * there.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0. When a playlist exists, the player state and the current track
            // index are written alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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

    // configure the menu elements that appear in the action bar
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // check the appropriate menu items for the shuffle and repeat modes
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null) {
                int checkItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleSubMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int checkItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkItem = repeatSubMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // handle action bar item clicks
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // success starts true and is set to false for unhandled ids, so only those fall through to
        // the superclass. The repeat entries need a playlist, and without one the item goes to the
        // superclass.
        boolean success = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;
            case R.id.share:
                // With a loaded track, the share text is the listening_to text around the
                // now-playing text, unless that text is the no_track string, followed by the uri
                // for URL items. Otherwise it describes the playlist's current item through
                // describeTrack, and with neither it uses the app name.
                String title = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, text);
                    }
                    final AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // success is set to false after the mode is applied, so the shuffle entries are
                // also passed to the superclass.
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.stop:
                // Stop goes through startService like the control buttons; without a service
                // nothing happens.
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                success = false;
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when both exist and the service holds a playlist that matches this one. The play
        // state isn't looked at; callers check isPlaying or isPaused themselves.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id of each entry is the row position and the group id names the action, which
        // onContextItemSelected decodes. Rows outside the playlist get no entries. The track-info
        // entry (group 6) is added only for a real item, and the ringtone entry only on devices
        // reported to have phone telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // group 6: track info
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // add ringtone option
        if (ringtoneEnabled && hasPhoneTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        // add notification sound option
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // add alarm sound option
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // add share option
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // handle long click context menu selections
    @Override public boolean onContextItemSelected(MenuItem item) {
        // A row's playlist position is stored as the menu item id and the action as the group id
        // (see onCreateItemContextMenu). A position of NO_POSITION (-1) therefore never reaches the
        // switch below.
        final int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 share one chain. Without permission to write system settings, the user
            // is sent to the settings screen, whose result returns through onActivityResult;
            // otherwise storage permission is checked next. The group id doubles as the request
            // code that later picks the ringtone type.
            case 1:
                // set ringtone
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    } else {
                        requestStoragePermission(1, position);
                    }
                }
                break;

            case 2:
                // set notification sound
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        requestStoragePermission(2, position);
                    }
                }
                break;

            case 3:
                // set alarm sound
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        requestStoragePermission(3, position);
                    }
                }
                break;

            case 4:
                // Shares describeTrack's text for the selected row as plain text; a missing
                // playlist or item gets an error toast instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String title = describeTrack(trackItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 11:
                // Streams a downloadable, non-live row while it is cached. A PLAY intent for
                // AudioService that carries index, player type, playlist id, manager prefix and
                // title is wrapped in a PendingIntent, together with a second PendingIntent for
                // the manager's load intent on the playlist file. The cache service fires the play
                // intent when playback can start.
                if (playlist != null) {
                    final AudioItem media = playlist.getItem(position);

                    // stream the file while it is being cached
                    if (media != null && media.isDownloadable() && !media.type.isLiveStream()) {
                        // A fresh request code keeps each PendingIntent distinct; PendingIntents
                        // whose intents differ only in extras and share a request code would
                        // otherwise be treated as one.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = media.title;

                        // create play intent
                        final Intent playIntent = new Intent("com.Evnotro.Dj2020.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio618967_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.Evnotro.Dj2020.extra.TITLE", trackTitle);
                        }

                        final Intent playlistManagerIntent = Audio618967_PlaylistManager
                                .createLoadIntent(this, "Audio618967_playlist.json");
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                .getService(this, RequestCodes.next(), playlistManagerIntent, 0));

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                // start playing the file with the local AudioCacheService object
                                cacheService.startDownload(media.uri, false, true, pendingPlayIntent);
                            } else {
                                // start playing the file by pinging the AudioCacheService
                                final Intent downloadIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.sample.dj.extra.FROM_URI", media.uri);
                                downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queues a download without playback for downloadable, non-live rows, either
                // directly or through a DOWNLOAD intent with AUTOPLAY false.
                if (this.playlist != null) {
                    final AudioItem media = playlist.getItem(position);

                    // check item for download
                    if (media != null && media.isDownloadable() && !media.type.isLiveStream()) {
                        if (cacheService != null) {
                            // queue up a file download with the AudioCacheService object
                            cacheService.queueDownload(media.uri);
                        } else {
                            // queue up a file download by pinging the AudioCacheService
                            final Intent downloadIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.sample.dj.extra.FROM_URI", media.uri);
                            downloadIntent.putExtra("com.sample.dj.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling has no intent fallback, so it needs a bound cache service.
                if (this.playlist != null && cacheService != null) {
                    final AudioItem media = playlist.getItem(position);
                    if (media != null) {
                        // cancel the file download
                        cacheService.cancelDownload(media.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row from the start through playTrackAt.
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean restarted = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // position is current track
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemKey(position), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemKey(position), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the row's cached file, either directly or through a DELETE intent when
                // the cache service isn't bound.
                if (this.playlist != null) {
                    final AudioItem media = playlist.getItem(position);

                    // delete cached file
                    if (media != null) {
                        if (cacheService != null) {
                            // delete the cache file with the AudioCacheService object
                            cacheService.deleteCacheFile(media.uri);
                        } else {
                            // delete the cache file by pinging the AudioCacheService
                            final Intent deleteIntent = new Intent("com.sample.dj.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.sample.dj.extra.FROM_URI", media.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case 6:
                // show track info dialog
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Setting pendingTrackInfoItem before showDialog(3) is what lets
                        // onPrepareDialog find the item and start the loader.
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The pending pair is stored first because the answer arrives later in
        // onRequestPermissionsResult or a dialog callback. Without the permission, the method
        // shows the rationale dialog or requests directly, then returns. With it, the sound is set
        // at once and the pair cleared. Request code 1, 2 or 3 maps to ringtone, notification or
        // alarm type; other codes do nothing.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = trackIndex;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why permission is needed
                showDialogWith(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request needed permissions
                                        ActivityCompat.requestPermissions(Audio618967.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                // request needed permissions
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            return;
        }

        // already have permission
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    private void showDialogWith(String message, DialogInterface.OnClickListener onClickListener,
                                DialogInterface.OnCancelListener onCancelListener) {
        // One listener handles both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // handle permissions request
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked because only one permission is requested, and an
        // empty result array, as after an interrupted request, sets nothing. The pending pair is
        // cleared for every code, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = trackIndex;

        // On OK, the system screen for modifying system settings opens for this package with
        // request code 50; onActivityResult then re-checks the permission and continues to the
        // storage step.
        showDialogWith(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Evnotro.Dj2020"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so it counts as
        // allowed; from API 23 on, Settings.System.canWrite decides.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo shoutcastInfo) {
        // Called from the loader callbacks. The task and pending item are cleared at once. The
        // dialog work is posted to handler, which belongs to the thread that created the activity;
        // there the progress dialog is removed, the trackInfo fields are filled and dialog 2 is
        // shown, which runs case 2 of onPrepareDialog.
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamInfo.empty() is treated the same as null: title only, with no stream
                    // block.
                    if (shoutcastInfo == null || shoutcastInfo == StreamInfo.empty()) {
                        // simple track info with title only
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // detailed Shoutcast info
                        final String separator = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // extract the individual stats
                        boolean online = shoutcastInfo.streamStatus != 0;
                        int currentListeners = shoutcastInfo.currentListeners;
                        int peakListeners = shoutcastInfo.peakListeners;
                        int maxListeners = shoutcastInfo.maxListeners;
                        int uniqueListeners = shoutcastInfo.uniqueListeners;
                        int bitrate = shoutcastInfo.bitrate;

                        trackInfoShoutcast =
                                getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + separator
                                        + getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)
                                        + separator
                                        + getString(R.string.metadata_peak_listeners, peakListeners)
                                        + separator
                                        + getString(R.string.metadata_max_listeners, maxListeners)
                                        + separator
                                        + getString(R.string.metadata_bitrate, bitrate);
                    }

                    // Artist, album and year are cleared, so those sections are hidden in dialog
                    // 2; the scroll starts at the top for the new item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String uri) {
        // False for a null uri or for one equal to lastBadUrl; onPrepareDialog uses it to skip the
        // stream query.
        return uri != null && !uri.equals(lastBadUrl);
    }

    // clear the pending track-info load before the dialog is shown (the helpers' first step)
    void clearPendingTrackInfo() {
        infoTask = null;
        pendingTrackInfoItem = null;
    }

    // show the track-info text from its top
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // dialog 2 shows track info, dialog 3 shows progress while it is loaded
    @Override protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read; its
        // OK and cancel clear showingTrackInfo so the dialog isn't reopened after recreation.
        // Dialog 3 is an indeterminate progress dialog whose cancel stops the running loader.
        // removeDialog(3) makes the next showDialog(3) build it again.
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing happens here when no loader is active.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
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
     * Case 3 runs on every showDialog(3), including the one that reopens the dialog after
     * recreation with the item from saved state. It starts the loader that fits the item. Live
     * streams use StreamInfoTask, unless the uri equals lastBadUrl, in which case only the title
     * is shown. Bundled assets use AssetInfoTask and local files use FileInfoTask.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                // The item is captured in a final local so each callback refers to this item even
                // if the field changes before the task finishes.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // No stream query is made for a uri equal to lastBadUrl; the dialog shows
                        // the title only.
                        if (!isNewTrackInfo(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                        } else {
                            // create the task
                            pendingTrackInfoItem = item;
                            final ArtworkTask.Callbacks streamInfoCallbacks =
                                    new ArtworkTask.Callbacks() {
                                        @Override
                                        public void onPreExecute() {
                                        }

                                        @Override
                                        public void onPostExecute(Object result, AudioItem loadedItem) {
                                            showTrackInfo(item, (StreamInfo) result);
                                        }

                                        @Override
                                        public void onCancelled() {
                                            pendingTrackInfoItem = null;
                                            removeDialog(3);
                                        }
                                    };
                            // The task result is cast to StreamInfo and passed to showTrackInfo; a
                            // cancelled task drops the pending item and the progress dialog.
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallbacks);
                            infoTask = streamInfoTask;
                            // execute the task
                            streamInfoTask.execute(item.uri);
                        }
                    } else {
                        // create the task
                        pendingTrackInfoItem = item;
                        // For non-stream items the loader's result isn't used: showTrackInfo gets
                        // null and shows the title and description only.
                        final ArtworkTask.Callbacks trackInfoCallbacks =
                                new ArtworkTask.Callbacks() {
                                    @Override
                                    public void onPreExecute() {
                                    }

                                    @Override
                                    public void onPostExecute(Object result, AudioItem loadedItem) {
                                        showTrackInfo(item, null);
                                    }

                                    @Override
                                    public void onCancelled() {
                                        pendingTrackInfoItem = null;
                                        removeDialog(3);
                                    }
                                };
                        if (item.isAsset()) {
                            // read the info from the bundled asset
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallbacks);
                            infoTask = assetInfoTask;

                            // Asset paths are relative to the assets root, so the playlist folder
                            // is prepended: folder f and uri t.mp3 open f/t.mp3. openFd throws
                            // IOException when the asset is missing or can't be opened as a file
                            // descriptor, such as a compressed asset.
                            try {
                                String fileURI = item.uri;
                                // A lookup restored after a turn can start before the list is back;
                                // its folder is its id.
                                String folder = playlist != null ? playlist.folder : "Audio618967/playlist_1065934_245788_618967";
                                if (folder != null && !"".equals(folder)) {
                                    fileURI = folder + "/" + fileURI;
                                }
                                // open file for reading
                                final AssetFileDescriptor assetFile = getAssets().openFd(fileURI);
                                assetInfoTask.execute(assetFile);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // update status
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Local files are passed to the loader by their uri string.
                            final FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallbacks);
                            infoTask = fileInfoTask;
                            // execute the task on the specified path
                            fileInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, such as when the progress dialog is restored with
                    // nothing to load, the dialog is removed on the next pass of the message loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            case 2:
                // Runs each time dialog 2 is shown and fills it from the trackInfo fields, not
                // from the item. Each of the artist, album, year, stream and description sections
                // shows its heading, line and text only when its field is non-empty; otherwise all
                // three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    // set the title view
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            // An empty title still shows a placeholder text rather than hiding the
                            // title.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // set the artist fields
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set the album fields
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set the year fields
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set the Shoutcast fields
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // set the description fields
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog's layout, when the
                            // ScrollView can reach the restored offset; it is applied only when a
                            // description is shown.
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
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    // handle activity results
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the settings screen opened by requestWriteSettingsPermission.
        // The grant is re-checked with canWriteSettings rather than read from resultCode, and only
        // a request that is still pending continues to the storage permission step; otherwise it
        // is dropped. The superclass sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // assume phone functionality unless we can explicitly check its existence
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // set the specified ringtone
    private void setRingtone(final int trackIndex, final int ringtoneType)  {
        // Checks run in order: mounted storage, a playlist, a valid row, a non-live item, and
        // telephony for the ringtone type; the first failure shows a toast. On success,
        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
        // it reports back through the RINGTONE_SET or ERROR broadcast.
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            final AudioItem ringtone = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (ringtone == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (ringtone.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            } else if (!hasPhoneTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_ITEM", ringtone);
                intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers here pass only those three.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    // return true if external storage is available to read and write
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // MEDIA_MOUNTED means mounted with read and write access; a read-only mount reports a
        // different state and returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private String describeTrack(AudioItem item) {
        // Builds the text inside the listening_to string. A titled item gets artist, album and
        // year in parentheses, joined by commas and skipping empty ones, plus its uri for URL
        // items: title T, artist A, no album and year Y give T (A, Y). An untitled item falls back
        // to its uri, and a null item leaves the inner text empty.
        String playing = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                playing = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playing = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, playing);
    }

    // button clicked event handler
    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play sends the playlist's current index, or 0 without a playlist. Previous and next go
        // through the service only when it holds this playlist; otherwise they just move the local
        // cursor and redraw the list, without playing. The shuffle button toggles, and the repeat
        // button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets the activity's playlist before the play intent, so the index in
                // the intent refers to that playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // start playback
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // pause playback
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // stop playback
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // previous track
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();

                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // next track
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view as the progress indicator when the menu exists;
        // otherwise startProgressPending defers it to onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the indicator if it is shown, and always drops any deferred request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    // update the seek bar, times, title and buttons from the service state
    private void updatePlaybackUi() {
        // Re-finds the seek bar on each call. When the service holds this playlist, the bar is
        // enabled, its max set to the duration and the times shown (-1 shows 0:00). The title is
        // replaced only when the title view hasn't been looked up, no text was set or it shows
        // no_track, and progressUpdater is scheduled a second later while playing. Otherwise every
        // control is reset, the title shows no_track and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this playlist is still the service's;
                    // the time text follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            setPlayPauseVisible(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // hand the loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist loaded) {
        // Callers assign playlist = loaded before calling, so isEqualTo compares the service copy
        // with the loaded list itself. If the service plays a different list that doesn't match
        // the loaded one, nothing changes. Otherwise the service's current track is located in the
        // loaded list: its current index if that still points at the service's current item, else
        // a search by item, then by uri. Example: index -1 and current uri u found at 5 set the
        // loaded cursor to 5.
        if (audioService == null || loaded == null) {
            return;
        }

        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.matches(loaded)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = loaded.indexOf(current);
                        if (index == -1) {
                            index = loaded.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }
            // The loaded list takes the service's player state, and the service then gets the
            // loaded list whether or not it had one.
            loaded.playerState = audioService.getState();
        }
        audioService.setPlaylist(loaded);
        audioService.startPosition = 0;
    }

    // define service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connection the UI is brought in line first, then the two playlists are reconciled. A
        // matching non-empty service list replaces the activity's, so both share one object; an
        // empty or missing service list is given the activity's; a different non-empty list is
        // left playing. Pending auto-play then runs, with the explicit index first.
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Each step below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // set up the initial seek bar control
            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // ensure service has a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // play first track
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // define cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // On every connection the shared cache file is selected first, and then
            // loadMergeAndDelete is called with this playlist's own cache file name.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.loadMergeAndDelete("Audio618967_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusNotifier = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from AudioService broadcasts, and ignores all of them while the
         * service holds a different playlist.
         */
        @Override public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.Evnotro.Dj2020.broadcast.STATE_CHANGED".equals(action)) {
                // determine the new state
                String state = intent.getStringExtra("com.Evnotro.Dj2020.extra.STATE");
                intent.getIntExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time; Stopped resets and blanks
                // the title unless it shows no_track; Playing does a full refresh; Paused shows
                // play and starts the time blinking. The list is redrawn after any state change.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        // set the track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        // reset the seek control
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // reset the seek control
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED".equals(action)) {
                // update seek progress
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.Evnotro.Dj2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Evnotro.Dj2020.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new now-playing
                // text blanks the title instead, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.Evnotro.Dj2020.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Evnotro.Dj2020.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.Evnotro.Dj2020.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Evnotro.Dj2020.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's results for this activity's playlist file.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean isCurrentPlaylist;

            if ("com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided against the old
                // playlist, before it is replaced, and a service with no playlist counts as
                // current. The modes are read first too, so the user's choices carry into the
                // loaded list.
                isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                // get the loaded playlist
                final Playlist loaded = Audio618967_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // set the user options so they persist into the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after loading writes the list with the modes that were just
                    // applied.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that couldn't be loaded is rebuilt by expanding.
                expandPlaylist();
            } else if ("com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, but with no save here, since expandPlaylist requested
                // SAVE_AFTER_EXPANDING. The progress indicator is stopped even when no playlist
                // came back.
                isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expanded = Audio618967_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // set the user options so they persist into the playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Evnotro.Dj2020.Audio618967.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by stopping the progress indicator;
                // PlaylistStatus.valueOf throws for a status name it doesn't know.
                final String rawStatus = intent.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS");
                if (rawStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // stop the refresh indicator
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist object goes through the manager's static setter rather than the intent,
        // which carries only the file name, so it has to be set before the service handles SAVE.
        final Intent saveIntent = new Intent("com.Evnotro.Dj2020.Audio618967.PlaylistManager.action.SAVE", null, this,
                Audio618967_PlaylistManager.class);
        saveIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", "Audio618967_playlist.json");
        Audio618967_PlaylistManager.setCurrentPlaylist(playlist);

        // start saving playlist by invoking the playlist manager
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // When both buttons exist, exactly one is visible: pause only while playing and while the
        // service holds this playlist.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        // play button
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

        // pause button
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

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only tints it with tintOn; SEQUENTIAL and any
        // other value reset the icon and tint it with tintOff.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ
        // only by tint, tintOff versus tintOn.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so saved state and title comparisons see
        // the latest text even without a title view.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // blink the current time while paused
    private void startBlinking() {
        // The blinking itself is run by BlinkHelper with the runnable defined below.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until setCurrentTimeText has looked up the time view; when it runs, it
        // leaves the time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // toggle the current time visibility on each blink
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each run applies blinkVisible and then flips it: starting from false, the first run
        // hides the time and the second shows it.
        @Override public void run() {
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
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    // update the seek control and current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service is playing and seekBar is set;
        // stopping playback, a null service or onStop clearing seekBar ends the loop.
        @Override public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * False without a bound cache service or with a null or empty argument. Otherwise the cache
     * service maps the argument to a path, and the file's existence on disk decides. It does file
     * I/O and is called from CacheSyncTask's background work.
     */
    static boolean isCachedFile(Audio618967 activity, String uri) {
        boolean exists = false;

        if (activity.cacheService != null && uri != null && !uri.isEmpty()) {
            String filePath = activity.cacheService.getCachePath(uri);
            File file = new File(filePath);
            exists = file.exists();
        }

        return exists;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Reconciles cache entries with the files on disk and with the current playback state off the
     * main thread. Afterwards it redraws the list on the main thread if anything changed and the
     * task wasn't cancelled. It reads its activity field, which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio618967 activity;

        @Override protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;

            if (!isCancelled() && changed && activity.playlistView != null) {
                // force the list to redraw its contents from the modified items
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final Object doInBackground(Object[] objects) {
            // An entry marked cached loses the flag when caching is off or its file is gone; a
            // DOWNLOADED entry not marked cached gains the flag when the file exists, or else
            // falls back to NONE. With a service, queued downloads resume when queueing is
            // enabled, and PLAYING or STREAMING marks on other tracks become STOPPED. The current
            // track is marked STREAMING, PLAYING or PAUSED from the service, and its mark is
            // unchanged when the service is neither playing nor paused.
            final Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // update every entry in the cache
                    final int n = activity.playlist.size();

                    // The loop checks isCancelled between items, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isCurrent = item.isSameTrack(currentItem);

                        if (activity.cacheService.containsEntry(uri)) {
                            final CacheItem entry = activity.cacheService.getItem(uri);
                            if (entry.cached) {
                                if (!(cacheEnabled && isCachedFile(activity, entry.fileName))) {
                                    // set the track to not cached
                                    activity.cacheService.setEntryFlag(uri, false);
                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && isCachedFile(activity, entry.fileName)) {
                                    activity.cacheService.setEntryFlag(uri, true);
                                } else {
                                    // reset the track download status
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState status = entry.state;
                            if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                // resume queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrent)) {
                                // reset the cache status to stopped
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isCurrentPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled, and play
                    // states are left untouched.
                    final int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        if (activity.cacheService.containsEntry(uri)) {
                            final CacheItem entry = activity.cacheService.getItem(uri);
                            if (entry.cached) {
                                if (cacheEnabled && isCachedFile(activity, entry.fileName)) {
                                    continue;
                                }
                                // set the track to not cached
                                activity.cacheService.setEntryFlag(uri, false);
                            } else {
                                if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && isCachedFile(activity, entry.fileName)) {
                                    activity.cacheService.setEntryFlag(uri, true);
                                } else {
                                    // reset the track download status
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override protected final void onCancelled() {}
    }
}
