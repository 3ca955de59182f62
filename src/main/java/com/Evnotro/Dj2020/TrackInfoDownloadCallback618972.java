/*
 * Binds one AudioItem to an Audio618972 so that a StreamInfoTask.DownloadCallback result reaches
 * it. Info goes to showTrackInfo, and errors coded -3 or -1 store their url in the Audio618972's
 * lastBadUrl.
 */
package com.Evnotro.Dj2020;

// ##################################################################################################################
// TrackInfoDownloadCallback
// ##################################################################################################################
final class TrackInfoDownloadCallback618972 implements StreamInfoTask.DownloadCallback
{
    /**
     * Fixed at construction, so every call of this callback writes to the same Audio618972.
     */
    final Audio618972 activity;
    /**
     * The item the request was made for. The StreamInfo passed to onStreamInfo does not name it.
     */
    final AudioItem item;

    TrackInfoDownloadCallback618972(Audio618972 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result)
    {
        // Passes the result on together with the item it was requested for.
        this.activity.showTrackInfo(this.item, result);
    }

    /**
     * A later error with code -3 or -1 overwrites any url stored before.
     */
    @Override
    public final void onError(String url, int errorCode)
    {
        // remember the url for these error codes
        if (errorCode == -3 || errorCode == -1)
        {
            // Any other error code is dropped here without feedback.
            this.activity.lastBadUrl = url;
        }

    }
}
