/*
 * Checks how AudioService moves through a two-track playlist and how it takes up a playlist it
 * does not hold yet. setUp makes both tracks one-second sources that prepare at once, so idling
 * the main looper for 1000 ms runs a track to its end. Each request is sent with startService and
 * followed by host.deliver before the checks, because the assertions read the service's state
 * after it has handled the request.
 */
package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.Evnotro.Dj2020.";
    private static final String URL = "http://localhost:18765/tracks/tone_b.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private Playlist list;

    @Before
    public void setUp() {
        // The service plays an asset from its file descriptor; every such source is named "asset" here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay; both the asset and
        // the URL source need an entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list = new Playlist.PlaylistBuilder("Audio618963/playlist_1065934_245788_618963", "Test")
                .addTracks(new String[]{"tone_a.wav", URL}, new String[]{"Tone A", "Tone B"},
                        new String[]{"", ""}, new String[]{"asset", "url"}).build();
    }

    /**
     * Starts the service with an action and a TRACK_INDEX extra, then delivers it; the next action
     * is sent with -1.
     */
    private void send(String action, int index) throws Exception {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        host.deliver();
    }

    /**
     * Asserts that the player has started and returns its source, so callers can compare which
     * track is on.
     */
    private DataSource playing(AudioService service) {
        ShadowMediaPlayer player = shadowOf(service.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        return player.getDataSource();
    }

    @Test
    public void afterATrackEndsAllTracksGoesBackToTheFirstAndOffStops() throws Exception {
        AudioService service = host.get(AudioService.class);
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 1 is the last one; when its 1000 ms end, ALL_TRACKS wraps to track 0, the asset.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(DataSource.toDataSource("asset"), playing(service));
        // With repeat OFF, next goes from track 0 to track 1, and when that ends there is no later
        // track, so the service stops and shows no_track.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void playsATrackOfAListItHasItsManagerLoad() throws Exception {
        new Playlist.PlaylistLoader(list).save(app, "Audio618963_playlist.json");
        AudioService service = host.get(AudioService.class);
        Intent load = Audio618963_PlaylistManager.createLoadIntent(app, "Audio618963_playlist.json");
        // The id names a list the service does not hold, and the PendingIntent carries the
        // manager's load of the saved file; the service must end up with that list and play its
        // track 1.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", list.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        host.deliver();
        assertEquals(list.id, service.getPlaylist().id);
        assertEquals(DataSource.toDataSource(URL), playing(service));
    }
}
