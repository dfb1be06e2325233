/*
 * Keeps one current audio cache map and drives the services that load it, save it, download into
 * it and update other cache files: requests go out as start intents and results come back as local
 * broadcasts. Downloads enter through startDownload, either from bound callers or the DOWNLOAD
 * action, which marks the item QUEUED, raises a foreground notification and starts FileDownloader.
 * The inner receivers turn downloader, loader, saver and updater broadcasts into item states and
 * re-broadcast them under AudioCache actions. A static registry maps filenames to maps so a map
 * can be looked up by name. activeDownloads, pendingDownloads and the change/save timestamps
 * decide when a save is due and when the foreground notification is dropped.
 */
package com.lormerel.manalbadre;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the current {@link AudioCacheMap}: loading and saving cache files,
 * starting {@link FileDownloader} for new downloads and relaying download status as local broadcasts.
 * <p>
 * Several cache maps can be registered in {@link #cacheRegistry}, but only one is current
 * at a time ({@link #currentCacheName} / {@link #cacheMap}).
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Size argument passed to each AudioCacheMap this service builds; getDefaultCacheSize exposes
     * the same value to the package.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;
    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Counts startForeground calls made for downloads. Each finished, cancelled or failed download
     * that counts as active takes one off; reaching zero or below clamps it to 0, starts a save if
     * one is due and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Every call raises the counter and posts the same notification id, so several queued
     * downloads share one notification, which PROGRESS updates later overwrite in place.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so registered maps outlive a single service instance and can be found by name
     * anywhere in the process. Created lazily as a ConcurrentHashMap, which rejects null keys and
     * values; the null and empty filename checks and the remove branch keep null from reaching it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Registers the map in a process-wide map for later retrieval.
     * @param filename The filename to register.
     * @param map The map to associate with the filename, or null to remove the entry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // A null or empty name is ignored without notice, so such a map is never registered or
        // removed.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (map != null) cacheRegistry.put(filename, map);
            else cacheRegistry.remove(filename);
        }
    }

    /**
     * Sets a true boolean under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences; for example, filename "a.cache" gives the key "notfound_a.cache". apply writes
     * the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the file a save is running for, or empty when none is. It stops a second saver
     * starting for the same file and lets the saver receiver ignore results for any other file;
     * SAVED, CANCELLED and ERROR clear it.
     */
    private String savingFilename;

    /**
     * The map is registered under the filename before the saver starts, so getCacheMap resolves
     * that name to it. A repeat call for the name already in savingFilename is dropped; a
     * different name replaces savingFilename, and from then on only that save's results are acted
     * on. ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
     * startService below that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((map != null) && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                intent.putExtra("com.lormerel.manalbadre.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Looks up a cache map in the process-wide registry.
     * @param filename The filename key of the map to find.
     * @return The cache map associated with the filename, or null if not found.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Gives null for a null or empty name, and before the first registration creates the
        // registry.
        return (((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) ? cacheRegistry.get(filename) : null);
    }

    /**
     * Wall-clock milliseconds. Status changes and loads set lastChangeTime, and the saver's SAVED
     * broadcast sets lastSaveTime. Both start at 0, so a fresh service has nothing unsaved until
     * an item changes.
     */
    private long lastChangeTime, lastSaveTime;

    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 and a save finishing at 1500 give false; a later status change
        // at 2000 gives true again.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentCacheName; while that is still empty, startSaver drops the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * URLs whose download this service started or saw reported as DOWNLOADING. The ArraySet is
     * created lazily and set back to null once emptied, so null means nothing is pending;
     * isPendingDownload checks for this.
     */
    private Set<String> pendingDownloads;

    /**
     * Sent in place of a download when the item is cached and its file exists; it carries the same
     * FROM_URI and TO_PATH extras as the DOWNLOADED and DELETED broadcasts.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.lormerel.manalbadre.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.manalbadre.extra.FROM_URI", from);
        intent.putExtra("com.lormerel.manalbadre.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so later calls only change the text and progress on the same builder.
     * The channel id "audio_cache" matches the channel onCreate creates on API 26 and later.
     * setOnlyAlertOnce keeps progress updates from alerting again after the first post.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URL that is already present keeps one entry, while activeDownloads still counts
     * every startForeground call separately.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(from);
    }

    /**
     * Holds one listener; internalStatusListener calls it after sending its own STATUS_CHANGE
     * broadcast.
     */
    private AudioCacheCallbacks.StatusListener externalStatusListener;

    /**
     * Sets the listener that hears each status change of a cache item.
     * @param listener The listener, or null to remove it.
     */
    public void setStatusListener(AudioCacheCallbacks.StatusListener listener) {
        // Replaces any earlier listener, because only one is kept.
        externalStatusListener = listener;
    }

    /**
     * Sets the progress and status of a cache item.
     * @param fileName The filename identifier of the item.
     * @param progress The progress value.
     * @param status The new status.
     */
    public void setItemProgressState(String fileName, int progress, CacheItem.CacheItemStatus status) {
        // Like the other item setters below, this does nothing once onDestroy has cleared
        // cacheMap.
        if (cacheMap != null) cacheMap.setProgressState(fileName, progress, status);
    }

    /**
     * Sets the progress value of a cache item.
     * @param fileName The filename identifier of the item.
     * @param progress The progress value.
     */
    public void setItemProgress(String fileName, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fileName, progress);
    }

    /**
     * Sets the retained flag of a cache item.
     * @param fileName The filename identifier of the item.
     * @param retained The new value of the flag.
     */
    public void setItemRetained(String fileName, boolean retained) {
        if (cacheMap != null) cacheMap.setRetained(fileName, retained);
    }

    /**
     * Sets the status of a cache item.
     * @param fileName The filename identifier of the item.
     * @param status The new status.
     */
    public void setItemState(String fileName, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) cacheMap.setState(fileName, status);
    }

    /**
     * Saves the current map under the given name, which need not match currentCacheName;
     * startSaver also registers the map under that name.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Sent after a download lands in this map or after the updater records it for another cache
     * file.
     */
    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.lormerel.manalbadre.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.manalbadre.extra.FROM_URI", from);
        intent.putExtra("com.lormerel.manalbadre.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Name of the file cacheMap belongs to, empty until switchCacheMap sets it. startDownload
     * stamps it on each download as AUDIO_CACHE_FILENAME, so the receiver can later tell whether a
     * result belongs to the current map.
     */
    String currentCacheName = "";
    /**
     * A load waiting for a save to finish. The saver receiver starts it after any save outcome and
     * clears it; startLoader and the LOADED handler also clear it once that file is loading or has
     * loaded.
     */
    private String pendingLoadName = "";
    /**
     * File a load is running for; it blocks duplicate loads and is cleared by LOADED (ordinary
     * load), CANCELLED, FILE_NOT_FOUND and ERROR for that name.
     */
    private String loadingFilename;

    /**
     * The loader is started with plain startService, not as a foreground service. A request for a
     * name that is already loading is ignored until its result clears loadingFilename.
     */
    void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lormerel.manalbadre.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // If this load was waiting for a save, it has now started, so the waiting mark is
            // cleared.
            if (filename.equals(pendingLoadName)) pendingLoadName = "";
        }
    }

    /**
     * Receives AudioCacheMap's deletion outcome and reports it as a DELETED broadcast, or as an
     * ERROR carrying a message with the path.
     */
    private AudioCacheMap.CacheEntryDeleteListener cacheDeleteListener =
            new AudioCacheMap.CacheEntryDeleteListener() {
                @Override
                public void onEntryDeleted(String fileName, String filePath, boolean succeeded) {
                    if (succeeded) broadcastDeleted(fileName, filePath);
                    else broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                }
            };

    /**
     * Each instance starts with an empty map before onCreate runs; onCreate replaces it only when
     * it is null or the shared defaultCacheMap.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);

    /**
     * For an unregistered name, a new empty map becomes current at once, is registered, and a
     * loader is started to fill it; isMerge has no effect on that path. For a registered name, the
     * listeners are attached again, because a map built elsewhere may not have them, and with
     * isMerge the map being replaced is passed to its mergeFrom before it becomes current.
     * currentCacheName is updated in both cases.
     */
    void switchCacheMap(String fileName, boolean isMerge) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            newMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
            cacheMap = newMap;
            // With this listener attached, every status change in the new map updates
            // lastChangeTime and goes out as STATUS_CHANGE.
            newMap.statusListener = internalStatusListener;
            registerCacheMap(fileName, newMap);
            startLoader(fileName);
        }
        else {
            newMap.deleteListener = cacheDeleteListener;
            newMap.statusListener = internalStatusListener;
            // The newMap != cacheMap check keeps a map from being passed to its own mergeFrom when
            // the name is already current.
            if (isMerge && (cacheMap != null) && (newMap != cacheMap)) newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        currentCacheName = fileName;
    }

    /**
     * Returns the directory path where cached files are stored.
     * @return The directory path, or empty string if no cache map is set.
     */
    public String getCacheDirectory() {
        // This getter and the lookups below return "", false or CacheItem.empty() instead of
        // reaching into a map after onDestroy has set cacheMap to null.
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns the file path of a cached item.
     * @param fileName The filename identifier of the item.
     * @return The file path, or empty string if no cache map is set.
     */
    public String getItemPath(String fileName) {
        return (cacheMap != null) ? cacheMap.getPath(fileName) : "";
    }

    /**
     * Returns the local filename of a cached item.
     * @param fileName The filename identifier of the item.
     * @return The local filename, or empty string if no cache map is set.
     */
    public String getItemFileName(String fileName) {
        return (cacheMap != null) ? cacheMap.getFileName(fileName) : "";
    }

    /**
     * Checks whether an item is marked as cached in the current map.
     * @param fileName The filename identifier of the item.
     * @return True if the item is cached, false otherwise.
     */
    public boolean isItemCached(String fileName) {
        return (cacheMap != null) ? cacheMap.isCached(fileName) : false;
    }

    /**
     * Checks whether a cache item exists in the current map.
     * @param fileName The filename identifier of the item.
     * @return True if the item is in the map, false otherwise.
     */
    public boolean hasItem(String fileName) {
        return (cacheMap != null) ? cacheMap.hasItem(fileName) : false;
    }

    /**
     * Retrieves the cache item data for a given filename, or returns a default item.
     * @param fileName The filename identifier of the item.
     * @return The cache item, or a default item if no cache map is set.
     */
    public CacheItem getItem(String fileName) {
        return (cacheMap != null) ? cacheMap.getCacheItem(fileName) : CacheItem.empty();
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lormerel.manalbadre.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.manalbadre.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE extra and no ERROR_MESSAGE, used where no item or message is
     * available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lormerel.manalbadre.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.manalbadre.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays a cancelled load or save for the given cache file.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lormerel.manalbadre.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.manalbadre.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.lormerel.manalbadre.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.manalbadre.extra.FROM_URI", from);
        intent.putExtra("com.lormerel.manalbadre.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, it names the item in FILE and adds the text in ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String itemName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lormerel.manalbadre.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lormerel.manalbadre.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lormerel.manalbadre.extra.FILE", itemName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate; every broadcast helper needs onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each downloader action is checked in its own if block. An event applies to cacheMap when it
     * was stamped with currentCacheName, or when the current map happens to hold the same URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheName = intent.getStringExtra("com.lormerel.manalbadre.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a.cache" was current finishes after a switch to
            // "b.cache". isCurrent is false; if b's map holds the URL it is still updated below,
            // and separately the updater is asked to record the download for "a.cache".
            boolean isCurrent = ((audioCacheName != null) && audioCacheName.equals(currentCacheName));

            if ("com.lormerel.manalbadre.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.lormerel.manalbadre.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (isCurrent || cacheMap.hasItem(from))) {
                    String to = intent.getStringExtra("com.lormerel.manalbadre.extra.TO_PATH");
                    cacheMap.setState(from, CacheItem.CacheItemStatus.DOWNLOADING);
                    // The URL is added to pending so that its later DOWNLOADED, CANCELLED or ERROR
                    // releases the foreground count; the set ignores a URL that startDownload
                    // already added.
                    addPendingDownload(from);
                    Intent outgoing = new Intent();
                    outgoing.setAction("com.lormerel.manalbadre.AudioCache.broadcast.DOWNLOADING");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.lormerel.manalbadre.extra.FROM_URI", from);
                    outgoing.putExtra("com.lormerel.manalbadre.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(outgoing);
                }
            }
            if ("com.lormerel.manalbadre.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.lormerel.manalbadre.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        String to = intent.getStringExtra("com.lormerel.manalbadre.extra.TO_PATH");
                        // The item is marked retained before its state becomes DOWNLOADED. Each
                        // change goes through the map's status listener, which updates
                        // lastChangeTime, so the next save includes it.
                        cacheMap.setRetained(from, true);
                        cacheMap.setState(from, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lormerel.manalbadre.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent travels with the download intent and is fired
                        // here once the file is in place; a cancelled PendingIntent is skipped
                        // without error.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lormerel.manalbadre.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the intent is stale or revoked; nothing to do
                                }
                            }
                        }
                        // Read before the URL is removed from the set below, because after removal
                        // isPendingDownload would report false.
                        boolean wasActive = (isCurrent || isPendingDownload(from));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);
                        // Only an active download releases the count; when it reaches zero the map
                        // is saved if due and stopForeground(true) removes the notification.
                        if (wasActive && (--activeDownloads <= 0)) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // Both this block and the one above can run for the same broadcast when the
                    // current map also holds the URL.
                    if (!isCurrent) {
                        // the download belongs to another cache file: let AudioCacheUpdater record it there
                        String to = intent.getStringExtra("com.lormerel.manalbadre.extra.TO_PATH");
                        // Forwarding needs both the cache name and the target path; without
                        // either, nothing is sent.
                        if ((audioCacheName != null) && !audioCacheName.isEmpty() && (to != null) && !to.isEmpty()) {
                            Intent setDownloaded = new Intent("com.lormerel.manalbadre.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the incoming broadcast are copied, then KEY and PATH
                            // give the updater the URL and file path under its own names.
                            setDownloaded.putExtras(intent.getExtras());
                            setDownloaded.putExtra("com.lormerel.manalbadre.extra.AUDIO_CACHE_FILENAME", audioCacheName);
                            setDownloaded.putExtra("com.lormerel.manalbadre.extra.KEY", from);
                            setDownloaded.putExtra("com.lormerel.manalbadre.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                        }
                    }
                }
            }
            // Progress only updates the notification and never changes item state. The shown name
            // is the part after the last '/' or, when there is none, after the last '\'; for
            // example "/files/cache/song.mp3" shows "song.mp3".
            if ("com.lormerel.manalbadre.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.lormerel.manalbadre.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (isCurrent || cacheMap.hasItem(from))) {
                    long bytesRead = intent.getLongExtra("com.lormerel.manalbadre.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.lormerel.manalbadre.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String filePath = intent.getStringExtra("com.lormerel.manalbadre.extra.TO_PATH");
                    if (filePath != null) {
                        fileName = filePath;
                        int offset = fileName.lastIndexOf('/');
                        if (offset < 0) offset = fileName.lastIndexOf('\\');
                        if (offset >= 0) fileName = fileName.substring(offset + 1);
                    }
                    // This changes the shared builder, so the text stays until another progress
                    // update or a new startDownload resets it to "".
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) bytesTotal, (int) bytesRead, false)
                            .build();
                    // Same id as startForeground, so the foreground notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The CANCELLED state change, relayed as STATUS_CHANGE by the status listener, is the
            // only outward signal; the foreground count is released only for a current or pending
            // download.
            if ("com.lormerel.manalbadre.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.lormerel.manalbadre.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (isCurrent || cacheMap.hasItem(from))) {
                    cacheMap.setState(from, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrent || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The item is set to ERROR. A non-empty message goes out in the FILE extra of an
            // AudioCache ERROR broadcast; without one, broadcastError sends FILE as "".
            if ("com.lormerel.manalbadre.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.lormerel.manalbadre.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && (isCurrent || cacheMap.hasItem(from))) {
                    cacheMap.setState(from, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.lormerel.manalbadre.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent outgoing = new Intent();
                        outgoing.setAction("com.lormerel.manalbadre.AudioCache.broadcast.ERROR");
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra("com.lormerel.manalbadre.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(outgoing);
                    } else broadcastError();
                    if (isCurrent || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * The receiver fields are non-null only between onCreate and onDestroy; the null checks there
     * make registration and unregistration happen once.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Results for any file other than savingFilename are ignored. Each outcome clears
     * savingFilename, so the next save of that file can start, and then starts any waiting load.
     * Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the changes stay unsaved and the
     * next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormerel.manalbadre.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Taken when the result arrives, not when the save started.
                    lastSaveTime = System.currentTimeMillis();
                    Intent outgoing = new Intent();
                    outgoing.setAction("com.lormerel.manalbadre.AudioCache.broadcast.SAVED");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.lormerel.manalbadre.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outgoing);
                    savingFilename = "";
                    // The waiting load starts only after a save result arrives.
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.lormerel.manalbadre.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.lormerel.manalbadre.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, another file's map is combined with the current
     * one and that file is deleted. Without it, the result is accepted only for currentCacheName,
     * and loads of other names are ignored. FILE_NOT_FOUND and ERROR for merge loads do not touch
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormerel.manalbadre.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
                // This if has no braces: the whole if / else-if below is its body.
                if ((filename != null) && (filename.length() > 0))
                    if (intent.getBooleanExtra("com.lormerel.manalbadre.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then delete its file
                        boolean deleted = false;
                        // Skipped for the current name, which would otherwise delete the file the
                        // current map is kept in.
                        if (!filename.equals(currentCacheName)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            // The map has to be in the registry under this name; otherwise nothing
                            // changes and no LOADED is sent.
                            if (loadedMap != null) {
                                loadedMap.deleteListener = cacheDeleteListener;
                                loadedMap.statusListener = internalStatusListener;
                                // The current map is passed to loadedMap.mergeFrom, then loadedMap
                                // becomes current and is registered under currentCacheName, so the
                                // current name now refers to loadedMap.
                                if ((loadedMap != cacheMap) && (cacheMap != null)) loadedMap.mergeFrom(cacheMap);
                                cacheMap = loadedMap;
                                registerCacheMap(currentCacheName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. FileDeleteTask deletes the file off the main
                                // thread; a failure is reported with the absolute path as both
                                // item and message.
                                File f = getFileStreamPath(filename);
                                final String absolutePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (!result) broadcastErrorMessage(absolutePath, getString(R.string.unable_to_delete_file, absolutePath));
                                        }
                                    }).execute(absolutePath);
                                }
                                // The merged name is recorded as not found in preferences and
                                // removed from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                registerCacheMap(filename, null);
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Marks the merged map as changed, so the next saveIfChanged writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentCacheName)) {
                        // If the loader registered a map under this name, switchCacheMap takes its
                        // registered branch, passes the previously current map to its mergeFrom
                        // and makes it current. loadingFilename still holds this name during the
                        // call, so any startLoader it makes for the same name is ignored.
                        switchCacheMap(filename, true); // initialises this.cacheMap
                        if (filename.equals(pendingLoadName)) pendingLoadName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
            }
            // Only the load currently tracked in loadingFilename is reported as cancelled.
            if ("com.lormerel.manalbadre.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge request, a missing file is only recorded with markNotFound; for the
            // tracked ordinary load, it is reported as an error and loadingFilename is cleared.
            if ("com.lormerel.manalbadre.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
                if (intent.getBooleanExtra("com.lormerel.manalbadre.extra.MERGE_AND_DELETE", false)) markNotFound(AudioCacheService.this, filename);
                else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            // Errors in merge loads produce no broadcast; only the tracked ordinary load reports
            // one.
            if ("com.lormerel.manalbadre.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
                if (!intent.getBooleanExtra("com.lormerel.manalbadre.extra.MERGE_AND_DELETE", false))
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the results of SET_DOWNLOADED requests that FileDownloaderReceiver forwards for
     * other cache files, matched by KEY, the download URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lormerel.manalbadre.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.lormerel.manalbadre.extra.KEY");
                if ((from != null) && (from.length() > 0)) {
                    String to = intent.getStringExtra("com.lormerel.manalbadre.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lormerel.manalbadre.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lormerel.manalbadre.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the intent is stale or revoked; nothing to do
                            }
                        }
                    }
                    // isPendingDownload being true guarantees pendingDownloads is non-null, so
                    // this branch needs no null check.
                    if (isPendingDownload(from)) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        // DOWNLOADED goes out in either branch; only a pending URL also releases
                        // the foreground count.
                        broadcastDownloaded(from, to);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(from, to);
                }
            }
            // Cancelled and failed updates send nothing; they only release the count for a pending
            // URL.
            if ("com.lormerel.manalbadre.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.lormerel.manalbadre.extra.KEY");
                if ((from != null) && (from.length() > 0) && isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.lormerel.manalbadre.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.lormerel.manalbadre.extra.KEY");
                if ((from != null) && (from.length() > 0) && isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Starts downloading an item from a remote URL.
     * If the item is already cached and not overwriting, an "already in cache" broadcast is sent instead.
     * @param url The download URL.
     * @param overwrite If true, downloads again even if a cached file exists.
     * @param autoplay If true, autoplays the item after downloading.
     * @param autoplayIntent Pending intent to process the autoplay action.
     * @return True if the download is pending, was started, or the item is already available.
     */
    public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending returns true right away and starts nothing new.
        boolean response = isPendingDownload(url);
        if (!response) {
            // This if has no braces, and the else further down belongs to the inner if. A null
            // map, an empty URL or no network leaves the result false.
            if ((cacheMap != null) && (url != null) && (url.length() > 0))
                if (overwrite || !cacheMap.isCached(url) || !new File(cacheMap.getPath(url)).exists()) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        // The foreground notification is raised with empty text before the
                        // downloader starts, and activeDownloads goes up by one.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        cacheMap.setState(url, CacheItem.CacheItemStatus.QUEUED);
                        // Creates the cache directory the new path will point into; the return
                        // value is not checked.
                        new File(cacheMap.getDirectory()).mkdirs();
                        // The path is created, stored in the map and read back, so the downloader
                        // gets the value the map holds.
                        String path = cacheMap.createPath(url);
                        cacheMap.setPath(url, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.lormerel.manalbadre.extra.FROM_URI", url);
                        intent.putExtra("com.lormerel.manalbadre.extra.TO_PATH", cacheMap.getPath(url));
                        intent.putExtra("com.lormerel.manalbadre.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.lormerel.manalbadre.extra.AUTOPLAY", autoplay);
                        // Lets the downloader receiver later tell whether the result belongs to
                        // the map that was current when the download started.
                        intent.putExtra("com.lormerel.manalbadre.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                        intent.putExtra("com.lormerel.manalbadre.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) intent.putExtra("com.lormerel.manalbadre.extra.AUTOPLAY_INTENT", autoplayIntent);
                        // The downloader always gets OVERWRITE false; the overwrite argument only
                        // decides whether a download starts.
                        intent.putExtra("com.lormerel.manalbadre.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.lormerel.manalbadre.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(intent);
                        addPendingDownload(url);
                        response = true;
                    }
                }
                else {
                    // Cached and present on disk: state becomes READY and ALREADY_IN_CACHE is
                    // sent, with no notification and no change to the counter.
                    cacheMap.setState(url, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(url, cacheMap.getPath(url));
                    response = true;
                }
        }
        return response;
    }

    /**
     * Downloads an item without overwriting existing files or triggering autoplay.
     * @param url The download URL.
     * @return True if the download is pending, was started, or the item is already available.
     */
    public boolean downloadItem(String url) {
        // Equivalent to startDownload(url, false, false, null).
        return startDownload(url, false, false, null);
    }

    /**
     * Deletes a cached item's file from disk and marks the item as not retained.
     * On success a "deleted" broadcast is sent, otherwise an error broadcast.
     * @param fromUrl The URL identifier of the item to delete.
     * @return True if the deletion was initiated.
     */
    public boolean deleteItem(final String fromUrl) {
        // Returns true for any cached item, even when its path is empty and nothing further
        // happens; the outcome of an actual deletion arrives later in the callback.
        boolean response = false;
        if ((cacheMap != null) && (fromUrl != null) && (fromUrl.length() > 0) && cacheMap.isCached(fromUrl)) {
            final String filePath = cacheMap.getPath(fromUrl);
            if ((filePath != null) && (filePath.length() > 0)) {
                // This if/else has no braces: the FileDeleteTask statement is the whole if branch.
                if (new File(filePath).exists())
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            // Only a successful delete clears retained, resets the state to READY
                            // and sends DELETED; a failure leaves the item as it was and sends an
                            // error.
                            if (result) {
                                cacheMap.setRetained(fromUrl, false);
                                cacheMap.setState(fromUrl, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fromUrl, filePath);
                            }
                            else broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                else {
                    // The file is already gone, so the item is reset without a DELETED broadcast;
                    // the READY change still goes out as STATUS_CHANGE.
                    cacheMap.setRetained(fromUrl, false);
                    cacheMap.setState(fromUrl, CacheItem.CacheItemStatus.READY);
                }
            }
            response = true;
        }
        return response;
    }

    /**
     * Checks whether a URL is in the pending download set.
     * @param from The URL to check.
     * @return True if the URL is pending download, false otherwise.
     */
    final boolean isPendingDownload(String from) {
        // False when nothing is pending or the URL is null.
        return ((pendingDownloads != null) && (from != null) && pendingDownloads.contains(from));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before anything broadcasts or notifies, since every helper and receiver uses
        // these two managers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, the channel has to exist before the first notification is posted on
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Swaps in a new map so the status listener is never attached to
        // AudioCacheMap.defaultCacheMap.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.defaultCacheMap))
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
        cacheMap.statusListener = internalStatusListener;
        // Each receiver is registered once with the local broadcast manager, guarded by its null
        // field, and its tracking name is reset when it is registered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormerel.manalbadre.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lormerel.manalbadre.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lormerel.manalbadre.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lormerel.manalbadre.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lormerel.manalbadre.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormerel.manalbadre.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lormerel.manalbadre.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lormerel.manalbadre.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormerel.manalbadre.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lormerel.manalbadre.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lormerel.manalbadre.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lormerel.manalbadre.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lormerel.manalbadre.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lormerel.manalbadre.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lormerel.manalbadre.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    private NotificationManager notificationManager;

    /**
     * Receivers are unregistered first, so no late broadcast can reach the map. saveIfChanged then
     * runs while cacheMap is still set; nulling the map first would give startSaver null, and
     * nothing would be saved. The saver's SAVED result is no longer received afterwards, so
     * lastSaveTime does not move.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry, so its listeners are detached to keep it
            // from calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Callback from AudioCacheMap when a cache item's status changes.
     * Marks the cache as changed, broadcasts a status change intent and forwards to the external listener.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheItemStatus status) {
            // Every status change marks the cache as changed and goes out as STATUS_CHANGE, with
            // the enum name in STATUS and the item in FILE.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lormerel.manalbadre.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lormerel.manalbadre.extra.STATUS", status.name());
            intent.putExtra("com.lormerel.manalbadre.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action. START and SET_ITEM end in an empty statement, so they only
        // make sure the service is running. SAVE_CACHE and LOAD_CACHE fall back to
        // currentCacheName when no filename is given. START_NOT_STICKY means the system does not
        // restart the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.lormerel.manalbadre.AudioCache.action.START"));
        else if (action.equals("com.lormerel.manalbadre.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentCacheName != null) && (currentCacheName.length() > 0)) filename = currentCacheName;
            }
            boolean ifChanged = intent.getBooleanExtra("com.lormerel.manalbadre.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set, a last change at 1000 and a last save at 1500, no
            // save starts; without the flag, the save always starts.
            if (!ifChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.lormerel.manalbadre.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lormerel.manalbadre.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentCacheName != null) && (currentCacheName.length() > 0)) filename = currentCacheName;
            }
            startLoader(filename);
        }
        else if (action.equals("com.lormerel.manalbadre.AudioCache.action.SET_ITEM"));
        else if (action.equals("com.lormerel.manalbadre.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.lormerel.manalbadre.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lormerel.manalbadre.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lormerel.manalbadre.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lormerel.manalbadre.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.lormerel.manalbadre.AudioCache.action.DELETE")) {
            // Same as a bound deleteItem call; its return value is not used here.
            deleteItem(intent.getStringExtra("com.lormerel.manalbadre.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

}
