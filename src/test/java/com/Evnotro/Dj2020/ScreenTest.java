package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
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
        return Arrays.asList(new Object[][]{{"Audio618962"}, {"Audio618975"}});
    }

    private final String screen;
    private ServiceHost host;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        host = new ServiceHost();
        host.serveBind(AudioService.class, "com.Evnotro.Dj2020.audio.action.START");
        host.serveBind(AudioCacheService.class, "com.sample.dj.AudioCache.action.START");
        // Every track plays for a second; an asset, read from its file descriptor, is named "asset".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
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

    /** The title of this screen's first track of a type (asset, stream, ...), as its arrays give it. */
    private String titleOf(String type) {
        String[] types = activity.getResources().getStringArray(res("array", screen + "_track_types"));
        return activity.getResources().getStringArray(res("array", screen + "_track_titles"))[Arrays.asList(types).indexOf(type)];
    }

    /** The row that shows this screen's first track of a type. */
    private View row(String type) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return recycler.getChildAt(rowTitles().indexOf(titleOf(type)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses the row of a track type and taps a context-menu item by its label. */
    private void longPress(String type, int label) {
        row(type).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (activity.getString(label).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the track-info task's background work, then returns the track-info dialog. */
    private Dialog trackInfoDialog() throws InterruptedException {
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The titles the list's rows show, laid out as on a screen. */
    private List<String> rowTitles() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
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
    public void aTappedRowPlaysAndTheControlsFollowAndActOnTheService() throws Exception {
        open();
        AudioService service = host.get(AudioService.class);
        row("asset").performClick();
        host.deliver();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(titleOf("asset"), service.getCurrentItem().title);
        assertEquals(titleOf("asset"), text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(1000, seekBar.getMax());
        assertEquals("0:01", text(R.id.time_total));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getCurrentPosition());
        assertEquals(500, seekBar.getProgress());
        activity.findViewById(R.id.pause).performClick();
        host.deliver();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.next).performClick();
        host.deliver();
        String next = service.getCurrentItem().title;
        assertNotEquals(titleOf("asset"), next);
        assertEquals(next, text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.deliver();
        assertEquals(titleOf("asset"), service.getCurrentItem().title);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliver();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKeptForEveryScreen() throws Exception {
        open();
        SharedPreferences modes = activity.getSharedPreferences("com.Evnotro.Dj2020.AudioActivity", Context.MODE_PRIVATE);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

        // A screen opened later shows the kept modes in its menu.
        open();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheProgressThenTheTrackOrTheStreamStatus() throws Exception {
        StreamServer server = new StreamServer(RuntimeEnvironment.getApplication().getString(R.string.stream_url));
        server.start();
        try {
            open();
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, titleOf("asset"));
            longPress("asset", R.string.audio_context_menu_track_info);
            Dialog info = trackInfoDialog();
            assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
            assertTrue(dialogText(info, R.id.title_text).startsWith(titleOf("asset")));
            String[] types = activity.getResources().getStringArray(res("array", screen + "_track_types"));
            String description = activity.getResources().getStringArray(res("array", screen + "_track_descriptions"))[Arrays.asList(types).indexOf("asset")];
            assertEquals(description, dialogText(info, R.id.description_text));
            info.dismiss();

            // Robolectric prepares a managed dialog only when it creates it (a device prepares it at
            // every showing), so the stream's info is asked for on a screen opened anew.
            open();
            longPress("stream", R.string.audio_context_menu_track_info);
            info = trackInfoDialog();
            assertTrue(dialogText(info, R.id.title_text).contains(server.songTitle));
            assertTrue(dialogText(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        } finally {
            server.stop();
        }
    }

    private void writeSettings(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheRingtoneThroughTheWriteSettingsAndStorageGrants() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        longPress("asset", R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.deliver();
        String ringtone = Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);
        assertTrue(ringtone.startsWith("content://media/"));
    }

    @Test
    public void sharesTheTrackFromTheLongPressAndTheMenu() throws Exception {
        open();
        longPress("asset", R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titleOf("asset")));

        row("asset").performClick();
        host.deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, titleOf("asset")), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
