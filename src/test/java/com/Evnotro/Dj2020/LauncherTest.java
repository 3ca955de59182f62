/*
 * Checks that the launcher lists seven screen titles in order and that a tap opens the matching
 * screen activity.
 */
package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheSevenScreensAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio618962_activity_title), list.getAdapter().getItem(0));
        assertEquals(launcher.getString(R.string.Audio618976_activity_title), list.getAdapter().getItem(6));

        // No view is needed here; position 4, the fifth screen, must start the activity class
        // Audio618972.
        list.performItemClick(null, 4, 4);
        assertEquals(launcher.getPackageName() + ".Audio618972",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
