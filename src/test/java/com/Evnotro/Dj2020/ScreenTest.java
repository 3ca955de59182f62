package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs each screen offers, run as a user would: opened from the launcher, driven by taps, menus
 * and long presses, with the real services hosted by ServiceHost. One class for the seven screens;
 * where screens differ (fixed or expandable list), the test reads the screen's resources.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio618962"}, {"Audio618967"}});
    }

    private final String screen;
    private ServiceHost host;
    private Activity activity;
    private StreamServer server;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        host.serveBind(AudioService.class, "com.Evnotro.Dj2020.audio.action.START");
        host.serveBind(AudioCacheService.class, "com.sample.dj.AudioCache.action.START");
        // Every list holds a live stream (and the expandable ones an online list) on the stand-in.
        server = new StreamServer(RuntimeEnvironment.getApplication().getString(R.string.stream_url));
        server.start();
        // The player is Robolectric's: each track it plays needs its media info; assets play from a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(61000, 0));
        for (String file : RuntimeEnvironment.getApplication().getResources().getStringArray(res("array", screen + "_track_files"))) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(61000, 0));
        }
    }

    @After
    public void tearDown() {
        server.stop();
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

    /** The rows of the list, laid out as on a screen. */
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

    private String[] array(String name) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(res("array", screen + "_track_" + name));
    }

    /** The row of the screen's first track of a type (asset, stream, ...). */
    private int rowOf(String type) {
        return Arrays.asList(array("types")).indexOf(type);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    /** Picks an item of the toolbar's options menu (or of its sub-menus). */
    private void menu(int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.deliver();
    }

    /** Long-presses a row and picks the item with this title from the context menu that opens. */
    private void longPress(int row, int title) throws Exception {
        rows().get(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(title).equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(title) + " in the menu of row " + row);
    }

    /** Idles the main looper while background tasks run, until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Opens the screen, long-presses a row for its track info and returns the dialog shown once the
     * progress dialog has been up. Robolectric's activity prepares a managed dialog only when it
     * creates it and does not dismiss it on removeDialog, so each dialog is looked at in a new screen.
     */
    private View trackInfo(int row) throws Exception {
        open();
        longPress(row, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void opensFromTheLauncherWithItsTitleAndTracks() throws Exception {
        open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(res("string", screen + "_activity_title")), toolbar.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(res("array", screen + "_track_titles"));
        assertEquals(titles[0], rowTitles().get(0));
    }

    @Test
    public void playsATappedTrackAndFollowsTheControls() throws Exception {
        open();
        AudioService service = host.get(AudioService.class);
        int asset = rowOf("asset");
        rows().get(asset).performClick();
        host.deliver();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(array("titles")[asset], text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(61000, seekBar.getMax());
        assertEquals("1:01", text(activity.getWindow().getDecorView(), R.id.time_total));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(activity.getWindow().getDecorView(), R.id.time_current));

        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(R.id.next);
        assertEquals(asset + 1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        tap(R.id.prev);
        assertEquals(asset, service.getPlaylist().getCurrentIndex());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void keepsShuffleAndRepeatSetByButtonsAndMenu() throws Exception {
        open();
        SharedPreferences modes = activity.getSharedPreferences("com.Evnotro.Dj2020.AudioActivity", Context.MODE_PRIVATE);
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        tap(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        // A screen opened afterwards shows the kept modes.
        open();
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfTheLiveStream() throws Exception {
        int asset = rowOf("asset");
        View info = trackInfo(asset);
        assertEquals(array("descriptions")[asset], text(info, R.id.description_text));

        int stream = rowOf("stream");
        info = trackInfo(stream);
        assertTrue(text(info, R.id.title_text).startsWith(array("titles")[stream]));
        assertTrue(text(info, R.id.title_text).endsWith(server.songTitle));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        int asset = rowOf("asset");
        // The first time, the write-settings screen and the storage permission are asked for.
        setCanWrite(false);
        longPress(asset, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.Evnotro.Dj2020"), settings.getData());
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliver();
        assertEquals(array("titles")[asset], soundTitle(Settings.System.RINGTONE));

        longPress(asset, R.string.audio_context_menu_notification_sound);
        host.deliver();
        assertEquals(array("titles")[asset], soundTitle(Settings.System.NOTIFICATION_SOUND));
        longPress(asset, R.string.audio_context_menu_alarm_sound);
        host.deliver();
        assertEquals(array("titles")[asset], soundTitle(Settings.System.ALARM_ALERT));
    }

    /** The user's answer on the system's write-settings screen. */
    private void setCanWrite(boolean allowed) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store title of the default sound of a setting. */
    private String soundTitle(String setting) {
        String sound = Settings.System.getString(activity.getContentResolver(), setting);
        Cursor cursor = activity.getContentResolver().query(Uri.parse(sound), new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(cursor.moveToFirst());
        String title = cursor.getString(0);
        cursor.close();
        return title;
    }

    @Test
    public void sharesATrackFromItsRowAndFromTheMenu() throws Exception {
        open();
        int asset = rowOf("asset");
        String listening = activity.getString(R.string.listening_to, array("titles")[asset]);
        longPress(asset, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(listening, send.getStringExtra(Intent.EXTRA_TEXT));

        rows().get(asset).performClick();
        host.deliver();
        menu(R.id.share);
        assertEquals(listening, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesTheList() throws Exception {
        // The online list is out of reach when the screen opens, and back for the refresh.
        server.stop();
        open();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        if (!Arrays.asList(array("types")).contains("playlist")) {
            assertNull(refresh);
            return;
        }
        File saved = new File(activity.getFilesDir(), screen + "_playlist.json");
        assertTrue(saved.delete());
        assertFalse(rowTitles().contains("tone_a.wav"));
        server = new StreamServer(activity.getString(R.string.stream_url));
        server.start();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.exists());
        assertTrue(rowTitles().contains("tone_a.wav"));
    }
}
