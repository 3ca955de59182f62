/*
 * Drives Audio618962_PlaylistManager through intents and records each local broadcast it sends, to
 * check loading, expanding, saving and cancelling of one list file. setUp registers a single
 * receiver for the manager's five broadcasts. run clears the record, starts all of its requests
 * before one host.deliver, and turns the record into text such as "PLAYLIST_NOT_LOADED
 * NOT_FOUND;". Because the requests go in together, a CANCEL queued ahead of a LOAD acts on that
 * load.
 */
package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio618962's manager, the one of an expandable list; the screen tests drive the other six. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PM = "com.Evnotro.Dj2020.Audio618962.PlaylistManager.";
    private static final String X = "com.Evnotro.Dj2020.PlaylistManager.extra.";
    private static final String FILE = "Audio618962_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled by the receiver in order of arrival and cleared at the start of each run.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PM + "broadcast." + name);
        // A broadcast matches only if the filter lists each of its categories, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Every request names the same file, FILE, through the FILENAME extra.
     */
    private Intent request(String action) {
        return new Intent(PM + "action." + action, null, app, Audio618962_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    /** Runs the requests and returns the names of the broadcasts they gave, with their STATUS. */
    private String run(Intent... requests) throws Exception {
        received.clear();
        for (Intent request : requests)
            app.startService(request);
        host.deliver();
        StringBuilder names = new StringBuilder();
        for (Intent intent : received)
            names.append(intent.getAction().substring((PM + "broadcast.").length()))
                    .append(intent.hasExtra(X + "STATUS") ? " " + intent.getStringExtra(X + "STATUS") : "").append(';');
        return names.toString();
    }

    @Test
    public void loadsExpandsAndSavesTheListFile() throws Exception {
        // Nothing has been saved yet in this test, so the first load reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", run(request("LOAD")));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio618962/playlist_1065934_245788_618962";
        Playlist screenList = builder.addTracks(app, R.array.Audio618962_track_files, R.array.Audio618962_track_titles,
                R.array.Audio618962_track_descriptions, R.array.Audio618962_track_types).build();
        // The manager and the player service both hold screenList before the expand, so the test
        // can see which object each holds afterwards.
        Audio618962_PlaylistManager.setCurrentPlaylist(screenList);
        AudioService player = host.get(AudioService.class);
        player.setPlaylist(screenList);
        assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", run(request("EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio618962_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio618962_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio618962_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio618962_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = Audio618962_PlaylistManager.getCurrentPlaylist();
        // Expanding builds a new Playlist instead of changing screenList, and the player is given
        // that same new object; the EXPANDED broadcast carries the old list's id.
        assertNotSame(screenList, expanded);
        assertSame(expanded, player.getPlaylist());
        assertEquals(screenList.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));

        assertEquals("PLAYLIST_LOADED;", run(request("LOAD")));
        // The manager's status is kept in preferences named after PM without its trailing dot.
        assertEquals("FRESH", app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).getString("STATUS", null));
        assertEquals(expanded.size(), Audio618962_PlaylistManager.getCurrentPlaylist().size());

        // Saved two days ago: older than the one day a LOAD accepts by default.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", json.getLong("timestamp") - Duration.ofDays(2).toMillis());
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED STALE;", run(request("LOAD")));
    }

    @Test
    public void cancelStopsTheLoadsAfterIt() throws Exception {
        // A list is saved first so that the LOAD would succeed alone; the cancel turns its result
        // into a single ERROR broadcast.
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("id", "name").build()).save(app, FILE);
        assertEquals("ERROR CANCELLED_LOADING;", run(request("CANCEL"), request("LOAD")));
    }
}
