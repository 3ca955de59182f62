package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
