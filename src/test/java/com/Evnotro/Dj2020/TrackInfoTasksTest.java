/*
 * Checks what StreamInfoTask passes to each of its three callback forms when the stream cannot be
 * reached. A free localhost port is bound and then released, so the URL points at a closed port.
 * One task per form runs against it and is finished before the next starts. Every callback appends
 * to results, so the final array checks both what each form got and the order.
 */
package com.Evnotro.Dj2020;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final List<Object> results = new ArrayList<>();

    /** Waits for the background work, then runs the delivery on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Fails with a TimeoutException after 20 seconds; an exception in the background work
        // surfaces here as an ExecutionException.
        task.get(20, TimeUnit.SECONDS);
        // Runs the result delivery posted to the main looper, so each callback has run before the
        // next task starts.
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
    public void streamInfoTaskReportsAClosedServerInEachCallersForm() throws Exception {
        // Port 0 lets the system choose a free port; closing it just after leaves nothing
        // listening there.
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
        // A fresh task each time, since an AsyncTask can be executed only once.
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

        // InfoCallback gets onError and TrackInfoCallbacks gets onStreamError, but
        // StreamInfoCallback sees the failure only as a null result.
        assertArrayEquals(new Object[] {"error", "streamError", null}, results.toArray());
    }
}
