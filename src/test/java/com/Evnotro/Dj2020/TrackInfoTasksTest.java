package com.Evnotro.Dj2020;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final String ASSET = "Audio618972/playlist_1065934_245788_618972/tone_a.wav";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();

    /** Waits for the background work, then runs the delivery on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private final InfoCallback infoCallback = new InfoCallback() {
        @Override
        public void onError() {
            results.add("error");
        }

        @Override
        public void onResult(Object result) {
            results.add(result);
        }
    };

    @Test
    public void streamInfoTaskReadsTheListenersOfTheRunningServer() throws Exception {
        String streamUrl = context.getString(R.string.stream_url);
        StreamServer server = new StreamServer(streamUrl);
        server.songTitle = "Tone A, live";
        server.start();
        try {
            InputStream listener = new URL(streamUrl).openStream();
            assertEquals('R', listener.read());

            StreamInfoTask task = new StreamInfoTask(infoCallback);
            task.execute(streamUrl);
            finish(task);
            listener.close();

            StreamInfo info = (StreamInfo) results.get(0);
            assertTrue(info.streamStatus != 0);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Tone A, live", info.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void streamInfoTaskReportsAClosedServerInEachCallersForm() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        String streamUrl = "http://localhost:" + socket.getLocalPort() + "/stream";
        socket.close();

        StreamInfoTask task = new StreamInfoTask(infoCallback);
        task.execute(streamUrl);
        finish(task);
        task = new StreamInfoTask(new TrackInfoCallbacks() {
            @Override
            public boolean onStreamError(AudioItem item) {
                results.add("streamError");
                return true;
            }

            @Override
            public boolean onStreamInfoFound(AudioItem item, StreamInfo info) {
                results.add(info);
                return true;
            }
        });
        task.execute(streamUrl);
        finish(task);
        task = new StreamInfoTask(new StreamInfoTask.StreamInfoCallback() {
            @Override
            public void onResult(StreamInfo info) {
                results.add(info);
            }
        });
        task.execute(streamUrl);
        finish(task);

        assertArrayEquals(new Object[] {"error", "streamError", null}, results.toArray());
    }

    private AssetFileDescriptor asset(String title, String artist, String album, String year) throws Exception {
        AssetFileDescriptor file = context.getAssets().openFd(ASSET);
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
        return file;
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAnAsset() throws Exception {
        AssetInfoTask task = new AssetInfoTask(new AccessFileCallbackListener() {
            @Override
            public void accessFileCallback(String title, String artist, String album, String year) {
                results.add(title + "|" + artist + "|" + album + "|" + year);
            }
        });
        task.execute(asset("Tone A", "Dj2020", "Tones", "2020"));
        finish(task);
        // Audio618964's callback takes album before artist.
        task = new AssetInfoTask(new ArtworkTask.MetadataCallback() {
            @Override
            public void onResult(String artworkUrl, String title, String album, String artist, String year) {
                results.add(artworkUrl + "|" + title + "|" + artist + "|" + album + "|" + year);
            }
        });
        task.execute(asset("Tone A", "Dj2020", "Tones", "2020"));
        finish(task);
        // A file the retriever cannot read is an error for Audio618962.
        AssetFileDescriptor unreadable = context.getAssets().openFd(ASSET);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(),
                unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException());
        task = new AssetInfoTask(infoCallback);
        task.execute(unreadable);
        finish(task);

        assertEquals("Tone A|Dj2020|Tones|2020", results.get(0));
        assertEquals("null|Tone A|Dj2020|Tones|2020", results.get(1));
        assertEquals("error", results.get(2));
    }
}
