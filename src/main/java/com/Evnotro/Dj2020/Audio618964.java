/*
 * Runs a playlist screen that lists audio tracks, drives playback through a bound AudioService,
 * and offers cache, ringtone, share and track-info actions from menus. onCreate either builds the
 * playlist at once from resource arrays or asks Audio618964_PlaylistManager to load or expand it,
 * and that result arrives later through PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop saves an expandable playlist,
 * unbinds and unregisters them, so code that uses either service checks it for null first. Player
 * events come back through AudioServiceReceiver and refreshPlayerState into the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes are kept in three places: the
 * local playlist, the service's playlist and shared preferences.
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
import android.graphics.drawable.Drawable;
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
 * The click callback serves the transport and indicator buttons, and the two adapter callbacks let
 * the PlaylistAdapter installed by refreshPlaylistView report row taps to onItemClick and row
 * context menus to onCreateItemContextMenu.
 */
public class Audio618964 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Obtained in onCreate. onStart registers the three receivers through it and onStop
     * unregisters them, so registration and removal always go through the same manager instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Texts for the track-info dialog. loadTrackInfo and the metadata callbacks fill them,
     * onSaveInstanceState writes them out and onCreate reads them back, so the dialog can be
     * rebuilt after a configuration change. onPrepareDialog hides each section whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_LOAD_TRACK_INFO is shown, read by
     * onPrepareDialog to start the lookup, and cleared when a result arrives, the asset cannot be
     * opened, the progress dialog is cancelled or the activity is destroyed. It is saved as a
     * Parcelable so a running lookup can be restarted after rotation.
     */
    AudioItem pendingItem;

    /**
     * onStop cancels this task with the interrupt flag set; doInBackground checks isCancelled on
     * every loop pass, so a running pass stops after the current row.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh action only
     * while it is set, and it is saved and restored with the instance state.
     */
    private boolean needRefresh;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it the
     * activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the showDialog mechanism. onCreateDialog builds each dialog the first time it is
     * shown and onPrepareDialog fills it before every showing; showing the loading dialog is what
     * starts the metadata lookup, whose result replaces it with the info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOAD_TRACK_INFO = 3;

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

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio618964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The lowercased form of this label, plus "_event", is what getEventName returns.
        return "Audio";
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
    protected void setContentView()
    {
        // The layout must provide the music_controls stub, the recycler, the seek bar, the time
        // and title texts and the content-ad container that the rest of this class looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Resource id of the app name, fetched once in onCreate; -1 means it has not been looked up.
     * Both share paths use it to build a fallback text when no track can be described.
     */
    int appNameResId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get a broadcast manager for this context
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618964_activity_title);

        // The controls bar is a ViewStub that is replaced here by the music_controls layout.
        // Setting the inflated id to NO_ID leaves the inflated root with the id its own layout
        // gives it, instead of the stub's id.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            // If inflation yields no view, the stub is set to GONE so it takes no space in the
            // layout.
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayButtons switches their
        // visibility on every state change; the null checks keep a reference already found. Every
        // control that exists gets this activity as click listener, and onClick tells them apart
        // by view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since setHasFixedSize is called on it without a
        // check. A fixed size tells the RecyclerView that changes in its items do not change its
        // own size, so it can skip a full layout pass on updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not looked up yet". The app name's id is fetched once and reused for share texts.
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        // See if we have retained data
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; every key here must match the one used there,
        // and a missing key gives false, null or 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A saved item means a lookup was running when the activity was torn down, so it also
            // counts as getting track info for the max-age choice below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll position is written only while the info dialog was
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            // Going through setTrackTitle also writes statusText back, which the Stopped handling
            // in AudioServiceReceiver compares against the no-track string.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Set the track title text
                setTrackTitle(statusText);
            }

            // A refresh that began before the menu existed is remembered here, so
            // onCreateOptionsMenu can start its animation after a restart.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A launching intent may name a track to play once both the playlist and the service
            // are ready; -1 means none. refreshPlaylistView or onServiceConnected plays it and
            // resets the field to -1.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Starts cleared on every create; refreshPlaylistView and onServiceConnected play track 0
        // only while it is true.
        playFirstPending = false;

        // Set up the playlist - if the PlaylistManager is active, we may not
        // have a playlist yet.  Otherwise, we get the playlist we need.
        if (Audio618964_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // The expandable check reads the track type and file arrays. Expandable lists are
            // built by the manager service and arrive through PlaylistManagerReceiver; other lists
            // are built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio618964_track_types, R.array.Audio618964_track_files);
            if (playlistExpandable)
            {
                // We need to expand this
                needRefresh = true;

                // A max age of zero forces the manager to reload; that is done
                // when track info was retained.
                long maxAge = 0;
                // Only when no info dialog was showing and no lookup was running may a saved list
                // of limited age be reused.
                if (showingTrackInfo == false && gettingTrackInfo == false)
                {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, so on a plain launch a playlist file
                    // younger than one day is accepted.
                    maxAge = 24*60*60*1000;    // 24 hours in milliseconds
                }

                // The load request names the playlist file and the max age. The manager answers
                // with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver call
                // expandPlaylist; those broadcasts reach this activity only between onStart and
                // onStop, while its receiver is registered.
                Intent loadIntent = new Intent("com.Evnotro.Dj2020.Audio618964.PlaylistManager.action.LOAD", null,
                        this, Audio618964_PlaylistManager.class);
                loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_FILENAME);
                loadIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                // Statically built
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Four parallel resource arrays (files, titles, descriptions, types) go into
                // addTracks, and the builder it returns receives the modes and the owning activity
                // class before build.
                builder.path = PLAYLIST_IDENTIFIER;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio618964_track_files,
                        R.array.Audio618964_track_titles, R.array.Audio618964_track_descriptions,
                        R.array.Audio618964_track_types);
                // At this point the local playlist and the service are usually still null, so
                // getShuffleMode and getRepeatMode take their values from shared preferences.
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Shows the new list at once. With audioService not yet bound, refreshPlaylistView
                // only installs the adapter and scroll position here, and any autoplay request
                // waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy, so its result will arrive by broadcast. Without saved
            // state the expandable flag is recomputed; with saved state the restored values are
            // kept as they are.
            if (savedInstanceState == null)
            {
                // No retained data, so check to see if the playlist needs to expand
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio618964_track_types, R.array.Audio618964_track_files);
            }

            // Check if it's expanding - start the animation if it is
            if (Audio618964_PlaylistManager.isExpanding(this))
            {
                // In a new activity refreshItem is still null, so this only sets
                // startProgressWhenReady, and onCreateOptionsMenu starts the animation once the
                // refresh item exists.
                startRefreshAnimation();
            }
        }

        // Ensure music keys control appropriate volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Same container and call as onDelayedAdLoad, which loads the banner again later.
        AdLoader.loadBanner(this, contentAdLayout);

        // Get the rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Kept in displayRotation; the field stays -1 when the window manager returns no
            // display.
            displayRotation = display.getRotation();
        }

        // Set colors of UI elements
        applyColors(-1);
    }

    /**
     * Sets toolbarColor from the argument or from the toolbar theme, derives accentColor from it,
     * then tints the controls: transport icons, title and time texts get toolbarColor, while the
     * shuffle and repeat indicators get accentColor. -1 is the "no color given" value, so opaque
     * white (0xFFFFFFFF, which is -1 as an int) passed in is treated as absent and the theme color
     * is used.
     */
    private void applyColors(int backup)
    {
        // Use the given color, or the toolbar theme's color when none is given
        if (backup == -1)
        {
            // Without a toolbar theme attribute, toolbarColor keeps its previous value, which on
            // the first call is the field initializer.
            final int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                this.toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        }
        else
        {
            this.toolbarColor = backup;
        }

        // The default accent is the toolbar color
        this.accentColor = this.toolbarColor;

        // The accent color is based on the toolbar theme, if there is one
        final int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // accentColor is computed from the toolbar theme with toolbarColor as input, so
        // toolbarColor has to be settled before this point; with no theme the accent equals the
        // toolbar color.
        if (themeRes != 0)
        {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeRes), this.toolbarColor);
        }

        // Set the colors of the controls
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps the icon's alpha and replaces its color, so the shape stays and every
            // opaque pixel takes the given color.
            playView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.toolbarColor);
        }
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.toolbarColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_total);
        if (timeView != null)
        {
            timeView.setTextColor(this.toolbarColor);
        }
    }

    /**
     * Starting colors used until applyColors assigns theme or swatch colors; onCreate calls
     * applyColors before any control is shown.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background of the controls bar, taken from the toolbar swatch when the base activity reports
     * one through onToolbarSwatchReady.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatch, int backup)
    {
        // -1 means no swatch; the bar background is left unchanged, but the control colors are
        // still reapplied with the backup value.
        if (swatch != -1)
        {
            this.swatchColor = swatch;

            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyColors(backup);
    }

    /**
     * Always returns "audio_event": the type label lowercased plus a fixed suffix.
     */
    private static String getEventName()
    {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Path given to every playlist builder here; the asset lookup in onPrepareDialog also uses it
     * as the folder when no playlist is loaded.
     */
    private static final String PLAYLIST_IDENTIFIER = "Audio618964/playlist_1065934_245788_618964";

    /**
     * Playlist file name shared by the load, expand, save and cache-play intents, so all of them
     * read or write the same file.
     */
    private static final String PREF_PLAYLIST_FILENAME = "Audio618964_playlist.json";

    /**
     * Display rotation captured in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;

    /**
     * Row to play automatically, or -1 for none.
     */
    private int autoPlayIndex = -1;

    // Member variables for retaining instances
    private boolean retainingInstance = false;
    /**
     * True while the track-info dialog should be visible; its OK button and cancel clear it.
     * onPrepareDialog fills the dialog only while it is true, and onCreate uses it to force a full
     * playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved on rotation and applied by a posted scrollTo in
     * onPrepareDialog; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * A stream whose uri equals this value is shown without a network lookup (see isNewUrl). Saved
     * with the instance state and volatile, so a write on one thread is visible to reads on
     * another.
     */
    volatile String lastBadUrl;

    @Override
    public void onStart()
    {
        super.onStart();

        // Set the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind that is still pending is not issued twice.
        // serviceBinding stays true until onStop clears it, and serviceBound becomes true only in
        // onServiceConnected.
        if (serviceBound == false && serviceBinding == false)
        {
            // Bind to AudioService
            serviceBinding = true;
            Intent bindIntent = new Intent("com.Evnotro.Dj2020.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is passed in every play or bind intent in this class.
            bindIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for the cache actions in the context menu and for the cache
        // files selected in cacheConnection.
        if (cacheBound == false)
        {
            // Bind to AudioCacheService too, for the cache actions of the list
            bindService(new Intent("com.sample.dj.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the receiver for messages
        if (audioReceiver == null)
        {
            // The filter holds the five service actions that AudioServiceReceiver distinguishes.
            // It is registered with the local broadcast manager, so only broadcasts sent inside
            // this app's process reach it.
            IntentFilter filter = new IntentFilter("com.Evnotro.Dj2020.broadcast.STATE_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.TRACK_CHANGED");
            filter.addAction("com.Evnotro.Dj2020.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // Registered only while audioReceiver is null; onStop unregisters it and sets the
                // field back to null, so each start registers it exactly once.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Connect to the receiver for ringtone messages
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Evnotro.Dj2020.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Connect to the receiver for playlist manager messages
        if (playlistReceiver == null)
        {
            IntentFilter listFilter = new IntentFilter("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, listFilter);
            }
        }

        // Refresh UI elements
        refreshPlayerState();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh the ad when the activity comes back from being
        // stopped.
        if (this.playlistExpandable == true)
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
     * Pausing stores the first fully visible row and the playlist state in the activity's own
     * preferences, so restoreListPosition can scroll back there.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the list position
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the content ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is written to its file here unless the manager is saving or expanding
        // at this moment.
        if (playlistExpandable)
        {
            // If the PlaylistManager is not saving at this time, do it here
            if (Audio618964_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }

        // The task is interrupted and dropped; a later start needs a new task.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from AudioService
        if (serviceBound || serviceBinding)
        {
            // A pending bind is undone too. Both flags are cleared so the next onStart binds again.
            unbindService(audioConnection);
            // Both flags cleared together so the next onStart passes its check and binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound only after a connection was made, since cacheBound is set in onServiceConnected.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect from AudioService receiver
        if (audioReceiver != null)
        {
            // Unregistering and nulling together lets onStart register a fresh receiver next time.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Disconnect from SetRingtoneService receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect from playlist manager receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forget the track title view and seek bar
        trackTitleView = null;
        // The title view and seek bar are looked up again on demand; setTrackTitle,
        // refreshPlayerState and the Stopped handler search for them when the field is null.
        seekBar = null;

        // Collapses the refresh item if it exists and clears startProgressWhenReady.
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A lookup still running is interrupted so its callback does not post dialog work after
        // the activity is gone.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // audioService stays set after onStop unbinds and is dropped only here.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is handing over a non-configuration instance; onPause
        // clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is written only while a lookup is running, and onCreate treats its presence
        // as an unfinished lookup.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        // Retain track info if a dialog is active
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise no value is written and onCreate reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Save the activity state variables
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist holding only
     * path and modes is handed over first, the resource ids and file name go in the intent, and
     * PLAYLIST_EXPANDED later returns the result to PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.Evnotro.Dj2020.Audio618964.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio618964_PlaylistManager.class);

        // Build an empty playlist for the manager to expand
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_IDENTIFIER;
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager receives the playlist through static state, not through the intent, so this
        // must happen before startService.
        Audio618964_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids of the four parallel arrays the manager reads.
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618964_track_files);
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618964_track_titles);
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618964_track_descriptions);
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618964_track_types);
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to the playlist file once expansion is done.
        expandIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Start the progress animation
        startRefreshAnimation();
    }

    /**
     * Installs or updates the adapter, scrolls back to the saved row and, once the service is
     * bound, acts on a pending autoplay request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            // Nothing to show the playlist in
            return;
        }
        // The first call creates the adapter with this activity as context, click listener and
        // context-menu creator; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618964));
        }
        else
        {
            PlaylistAdapter theAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (theAdapter != null)
            {
                theAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if (this.playlist != null)
        {
            if (audioService != null)
            {
                // An autoplay index takes priority over play-from-start.
                if (this.autoPlayIndex >= 0)
                {
                    // Check if this is the playlist that's already playing
                    boolean needsNewPlaylist = !this.playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads "stopped, or paused on another
                    // playlist". Example: a stopped service plays even if it already holds this
                    // list; a service paused on this same list is left paused; a playing service
                    // is never interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && needsNewPlaylist)
                    {
                        // Play the track we were told to play
                        playTrackAt(autoPlayIndex);
                    }
                    // The request is consumed whether or not it played, so a later refresh cannot
                    // replay it.
                    autoPlayIndex = -1;
                }
                else if (this.playFirstPending)
                {
                    // Same rule as the autoplay case, but starting from the first row.
                    boolean needsNewPlaylist = !this.playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && needsNewPlaylist)
                    {
                        // Play the track from the beginning
                        playTrackAt(0);
                    }
                }
                // Cleared whenever the service is available, whether or not track 0 was played.
                this.playFirstPending = false;
            }
        }
    }

    /**
     * Called by the adapter for a row tap.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
        {
            return;
        }

        // Play the track
        this.playTrackAt(index);

        String eventName = getEventName();
        String eventParam = getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor to index, then asks the service to play that index with this
     * playlist set as its active list. While audioService is null the cursor still moves but
     * nothing plays. The adapter is cast to PlaylistAdapter, the type refreshPlaylistView
     * installs.
     */
    private void playTrackAt(int index)
    {
        if (this.playlist != null)
        {
            // The cursor moves first so the playlist and the adapter agree on the current row
            // before the play request.
            this.playlist.setCurrentIndex(index);
        }

        // The row is checked through the adapter; an index it returns no item for sends nothing to
        // the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
        {
            selectedItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (selectedItem != null)
        {
            // Set the playlist, to ensure that it's the active playlist
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // Start position 0 and auto-resume off make the track start at the beginning
                // instead of at a stored position.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // The play action string and the target class both come from the running service.
                Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                audioIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", index);
                startService(audioIntent);

                // Forces setTrackTitle to look up the title view again on its next call.
                trackTitleView = null;
                // Without a completed connection, the same play intent is also used to bind; with
                // one, the controls are refreshed at once.
                if (serviceBound == false)
                {
                    // We have to bind to the service
                    serviceBinding = true;
                    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * A named preferences file for repeat and shuffle modes, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, then stores
     * its enum name under PREF_REPEAT_MODE, where getRepeatMode finds it first next time. A null
     * or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Save the repeat mode
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // The preference write happens even when no playlist or service is present, so the choice
        // survives for the next launch.
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously and returns a success flag, which is not checked
                // here.
                editor.commit();
            }
        }

        // Say what we're doing
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the local and the service playlist, updates the indicator and
     * stores the enum name under PREF_PLAYLIST_MODE. Turning shuffle on reshuffles; turning it off
     * only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Save the shuffle mode both in playlist and in SharedPreferences
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Each switch to SHUFFLE reshuffles the local list, even if it was already shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode of the current playlist in AudioService, if necessary
        final Playlist servicePlaylist;
        // The service's playlist may be a separate object or the same one as the local playlist
        // (onServiceConnected can adopt it).
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // The service list is reshuffled only when hasSameOrder reports a different
                    // order from the local list; with no local list it is always reshuffled.
                    if (servicePlaylist.hasSameOrder(playlist) == false)
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator shows the requested mode even when neither playlist exists.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Say what we're doing
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Order of sources: stored preference, local playlist, service, then OFF. Since loadRepeatMode
     * supplies OFF's name as default, the later sources are used only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        // Reached only when loadRepeatMode gives null.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, local playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null)
        {
            // Try other ways of getting the shuffle mode
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the mode's enum name from PREF_FILE_NAME; a missing key yields OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null)
        {
            // Example: a stored "ONE_TRACK" gives RepeatMode.ONE_TRACK and a missing key gives
            // OFF; a stored name with no matching constant makes valueOf throw
            // IllegalArgumentException.
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null)
        {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Reads PREF_LIST_INDEX from the activity's own preferences, where saveListPosition wrote it,
     * and scrolls there without animation.
     */
    private void restoreListPosition()
    {
        // Find the index of the first visible list item from the previous
        // execution of this activity and return to the same place.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // With nothing saved the index is 0, so the list starts at the top.
        if (prefs != null)
        {
            // Get the list index
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            // Restore the list index
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's preferences.
     */
    private void saveListPosition()
    {
        // Save the first visible list index, so we can return to it in case the
        // activity is restarted
        if (layoutManager != null)
        {
            // Get the first completely visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, NO_POSITION (-1) becomes 0 so the restore goes to the
            // top instead of an invalid row.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    // Save the playlist's state
                    if (playlist != null)
                    {
                        // Stored under the keys "playerState" and "currentTrack" next to the list
                        // index, in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, then removes the share and refresh actions when they do not apply.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.audio_list_options_menu, menu);

        // shareButtonEnabled is initialised true and not changed in this class, so the share
        // action is kept and shown as an always-visible action with its icon.
        if (shareButtonEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; refreshItem keeps it so
        // startRefreshAnimation and stopRefreshAnimation can expand and collapse its action view.
        if (this.needRefresh)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                // Show the refresh animation now - we need this when the action
                // item was added after the refresh started.
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;

            // Not needed - remove it
            menu.removeItem(R.id.refresh);
        }

        // The base activity's three-argument variant completes the menu setup and gives the
        // result.
        return super.onCreateOptionsMenu(inflate, menu, false);
    }

    /**
     * Before the menu opens, checks the submenu entries that match the current modes. Any shuffle
     * mode other than SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int idToCheck;

        // Set the correct selection for shuffle items
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // shuffle_mode_on is the default choice, replaced only for SEQUENTIAL.
                idToCheck = R.id.shuffle_mode_on;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    idToCheck = R.id.shuffle_mode_off;
                }
                MenuItem shuffleOnItem = shuffleMenu.findItem(idToCheck);
                if (shuffleOnItem != null)
                {
                    shuffleOnItem.setChecked(true);
                }
            }
        }

        // Set the correct selection for repeat items
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                idToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                repeatMode = this.getRepeatMode();
                // Maps each repeat mode to its submenu entry; an unknown mode keeps
                // repeat_mode_off.
                switch(repeatMode)
                {
                    case OFF:
                        {
                            idToCheck = R.id.repeat_mode_off;
                            break;
                        }
                    case ONE_TRACK:
                        {
                            idToCheck = R.id.repeat_mode_single;
                            break;
                        }
                    case ALL_TRACKS:
                        {
                            idToCheck = R.id.repeat_mode_all;
                            break;
                        }
                    default:
                        {
                            break;
                        }
                }
                MenuItem repeatItem = repeatModeMenu.findItem(idToCheck);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles repeat, shuffle, current-track, refresh, share and stop actions; whatever is not
     * marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemSelected = false;

        // Respond to the menu button presses
        int id = item.getItemId();
        switch (id)
        {
            case R.id.repeat_mode_off:
                {
                    // Repeat changes need a playlist; without one itemSelected stays false and the
                    // base class receives the item.
                    if (playlist != null)
                    {
                        itemSelected = true;

                        // Set the repeat mode to off
                        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                    break;
                }
            case R.id.repeat_mode_single:
                {
                    if (playlist != null)
                    {
                        itemSelected = true;
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                    break;
                }
            case R.id.repeat_mode_all:
                {
                    if (playlist != null)
                    {
                        itemSelected = true;
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                    break;
                }

            // Unlike the repeat entries, the shuffle entries leave itemSelected false, so after
            // the mode changes the item is also passed to the base class.
            case R.id.shuffle_mode_on:
                {
                    // Set the shuffle mode to shuffle
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
                }
            case R.id.shuffle_mode_off:
                {
                    // Set the shuffle mode to sequential
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;
                }

            // This action always shows the no-current-track toast.
            case R.id.goto_current_track:
                {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                    itemSelected = true;
                    break;
                }

            // Refresh rebuilds the playlist through the manager, after saving the scroll position
            // so the rebuilt list can return to it.
            case R.id.refresh:
                {
                    // The refresh button rebuilds the playlist
                    itemSelected = true;

                    // Saved before the rebuild, while the current rows are still displayed.
                    this.saveListPosition();

                    // Load the playlist
                    this.expandPlaylist();

                    String eventName = getEventName();
                    String eventParam = getActivityTitleForAnalytics();
                    break;
                }

            // Builds a plain-text share message. With a loaded track it uses the service's
            // now-playing text and, for URL items, the URI; otherwise it describes the local
            // playlist's current item; otherwise it names the app.
            case R.id.share:
                {
                    itemSelected = true;

                    String listeningTo = "";
                    // The service is asked first because it knows what is actually loaded.
                    if ((audioService != null) && audioService.isTrackLoaded())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        // The no-track placeholder is not shared as a title. Example: now-playing
                        // "Song" gives the listening_to text formatted with "Song", and a URL item
                        // then adds a space and its URI.
                        if (trackTitle != null && trackTitle.length() > 0 &&
                                trackTitle.equals(getString(R.string.no_track)) == false)
                        {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                        // For a URL item the URI is appended even when no title text was found,
                        // giving just the URI.
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null && nowPlaying.isUrl())
                        {
                            String location = nowPlaying.uri;
                            if (listeningTo.length() > 0)
                            {
                                listeningTo += " ";
                            }
                            listeningTo += location;
                        }
                    }
                    else if ((this.playlist != null) && this.playlist.getCurrentIndex() != -1)
                    {
                        // describeTrack already wraps its result in the listening_to format.
                        listeningTo = describeTrack(this.playlist.getCurrentItem());
                    }

                    // Get the title of the application, if necessary
                    if (listeningTo.length() == 0)
                    {
                        // Fallback when nothing else produced text: the listening_to format with
                        // the app name.
                        listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }

                    // Create a share intent
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    // ACTION_SEND with text/plain lets the user pick a target that accepts text.
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(sharingIntent);
                    break;
                }

            // Stop is sent only while a service reference exists; the service class decides how it
            // stops.
            case R.id.stop:
                {
                    itemSelected = true;
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
            default:
                {
                    break;
                }
        }

        // If we didn't handle it, let the superclass do it
        return itemSelected || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and the local playlist both exist and the service's playlist
     * matches the local one. Playback controls and broadcast handling depend on it, so they only
     * follow this screen's list.
     */
    private boolean isCurrentPlaylistActive()
    {
        if (audioService != null)
        {
            if (playlist != null)
            {
                if (playlist.matches(audioService.getPlaylist()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the row's context menu. Each entry's item id is the row position and its group id
     * names the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // See if there are contextual menu options for this list item
        if ((playlist == null) || playlist.isValidIndex(position) == false)
        {
            // Just return - nothing else here
            return;
        }

        // A row the playlist gives no item for gets a generic title and no track-info entry, but
        // may still get the sound and share entries.
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            // Set the title of the context menu
            menu.setHeaderTitle(item.title);

            // Group 6 is decoded by onContextItemSelected as "load track info".
            int groupId = 6;

            // Add an item to show the track info
            menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            // Add a generic context menu title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Group 1, the ringtone entry; later entries overwrite groupId before each add.
        int groupId = 1;

        // Add options for this item based on the platform
        if (ringtoneMenuEnabled)
        {
            // The ringtone entry is offered only on devices that report a phone type.
            if (isPhoneAvailable())
            {
                menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        // Notification, alarm and share entries do not depend on the phone.
        if (notificationMenuEnabled)
        {
            groupId = 2;
            menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            groupId = 3;
            menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            groupId = 4;
            menu.add(groupId, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id into an action and the item id into a playlist row, as set by
     * onCreateItemContextMenu. Groups not listed go to the base class; handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 goes straight to the base class.
        int position = item.getItemId();
        // See if the user touched an item instead of the context menu
        if (position == -1)
        {
            // Not us - pass it up
            return super.onContextItemSelected(item);
        }

        // Same value as position: the row the menu was opened on.
        int id = item.getItemId();
        int itemGroup = item.getGroupId();
        Intent shareIntent;
        // Groups 11 to 19 are also handled when a menu item carries one of those group ids.
        switch (itemGroup)
        {
            case 1:
                {
                    // Set the ringtone to the selected track
                    if (ringtoneMenuEnabled)
                    {
                        // System-settings permission is handled first: when the app can already
                        // write settings it moves on to the storage permission, otherwise it asks
                        // for settings access, and onActivityResult resumes with
                        // requestStoragePermission once that is granted.
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(REQUEST_CODE_RINGTONE, id);
                        }
                        else
                        {
                            this.requestWriteSettings(REQUEST_CODE_RINGTONE, id);
                        }
                    }
                    break;
                }

            case 2:
                {
                    // Set the notification sound to the selected track
                    if (notificationMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(REQUEST_CODE_NOTIFICATION, id);
                        }
                        else
                        {
                            this.requestWriteSettings(REQUEST_CODE_NOTIFICATION, id);
                        }
                    }
                    break;
                }

            case 3:
                {
                    // Set the alarm sound to the selected track
                    if (alarmMenuEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(REQUEST_CODE_ALARM, id);
                        }
                        else
                        {
                            this.requestWriteSettings(REQUEST_CODE_ALARM, id);
                        }
                    }
                    break;
                }

            case 4:
                {
                    // Share the selected track
                    if (shareMenuEnabled)
                    {
                        // Share builds its intent only after every lookup succeeds; each failure
                        // shows its own toast and nothing is started.
                        shareIntent = null;
                        if (this.playlist != null)
                        {
                            // Get the selected item
                            AudioItem selectedItem = this.playlist.getItem(id);
                            if (selectedItem != null)
                            {
                                // Say what item we're listening to
                                String listeningTo = this.describeTrack(selectedItem);

                                // Get the title of the application, if necessary
                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                // Create a share intent
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                shareIntent = sharingIntent;
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        // Ensure we have a valid intent to start
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
            // Stores the row's item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the lookup that later shows the info dialog.
            case 6:
                {
                    // Load the track information for the selected item
                    AudioItem selectedItem = null;
                    if (this.playlist != null)
                    {
                        selectedItem = this.playlist.getItem(id);
                    }
                    if (selectedItem != null)
                    {
                        this.pendingItem = selectedItem;
                        this.showDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                    break;
                }

            // Downloads the track into the cache and plays it when the download ends: the cache
            // service gets a PendingIntent that starts AudioService with the row index, playlist
            // id, manager prefix and title, plus a nested PendingIntent that loads the playlist
            // file.
            case 11:
                {
                    // Begin caching the track and play it
                    // Get the selected item
                    AudioItem selectedItem = null;
                    if (this.playlist != null)
                    {
                        selectedItem = this.playlist.getItem(id);
                    }
                    // Only downloadable items that are not live streams can be cached; others are
                    // ignored without a message.
                    if ((selectedItem != null) &&
                        selectedItem.isDownloadable() &&
                        selectedItem.type.isLiveStream() == false)
                    {
                        // Create the play intent, and then queue the cache item
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.Evnotro.Dj2020.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager's action prefix travels with the play request.
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_MANAGER_PREFIX", Audio618964_PlaylistManager.getActionPrefix());

                        if ((title != null) && title.isEmpty() == false)
                        {
                            playIntent.putExtra("com.Evnotro.Dj2020.extra.TITLE", title);
                        }

                        // Add an extra to the intent, to supply an intent that can be
                        // queued when the playlist is loaded
                        Intent loadIntent = Audio618964_PlaylistManager.createLoadIntent(this, PREF_PLAYLIST_FILENAME);
                        // A PendingIntent for the service that loads PREF_PLAYLIST_FILENAME,
                        // carried inside the play intent.
                        playIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flags 0 leave any existing matching PendingIntent unchanged.
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPending != null)
                        {
                            // With the cache service bound the download starts through a direct
                            // call; otherwise a DOWNLOAD intent carries the same URI, the autoplay
                            // flag and the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(selectedItem.uri, false, true, playPending);
                            }
                            else
                            {
                                Intent theIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                theIntent.putExtra("com.sample.dj.extra.FROM_URI", selectedItem.uri);
                                theIntent.putExtra("com.sample.dj.extra.AUTOPLAY", true);
                                theIntent.putExtra("com.sample.dj.extra.AUTOPLAY_INTENT", playPending);
                                startService(theIntent);
                            }

                            String eventName = getEventName();
                            String eventParam = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }

            // Queues the download without playing it, under the same rules as group 11.
            case 12:
                {
                    // Queue the track for caching without playing it
                    // Get the selected item
                    AudioItem selectedItem = null;
                    if (this.playlist != null)
                    {
                        selectedItem = this.playlist.getItem(id);
                    }
                    // Same filter as group 11: downloadable and not a live stream.
                    if ((selectedItem != null) &&
                            selectedItem.isDownloadable() &&
                            selectedItem.type.isLiveStream() == false)
                    {
                        // Queue the cache item
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                        else
                        {
                            Intent theIntent = new Intent("com.sample.dj.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            theIntent.putExtra("com.sample.dj.extra.FROM_URI", selectedItem.uri);
                            theIntent.putExtra("com.sample.dj.extra.AUTOPLAY", false);
                            startService(theIntent);
                        }
                    }
                    break;
                }

            // Cancelling needs the bound cache service; there is no intent path for it.
            case 13:
                {
                    // Cancel caching of the track
                    if ((this.playlist != null) && (audioCacheService != null))
                    {
                        AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
                {
                    // Play the selected track
                    playTrackAt(id);

                    String eventName = getEventName();
                    String eventParam = getActivityTitleForAnalytics();
                    break;
                }

            // Pauses only when the service is playing this screen's list and the row is its
            // current track; any other row is ignored.
            case 16:
                {
                    // Pause the selected item if it's the current one
                    boolean needsRefresh = false;
                    // Both references are needed before the playlist comparison.
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        // Verify that we're actually playing the playlist
                        if (this.playlist.matches(this.audioService.getPlaylist()))
                        {
                            if (this.playlist.isCurrentIndex(id))
                            {
                                needsRefresh = true;
                            }
                        }
                    }

                    // Resets the start position and auto-resume before sending the pause action.
                    if (needsRefresh)
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);

                        Intent audioIntent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(audioIntent);
                    }
                    break;
                }

            // Stops only the current track of this screen's list, with the same checks as pause.
            case 17:
                {
                    // Stop the selected item if it's the current one
                    boolean needsRefresh = false;
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        // Verify that we're actually playing the playlist
                        if (this.playlist.matches(this.audioService.getPlaylist()))
                        {
                            if (this.playlist.isCurrentIndex(id))
                            {
                                needsRefresh = true;
                            }
                        }
                    }

                    if (needsRefresh)
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);

                        Intent audioIntent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(audioIntent);
                    }
                    break;
                }

            // Resets a row's stored position to 0. For the row playing in this list it also seeks
            // the player to 0; for any other row only the cache service's stored position changes,
            // and nothing happens without the cache service.
            case 18:
                {
                    // Start playing the item from the beginning
                     boolean positionReset = false;
                    // The playlist and service checks come first, because getItemKey and seekTo
                    // are called on them below.
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        // Perform different actions depending on whether or not
                        // we're playing this playlist, and whether or not the
                        // specified item is the one we're playing
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(id))
                        {
                            positionReset = true;

                            // Yes we are and yes it's the current item - replay
                            // it from the beginning
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);

                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setPosition(this.playlist.getItemKey(id), 0);
                            }

                        }
                        else if (this.audioCacheService != null)
                        {
                            // Other rows have no player to seek, so only the cached position is
                            // reset.
                            positionReset = true;
                            this.audioCacheService.setPosition(this.playlist.getItemKey(id), 0);
                        }
                        // The list is redrawn so the row reflects the reset position.
                        if (positionReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

            // Deletes the row's cached file, directly through the bound service or else with a
            // DELETE intent carrying the URI.
            case 19:
                {
                    // Delete the cached track
                    AudioItem selectedItem = null;
                    if (this.playlist != null)
                    {
                        selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCacheFile(selectedItem.uri);
                            }
                            else
                            {
                                Intent theIntent = new Intent("com.sample.dj.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                theIntent.putExtra("com.sample.dj.extra.FROM_URI", selectedItem.uri);
                                startService(theIntent);
                            }
                        }
                    }
                    break;
                }

            default:
                {
                    return super.onContextItemSelected(item);
                }
        }
        // Every listed group counts as handled, even when its checks did nothing.
        return true;
    }

    /**
     * Codes 1 to 3 identify the sound type and are also the storage permission request codes that
     * onRequestPermissionsResult switches on.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Identifies the return from the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Both -1 when no ringtone request is waiting; the permission and settings callbacks read them
     * because the user's answer arrives after this method has returned.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Stores requestCode and the row first, because the outcome may arrive later in
     * onRequestPermissionsResult, which reads pendingPermissionPosition as the row. If the
     * permission is already granted, the action runs at once and both fields go back to -1.
     */
    private void requestStoragePermission(int requestCode, int id)
    {
        // Save the request code and item - we may need to ask for permission
        this.pendingRequestCode = requestCode;
        this.pendingPermissionPosition = id;

        // The storage permission is checked at run time. When the system says to explain first, a
        // confirm dialog is shown, and its OK button makes the request with the saved code;
        // otherwise the request is made directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need the permission before asking for it
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the field, not the parameter, because the listener runs
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio618964.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Cancel, or any other button, drops the pending request.
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                // Just ask
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Use the permission now
            switch (requestCode)
            {
                // Permission already granted: the chosen sound type is set at once for the saved
                // row.
                case REQUEST_CODE_RINGTONE:
                {
                    this.setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION:
                {
                    this.setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM:
                {
                    this.setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            // We're done here
            pendingRequestCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Create a dialog
        Dialog theDialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();

        // Show the dialog
        theDialog.show();
    }

    /**
     * Completes a storage permission request. Only the first result is read, since each request
     * asks for one permission; an empty result array sets nothing. The pending fields are cleared
     * for every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // We're interested in permission request results
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE:
            {
                // See if we got the permission
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // The row comes from the field saved before the request, because the callback
                    // carries only the request code.
                    this.setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION:
            {
                // See if we got the permission
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM:
            {
                // See if we got the permission
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared afterwards whether the permission was granted or not.
        this.pendingRequestCode = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Saves the pending request, then shows a confirmation whose OK opens the system screen for
     * this app's write-settings access; the outcome comes back to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int id)
    {
        // Save the request code and item - we may need to write
        this.pendingRequestCode = requestCode;
        this.pendingPermissionPosition = id;

        // Ask for permission to write settings
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the user
                        // grants the app permission to change system settings.
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits that screen to this app.
                        writeIntent.setData(Uri.parse("package:com.Evnotro.Dj2020"));
                        startActivityForResult(writeIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        };

        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Tells whether the app may change system settings, which setting a ringtone or alarm sound
     * needs.
     */
    private boolean canWriteSettings()
    {
        // From API 23 (M) the permission is granted by the user and must be queried; on older
        // versions it is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (android.provider.Settings.System.canWrite(this));
        }
        else
        {
            return true;
        }
    }

    /**
     * The running lookup. Stream, asset and file tasks are all stored here, and it is cancelled on
     * destroy or when the progress dialog is cancelled.
     */
    ArtworkTask metadataTask;
    /**
     * True when the track list is built by the manager service; then the refresh action is offered
     * and onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once the list and service are ready.
     */
    private boolean playFirstPending;

    /**
     * Result path for stream lookups. It clears the in-flight state at once, then on the UI thread
     * replaces the progress dialog with the info dialog, built from the item and the stream info.
     */
    void loadTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        // Cleared first so a cancel of the progress dialog arriving now finds no task to cancel.
        this.metadataTask = null;
        this.pendingItem = null;

        // uiHandler is created with the activity, so posted work runs on the main thread whatever
        // thread delivers the result.
        if (uiHandler != null)
        {
            // Do it on the UI thread
            uiHandler.post(
                    new Runnable()
                    {
                        public final void run()
                        {
                            // Cancel the progress dialog, if possible
                            removeDialog(DIALOG_LOAD_TRACK_INFO);

                            // A null info or the shared empty instance means no stream data, and
                            // then only the item's own title is shown.
                            StreamInfo info = streamInfo;
                            final String newline = System.getProperty("line.separator");

                            // Set the track description first
                            if (info == null ||
                                    info == StreamInfo.empty())
                            {
                                // No stream data: the item's title with no stream section.
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            else
                            {
                                // The song title is appended only when the stream reports a
                                // non-empty one.
                                String titleText = info.getSongTitle();
                                if (titleText.length() > 0)
                                {
                                    // Example: item title "Station" and song "Track" give
                                    // "Station", a blank line, then "Track".
                                    trackInfoTitle = audioItem.title + newline + newline + titleText;
                                }
                                else
                                {
                                    trackInfoTitle = audioItem.title;
                                }

                                // Five lines joined by the platform line separator: online or
                                // offline, current and unique listeners, peak listeners, maximum
                                // listeners, bitrate. A nonzero streamStatus counts as online.
                                trackInfoShoutcast = getString(
                                        ((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                        + newline + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + newline + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + newline + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + newline + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                            }
                            // Streams have no artist, album or year, so those sections are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            // Show our findings
                            showingTrackInfo = true;
                            // showingTrackInfo is set first because onPrepareDialog fills the
                            // dialog only while it is true.
                            showDialog(DIALOG_TRACK_INFO);

                            isNewUrl(audioItem.uri);
                        }
                    });
        }
    }

    /**
     * True only for a non-null value that differs from lastBadUrl.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && (url.equals(lastBadUrl) == false);
    }

    /**
     * Root of the inflated info layout, kept so onPrepareDialog can fill its texts and
     * onSaveInstanceState can read its scroll position.
     */
    android.view.View trackInfoView;

    /**
     * Builds a dialog the first time its id is shown; afterwards the same dialog is reused until
     * removeDialog discards it, and the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Inflated without a parent because the alert dialog supplies the container.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        public final void onCancel(DialogInterface dialog)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    });
                    dialog = builder.create();

                    break;
                }

            // Indeterminate progress shown while the lookup runs; onPrepareDialog starts the
            // lookup each time this dialog is shown.
            case DIALOG_LOAD_TRACK_INFO:
                {
                    // Create a progress dialog
                    ProgressDialog progressDialogDefault = new ProgressDialog(this);
                    dialog = progressDialogDefault;

                    progressDialogDefault.setMessage(getString(R.string.getting_track_info));
                    progressDialogDefault.setIndeterminate(true);
                    // Cancelling the progress dialog stops the lookup so its result no longer
                    // opens the info dialog.
                    progressDialogDefault.setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                public final void onCancel(DialogInterface dialog)
                                {
                                    // Cancel the metadata task if possible
                                    if (metadataTask != null)
                                    {
                                        // Only done while a task is still recorded; when a result
                                        // has already come in, its callback cleared metadataTask
                                        // and removes this dialog itself.
                                        metadataTask.cancel(true);
                                        metadataTask = null;
                                        pendingItem = null;

                                        removeDialog(DIALOG_LOAD_TRACK_INFO);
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
     * Runs before each showing. For the info dialog it copies the trackInfo fields into the view
     * and hides each heading, divider and text trio whose value is empty. For the progress dialog
     * it starts the lookup that fits the pending item: a stream task, an asset task or a file
     * task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // While the dialog is not meant to show, its old texts are left alone.
                if (this.showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        // Set the texts
                        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (view != null)
                        {
                            // An empty title still shows the "no title" text, so the title line is
                            // never blank.
                            if ((trackInfoTitle != null) &&
                                    trackInfoTitle.length() > 0)
                            {
                                view.setText(trackInfoTitle);
                            }
                            else
                            {
                                view.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Show/hide the artist
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        // Artist, album, year, shoutcast and description each follow the same
                        // rule: a non-empty value shows its three views, an empty or null one
                        // hides them with GONE so the layout closes up.
                        if ((trackInfoArtist != null) &&
                                trackInfoArtist.length() > 0)
                        {
                            // Show all of the artist information
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // Hide all of the artist information
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Show/hide the album
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) &&
                                trackInfoAlbum.length() > 0)
                        {
                            // Show all of the album information
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // Hide all of the album information
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Show or hide the year
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) &&
                                trackInfoYear.length() > 0)
                        {
                            // Show all year information
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // Hide all of the year information
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Show or hide the shoutcast stuff
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) &&
                                trackInfoShoutcast.length() > 0)
                        {
                            // Show all of the shoutcast information
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // Hide all of the shout cast information
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Show or hide the description stuff
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) &&
                                trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // Only a shown description restores the scroll position; the other
                                // branch leaves the scroll view where it is.
                                if (scrollView != null)
                                {
                                    // Posted so scrollTo runs after the new text is laid out;
                                    // before layout the content may be too short to reach
                                    // trackInfoScrollY.
                                    scrollView.post(
                                            new Runnable()
                                            {
                                                public final void run()
                                                {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                                }
                            }
                        }
                        else
                        {
                            // Hide the description stuff
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_LOAD_TRACK_INFO:
            {
                // If we have a pending item, try grabbing track info
                final AudioItem pendingItem = this.pendingItem;
                // With no pending item there is nothing to look up, and the progress dialog is
                // just removed.
                if (pendingItem != null)
                {
                    // Make metadata calls based on the track type
                    if (pendingItem.type.isLiveStream())
                    {
                        // Handle as a stream
                        if (this.isNewUrl(pendingItem.uri))
                        {
                            // Restores the field, since the callback below clears it when the
                            // result arrives.
                            this.pendingItem = pendingItem;

                            // Specify a callback instance
                            StreamInfoTask.StreamInfoCallback callback =
                                    new StreamInfoTask.StreamInfoCallback()
                                    {
                                        public final void onResult(StreamInfo streamInfo)
                                        {
                                            // Load the track information
                                            loadTrackInfo(pendingItem, streamInfo);
                                        }
                                    };

                            // Create and start the task
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            // Recorded before execute so a cancel of the progress dialog can reach
                            // the task.
                            metadataTask = streamTask;
                            // The stream URL is the task's single argument.
                            streamTask.execute(new String[]{pendingItem.uri});
                        }
                        else
                        {
                            // Show the item without looking up the stream info
                            loadTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        // This is not a stream
                        this.pendingItem = pendingItem;

                        // Pass a callback instance and create/start the task
                        ArtworkTask.MetadataCallback callback = new ArtworkTask.MetadataCallback()
                        {
                            // The view work is posted to uiHandler so it runs on the main thread
                            // whatever thread delivers the result.
                            public final void onResult(String artworkUrl,
                                                       final String trackTitle,
                                                       final String albumTitle,
                                                       final String artistName,
                                                       final String year)
                            {
                                // Set the status
                                metadataTask = null;
                                // The field is cleared, but the run method below still reads the
                                // captured local item.
                                Audio618964.this.pendingItem = null;

                                if (uiHandler != null)
                                {
                                    // Do it on the UI thread
                                    uiHandler.post(
                                            new Runnable()
                                            {
                                                public final void run()
                                                {
                                                    // Clear the status message
                                                    removeDialog(DIALOG_LOAD_TRACK_INFO);

                                                    // Set the data
                                                    trackInfoTitle = trackTitle;
                                                    trackInfoArtist = artistName;
                                                    trackInfoAlbum = albumTitle;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    // pendingItem here is the final local from above,
                                                    // not the field just cleared.
                                                    trackInfoDescription = pendingItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;

                                                    // Show the data
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                }
                            }
                        };
                        // Assets are read through an AssetFileDescriptor; anything else is passed
                        // to the file task as a uri string.
                        if (pendingItem.isAsset())
                        {
                            // Handle as an asset
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.metadataTask = assetTask;

                            try
                            {
                                String trackFilename = pendingItem.uri;
                                // Asset paths are relative to playlist.folder when one is set. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                // A lookup restored after a turn can start before the list is back.
                                String trackFolder = playlist != null ? playlist.folder : PLAYLIST_IDENTIFIER;
                                // A null or empty folder leaves trackFilename as the bare uri.
                                if ((trackFolder != null) && ("".equals(trackFolder) == false))
                                {
                                    trackFilename = trackFolder + "/" + trackFilename;
                                }

                                // openFd throws IOException for a missing asset and also for a
                                // compressed one it cannot map; the catch then shows the item's
                                // own texts.
                                AssetFileDescriptor assetFd = this.getAssets().openFd(trackFilename);

                                // Get the metadata
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException e)
                            {
                                // Same clearing as the success path, so a later cancel finds
                                // nothing running.
                                e.printStackTrace();

                                // Set the status
                                this.metadataTask = null;
                                this.pendingItem = null;

                                if (uiHandler != null)
                                {
                                    // Do it on the UI thread
                                    uiHandler.post(
                                            new Runnable()
                                            {
                                                public final void run()
                                                {
                                                    // Clear the status message
                                                    removeDialog(DIALOG_LOAD_TRACK_INFO);

                                                    // Set the data
                                                    trackInfoTitle = pendingItem.title;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    // A fixed notice in the stream section tells the
                                                    // user the metadata could not be read.
                                                    trackInfoShoutcast = "Data not available";
                                                    trackInfoDescription = pendingItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;

                                                    // Show the data
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                }
                            }
                        }
                        else
                        {
                            // Handle as a "file" - use the file task on the item
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            // Recorded before execute, as with the other two task types.
                            this.metadataTask = fileTask;
                            // The item's uri is the task's single argument.
                            fileTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    // Do it on the UI thread
                    uiHandler.post(
                            new Runnable()
                            {
                                public final void run()
                                {
                                    // Clear the status message
                                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                                }
                            });
                }
                // The info dialog needs no setup here.
                break;
            }
        }
    }

    /**
     * Handles the return from the write-settings screen; other request codes are left to the base
     * class, which is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle the result of the write settings screen
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
            {
                // The user may come back without granting, so the permission is checked again
                // instead of reading resultCode.
                if (this.canWriteSettings())
                {
                    // Granted - continue with the pending request
                    if ((this.pendingRequestCode != -1) &&
                            (this.pendingPermissionPosition != -1))
                    {
                        // Granted: the flow continues with the storage permission for the saved
                        // request and row.
                        this.requestStoragePermission(this.pendingRequestCode, this.pendingPermissionPosition);
                    }
                }
                else
                {
                    // Reset both of these vars
                    this.pendingRequestCode = -1;
                    // Not granted: the pending ringtone request is dropped.
                    this.pendingPermissionPosition = -1;
                }
                break;
            }
            default:
            {
                break;
            }
        }
        // Called for every request code after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart and removed in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the ringtone service's success and error broadcasts; neither changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Errors are not shown
                "com.Evnotro.Dj2020.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces the local playlist and is
     * passed to the service, a missing saved list starts expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action decides the branch; an action not listed is ignored.
            String action = intent.getAction();

            // See what was loaded
            if ("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced below, because matches() compares
                // against the list that was being loaded.
                boolean needNewPlaylist = false;
                // Decided before playlist is replaced: the service takes the loaded list when it
                // has none or when its list matches the old local one.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist)))
                {
                    // The service gets the loaded playlist if it has no playlist,
                    // or is playing the playlist that we were loading
                    needNewPlaylist = true;
                }

                // Grab the playlist and refresh the UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the playlist is replaced, so they come from preferences or
                // the outgoing list, then are copied onto the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through static state; null means nothing
                // was loaded and the screen keeps its current list.
                Playlist thePlaylist = Audio618964_PlaylistManager.getCurrentPlaylist();

                if (thePlaylist != null)
                {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the new list to the service while keeping its current track when the
                    // lists match.
                    syncServicePlaylist(playlist);

                    // The adapter switches to the new list before the indicators are redrawn.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to its file through the manager.
                    savePlaylist();

                    if (needNewPlaylist)
                    {
                        // Set the playlist as normal if we need to
                        audioService.setPlaylist(playlist);
                        // audioService is not null here, because needNewPlaylist can only be true
                        // when it exists.
                        audioService.startPosition = 0;
                    }

                    // Refresh the UI elements
                    refreshPlayerState();

                    // A paused track in this list keeps the elapsed time blinking.
                    if ((audioService != null) && (isCurrentPlaylistActive()))
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Create the first round, then expand it
                expandPlaylist();
            }
            else if ("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for loading: the service gets the expanded list when it has none or
                // was on the old one.
                boolean hadOldPlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist)))
                {
                    hadOldPlaylist = true;
                }

                // Grab the playlist and refresh the UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // As with loading, a null result keeps the current list, but the animation still
                // stops.
                Playlist thePlaylist = Audio618964_PlaylistManager.getCurrentPlaylist();

                if (thePlaylist != null)
                {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (hadOldPlaylist)
                    {
                        // Keep the audio service on the same playlist as the one we're using
                        audioService.setPlaylist(playlist);
                        // Starts from the beginning when the service next plays.
                        audioService.startPosition = 0;
                    }
                }

                // Stop the progress animation
                stopRefreshAnimation();
            }
            else if ("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Evnotro.Dj2020.Audio618964.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the expansion error changes the screen; load and save errors are ignored.
                String error = intent.getStringExtra("com.Evnotro.Dj2020.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // The status string must be the name of a PlaylistStatus constant, or valueOf
                    // throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        // Ends the refresh spinner started by expandPlaylist.
                        case ERROR_EXPANDING:
                        {
                            // Just stop the progress animation
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands currentList to the service while keeping its playing track. When the service holds a
     * different object for a matching playlist, its current track is found in currentList and made
     * current there. A service list that does not match leaves the service unchanged. In other
     * cases the service receives currentList with start position 0.
     */
    private void syncServicePlaylist(Playlist currentList)
    {
        // Without a service or a list there is nothing to sync.
        if ((audioService != null) && (currentList != null))
        {
            // A service with no playlist simply receives currentList.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Called before the playlist comparisons below.
                Playlist.prepare();

                // Use the same object unless it's a different playlist
                if (serviceList.isEqualTo(playlist) == false)
                {
                    // Different playlist: the method returns without touching the service.
                    if (serviceList.matches(currentList) == false)
                    {
                        return;
                    }

                    // The service's own index is trusted only if it still points at the track the
                    // service is playing. Example: index 3 holding "b" while "b" plays keeps 3; if
                    // "b" is elsewhere, "b" is searched in currentList, say found at 1, and 1 is
                    // used.
                    int playingIndex = serviceList.getCurrentIndex();

                    // Make sure the item is the same, otherwise scan for it
                    if ((playingIndex == -1) ||
                            !AudioItem.areSame(serviceList.getItem(playingIndex), audioService.getCurrentItem()))
                    {
                        // Find the current item in the new playlist
                        AudioItem theItem = audioService.getCurrentItem();
                        // No current item gives -1, and the index in currentList is then left as
                        // it was.
                        if (theItem != null)
                        {
                            // Item match first; if that fails the search below uses the uri alone.
                            playingIndex = currentList.indexOf(theItem);
                            if (playingIndex == -1)
                            {
                                // If we couldn't find it, try again based on the file/URI
                                playingIndex = currentList.indexOfUri(theItem.uri);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }

                    // Attempt to set the index in the current playlist
                    if (currentList.isValidIndex(playingIndex))
                    {
                        // Set only when valid, so -1 or an out-of-range index leaves currentList's
                        // index unchanged.
                        currentList.setCurrentIndex(playingIndex);
                    }
                }

                // Set the player state
                currentList.playerState = audioService.getState();
            }

            // Start position 0 is set along with the new list.
            audioService.setPlaylist(currentList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Turns the service's broadcasts into control updates. Every broadcast is dropped while the
     * service plays another playlist, so the controls follow only this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action picks the branch below.
            String action = intent.getAction();

            if (isCurrentPlaylistActive() == false)
            {
                // The service isn't playing our playlist
                return;
            }

            // See what message was sent here
            if ("com.Evnotro.Dj2020.broadcast.STATE_CHANGED".equals(action))
            {
                // Check the new state and get the non-text UI elements prepared
                String playerStateName = intent.getStringExtra("com.Evnotro.Dj2020.extra.STATE");
                // Read from the extra with 0 as default.
                int playerType = intent.getIntExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", 0);

                // The state name must match a PlayerState constant; a missing extra gives null,
                // and valueOf throws for null or for an unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
                switch (playerState)
                {
                    case Playing:
                    {
                        // Update the UI to show the play button unavailable, etc.
                        refreshPlayerState();
                        // Playing shows pause and ends blinking.
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayButtons(false);
                        // Paused shows play and blinks the elapsed time.
                        startBlinking();
                        break;
                    }
                    case Preparing:
                    {
                        // Preparing shows the new title at once and resets progress to 0:00 before
                        // the track starts.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            // The seek bar may be null here after onStop; it is then left alone.
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // Don't touch the now playing text, but reset the seek bar
                        if (seekBar == null)
                        {
                            // Looked up again because onStop sets the field to null.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // Stopped clears a real title but keeps the no-track placeholder. Example:
                        // "Song" becomes empty, while the no-track text stays.
                        if ((statusText != null) &&
                                (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            // Clear the now-playing text
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Update the adapter so the caching icons are refreshed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Any state change may change the cache icons on rows, so the whole list is
                // redrawn.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Evnotro.Dj2020.broadcast.POSITION_CHANGED".equals(action))
            {
                // If we have a seek bar, move it
                if (seekBar != null)
                {
                    // The position is in the same units that TimeFormatter.format and the seek bar
                    // use.
                    int seekPos = intent.getIntExtra("com.Evnotro.Dj2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    // The elapsed label follows the seek bar.
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.Evnotro.Dj2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The text changed - get the text and show it
                String trackText = intent.getStringExtra("com.Evnotro.Dj2020.extra.NOW_PLAYING_TEXT");

                // If there's no text, show "No track"
                String textToShow;
                // Null or empty text shows the no-track placeholder.
                if ((trackText == null) ||
                        (trackText.length() == 0))
                {
                    textToShow = getString(R.string.no_track);
                }
                else
                {
                    textToShow = trackText;

                    // If the player is stopped and a track name is shown, clear the text
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlayerState.Stopped))
                    {
                        // When the player is stopped and a real title is shown, the new text is
                        // replaced by an empty string; with the placeholder or no title shown, the
                        // incoming text is used.
                        if ((statusText != null) &&
                                (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            textToShow = "";
                        }
                    }
                }

                setTrackTitle(textToShow);
            }
            else if ("com.Evnotro.Dj2020.broadcast.TRACK_CHANGED".equals(action))
            {
             }
            else if ("com.Evnotro.Dj2020.broadcast.ERROR".equals(action))
            {
                // Get the error message and show it as the track text
                String errorMessage = intent.getStringExtra("com.Evnotro.Dj2020.extra.ERROR_MESSAGE");
                // Errors replace the title text; a broadcast without a message is ignored.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each row's cache entry with the files on disk and with the
     * player, and returns whether any entry changed so onPostExecute can redraw the list. owner
     * must be set before execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are checked.
         */
        Audio618964 owner;

        // This is run on a worker thread
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Check each playlist item and see if the state is correct with
            // regard to playing and caching
            boolean dirty = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((this.owner.playlist != null) && (this.owner.audioCacheService != null))
            {
                // Both settings are read once for the whole pass.
                boolean cacheFolderAvailable = CachePreferences.isCacheEnabled();
                boolean resumeQueued = CachePreferences.isQueueEnabled();

                if (this.owner.audioService != null)
                {
                    // When the service is on another list, no row can be the playing one.
                    boolean usingCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem nowPlaying;

                    if (usingCurrentPlaylist)
                    {
                        nowPlaying = this.owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        // With another list playing, sameItem is only ever used together with
                        // usingCurrentPlaylist, so no row here is treated as playing.
                        nowPlaying = AudioItem.empty();
                    }

                    // Check all the items in the playlist
                    int count = this.owner.playlist.size();
                    // Stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; (i < count) && (isCancelled() == false); i++)
                    {
                        // Check each item & correct if out of sync with cache or player
                        AudioItem theItem = this.owner.playlist.getItem(i);
                        if (theItem != null)
                        {
                            String itemUri = theItem.uri;
                            // Compared for each row, though only the row the service is playing
                            // can be true.
                            boolean sameItem = theItem.isSameTrack(nowPlaying);
                            // Rows without a cache entry skip the file checks but can still get a
                            // play state below.
                            if (this.owner.audioCacheService.containsEntry(itemUri))
                            {
                                CacheItem item = this.owner.audioCacheService.getItem(itemUri);

                                // A cached entry loses its flag when caching is off or its file is
                                // gone.
                                if (item.cached)
                                {
                                    // Clear the cached flag if the cached file is gone
                                    if (!(cacheFolderAvailable && this.owner.isCachedFileAvailable(item.fileName)))
                                    {
                                        // Any change marks the pass dirty so the list is redrawn.
                                        this.owner.audioCacheService.setEntryFlag(itemUri, false);
                                        dirty = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Mark it cached if the file exists, otherwise reset it to NONE
                                    if (cacheFolderAvailable && this.owner.isCachedFileAvailable(item.fileName))
                                    {
                                        // A finished download whose file exists becomes cached;
                                        // otherwise the entry goes back to NONE, and either way
                                        // the row has changed.
                                        this.owner.audioCacheService.setEntryFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        this.owner.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // Handle queued downloads and stale play states
                                CacheItem.CacheState state = item.state;
                                // Queued entries are queued again when queue resuming is on; the
                                // same download checks as the menu apply.
                                if (resumeQueued &&
                                        (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (theItem.isDownloadable() &&
                                            theItem.type.isLiveStream() == false)
                                    {
                                        // Queuing again does not set dirty.
                                        this.owner.audioCacheService.queueDownload(theItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!usingCurrentPlaylist || !sameItem))
                                {
                                    // This item isn't playing any more
                                    this.owner.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    // A row still marked playing or streaming that the service no
                                    // longer plays is set to STOPPED.
                                    dirty = true;
                                }
                            }

                            // Correct the state of the item the audio service is using
                            if (usingCurrentPlaylist && sameItem)
                            {
                                // The playing row gets STREAMING or PLAYING according to the
                                // service, and PAUSED when paused.
                                if (this.owner.audioService.isPlaying())
                                {
                                    if (this.owner.audioService.isStreaming())
                                    {
                                        this.owner.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.owner.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (this.owner.audioService.isPaused())
                                {
                                    this.owner.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // AudioService hasn't been loaded

                    // Check all the items in the playlist
                    int count = this.owner.playlist.size();
                    // Without the service only the file checks run, and no play states change.
                    for (int i = 0; (i < count) && (isCancelled() == false); i++)
                    {
                        AudioItem theItem = this.owner.playlist.getItem(i);
                        if (theItem != null)
                        {
                            String itemUri = theItem.uri;
                            if (this.owner.audioCacheService.containsEntry(itemUri))
                            {
                                CacheItem item = this.owner.audioCacheService.getItem(itemUri);

                                if (item.cached)
                                {
                                    // Clear the cached flag if the cached file is gone
                                    if (!(cacheFolderAvailable && this.owner.isCachedFileAvailable(item.fileName)))
                                    {
                                        this.owner.audioCacheService.setEntryFlag(itemUri, false);
                                        dirty = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Mark it cached if the file exists, otherwise reset it to NONE
                                    if (cacheFolderAvailable && this.owner.isCachedFileAvailable(item.fileName))
                                    {
                                        this.owner.audioCacheService.setEntryFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        this.owner.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null)
            {
                AudioCacheService theService = this.owner.audioCacheService;
            }
            // Boxed to Boolean by the AsyncTask return and unboxed in onPostExecute.
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast matches the boolean boxed by doInBackground.
            Boolean dirty = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled.
            if (isCancelled() == false && dirty && (this.owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Checks the file through the cache service's path mapping; an unbound service or a null or
     * empty name counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Dispatches the control buttons by view id; shuffle and repeat show a toast naming the new
     * mode.
     */
    @Override
    public void onClick(View view)
    {
        String message = "";
        if (view != null)
        {
            int viewId = view.getId();
            // Play sends the local playlist and its current index to the service; nothing happens
            // while audioService is null.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Start the music playing
                    audioService.setPlaylist(playlist);
                    // Play starts from position 0.
                    audioService.startPosition = 0;

                    Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // We know what track to play, so tell the service
                    int index = 0;
                    // Without a playlist the service is asked to play index 0.
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    audioIntent.putExtra("com.Evnotro.Dj2020.extra.TRACK_INDEX", index);

                    // Also pass along the player type
                    int playerType = 0;
                    // Player type 0, as in the other play intents.
                    audioIntent.putExtra("com.Evnotro.Dj2020.extra.PLAYER_TYPE", playerType);
                    startService(audioIntent);

                    String eventName = getEventName();
                    String eventParam = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    // Stop the music playing
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this list, the player moves back; otherwise only the
                // local cursor moves and the list is redrawn to show the new current row.
                if (isCurrentPlaylistActive())
                {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null)
                {
                    // Moves the local current index only; nothing plays.
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // Show an error message
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentPlaylistActive())
                {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null)
                {
                    // MANUAL marks a user step, as opposed to an automatic advance at the end of a
                    // track.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // Show an error message
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Change the shuffle mode from whatever it's at now
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Change from sequential to shuffle
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else
                {
                    // Change from shuffle to sequential
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Change the repeat mode from whatever it's at now
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing the new mode in a toast.
                switch (repeatMode)
                {
                    case OFF:
                        {
                            // Set the repeat mode to 1 track
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;
                        }
                    case ONE_TRACK:
                        {
                            // Set the repeat mode to all tracks
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;
                        }
                    case ALL_TRACKS:
                        {
                            // Set the repeat mode to off
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;
                        }
                    default:
                        {
                            break;
                        }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        // Start the animation, or remember to start it once the menu item exists
        if (this.refreshItem != null)
        {
            // Once shown, the deferred flag is cleared so the menu does not start it again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and always clears the deferred flag, so a later menu
     * creation does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        // Stop the animation
        if (this.refreshItem != null)
        {
            // With no refresh item there is no view to collapse.
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Views looked up on first use and kept; onStop sets trackTitleView and seekBar back to null
     * so they are looked up again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Cached because updatePlayButtons switches their visibility on every state change.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Shared with CacheSyncTask, which redraws through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether the ringtone entry and action are offered.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        if ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
            return true;
        }
        return false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, a phone exists; then it starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * its own toast.
     */
    private void setRingtone(int position, int type)
{
    // Storage must be mounted before any sound can be set.
    if (isExternalStorageMounted())
    {
        // Make sure we have a playlist
        if (this.playlist != null)
        {
            AudioItem trackItem = null;
            // An invalid row leaves trackItem null, which leads to the "could not get item" toast.
            if (this.playlist.isValidIndex(position))
            {
                // Get the item at the specified index
                trackItem = this.playlist.getItem(position);
            }
            if (trackItem != null)
            {
                // Live streams cannot become a sound; the toast names the requested sound type.
                if (trackItem.type.isLiveStream() == false)
                {
                    // If the phone isn't available and we're setting the ringtone,
                    // abort with an error message.
                    if (this.isPhoneAvailable() ||
                            (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        // Start the service to set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the folder its file lives in and the
                        // RingtoneManager type.
                        intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Evnotro.Dj2020.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        // Without a phone only the ringtone type is refused; notification and
                        // alarm sounds go ahead.
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else
                {
                    // We can't set a live stream.
                    String typeString = this.getRingtoneTypeLabel(type);

                    // The message names the sound type the user picked.
                    String message = getString(R.string.unable_to_set_live_stream, typeString);

                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    else
    {
        // The storage message also names the sound type.
        final String typeString = this.getRingtoneTypeLabel(type);

        String message = getString(R.string.unable_to_set_no_external_storage, typeString);
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }
}

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and
     * setRingtone is called here only with those three.
     */
    private String getRingtoneTypeLabel(int type)
    {
        final String typeString;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                {
                    typeString = getString(R.string.ringtone);
                    break;
                }
            case RingtoneManager.TYPE_NOTIFICATION:
                {
                    typeString = getString(R.string.notification_sound);
                    break;
                }
            case RingtoneManager.TYPE_ALARM:
                {
                    typeString = getString(R.string.alarm_sound);
                    break;
                }
            default:
                {
                    // Every other type is rejected with an exception.
                    throw new java.lang.IllegalArgumentException("Invalid type: " + type);
                }
        }
        return typeString;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, meaning it can be read and written.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the URI for URL items
     * and wraps the result in listening_to. Example: title "Song", artist "A", year "1999" and no
     * album give "Song (A, 1999)". With no title the URI alone is used, and with neither the
     * format receives an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            String title = item.title;
            // The title decides the shape; without one, only the URI is used and the details are
            // skipped.
            if (title != null &&
                title.length() > 0)
            {
                // See if we need the artist, album and/or year
                String artistName = item.artist;
                String albumTitle = item.album;
                String year = item.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one detail exists, and commas go
                // only between present parts.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append the details in parentheses
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artistName;
                        if (hasAlbum)
                        {
                            title = title + ", " + albumTitle;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + albumTitle;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    // Closes the parenthesis opened above.
                    title = title + ")";
                }

                // Append the URL, if one exists
                if (item.isUrl())
                {
                    String url = item.uri;
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    // The URI follows the title, separated by a space.
                    title += url;
                }
                trackTitle = title;
            }
            else
            {
                // Use the URL instead of the title
                String url = item.uri;
                // A null or empty URI leaves the text empty before formatting.
                if (url != null &&
                    url.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }

        // Every result, including the empty one, goes through the listening_to format.
        trackTitle = getString(R.string.listening_to, trackTitle);

        return trackTitle;
    }

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so other
     * handlers can compare it with the no-track string.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can remain after onStop
     * unbinds; code that uses it checks it for null.
     */
    private AudioService audioService;

    /**
     * Set in the cache connection callback; each use checks for null, and some actions fall back
     * to service intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * The refresh menu item, or null when the menu has not been built or the refresh action was
     * removed.
     */
    private MenuItem refreshItem;

    /**
     * True when a refresh animation was requested before the refresh item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * True only after onServiceConnected; onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is issued until onStop.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local playlist; after onServiceConnected it may be the same object as the service's list.
     */
    private Playlist playlist;

    // Preference names
    private static final String PREF_FILE_NAME = "com.Evnotro.Dj2020.AudioActivity";
    /**
     * Key of the first visible row in the activity preferences.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * All four menu flags start true and decide which context entries and actions are offered.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheStatusNotifier cacheStatusNotifier;
    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * reconciles the local and service playlists and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder)
        {
            // Handle connection to the service
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceReference.get();
            // Marks the bind complete; serviceBinding stays true until onStop.
            serviceBound = true;

            // With the service now known, the controls can show the real track state.
            refreshPlayerState();

            // A paused track in this list restarts the blinking time.
            if ((audioService != null) && (isCurrentPlaylistActive()))
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service list is replaced by the local one.
                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    // A matching list is taken over from the service, so both share the current
                    // index and order and the adapter shows the service's copy.
                    if (playlist.matches(serviceList))
                    {
                        // Use the service's copy of the same playlist
                        playlist = serviceList;
                        // The service's list is adopted with start position 0 and auto-resume off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            ((PlaylistAdapter) adapter).setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Play the desired track if necessary
                if (autoPlayIndex >= 0)
                {
                    // Play the track we were told to play
                    playTrackAt(autoPlayIndex);

                    // Get rid of the pending autoplay
                    autoPlayIndex = -1;
                    // Autoplay is consumed and play-from-start is cancelled, so only one of them
                    // runs.
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    // Play-from-start runs only when there was no autoplay index.
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // Indicators are redrawn because the modes may come from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Handle disconnection from the service
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the shared cache file, then passes
     * this screen's own cache file name to loadMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder)
        {
            // Handle connection to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceReference.get();
            // Marks the cache service as bound so onStop unbinds it.
            cacheBound = true;

            // Set the cache files
            audioCacheService.selectCacheFile("audio_cache.dat");
            // Called right after the shared file is selected.
            audioCacheService.loadMergeAndDelete("Audio618964_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Handle disconnection from the service
            cacheBound = false;

            // Null the cache status notifier reference
            cacheStatusNotifier = null;
        }
    };

    /**
     * Each run switches the elapsed-time label between visible and invisible; startBlinking and
     * stopBlinking control the helper, and stopBlinking leaves the label visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        public final void run()
        {
            // Toggle the visibility of the current time
            if (timeCurrentView != null)
            {
                // blinkOn says what the next run shows.
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipped only when the label exists.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time to the service's position, then posts itself again 1000
     * ms later only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            // Update the visual state of the seekbar
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known: the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        // Show the time elapsed
                        String elapsed = TimeFormatter.format(position);
                        setCurrentTime(elapsed);
                    }
                    else
                    {
                        // setProgress clamps -1 to the bar's minimum, so the bar shows the start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Repeat every second while playing
                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar ties the runnable to that view's message queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Writes the local playlist to PREF_PLAYLIST_FILENAME through the manager service.
     */
    private void savePlaylist()
    {
        // Save the playlist using the PlaylistManager service
        Intent saveIntent = new Intent("com.Evnotro.Dj2020.Audio618964.PlaylistManager.action.SAVE", null, this,
                Audio618964_PlaylistManager.class);
        // Same file name as the load and expand requests.
        saveIntent.putExtra("com.Evnotro.Dj2020.PlaylistManager.extra.FILENAME", PREF_PLAYLIST_FILENAME);

        // Set the playlist and start the service
        Audio618964_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Syncs the whole control bar with the service. While this screen's list is active it enables
     * the seek bar, sets its maximum, restores the title, shows elapsed and total times, starts
     * the progress loop while playing and installs the seek listener. Otherwise it disables the
     * bar and shows 0:00 and the no-track title.
     */
    private void refreshPlayerState()
    {
        // Looked up fresh on every call, since onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // Only this screen's active list gets live controls.
            if ((this.audioService != null) && this.isCurrentPlaylistActive())
            {
                // Configure the seek bar if necessary
                this.seekBar.setEnabled(true);

                // See if there is an active track
                if (this.audioService.isTrackLoaded())
                {
                    // The seek bar's range runs from 0 to the track duration.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // Restore the track title
                    if ((this.trackTitleView == null) ||
                            (this.statusText == null) ||
                            this.statusText.equals(getString(R.string.no_track)))
                    {
                        String name =
                                this.audioService.getNowPlayingText();
                        this.setTrackTitle(name);
                    }

                    // Show the current position
                    int seekPos = this.audioService.getCurrentPosition();
                    // -1 means no position is known yet.
                    if (seekPos != -1)
                    {
                        // Set the seek bar position
                        this.seekBar.setProgress(seekPos);

                        // Set the time elapsed
                        this.setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // The same variable now holds the duration; -1 gives 0:00.
                    seekPos = this.audioService.getDuration();
                    if (seekPos != -1)
                    {
                        this.setTotalTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        this.setTotalTime("0:00");
                    }

                    // Make the seek bar update itself periodically
                    if (this.audioService.isPlaying())
                    {
                        // Starts the once-a-second update loop.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else
                {
                    // No active track, so reset the seek bar
                    this.seekBar.setProgress(0);
                }

                // Let the user seek to a different position
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            // Seeks while the user drags the bar.
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress,
                                                                boolean fromUser)
                            {
                                // Jump to the new progress position
                                if (fromUser && (audioService != null))
                                {
                                    // The player seeks only when it is on this screen's list, but
                                    // the label always follows the drag.
                                    if (isCurrentPlaylistActive())
                                    {
                                        // The seek command is valid
                                        audioService.seekTo(progress);
                                    }

                                    // Set the new time displayed
                                    String time = TimeFormatter.format(progress);
                                    setCurrentTime(time);
                                }
                            }

                            public final void onStartTrackingTouch(SeekBar seekBar)
                            {
                                // Do nothing
                            }

                            public final void onStopTrackingTouch(SeekBar seekBar)
                            {
                                // Do nothing
                            }
                        });

                // Enable buttons as necessary based on player states
                this.updatePlayButtons(this.audioService.isPlaying());
            }
            else
            {
                // Show no track - change the time values to just say 0:00
                this.seekBar.setEnabled(false);
                // Without an active list the bar is reset and greyed out.
                this.seekBar.setProgress(0);

                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlinking();

                // Redraws the rows so their play and cache icons drop any active state.
                RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null)
                {
                    theAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons shows: pause while this screen's list is playing, play
     * otherwise.
     */
    private void updatePlayButtons(boolean show)
    {
        // Playing another screen's list counts as not playing here.
        show = show && this.isCurrentPlaylistActive();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (show)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        // Grab the pause button so we don't have to keep looking it up
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (show)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL uses the shuffle icon in accentColor, SHUFFLE keeps the current icon and uses
     * toolbarColor, and any other mode looks like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Get the indicator button
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    // Set the sequential icon
                    Drawable normalDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(normalDrawable);

                    // Set the inactive color
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Only the tint changes; the drawable stays as set by an earlier call.
                case SHUFFLE:
                {
                    // Set the active color
                    button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    // Set the shuffle icon
                    Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(shuffleDrawable);

                    // Set the inactive color
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the repeat icon in accentColor, ONE_TRACK the repeat-one icon in toolbarColor,
     * ALL_TRACKS the repeat icon in toolbarColor, and any other mode looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Get the indicator
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    // Set the repeat image
                    Drawable repeatOffDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(repeatOffDrawable);

                    // Set the inactive color
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    // Set the repeat one track image
                    Drawable repeatOneDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    button.setImageDrawable(repeatOneDrawable);

                    // Set the active color
                    button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    // Set the repeat drawable
                    Drawable repeatAllDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(repeatAllDrawable);

                    // Set the active color
                    button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    Drawable repeatOffDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(repeatOffDrawable);

                    // Set the inactive color
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of waiting behind
     * it.
     */
    private Toast toast = null;
    /**
     * Null or empty messages show nothing; the toast is made on first use.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the total-time label, looking it up on first use; does nothing if the layout has none.
     */
    private void setTotalTime(String totalTime)
    {
        // Show the total time
        if (this.timeTotalView == null)
        {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null)
        {
            this.timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        // Show the time elapsed if possible
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.setText(currentTime);
        }
    }

    /**
     * statusText is stored before the view lookup, so it holds the text even when no title view
     * exists.
     */
    private void setTrackTitle(String trackTitle)
    {
        // Set the text and show the track title
        this.statusText = trackTitle;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The blinker field is set when the activity is built, so this starts blinking whenever it is
     * called.
     */
    private void startBlinking()
    {
        // Start blinking the current time
        if (this.blinker != null)
        {
            this.blinker.start();
        }
    }

    /**
     * Needs timeCurrentView: until that label has been looked up, nothing is stopped; otherwise
     * blinking stops and the label is made visible.
     */
    private void stopBlinking()
    {
        // Stop blinking and leave the current time visible
        if ((this.blinker != null) && (this.timeCurrentView != null))
        {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
}
