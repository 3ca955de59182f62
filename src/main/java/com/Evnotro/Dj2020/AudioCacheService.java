/*
 * Keeps an in-memory map of downloaded audio entries keyed by source URI, and hands downloads,
 * cache loads, cache saves and per-entry updates to other services through intents. Start commands
 * and the public methods, which the binder from onBind exposes, queue that work. Four inner
 * receivers registered in onCreate take the local broadcasts that come back, update the current
 * AudioCacheMap and the set of pending URIs, and send AudioCache broadcasts of their own. A static
 * registry of maps keyed by file name is filled before a save starts, and choosing another file
 * swaps which map is current. Each counted download keeps the service in the foreground until
 * finishDownload brings the count back to zero, which also starts a save if any status changed
 * after the last save began.
 */
package com.Evnotro.Dj2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusNotifier {

    /**
     * Capacity passed to each AudioCacheMap this class creates, through defaultCacheSize().
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    private static final String PREFS_FILENAME = "AudioCacheService";
    /**
     * A key of this prefix plus a cache file name holds true once that file has been consumed by
     * mergeAndDelete or reported missing during a merge-and-delete load, and loadMergeAndDelete
     * then skips that name.
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Name under which the current map is registered and saved. It stays empty until
     * selectCacheFile picks a name. SAVE_CACHE and LOAD_CACHE without a name fall back to it, and
     * each download is tagged with it so the receivers can tell whether a result belongs to the
     * current map.
     */
    private String currentFileName = "";
    /**
     * File whose save is running. startSaver drops a second request for the same name until a
     * SAVED, CANCELLED or ERROR broadcast for it resets this to "". Results for any other name are
     * ignored.
     */
    private String savingFileName;
    /**
     * File whose load is running, used like savingFileName: duplicate startLoader calls are
     * dropped, and only results for this name are reported.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save ends. Each saver result starts it and resets it to "",
     * and startLoader and LOADED reset it when that same name is loaded.
     */
    private String pendingLoadFileName = "";

    /**
     * Millisecond time of the last status change or load, set by cacheStatusListener and
     * markModified.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED. Both stamps start at 0, so a fresh service
     * counts as not modified.
     */
    private long lastSaveTime;

    /**
     * URIs whose download was handed to FileDownloader, or reported as DOWNLOADING, and has not
     * finished yet. The set is dropped to null when empty, so every reader checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of showDownloadNotification calls not yet matched by finishDownload. The service
     * stays in the foreground while it is above zero.
     */
    private int activeDownloads;

    /**
     * Static, so it is shared by every instance in the process and outlives this one. It is
     * created lazily as a ConcurrentHashMap, which rejects null values, so registerCacheMap
     * removes the key instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The receivers are null while unregistered. onCreate registers them and onDestroy unregisters
     * them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Every event this class sends or receives goes through this in-process broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built once and reused, so each progress update replaces the same notification instead of
     * making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional second listener that gets each status change after the local broadcast is sent.
     * Null means none.
     */
    private CacheStatusNotifier.StatusListener externalStatusListener;

    /**
     * Given to each map that becomes current. It turns the map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast with a localized message that names the path.
     */
    private AudioCacheMap.FileDeleteListener entryDeletedListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance so the field is non-null before onCreate runs. It becomes null
     * only in onDestroy, after which the public accessors return their defaults.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), entryDeletedListener);

    /**
     * Each status change of the current map stamps lastChangeTime, which makes isModified true
     * until a save that started later reports SAVED. It then sends a STATUS_CHANGE broadcast and
     * forwards the change to the external listener if one is set.
     */
    private CacheStatusNotifier.StatusListener cacheStatusListener = new CacheStatusNotifier.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(fromUri, status);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from API 26 on, and notifications there need one. The id "audio_cache"
        // must match the id used in getNotificationBuilder. Low importance, hidden on the lock
        // screen, with no badge, lights or vibration, so frequent progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A map identical to AudioCacheMap.EMPTY is replaced as well as a null one.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.entryDeletedListener);
        }
        // The field initializer set only the delete listener, so the status listener is attached
        // here.
        this.cache.statusListener = this.cacheStatusListener;

        // Each receiver is created and registered only while its field is null, which keeps
        // registration paired one to one with the unregistering in onDestroy.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sample.dj.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sample.dj.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sample.dj.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sample.dj.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sample.dj.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sample.dj.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sample.dj.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sample.dj.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // No save is in flight yet, and the receiver only accepts results whose name
                // equals this field.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sample.dj.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sample.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sample.dj.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sample.dj.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sample.dj.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sample.dj.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sample.dj.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.sample.dj.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.sample.dj.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to currentFileName. If both are empty, startSaver
            // receives an empty name and does nothing.
            String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a status changed after the last
            // save began.
            boolean onlyIfChanged = intent.getBooleanExtra("com.sample.dj.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.sample.dj.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            startLoader(fileName);
        } else if (!action.equals("com.sample.dj.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.sample.dj.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.sample.dj.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.sample.dj.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.sample.dj.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.sample.dj.extra.AUTOPLAY_INTENT");
                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.sample.dj.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.sample.dj.extra.FROM_URI");
                deleteCacheFile(fromUri);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Counts one download and enters the foreground with the fixed notification id. Later calls
     * reuse that id and only update the same notification. finishDownload must be called once for
     * each call.
     */
    private void showDownloadNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName. That does nothing while no file has been chosen, because
     * startSaver ignores empty names.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(this.currentFileName, this.cache);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * Registers the map under the name before starting the saver, since the intent carries only
     * the name. A request for the name already being saved is dropped, while a different name
     * replaces savingFileName. TIMESTAMP records the start time that SAVED later hands to
     * markSaved.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(this.savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, cacheMap);
                intent.putExtra("com.sample.dj.extra.FILENAME", fileName);
                intent.putExtra("com.sample.dj.extra.TIMESTAMP", System.currentTimeMillis());
                this.savingFileName = fileName;
                // From API 26 on, a service started this way must call startForeground soon after
                // it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader unless this name is already loading. If the name was also queued in
     * pendingLoadFileName, that queue entry is cleared so the saver receiver does not start it a
     * second time.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sample.dj.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(this.pendingLoadFileName)) {
                    this.pendingLoadFileName = "";
                }
            }
        }
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Empty or null names are ignored. A null map removes the entry, because the ConcurrentHashMap
     * cannot hold null.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Asks the loader to read another file with MERGE_AND_DELETE set. When the LOADED reply
     * arrives, mergeAndDelete folds the current entries into that map and removes the file. Names
     * marked not found, and the current name, are skipped.
     */
    public final void loadMergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(this.currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sample.dj.extra.FILENAME", fileName);
            intent.putExtra("com.sample.dj.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers before saving so the map stays reachable by its name after switchCache replaces
     * this.cache.
     */
    private void persistCurrent() {
        registerCacheMap(this.currentFileName, this.cache);
        saveCache(this.currentFileName);
    }

    /**
     * With no registered map for the name, a new map (holding the current entries if merge is set)
     * becomes current at once and the loader fills it in later. Otherwise the registered map takes
     * over the listeners and, if merge is set, receives the current entries.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap target = getCacheMap(fileName);
        if (target == null) {
            AudioCacheMap current = this.cache;
            this.cache = new AudioCacheMap(defaultCacheSize(), this.entryDeletedListener);
            this.cache.statusListener = this.cacheStatusListener;
            if (merge && current != null) {
                this.cache.mergeFrom(current);
            }
            registerCacheMap(fileName, this.cache);
            startLoader(fileName);
        } else {
            target.deleteListener = this.entryDeletedListener;
            target.statusListener = this.cacheStatusListener;
            // The identity check stops a map from being merged into itself. For example, if the
            // map that the first branch registered for "set1" is still the one registered when
            // LOADED for "set1" arrives, target equals this.cache and only the listeners are set.
            if (merge && this.cache != null && target != this.cache) {
                target.mergeFrom(this.cache);
            }
            this.cache = target;
        }
        // Set last, after this.cache already points at the map for this name.
        this.currentFileName = fileName;
    }

    /**
     * Does nothing if the name equals currentFileName. If no file was chosen yet, it switches with
     * merge, so entries gathered before that carry over: three unnamed entries end up in the new
     * map for "set1". Otherwise it saves the current map under its name and then switches without
     * merge. Empty names are ignored.
     */
    public final void selectCacheFile(String name) {
        if (name.length() > 0) {
            if (this.cache != null) {
                if (name.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCache(name, true);
                    return;
                }
                persistCurrent();
            }
            // Also reached when cache is null, which switches without saving anything.
            switchCache(name, false);
        }
    }

    /**
     * Compares millisecond timestamps. Example: a change at 1000 and a SAVED of a save started at
     * 1500 give false; another change at 1600 gives true. A change and a save start in the same
     * millisecond count as not modified.
     */
    private boolean isModified() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Used after a load changes which map is current, so the next save-if-modified writes the
     * result.
     */
    private void markModified() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Takes the save's start time, not the time SAVED arrives, as the comment in the saver
     * receiver explains.
     */
    private void markSaved(long saveStartTime) {
        this.lastSaveTime = saveStartTime;
    }

    /**
     * The ArraySet is created on first use. Adding a URI that is already present changes nothing.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Drops the set once its last URI is removed, which keeps isPending's null check meaningful.
     */
    private void removePending(String fromUri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    // Leaves the foreground state once the last running download has finished.
    private void finishDownload() {
        // Clamped at zero, so an extra call cannot drive the count negative. Example: with two
        // downloads the count is 2, the first finish gives 1 and the service stays in the
        // foreground, and the second gives 0, which starts a save and leaves the foreground.
        // stopForeground(true) also removes the notification.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Plain download: files already cached are not fetched again, and nothing is played
     * afterwards.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Uses the channel id created in onCreate. Callers change the content text and progress on
     * this one builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Shows the notification and increments activeDownloads before any check, so calls that return
     * early below (already cached, caching disabled, empty URI) count too and finish that count. Only a URI already in
     * pendingDownloads returns before this, with true and no count.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        showDownloadNotification(
            getNotificationBuilder()
                .setContentText("")
                .build()
        );

        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // The map's claim that a URI is cached is trusted only if the file still exists on
            // disk. A missing file falls through to a new download.
            if (!overwrite && this.cache.isCached(fromUri)) {

                String path = this.cache.getFilePath(fromUri);
                File file = new File(path);

                if (file.exists()) {
                    // The count taken above is released at once, because no download starts.
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    finishDownload();
                    return true;
                }
            }

            // With caching disabled, the call returns false after releasing its count, and no
            // status changes.
            if (!CachePreferences.isCacheEnabled()) {
                finishDownload();
                return false;
            }

            // Setting QUEUED goes through cacheStatusListener, so a STATUS_CHANGE broadcast is
            // sent and the map counts as modified.
            this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // Makes sure the target directory exists before the downloader writes to the path
            // built next. The result of mkdirs is not checked.
            new File(this.cache.getDirectory()).mkdirs();

            // The built path is stored in the entry first, so TO_PATH below reads back the same
            // stored path.
            this.cache.setFilePath(fromUri, this.cache.buildFilePath(fromUri));

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.sample.dj.extra.FROM_URI", fromUri);
            intent.putExtra("com.sample.dj.extra.TO_PATH", this.cache.getFilePath(fromUri));
            intent.putExtra("com.sample.dj.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.sample.dj.extra.AUTOPLAY", autoplay);
            // Tags the download with the file that is current now. If another file becomes current
            // before it finishes, FileDownloaderReceiver sees a different name and sends the
            // result to the updater.
            intent.putExtra("com.sample.dj.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            intent.putExtra("com.sample.dj.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.sample.dj.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The downloader is always told not to overwrite. The overwrite argument only decides
            // whether the cached-file check above is skipped.
            intent.putExtra("com.sample.dj.extra.OVERWRITE", false);
            // Sent to the downloader as its list of unacceptable MIME types, holding only
            // text/html.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.sample.dj.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            // Marked pending after the service is started, so a second call for the same URI
            // returns true at once and takes no second count.
            addPending(fromUri);
            return true;
        }

        // A null cache or an empty or null URI still releases the count taken above, then returns
        // false.
        finishDownload();
        return false;
    }

    /**
     * Acts only on entries that are QUEUED or DOWNLOADING. The outcome arrives as a FileDownloader
     * CANCELLED broadcast, whose handler releases the pending URI and the count.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = this.cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.sample.dj.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.sample.dj.extra.FROM_URI", fromUri);
                intent.putExtra("com.sample.dj.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.sample.dj.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false for a null cache, an empty URI, caching disabled, or a URI that is not cached,
     * and true otherwise, even when the stored path is empty. The delete itself runs later in
     * FileDeleteTask, whose callback resets the entry and sends DELETED or ERROR.
     */
    public final boolean deleteCacheFile(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            if (!CachePreferences.isCacheEnabled() || !this.cache.isCached(fromUri)) {
                return false;
            }

            final String path = this.cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cache.setFlag(fromUri, false);
                                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // If the file is already gone, the entry is reset at once. The only broadcast
                    // is the STATUS_CHANGE from the status listener.
                    this.cache.setFlag(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * This accessor and the ones below delegate to the current map. When cache is null, which
     * happens only after onDestroy, they return "", false or CacheItem.empty(), or do nothing.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public final CacheItem getItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean containsEntry(String fromUri) {
        return this.cache != null ? this.cache.hasEntry(fromUri) : false;
    }

    public final boolean hasCachedFile(String fromUri) {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }

    public final void setEntryFlag(String fromUri, boolean flag) {
        if (this.cache != null) {
            this.cache.setFlag(fromUri, flag);
        }
    }

    public final void setPosition(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    public final void setEntryProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getCachePath(String fromUri) {
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfModified();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * The status is sent as the enum constant's name, and the URI under the FILE extra.
     */
    private void broadcastStatusChanged(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.sample.dj.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sample.dj.extra.STATUS", status.name());
        intent.putExtra("com.sample.dj.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sample.dj.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sample.dj.extra.FROM_URI", fromUri);
        intent.putExtra("com.sample.dj.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sample.dj.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sample.dj.extra.FROM_URI", fromUri);
        intent.putExtra("com.sample.dj.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sample.dj.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sample.dj.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sample.dj.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sample.dj.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.sample.dj.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sample.dj.extra.FROM_URI", fromUri);
        intent.putExtra("com.sample.dj.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sample.dj.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sample.dj.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.sample.dj.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sample.dj.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.sample.dj.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * isMarkedNotFound sees the flag right away. Nothing in this class removes the flag once it is
     * set.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PREF_NOTFOUND_PREFIX + fileName, false);
            }
        }
        return result;
    }

    // Merges the current cache into the loaded one, makes it current and deletes the loaded file.
    private boolean mergeAndDelete(String fileName) {
        // Only a different, non-empty name qualifies. A file already merged has been removed from
        // the registry, so a late second LOADED for it finds no map and returns false.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
            AudioCacheMap loaded = getCacheMap(fileName);
            if (loaded != null) {
                if (loaded != null) {
                    loaded.deleteListener = this.entryDeletedListener;
                    loaded.statusListener = this.cacheStatusListener;
                    // Merges the current entries into the loaded map, unless both are the same
                    // map.
                    if (loaded != this.cache && this.cache != null) {
                        loaded.mergeFrom(this.cache);
                    }
                    this.cache = loaded;
                    // The merged map is registered under the current name, not the loaded one.
                    // Example: current "main" holds A and B, loaded "old" holds C. Afterwards the
                    // map holding C plus the merged A and B is current and registered as "main",
                    // and "old" is deleted, marked and unregistered.
                    registerCacheMap(this.currentFileName, this.cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs in the background, and its result is ignored.
                File fileStreamPath = getFileStreamPath(fileName);
                String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            // the result is ignored
                        }
                    }).execute(absolutePath);
                }
                // The file is marked before the delete finishes and whether or not it succeeds, so
                // loadMergeAndDelete never asks for it again.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the updater only when all three values are non-empty. All extras of the downloader's
     * broadcast are copied first, which carries AUTOPLAY and AUTOPLAY_INTENT along, and then the
     * cache name, key and path override anything of the same name. The result returns as an
     * AudioCacheUpdater broadcast.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent source) {
        if (cacheFileName != null && !cacheFileName.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.sample.dj.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (source != null) {
                        intent.putExtras(source.getExtras());
                    }
                    intent.putExtra("com.sample.dj.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    intent.putExtra("com.sample.dj.extra.KEY", key);
                    intent.putExtra("com.sample.dj.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    // Returns the part of a path after the last '/' or, failing that, the last '\'.
    static String fileNameOf(String path) {
        // Example: "/music/a/song.mp3" has its last '/' at index 8, so the result starts at 9 and
        // is "song.mp3". "C:\x\y.mp3" gives "y.mp3", a path with no separator is returned whole,
        // and a trailing separator gives "".
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            separatorIndex++;
            return path.substring(separatorIndex);
        }
        return path;
    }

    /**
     * Finishes downloads whose result was written into a non-current cache file through
     * startUpdater. It never touches this.cache. SAVED may fire autoplay and sends DOWNLOADED, and
     * the count is released only if the URI is still pending. CANCELLED and ERROR only release a
     * pending URI and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sample.dj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sample.dj.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sample.dj.extra.PATH");
                    // Autoplay fires before the DOWNLOADED broadcast. A PendingIntent that has
                    // been cancelled is skipped without an error.
                    if (intent.getBooleanExtra("com.sample.dj.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sample.dj.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone
                            }
                        }
                    }
                    // If FileDownloaderReceiver already released this URI because the current map
                    // also had an entry for it, only DOWNLOADED is sent again.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.sample.dj.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sample.dj.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
                return;
            }
            if ("com.sample.dj.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sample.dj.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * isCurrentCache compares the tag set in startDownload with the file current now. Each action
     * applies to the current map when the download was tagged for it, or when the current map has
     * an entry for the URI anyway.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.sample.dj.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            // A download reported as running is marked pending even if this service did not start
            // it. This branch has no return, and the later tests simply fail for this action.
            if ("com.sample.dj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.sample.dj.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.sample.dj.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction("com.sample.dj.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.sample.dj.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.sample.dj.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.sample.dj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sample.dj.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.sample.dj.extra.TO_PATH");
                        // The flag is set true here and set false by deleteCacheFile.
                        AudioCacheService.this.cache.setFlag(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.sample.dj.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sample.dj.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone
                                }
                            }
                        }
                        // Read before removePending. A download tagged for the current file counts
                        // as pending even if it is missing from the set, and finishDownload's
                        // clamp absorbs the extra call.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(fromUri);
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // Runs even when the branch above already updated the current map through
                    // hasEntry. In that case the updater's SAVED reply finds the URI no longer
                    // pending and only sends DOWNLOADED again.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.sample.dj.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(cacheFileName, fromUri, toPath, intent);
                    }
                }
                return;
            }
            // Shows the target file's name and the byte progress in the download notification.
            // Example: 1048576 of 4194304 bytes draws a quarter-full bar.
            if ("com.sample.dj.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.sample.dj.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasEntry(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.sample.dj.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.sample.dj.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.sample.dj.extra.TO_PATH");
                    String name = toPath != null ? AudioCacheService.fileNameOf(toPath) : "";
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the id passed to startForeground, so the foreground notification is
                    // updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // A cancelled download the current map knows about becomes CANCELLED, and its count is
            // released.
            if ("com.sample.dj.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sample.dj.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasEntry(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                } else if (AudioCacheService.this.isPending(fromUri)) {
                    // A download started for another cache file is released too.
                    AudioCacheService.this.removePending(fromUri);
                    AudioCacheService.this.finishDownload();
                }
                return;
            }
            // The downloader's message is forwarded when present. Otherwise a generic ERROR is
            // sent with an empty FILE extra. The entry becomes ERROR, and the count is released as
            // for a cancel.
            if ("com.sample.dj.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sample.dj.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasEntry(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.sample.dj.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.sample.dj.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.sample.dj.extra.FILE", fromUri);
                        error.putExtra("com.sample.dj.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                } else if (AudioCacheService.this.isPending(fromUri)) {
                    // A download started for another cache file is released too.
                    AudioCacheService.this.removePending(fromUri);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE hands the file to mergeAndDelete. When that returns false,
     * nothing is broadcast. A plain LOADED for the current name makes the registered map current
     * with the entries merged in. For a name that is only loading and no longer current, the
     * result is dropped and loadingFileName is cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sample.dj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.sample.dj.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {
                            // Marked modified so the next save-if-modified writes the merged map
                            // under the current name.
                            AudioCacheService.this.markModified();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        // The merge changed the current map, so it is marked for the next
                        // conditional save.
                        AudioCacheService.this.markModified();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            // Only the load in flight is reported as cancelled. Results for other names are
            // ignored.
            if ("com.sample.dj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.sample.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
                // A missing file in a merge load is only recorded, so loadMergeAndDelete does not
                // ask for it again, and nothing is broadcast.
                if (intent.getBooleanExtra("com.sample.dj.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // For a plain load of a missing file, the map that switchCache created stays
                // current, and listeners get a generic ERROR.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.sample.dj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
                // Merge-and-delete loads fail silently, and plain loads report only if they are
                // the load in flight.
                if (!intent.getBooleanExtra("com.sample.dj.extra.MERGE_AND_DELETE", false) && fileName != null
                        && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Accepts results only for savingFileName, so the outcome of a save whose name startSaver has
     * since replaced is ignored. Each accepted outcome resets savingFileName and starts any queued
     * pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sample.dj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime is the time the save was started, so status changes made while
                    // it ran still count as modified.
                    AudioCacheService.this.markSaved(intent.getLongExtra("com.sample.dj.extra.TIMESTAMP", 0L));
                    Intent saved = new Intent();
                    saved.setAction("com.sample.dj.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.sample.dj.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(saved);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so isModified stays true and the
            // next conditional save tries again.
            if ("com.sample.dj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
                return;
            }
            // A failed save is reported as a generic ERROR. lastSaveTime is kept, so the changes
            // still count as unsaved.
            if ("com.sample.dj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sample.dj.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
