package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs each screen offers, run as a user would: opened from the launcher, driven by taps, menus
 * and long presses, with the real services hosted by ServiceHost. One class for the seven screens;
 * where screens differ (fixed or expandable list), the test reads the screen's resources.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio618962"}, {"Audio618964"}});
    }

    private final String screen;
    private ServiceHost host;
    private Activity activity;
    private StreamServer server;
    private HttpServer down;
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        host.serveBind(AudioService.class, "com.Evnotro.Dj2020.audio.action.START");
        host.serveBind(AudioCacheService.class, "com.sample.dj.AudioCache.action.START");
        // The device plays any track for a minute; a descriptor's source is named by its offset, so
        // a test can give an asset's tags before the app opens it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        startServer(new File("src/main/assets"));
    }

    @After
    public void tearDown() {
        stopServer();
        if (down != null) {
            down.stop(0);
        }
    }

    /** Starts the stream server stand-in; another test run on this machine may hold its port a while. */
    private void startServer(File assets) throws Exception {
        for (int tries = 1; ; tries++) {
            StreamServer starting = new StreamServer(RuntimeEnvironment.getApplication().getString(R.string.stream_url), assets);
            try {
                starting.start();
                server = starting;
                return;
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the launcher, taps this screen's title and opens the activity it starts. */
    private Activity open() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        int position = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(screenClass, intent).setup().get();
        host.deliver();
        return activity;
    }

    private int res(String type, String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.Evnotro.Dj2020");
    }

    private String[] tracks(String array) {
        return activity.getResources().getStringArray(res("array", screen + "_track_" + array));
    }

    private boolean expandable() {
        return Playlist.isExpandable(activity, res("array", screen + "_track_types"), res("array", screen + "_track_files"));
    }

    /** The list's rows, laid out as on a screen. */
    private List<View> rows() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /** The titles the list's rows show. */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (View row : rows()) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tap(int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        host.deliver();
    }

    /** Picks an item of the toolbar's options menu (also one of its sub-menus). */
    private void menu(int itemId) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        host.deliver();
    }

    private MenuItem menuItem(int itemId) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    /** Long-presses a row and picks the context-menu item with that title. */
    private void longPress(int row, int itemTitle) throws Exception {
        rows().get(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(itemTitle))) {
                shadowOf(items).performItemClick(i);
                host.deliver();
                return;
            }
        }
        throw new AssertionError("no context-menu item " + activity.getString(itemTitle));
    }

    /** Waits for the track-info tasks (real background threads) until the info dialog shows. */
    private Dialog trackInfoDialog() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track-info dialog");
    }

    private String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void opensFromTheLauncherWithItsTitleAndTracks() throws Exception {
        open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(res("string", screen + "_activity_title")), toolbar.getTitle().toString());
        String[] titles = tracks("titles");
        assertEquals(titles[0], rowTitles().get(0));
        assertEquals(titles[1], rowTitles().get(1));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsActOnTheService() throws Exception {
        open();
        String[] titles = tracks("titles");
        rows().get(0).performClick();
        host.deliver();
        AudioService service = host.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        tap(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenuAndAreKeptForTheScreens() throws Exception {
        open();
        SharedPreferences modes = activity.getSharedPreferences("com.Evnotro.Dj2020.AudioActivity", Context.MODE_PRIVATE);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));

        // A screen opened afterwards shows the kept modes on its indicator and in its menu.
        open();
        repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
    }

    /** Gives the asset track of the list these tags, as the device's media reader would find them. */
    private void tagAsset(String title, String artist, String album, String year) throws Exception {
        String path = screen + "/playlist_1065934_245788_" + screen.substring("Audio".length()) + "/" + tracks("files")[0];
        AssetFileDescriptor file = activity.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The progress dialog of the track-info lookup, if one was shown. */
    private ProgressDialog progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    private void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServerStatus() throws Exception {
        open();
        server.songTitle = "Tone A, live";
        longPress(1, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress()).getMessage().toString());
        Dialog info = trackInfoDialog();
        assertTrue(text(info, R.id.title_text).startsWith(tracks("titles")[1]));
        assertTrue(text(info, R.id.title_text).endsWith("Tone A, live"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(activity.getString(R.string.metadata_max_listeners, server.maxListeners)));
        assertEquals(tracks("descriptions")[1], text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        open();
        tagAsset("Tone A", "Dj2020", "Tones", "2020");
        longPress(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Dj2020", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(tracks("descriptions")[0], text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheStreamWithItsServerDownShowsTheItemOnly() throws Exception {
        open();
        // The stream's host answers, but its server is down: 503 for every request.
        stopServer();
        URI stream = URI.create(activity.getString(R.string.stream_url));
        down = HttpServer.create(new InetSocketAddress(InetAddress.getByName(stream.getHost()), stream.getPort()), 0);
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        longPress(1, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog();
        assertEquals(tracks("titles")[1], text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(tracks("descriptions")[1], text(info, R.id.description_text));
    }

    @Test
    public void ringtoneIsSetThroughTheWriteSettingsAndStorageGrants() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPress(0, R.string.audio_context_menu_ringtone);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.Evnotro.Dj2020", settings.intent.getDataString());
        // The settings screen lets the app write settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliver();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        InputStream sound = activity.getContentResolver().openInputStream(ringtone);
        assertTrue(sound.read() != -1);
        sound.close();
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        open();
        String[] titles = tracks("titles");
        longPress(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));

        rows().get(1).performClick();
        host.deliver();
        menu(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[1]) + " " + tracks("files")[1],
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesTheListWithTheSpinnerShowing() throws Exception {
        // The online list is empty when the screen opens, and holds the app's audio files when refreshed.
        stopServer();
        startServer(temporary.newFolder());
        open();
        if (!expandable()) {
            assertNull(menuItem(R.id.refresh));
            return;
        }
        int rows = rows().size();
        stopServer();
        startServer(new File("src/main/assets"));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        host.deliver();
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
        List<String> titles = rowTitles();
        assertTrue(titles.size() > rows);
        assertTrue(titles.contains(tracks("files")[0]));
        String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), screen + "_playlist.json").toPath()), "UTF-8");
        assertTrue(saved.replace("\\/", "/").contains("/tracks/" + tracks("files")[0]));
    }
}
