/*
 * Runs each of the seven screens, one test instance per screen name, through opening, playback,
 * modes, track info, system sounds, sharing and refresh. setUp hosts AudioService and
 * AudioCacheService, gives every media source a one-minute length and the asset source four tags,
 * and starts StreamServer over src/main/assets on the port of R.string.stream_url; stopServers
 * ends it after each test. Expected rows come from the screen's own array resources, and each
 * playlist entry is replaced by the lines of the m3u fetched from that server, so the checks
 * follow whatever list the screen ships. Helpers open the screen from the launcher, lay out its
 * RecyclerView, pick context and toolbar menu items, and idle the main looper until background
 * work has shown its result.
 */
package com.Evnotro.Dj2020;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * The jobs each screen offers, run as a user would: opened from the launcher, driven by taps, menus
 * and long presses, with the real services hosted by ServiceHost and the stream server stand-in
 * running. One class for the seven screens; where screens differ (fixed or expandable list), the
 * test reads the screen's resources.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenTest.ManagedDialogs.class)
public class ScreenTest {

    /**
     * The device's managed dialogs: Robolectric's own prepares a dialog only when it creates it and
     * does not dismiss a removed one; the screens' track-info dialogs rely on both.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity being shadowed, to which the dialog calls are forwarded.
         */
        @RealObject
        private Activity realActivity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Runs Activity's own showDialog; because the reflector method is @Direct it bypasses
            // this shadow, so the call does not come back here.
            return reflector(DialogMethods.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(DialogMethods.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DialogMethods.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface DialogMethods {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Each screen name becomes one constructor argument and, through {0}, the label of that run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio618962"}, {"Audio618963"}, {"Audio618964"}, {"Audio618967"}, {"Audio618972"}, {"Audio618975"}, {"Audio618976"}});
    }

    /** The copies whose track info for a file shows only its title and description, no tags. */
    private static final List<String> UNTAGGED = Arrays.asList("Audio618963", "Audio618967", "Audio618975");
    /** The copies whose track info for a file keeps the row's title over the file's title tag. */
    private static final List<String> ROW_TITLED = Arrays.asList("Audio618976");

    /**
     * Not final: the modes test switches it to the next screen and opens that one.
     */
    private String screen;
    private Application app;
    private ServiceHost host;
    private StreamServer server;
    private HttpServer down;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        host.serveBind(AudioService.class, "com.Evnotro.Dj2020.audio.action.START");
        host.serveBind(AudioCacheService.class, "com.sample.dj.AudioCache.action.START");
        // The device's media: every track plays for a minute; the asset files carry these tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every file-descriptor source maps to "asset", so all asset tracks share the tags below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dj2020");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The relative path is resolved from the test's working directory.
        startServer(new File("src/main/assets"));
    }

    /** Binds a server to the port of the app's stream_url, waiting while another run on this machine holds it. */
    private static <T> T bind(Callable<T> start) throws Exception {
        // Retries every 200 ms on BindException for up to 120000 ms, two minutes; any other
        // exception ends the loop at once, and after the deadline the last BindException is
        // thrown.
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(200)) {
            try {
                return start.call();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Starts the stream server stand-in serving the audio files under this folder. */
    private void startServer(File tracks) throws Exception {
        // Both servers take the same host and port, so whichever one is up is stopped first.
        stopServers();
        server = bind(() -> {
            // StreamServer listens where R.string.stream_url points and serves the files under
            // tracks.
            StreamServer started = new StreamServer(app.getString(R.string.stream_url), tracks);
            started.start();
            return started;
        });
    }

    /** The stream's host answers, but its server is down: 503 for every request. */
    private void serverDown() throws Exception {
        stopServers();
        URI url = URI.create(app.getString(R.string.stream_url));
        // Bound to the stream URL's own host and port, so the screen's requests reach this server
        // instead of StreamServer.
        down = bind(() -> HttpServer.create(new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getPort()), 0));
        down.createContext("/", exchange -> {
            // A length of -1 sends the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
    }

    @After
    public void stopServers() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (down != null) {
            down.stop(0);
            down = null;
        }
    }

    /** Starts the launcher, taps this screen's title and opens the activity it starts. */
    private void open() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // The position is the screen's index in MainActivity.SCREENS, and the test clicks the
        // launcher row at that position.
        int position = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The screen is built from the launcher's intent and taken through setup; host.deliver
        // then runs so the requests made while opening are handled before any check.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        activity = controller.get();
        host.deliver();
    }

    private int res(String type, String name) {
        // getIdentifier returns 0 when no such resource exists.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private String[] array(String suffix) {
        // For screen Audio618962 and suffix "files" this reads R.array.Audio618962_track_files.
        return app.getResources().getStringArray(res("array", screen + "_track_" + suffix));
    }

    private boolean expandable() {
        // A screen is expandable when one of its rows has the type "playlist".
        return Arrays.asList(array("types")).contains("playlist");
    }

    /** The rows the screen should show, {title, uri, description, type} each: a playlist entry gives the server's tracks. */
    private List<String[]> expectedRows() throws Exception {
        String[] files = array("files");
        String[] titles = array("titles");
        String[] descriptions = array("descriptions");
        String[] types = array("types");
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (!"playlist".equals(types[i])) {
                rows.add(new String[]{titles[i], files[i], descriptions[i], types[i]});
                continue;
            }
            // The m3u is read from the server running at the time of the call, so the rows follow
            // what it serves then; the refresh test relies on this after it restarts the server.
            BufferedReader m3u = new BufferedReader(new InputStreamReader(new URL(files[i]).openStream(), "UTF-8"));
            for (String line; (line = m3u.readLine()) != null; ) {
                // Blank lines and # lines, EXTINF included, are skipped; any other line becomes a
                // "url" row titled by its last path segment (".../two.wav" gives "two.wav"), with
                // the playlist entry's description.
                if (line.length() > 0 && !line.startsWith("#")) {
                    rows.add(new String[]{line.substring(line.lastIndexOf('/') + 1), line, descriptions[i], "url"});
                }
            }
            m3u.close();
        }
        return rows;
    }

    private List<String> expectedTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        for (String[] row : expectedRows()) {
            titles.add(row[0]);
        }
        return titles;
    }

