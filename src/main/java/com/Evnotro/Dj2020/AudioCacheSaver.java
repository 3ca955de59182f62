/*
 * Saves a registered cache map. The service looks the map up in AudioCacheService by file name,
 * turns it into JSON with toJson, overwrites the private file, and reports the outcome by local
 * broadcast. notification builds the foreground notification it shares with AudioCacheUpdater.
 */
package com.Evnotro.Dj2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that private file; answers SAVED
 * or ERROR with the request's extras. Started in the foreground, so it shows a notification while
 * it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the request is queued, so the service is in the foreground for the whole
        // write. The updater uses the same notification id, so the two share one notification.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = "com.sample.dj.AudioCacheSaver.broadcast.SAVED";
        try {
            // A name with no registered map is reported as ERROR, the same as a failed write.
            if (map == null) {
                throw new IOException("no cache map " + fileName);
            }
            write(this, fileName, map);
        } catch (IOException | JSONException e) {
            action = "com.sample.dj.AudioCacheSaver.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcastIntent(action, intent));
    }

    /** Writes the map to the private file that AudioCacheLoader reads. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier content, so the file holds just the one JSON array
        // written here.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** The notification of the cache file services, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }
}
