/*
 * Records a finished download. It takes the map registered for the cache file, or loads it from
 * disk, or starts an empty one when no file exists. It then sets the key's file, cached flag and
 * DOWNLOADED status and writes the whole map back.
 */
package com.Evnotro.Dj2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's content) and saves that file; answers SAVED or
 * ERROR with the request's extras. Started in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sample.dj.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sample.dj.extra.KEY");
        String action = "com.sample.dj.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A registered map is changed in place, so whoever holds it sees the update and its
            // listeners fire.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error, because the first download starts a new map;
                    // other read failures fall through to ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and flag are set first and status last, so a status listener that hears
            // DOWNLOADED finds the file name already set.
            map.setFilePath(key, intent.getStringExtra("com.sample.dj.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.sample.dj.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcastIntent(action, intent));
    }
}
