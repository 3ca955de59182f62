/*
 * Loads a saved cache map on a worker thread. The private file's bytes are read whole, parsed as
 * the JSON array AudioCacheMap writes, and the resulting map is handed to AudioCacheService under
 * the file's name. One local broadcast then reports the outcome.
 */
package com.Evnotro.Dj2020;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME from the app's private files and registers the map under that
 * name with AudioCacheService; answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
        // Starts as success and is replaced by a failure action in the catches, so exactly one
        // broadcast goes out per request.
        String action = "com.sample.dj.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            action = "com.sample.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.sample.dj.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcastIntent(action, intent));
    }

    /** The map saved in the private file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                text.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Decoded only after all the bytes are in, so a multi-byte UTF-8 character split across
        // two reads stays whole.
        map.putJson(text.toString("UTF-8"));
        return map;
    }
}
