package com.Evnotro.Dj2020;

// ##################################################################################################################
// TrackInfoDownloadCallback
// ##################################################################################################################
final class TrackInfoDownloadCallback implements Downloader.DownloadCallback
{
    final Audio618972 activity;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio618972 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        // Passes the result on together with the item it was requested for.
        Audio618972.access$2900(this.activity, this.item, result);
    }

    @Override
    public final void onError(String file, int errorCode)
    {
        // remember the file for these error codes
        if (errorCode == -3 || errorCode == -1)
        {
            // Any other error code is dropped here without feedback.
            this.activity.lastBadHtml = file;
        }

    }
}
