/*
 * Drives the whole app once and prints each screen. It starts StreamServer on the configured
 * stream_url, builds MainActivity, routes binds to AudioService and AudioCacheService to real
 * instances, then clicks every launcher row in turn. Each click's started activity is built from
 * that intent, its started services are delivered, and its rows and player controls are printed.
 * It is then torn down and delivered again before the next row. The server is stopped in finally,
 * so its port is freed even when a screen throws.
 */
package com.Evnotro.Dj2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric: the stream server stand-in first, then the launcher,
 * then each screen in turn, printing what each shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer(RuntimeEnvironment.getApplication().getString(R.string.stream_url));
        server.start();
        try {
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            ServiceHost host = new ServiceHost();
            // Registered before the first screen is built, so binds made while a screen starts
            // find these binders.
            host.serveBind(AudioService.class, "com.Evnotro.Dj2020.audio.action.START");
            host.serveBind(AudioCacheService.class, "com.sample.dj.AudioCache.action.START");
            ListView list = launcher.findViewById(android.R.id.list);
            System.out.println("== " + launcher.getTitle());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            for (int i = 0; i < list.getCount(); i++) {
                // Clicks with a null view, using the row index as both position and id.
                list.performItemClick(null, i, i);
                // Takes the activity this click started; a row that starts none gives null and
                // fails on the next line.
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                // Runs the services the new screen started before its state is printed.
                host.deliver();
                print(screen.get());
                screen.pause().stop().destroy();
                // Delivers what teardown started, so leftover work does not reach the next screen.
                host.deliver();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Expects every screen to have R.id.recycler, R.id.seekbar and R.id.play; only the text
     * lookups tolerate a missing view.
     */
    private static void print(Activity screen) {
        System.out.println("== " + screen.getTitle());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measure specs of 0 are UNSPECIFIED, and layout into a 1080 by 5000 box creates the child
        // rows; only rows that fit in that height are printed.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("  row: " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Shows [play] while the play button is visible and [pause] otherwise; the texts are
        // looked up from the decor view.
        System.out.println("  controls: title=\"" + text(screen.getWindow().getDecorView(), R.id.track_title) + "\" "
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[play]" : "[pause]")
                + " seekbar " + (seekBar.isEnabled() ? "enabled" : "disabled") + " "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + "/" + text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing view prints as an empty string rather than failing.
        return view == null ? "" : String.valueOf(view.getText());
    }
}
