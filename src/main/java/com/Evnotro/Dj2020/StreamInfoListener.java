/*
 * Both callbacks receive a StreamInfo, whether the request completed or was cancelled.
 */
package com.Evnotro.Dj2020;

/** StreamInfoTask's result as Audio618976 takes it; null when the status page could not be read. */
interface StreamInfoListener {
    void onStreamInfoRequestComplete(StreamInfo info);

    void onStreamInfoRequestCancelled(StreamInfo info);
}
