/*
 * Checks how SetRingtoneService reports an asset it cannot copy. setAs starts the real service
 * through ServiceHost with an asset-backed AudioItem, a folder and a ringtone type, and collects
 * the local broadcasts it sends on RINGTONE_SET or ERROR. It requires exactly one broadcast per
 * call. The host is a field, so it is built before setUp registers the receiver; its constructor
 * resets the LocalBroadcastManager singleton.
 */
package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and action name is P plus a suffix, so the receiver only sees actions built from
     * it.
     */
    private static final String P = "com.Evnotro.Dj2020.SetRingtoneService.";
    private static final String FOLDER = "Audio618963/playlist_1065934_245788_618963";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field initializer, so the singleton reset happens before setUp registers on the new
     * instance.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent setAs(String asset, int type) throws Exception {
        // Cleared so each call counts only the broadcasts its own start caused.
        received.clear();
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(asset, "Tone", "", AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", type));
        host.deliver();
        // No broadcast, or a second one such as a success after the error, fails here.
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void reportsATrackItCannotCopy() throws Exception {
        // The test relies on there being no asset named missing.wav, and the error message must
        // name the file.
        Intent error = setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.Evnotro.Dj2020.extra.ERROR_MESSAGE").contains("missing.wav"));
    }
}
