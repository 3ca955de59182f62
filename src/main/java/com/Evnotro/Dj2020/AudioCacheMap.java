/*
 * Keeps one cache entry per uri in an access-ordered LinkedHashMap guarded by the object's lock.
 * Each setter creates the entry if needed and returns early when the value is unchanged. Otherwise
 * it calls changed outside the lock; changed notifies statusListener and deletes, on a
 * FileDeleteTask, the files of entries that removeEldestEntry queued in evicted. toJson and
 * putJson convert the entries to and from the JSON array the saver and loader services store.
 */
package com.Evnotro.Dj2020;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of tracks, keyed by uri; safe to use from any thread. Files live in the
 * cache directory and entries store only their names. The statusListener hears every change of an
 * entry; once more than capacity entries are held, the least recently used one is dropped and its
 * file deleted, which the deleteListener hears.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean result);
    }

    /** Stands for "no map"; with a capacity of 0 it never keeps an entry. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * volatile so that a listener set on one thread is seen by changed on another without taking
     * the lock.
     */
    public volatile CacheStatusNotifier.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    private final int capacity;
    /**
     * Filled by removeEldestEntry while the lock is held and drained by changed, or dropped by
     * putJson; entries wait here only between those steps.
     */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
    /**
     * accessOrder is true, so each get or put moves the key to the end and the eldest entry is the
     * least recently used. The lookups in the read methods count as use too.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Checked after each insertion. For example, with capacity 2, putting a third key
            // gives size 3 > 2, so the eldest is removed and queued for its file to be deleted.
            if (size() > AudioCacheMap.this.capacity) {
                AudioCacheMap.this.evicted.add(eldest);
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The app's external files directory, which holds the downloaded files. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files").getPath();
    }

    /** The path in the cache directory for the file of a uri: a hash of the uri and its last segment. */
    public String buildFilePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // The hash keeps apart two uris with the same last segment. For example, a uri ending in
        // song.mp3 whose hash is 1a2b gives 1a2b_song.mp3. A negative hash prints as eight hex
        // digits with no minus sign.
        name = Integer.toHexString(fromUri.hashCode()) + "_" + (name != null ? name : "");
        // Every character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, so spaces and other symbols cannot reach the file name.
        return new File(getDirectory(), name.replaceAll("[^\\w.-]", "_")).getPath();
    }

    public synchronized boolean hasEntry(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        // Returns a copy, so callers cannot change the entry without going through a setter and
        // its notification.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    /**
     * The path of the entry's file; a key with no entry is taken as a file name in the cache
     * directory (the screens pass CacheItem.fileName). "" when there is no name.
     */
    public String getFilePath(String key) {
        String name;
        synchronized (this) {
            CacheItem item = this.items.get(key);
            name = item != null ? item.fileName : key;
        }
        return pathOf(name);
    }

    /** The path of a file name in the cache directory; "" when there is no name. */
    private String pathOf(String name) {
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public void setFilePath(String fromUri, String path) {
        // Only the name is stored. Any directory in path is dropped, and getFilePath always
        // rebuilds the path under getDirectory.
        String name = new File(path).getName();
        synchronized (this) {
            // entry creates a missing entry, and that insertion can make removeEldestEntry evict
            // another one.
            CacheItem item = entry(fromUri);
            if (name.equals(item.fileName)) {
                return;
            }
            item.fileName = name;
        }
        // Called after the lock is released, so the listener and the delete task run without
        // holding it.
        changed(fromUri);
    }

    public void setFlag(String fromUri, boolean cached) {
        synchronized (this) {
            CacheItem item = entry(fromUri);
            if (item.cached == cached) {
                return;
            }
            item.cached = cached;
        }
        changed(fromUri);
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = entry(fromUri);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        changed(fromUri);
    }

    public void setProgress(String fromUri, int progress) {
        synchronized (this) {
            CacheItem item = entry(fromUri);
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
        }
        changed(fromUri);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = entry(fromUri);
            // Both values must already match to skip; otherwise one listener call covers the two
            // changes.
            if (item.progress == progress && item.state == status) {
                return;
            }
            item.progress = progress;
            item.state = status;
        }
        changed(fromUri);
    }

    /** Copies every entry of other into this map; other's entries win. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock only, so the two locks are never held together and
        // two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            // putAll can push this map past capacity and evict its least recently used entries;
            // the changed calls that follow delete their files.
            this.items.putAll(copies);
        }
        // Sends one notification per merged key, each with the status read back from this map,
        // which is NONE if the key was evicted again.
        for (String fromUri : copies.keySet()) {
            changed(fromUri);
        }
    }

    /** The entries as JSON, as AudioCacheSaver writes them. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("uri", e.getKey()).put("state", item.state.name())
                    .put("cached", item.cached).put("fileName", item.fileName).put("progress", item.progress));
        }
        return array.toString();
    }

    /** Adds the entries of toJson's text, as AudioCacheLoader reads them. */
    synchronized void putJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // An unknown state name throws IllegalArgumentException and a missing field throws
            // JSONException; the entries read before it stay in the map.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.cached = o.getBoolean("cached");
            item.fileName = o.getString("fileName");
            item.progress = o.getInt("progress");
            this.items.put(o.getString("uri"), item);
        }
        // Entries dropped while loading are forgotten rather than deleted, so loading a file with
        // more entries than capacity never removes files.
        this.evicted.clear();
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }
        return item;
    }

    /** Tells the status listener, and deletes the files of the entries the change pushed out. */
    private void changed(String fromUri) {
        List<Map.Entry<String, CacheItem>> dropped;
        CacheItem.CacheState status;
        synchronized (this) {
            // Copied and cleared under the lock, so each evicted entry is handled by exactly one
            // changed call.
            dropped = new ArrayList<>(this.evicted);
            this.evicted.clear();
            CacheItem item = this.items.get(fromUri);
            status = item != null ? item.state : CacheItem.CacheState.NONE;
        }
        CacheStatusNotifier.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
        for (final Map.Entry<String, CacheItem> e : dropped) {
            final String path = pathOf(e.getValue().fileName);
            // Entries with no file name, or whose file is already gone, are dropped with no task
            // and no delete notification.
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(e.getKey(), path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
