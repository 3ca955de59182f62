/*
 * Exercises Playlist on its own: saving and loading a list file, moving through tracks under each
 * repeat and shuffle mode, and building a list that holds a remote m3u entry. threeTracks builds
 * three asset tracks whose file names also serve as titles and descriptions. The remote test runs
 * an HttpServer on a free loopback port. One handler returns a small m3u, and another blocks until
 * it is released so that a build can be cancelled midway.
 */
package com.Evnotro.Dj2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String[] titles(Playlist playlist) {
        String[] titles = new String[playlist.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = playlist.getItem(i).title;
        return titles;
    }

    /**
     * Titles reuse the file names, so the tracks are titled "a.wav", "b.wav" and "c.wav" in order.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        String[] files = {"a.wav", "b.wav", "c.wav"};
        String[] types = {"asset", "asset", "asset"};
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        // The current index and modes are not the defaults, so the round trip checks order and
        // repeat mode as well as the tracks.
        playlist.setCurrentIndex(2);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(app, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(app);
        assertFalse(loader.hasFailed());
        // The loader must read back the saver's timestamp, not a new one.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loaded.isEqualTo(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        try {
            // A file that was never saved makes load throw FileNotFoundException, so reaching fail
            // means it did not throw.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void nextAndPreviousObeyRepeatAndShuffle() {
        // OFF from index 0: previous has nowhere to go, two advances reach index 2, a third fails
        // and the index stays at 2.
        Playlist off = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(off.moveToPrevious());
        assertTrue(off.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertTrue(off.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertFalse(off.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        // ONE_TRACK replays track 0 when it completes, but a manual next still moves on to 1.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(one.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        one.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and completing 2 gives 0.
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // Shuffled: every track once from the current one, then the end of the list.
        Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        boolean[] seen = new boolean[3];
        // The shuffled start can be any index, so it is marked first; each of the two advances
        // must land on one not yet seen.
        seen[shuffled.getCurrentIndex()] = true;
        for (int k = 1; k < 3; k++) {
            assertTrue(shuffled.moveToNext(Playlist.AdvanceReason.MANUAL));
            assertFalse(seen[shuffled.getCurrentIndex()]);
            seen[shuffled.getCurrentIndex()] = true;
        }
        assertFalse(shuffled.moveToNext(Playlist.AdvanceReason.MANUAL));

        Playlist.PlaylistBuilder empty = new Playlist.PlaylistBuilder("id", "name");
        empty.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With no tracks there is no current one, so the index is -1 even under shuffle.
        assertEquals(-1, empty.build().getCurrentIndex());
    }

    @Test
    public void remoteListExpandsIntoItsTracksAndCancelStopsIt() throws Exception {
        final CountDownLatch slowAsked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which getAddress reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The first entry has an EXTINF title and a path relative to the list; the second is
            // absolute and has no title.
            byte[] body = "#EXTM3U\n#EXTINF:-1,First\ntracks/one.wav\nhttp://localhost/two.wav\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Signals that the request arrived, then holds the exchange for up to 10 seconds or until
        // release, so the build stays inside its fetch.
        server.createContext("/slow.m3u", exchange -> {
            slowAsked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            String[] types = {"asset", "playlist"};
            Playlist expanded = new Playlist.PlaylistBuilder("id", "name")
                    .addTracks(new String[]{"a.wav", base + "/list.m3u"}, new String[]{"A", "Mix"},
                            new String[]{"", "remote"}, types).build();
            // The m3u entry is replaced by its tracks: "First" comes from EXTINF and "two.wav"
            // from the last segment of the address.
            assertArrayEquals(new String[]{"A", "First", "two.wav"}, titles(expanded));
            // The relative path tracks/one.wav is resolved against the list's address.
            assertEquals(base + "/tracks/one.wav", expanded.getItem(1).uri);
            assertTrue(expanded.getItem(1).isDownloadable());

            final Playlist.PlaylistBuilder slow = new Playlist.PlaylistBuilder("id", "name")
                    .addTracks(new String[]{base + "/slow.m3u"}, new String[]{"Mix"}, new String[]{""},
                            new String[]{"playlist"});
            // build runs on the worker because it blocks on the slow handler while this thread
            // waits for the request and then cancels.
            Future<Playlist> result = worker.submit(slow::build);
            assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
            assertTrue(slow.isRunning());
            slow.cancel();
            // A cancelled build returns null instead of a list.
            assertNull(result.get(5, TimeUnit.SECONDS));
            assertTrue(slow.isCancelled());
        } finally {
            release.countDown();
            worker.shutdownNow();
            server.stop(0);
        }
    }
}
