/*
 * Robolectric tests that drive AudioCacheService with intents and check its work through the local
 * broadcasts it sends, the files it writes and its download notification. A JDK HttpServer on the
 * loopback address at a free port serves the downloads. ServiceHost supplies the service
 * instances, and each startService is followed by host.deliver before results are checked. Every
 * broadcast the receiver catches is kept in received, which find searches by action, and await
 * idles the main looper until a condition holds.
 */
package com.Evnotro.Dj2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with its helper services, downloading from an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes from which the service's action, broadcast and extra names are built, e.g. ACTION +
     * "DOWNLOAD".
     */
    private static final String ACTION = "com.sample.dj.AudioCache.action.";
    private static final String BROADCAST = "com.sample.dj.AudioCache.broadcast.";
    private static final String EXTRA = "com.sample.dj.extra.";
    /**
     * The content does not matter: tests compare the downloaded file with this array byte for
     * byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled by receiver and cleared within tests, so find sees only broadcasts sent after the
     * clear.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // The support library's singleton outlives a test, and with it the receivers of the services
        // earlier tests created.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", answer("audio/mpeg", AUDIO));
        // An HTML answer under an .mp3 path lets downloadRefusesAnHtmlAnswer check that the
        // service judges by content type.
        server.createContext("/page.mp3", answer("text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();
        // The loader's LOADED has its own prefix, unlike the service broadcasts added below.
        IntentFilter filter = new IntentFilter("com.sample.dj.AudioCacheLoader.broadcast.LOADED");
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = host.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileInTheCacheAndStartsAutoplay() throws Exception {
        String uri = url("/track.mp3");
        // The autoplay PendingIntent sends a test.PLAY broadcast, which the test then expects as
        // the first broadcast sent through the application.
        download(uri, PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0));

        File file = new File(find(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The path named in DOWNLOADED's TO_PATH must lie directly in the cache directory.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(uri).cached);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // No download notification remains after success.
        assertNull(notification());
    }

    @Test
    public void downloadRefusesAnHtmlAnswer() throws Exception {
        String uri = url("/page.mp3");
        download(uri, null);

        // The error message must name the refused content type.
        assertTrue(find(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertNull(find(BROADCAST + "DOWNLOADED"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        // A refused download leaves no file at the uri's cache path.
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertNull(notification());
    }

    @Test
    public void downloadOfACachedUriAnswersAlreadyInCacheAndRemovesItsNotification() throws Exception {
        String uri = url("/track.mp3");
        download(uri, null);
        // Cleared so that find sees only what the second request sends.
        received.clear();

        download(uri, null);

        assertEquals(uri, find(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(find(BROADCAST + "DOWNLOADED"));
        assertNull(notification());
    }

    @Test
    public void cancelDuringTheDownloadLeavesNoFile() throws Exception {
        final String uri = url("/slow.mp3");
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length is twice the bytes sent before the cancel, so the client is
                // still reading when the cancel arrives.
                exchange.sendResponseHeaders(200, 2 * AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                body.write(AUDIO);
                body.flush();
                // The device delivers the service's CANCEL while the download runs.
                service.cancelDownload(uri);
                // The intent the cancel started is handed to FileDownloader directly, with start
                // id 100, while this handler still holds the download open.
                host.get(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 100);
                body.write(AUDIO);
                body.close();
            }
        });
        download(uri, null);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertNull(find(BROADCAST + "DOWNLOADED"));
        // An empty cache directory shows that the partial file was removed.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertNull(notification());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/track.mp3");
        download(uri, null);
        File file = new File(service.getCachePath(uri));

        app.startService(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.deliver();
        // DELETED arrives asynchronously, so the test waits for it rather than relying on deliver
        // alone.
        awaitBroadcast(BROADCAST + "DELETED");

        assertFalse(file.exists());
        assertFalse(service.getItem(uri).cached);
    }

    @Test
    public void savedCacheFileLoadsBackTheSameEntries() throws Exception {
        // Entry a is flagged cached and DOWNLOADED, and entry b is only QUEUED, so the round trip
        // can show that flag and state are both kept.
        service.setEntryFlag("http://localhost/a.mp3", true);
        service.setState("http://localhost/a.mp3", CacheItem.CacheState.DOWNLOADED);
        service.setState("http://localhost/b.mp3", CacheItem.CacheState.QUEUED);

        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        host.deliver();
        assertEquals("saved.dat", find(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheService.getCacheMap("saved.dat");
        app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        host.deliver();

        assertNotNull(find("com.sample.dj.AudioCacheLoader.broadcast.LOADED"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.dat");
        // LOAD_CACHE must build a new map for the name instead of keeping the saved instance.
        assertNotSame(saved, loaded);
        assertTrue(loaded.getItem("http://localhost/a.mp3").cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus("http://localhost/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("http://localhost/b.mp3"));
        assertFalse(loaded.getItem("http://localhost/b.mp3").cached);

        // Loaded while another file is current, the name can be loaded again.
        received.clear();
        app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        host.deliver();
        assertNotNull(find("com.sample.dj.AudioCacheLoader.broadcast.LOADED"));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedByTheNextSaveIfChanged() throws Exception {
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "changed.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.setState("http://localhost/a.mp3", CacheItem.CacheState.DOWNLOADED);
        // The save is run by hand: the service starts AudioCacheSaver and its intent is handled
        // directly, so the write is done before the change below.
        service.onStartCommand(save, 0, 1);
        host.get(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        // The file is written; the change comes before its SAVED is received.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        service.setState("http://localhost/b.mp3", CacheItem.CacheState.QUEUED);
        // Idling delivers the first save's SAVED only after the change.
        shadowOf(Looper.getMainLooper()).idle();
        received.clear();

        // The same ONLY_IF_CHANGED save must still write and answer SAVED, because the change came
        // after the first write.
        app.startService(save);
        host.deliver();
        assertNotNull(find(BROADCAST + "SAVED"));
    }

    @Test
    public void aDownloadThatFailsAfterTheCacheFileChangesStillRemovesItsNotification() throws Exception {
        service.selectCacheFile("a.dat");
        host.deliver();
        // The server has no /missing.mp3 context, so it answers 404 and this download fails after
        // the cache file switches to b.dat.
        service.queueDownload(url("/missing.mp3"));
        service.selectCacheFile("b.dat");
        host.deliver();
        assertNull(notification());
    }

    @Test
    public void loadMergeAndDeleteMergesTheOldFileIntoTheCurrentMap() throws Exception {
        service.setState("http://localhost/old.mp3", CacheItem.CacheState.DOWNLOADED);
        // The map is saved under Audio618967_cache.dat, the name loadMergeAndDelete reads later.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "Audio618967_cache.dat"));
        host.deliver();
        service.selectCacheFile("audio_cache.dat");
        host.deliver();
        // Made before any file was selected, the entry is kept.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("http://localhost/old.mp3").state);
        service.setState("http://localhost/new.mp3", CacheItem.CacheState.QUEUED);

        service.loadMergeAndDelete("Audio618967_cache.dat");
        host.deliver();
        final File old = app.getFileStreamPath("Audio618967_cache.dat");
        // The old file is deleted asynchronously, so the test polls until it is gone.
        await(new Condition() {
            @Override
            public boolean holds() {
                return !old.exists();
            }
        });

        assertEquals("Audio618967_cache.dat", find(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // After the merge, the entry from the old file and the one set after selection are both
        // present.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("http://localhost/old.mp3").state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://localhost/new.mp3").state);
    }

    private interface Condition {
        boolean holds();
    }

    /** Idles the main looper until the condition holds, while AsyncTasks run on their threads. */
    private static void await(Condition condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds and fails with "timed out" otherwise. Each round
        // idles the main looper to run work posted to it, such as broadcasts and task results.
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitBroadcast(final String action) throws InterruptedException {
        await(new Condition() {
            @Override
            public boolean holds() {
                return find(action) != null;
            }
        });
    }

    private void download(String uri, PendingIntent autoplayIntent) throws Exception {
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        // AUTOPLAY is true exactly when an intent is given, and AUTOPLAY_INTENT is put even when
        // null.
        intent.putExtra(EXTRA + "AUTOPLAY", autoplayIntent != null);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        app.startService(intent);
        host.deliver();
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            // Returns the first match, so for a repeated action the earliest broadcast is found.
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Object notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with the download notification id is showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static HttpHandler answer(final String type, final byte[] body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The declared length equals body.length, so the client reads exactly the bytes
                // written.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        };
    }
}