    /**
     * Returns the first expected row of this type; on a screen with no such row the test fails
     * here.
     */
    private int rowOfType(String type) throws Exception {
        List<String[]> rows = expectedRows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i)[3].equals(type)) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    /** The list laid out as on a screen. */
    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // An exact size of 1080 by 5000 makes the list lay out its children, and the helpers read
        // child i as row i.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 5000);
        return recycler;
    }

    private List<String> rowTitles() {
        RecyclerView recycler = recycler();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        return recycler().getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu item with that title. */
    private void contextItem(int position, int titleId) throws Exception {
        // The long press must be handled; the context menu it opens is taken to be the latest
        // dialog.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their text, so the string resource has to equal the item
            // exactly.
            if (app.getString(titleId).equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context item " + app.getString(titleId));
    }

    /** Picks an item of the toolbar's options menu (sub-menu items included). */
    private void menuItem(int id) throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(id));
        // Idling after the action runs the work the screen posted to the main looper.
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the background work of a task has shown its result. */
    private static void await(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to 20000 ms; each pass idles the main looper so that results
        // posted from background threads get run.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void opensFromTheLauncherWithItsTitleAndTracks() throws Exception {
        open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The expected title is the string resource named screen + "_activity_title".
        assertEquals(activity.getString(res("string", screen + "_activity_title")), toolbar.getTitle().toString());
        assertEquals(expectedTitles(), rowTitles());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveTheService() throws Exception {
        open();
        List<String[]> rows = expectedRows();
        AudioService service = host.get(AudioService.class);
        row(0).performClick();
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals(rows.get(0)[0], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // A step of the seek bar (a twentieth of the track) seeks the player.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.deliver();
        // The key step is 60000 / 20 = 3000 ms, so the player is at 3 seconds and the time reads
        // 0:03.
        assertEquals(3, service.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));

        // Pause comes first, then next and previous; after previous the service is expected to be
        // playing again.
        activity.findViewById(R.id.pause).performClick();
        host.deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.next).performClick();
        host.deliver();
        assertEquals(rows.get(1)[0], service.getCurrentItem().title);
        assertEquals(rows.get(1)[0], text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.deliver();
        assertEquals(rows.get(0)[0], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Stop is a toolbar menu item, not a button; after it, the play button is visible again.
        menuItem(R.id.stop);
        host.deliver();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private int drawableOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ColorFilter tintOf(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptForEveryScreen() throws Exception {
        open();
        // The modes are kept in one preferences file that every screen reads.
        SharedPreferences modes = app.getSharedPreferences("com.Evnotro.Dj2020.AudioActivity", 0);
        // The active tint is the one of the controls' text.
        ColorFilter on = new PorterDuffColorFilter(((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
        // A tap on shuffle turns it on with the active tint, and a tap on repeat is expected to
        // give ONE_TRACK with the repeat-one icon.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(on, tintOf(R.id.indicator_shuffle));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));

        // The menu sets each mode directly: shuffle off drops the active tint, and repeat all
        // shows the plain repeat icon with the active tint.
        menuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_shuffle_black_24dp, drawableOf(R.id.indicator_shuffle));
        assertNotEquals(on, tintOf(R.id.indicator_shuffle));
        menuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(on, tintOf(R.id.indicator_repeat));

        // The next screen opened shows the same modes, on its indicator and in its menu.
        List<String> all = new ArrayList<>();
        for (Object[] parameters : screens()) {
            all.add((String) parameters[0]);
        }
        // Takes the next name in screens(), wrapping from the last screen to the first.
        screen = all.get((all.indexOf(screen) + 1) % all.size());
        open();
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(on, tintOf(R.id.indicator_repeat));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The checked states are set in onPrepareOptionsMenu, so it is called before they are
        // read.
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** Long press, Track info: the progress dialog shows until the lookup ends; returns the dialog latest shown then. */
    private Dialog trackInfoDialog(int row) throws Exception {
        contextItem(row, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be up right after the pick, before any lookup result arrives.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> !progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The content of the track-info dialog shown for a row, the dialog then closed with OK. */
    private View trackInfo(int row) throws Exception {
        Dialog info = trackInfoDialog(row);
        assertTrue(info.isShowing());
        // The content view is taken before OK closes the dialog, so the caller can still read it
        // afterwards.
        View content = info.findViewById(R.id.scrollview);
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return content;
    }

    private static String shown(View dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a view that is not visible, which is how the tests check that a field
        // is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAStreamsStatusEachTimeAndAFilesTagsWithoutIt() throws Exception {
        open();
        int stream = rowOfType("stream");
        String[] file = expectedRows().get(rowOfType("asset"));
        View info = trackInfo(stream);
        // The title only has to begin with the row's title.
        assertTrue(shown(info, R.id.title_text).startsWith(expectedRows().get(stream)[0]));
        String status = shown(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        // The status must include the max_listeners text formatted with the count the StreamServer
        // holds.
        assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, server.maxListeners)));
        // Asked again, the stream's status is fetched again.
        assertEquals(status, shown(trackInfo(stream), R.id.shoutcast_text));

        // A file after the stream: its tags (or, on the untagged copies, its own title), no stream status.
        info = trackInfo(rowOfType("asset"));
        boolean tags = !UNTAGGED.contains(screen);
        // The title is "Tone" from the tag except on untagged and row-titled screens, which show
        // the row's title; Audio618976, for example, shows the tags but keeps the row's title.
        assertEquals(tags && !ROW_TITLED.contains(screen) ? "Tone" : file[0], shown(info, R.id.title_text));
        assertEquals(tags ? "Dj2020" : null, shown(info, R.id.artist_text));
        assertEquals(tags ? "Tones" : null, shown(info, R.id.album_text));
        assertEquals(tags ? "2020" : null, shown(info, R.id.year_text));
        assertEquals(file[2], shown(info, R.id.description_text));
        // A file never gets the stream status line.
        assertEquals(null, shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoAskedForBeforeTheScreenTurnsIsShownAfterIt() throws Exception {
        open();
        String[] file = expectedRows().get(rowOfType("asset"));
        contextItem(rowOfType("asset"), R.string.audio_context_menu_track_info);
        // The screen is recreated while the lookup is still running, and the new activity must
        // show the result.
        activity = controller.recreate().get();
        host.deliver();
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(file[2], shown(info.findViewById(R.id.scrollview), R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheItemOnly() throws Exception {
        open();
        int stream = rowOfType("stream");
        String[] item = expectedRows().get(stream);
        // The server is replaced only after opening, so the list stays as StreamServer served it
        // and only the lookup gets the 503.
        serverDown();
        Dialog info = trackInfoDialog(stream);
        // If a progress dialog is still the latest one, no info dialog followed the failed lookup.
        if (info instanceof ProgressDialog) {
            // This screen says so in a toast and remembers the address: asked again, it shows the item without a lookup.
            assertEquals(app.getString(R.string.stream_info_failed), ShadowToast.getTextOfLatestToast());
            info = trackInfoDialog(stream);
        }
        assertTrue(info.isShowing());
        View content = info.findViewById(R.id.scrollview);
        assertEquals(item[0], shown(content, R.id.title_text));
        // With the server down there is no status line, only the row's title and description.
        assertEquals(null, shown(content, R.id.shoutcast_text));
        assertEquals(item[2], shown(content, R.id.description_text));
    }

    /** The user's answer on the system's write-settings screen. */
    private void setCanWrite(boolean allowed) {
        // Sets WRITE_SETTINGS to MODE_ALLOWED or MODE_ERRORED for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store title of the default sound a setting names. */
    private String soundTitle(String setting) {
        // The setting holds a content Uri, and the TITLE of its media store row names the sound.
        Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        Cursor cursor = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(cursor.moveToFirst());
        String title = cursor.getString(0);
        cursor.close();
        return title;
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundThroughTheGrants() throws Exception {
        // Storage is reported as mounted and writing settings starts refused, so the first pick
        // has to go through both grants.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWrite(false);
        open();
        int asset = rowOfType("asset");
        String title = expectedRows().get(asset)[0];
        // The first time, the write-settings screen and then the storage permission are asked for.
        contextItem(asset, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        setCanWrite(true);
        // Writing is allowed before the settings screen returns; the screen is then expected to
        // ask for WRITE_EXTERNAL_STORAGE.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted to the app and also reported through the callback the screen
        // receives.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliver();
        assertEquals(title, soundTitle(Settings.System.RINGTONE));

        // Once granted, the other sounds are set straight away.
        contextItem(asset, R.string.audio_context_menu_notification_sound);
        host.deliver();
        assertEquals(title, soundTitle(Settings.System.NOTIFICATION_SOUND));
        contextItem(asset, R.string.audio_context_menu_alarm_sound);
        host.deliver();
        assertEquals(title, soundTitle(Settings.System.ALARM_ALERT));

        // A live stream is refused, with the reason.
        contextItem(rowOfType("stream"), R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    private String sentText() {
        // The share intent must be the next activity the screen starts.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesATrackFromItsRowAndFromTheMenu() throws Exception {
        open();
        int stream = rowOfType("stream");
        String[] item = expectedRows().get(stream);
        // A row's track on the network is described with its address.
        contextItem(stream, R.string.audio_context_menu_share);
        // From the row, the single listening_to argument is the title and the address joined by a
        // space.
        assertEquals(app.getString(R.string.listening_to, item[0] + " " + item[1]), sentText());
        // From the menu while it plays: the service's now-playing text, then its address.
        row(stream).performClick();
        host.deliver();
        menuItem(R.id.share);
        // From the menu, listening_to is formatted with the title alone, and the address follows
        // outside it.
        assertEquals(app.getString(R.string.listening_to, item[0]) + " " + item[1], sentText());
    }

    @Test
    public void refreshShowsTheSpinnerWhileTheListIsExpandedAndSaved() throws Exception {
        // The online list is empty when the screen opens, and holds the server's tracks for the refresh.
        startServer(new File("no-tracks"));
        open();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // A screen with no playlist entry has no refresh item, and the test ends there.
        if (!expandable()) {
            assertEquals(null, refresh);
            return;
        }
        // The server now serves the real files, so the expected rows and the screen's list differ
        // until a refresh.
        startServer(new File("src/main/assets"));
        List<String[]> rows = expectedRows();
        assertNotEquals(expectedTitles(), rowTitles());
        menuItem(R.id.refresh);
        // The refresh item's expanded action view is the spinner; it must show until delivery
        // completes the expand and save.
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expectedTitles(), rowTitles());
        String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), screen + "_playlist.json").toPath()), "UTF-8");
        // The saved JSON may write slashes as \/, so they are turned back into / before the last
        // row's address is looked for.
        assertTrue(saved.replace("\\/", "/").contains(rows.get(rows.size() - 1)[1]));
    }
}
