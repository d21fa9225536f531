/*
 * Keeps one active AudioCacheMap of audio entries keyed by source URI, and drives downloading,
 * deleting, loading and saving of it by starting helper services and reacting to their local
 * broadcasts. Requests arrive either through the AudioCacheApi methods on the bound instance or as
 * action intents in onStartCommand. Results come back to the four inner receivers registered in
 * onCreate, which update the map, the pending-download set and the active-download count, then
 * re-broadcast under the AudioCache broadcast actions. A static filename-to-map registry is filled
 * before each save or load starts. The service stays in the foreground while downloads are counted
 * as active, and it saves changed state when that count reaches zero and on destroy.
 */
package com.ixdaren.jah.khalib;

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

/**
 * This is the service that owns the active AudioCacheMap. Loading, saving, downloading and
 * updating other cache files are run by separate services whose local broadcasts come back through
 * the inner receivers. Every state change is re-sent as a
 * com.ixdaren.jah.khalib.AudioCache.broadcast.* intent.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is active, empty until selectCacheFile sets it. Download
     * broadcasts are compared against it to decide whether they belong to the active map, and
     * SAVE_CACHE and LOAD_CACHE fall back to it when they carry no filename.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcastManager;

    /**
     * Static registry shared by every instance in the process, created lazily on the first
     * registerCacheMap with a non-empty name, so getCacheMap returns null until then; being a
     * ConcurrentHashMap it can be read and written from several threads without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Handed to each map this service adopts, so a delete that finishes inside AudioCacheMap goes
     * out as a DELETED broadcast, or on failure as an ERROR broadcast whose localized message
     * names the target path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String from, String to, boolean success) {
            if(success) {
                broadcastDeleted(from,to);
            } else {
                broadcastErrorMessage(from,getString(R.string.unable_to_delete_file,to));
            }
        }
    };
    /**
     * Created with the delete callback only; onCreate attaches the status listener before any
     * request can reach it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download started or reported in progress. It is created lazily and set back to
     * null once emptied, so readers must treat null as empty, as isDownloadPending does; being a
     * set, a URI is held once, and download returns early for a URI already here.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads in flight. Each matching finish, cancel or error decrements it, and at
     * zero or below it is clamped to 0, changes are saved and the foreground notification is
     * removed. Example: two downloads started give 2; the first DOWNLOADED leaves 1 and keeps the
     * notification; the second gives 0 and stops the foreground state.
     */
    private int activeDownloads;

    /**
     * Changes are unsaved while lastActivityTime is later than lastSavedTime. The activity time is
     * stamped by every status change and load; a confirmed SAVED sets the save time to
     * savingStartTime, when that save started, so changes made while it ran stay unsaved.
     */
    private long lastActivityTime;
    /**
     * Example: a save starts at t=100, so savingStartTime is 100; a status change at t=120 sets
     * lastActivityTime to 120; SAVED then sets lastSavedTime to 100, and since 120 > 100
     * hasChangesSinceSave stays true.
     */
    private long lastSavedTime;
    private long savingStartTime;

    /**
     * Name of the file whose load is in flight, or empty. loadCache drops a repeat request for
     * this name, and loader results are matched against it before they are acted on.
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is in flight, or empty; startSaving drops a repeat request for
     * it and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * A load waiting for a save to end: after a SAVED, CANCELLED or ERROR for the file being
     * saved, a non-empty value here is loaded and then cleared.
     */
    private String queuedLoadFilename = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener that receives each status change after it has been broadcast; when
     * null the broadcast alone is sent.
     */
    private CacheStatusListener statusListener;
    /**
     * Attached as the status listener of each adopted map. Every status change counts as unsaved
     * activity by stamping lastActivityTime, then goes out as STATUS_CHANGE carrying the status
     * name and the key.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.ixdaren.jah.khalib.extra.STATUS",status.name());
            i.putExtra("com.ixdaren.jah.khalib.extra.FILE",key);
            broadcastManager.sendBroadcast(i);
            if(statusListener != null) {
                statusListener.onStatusChanged(key,status);
            }
        }
    };

    /**
     * Stores the map under the filename or, for a null map, removes that entry; a null or empty
     * filename is ignored, and a second map under the same name replaces the first.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(filename,map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * with no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Reads the flag stored under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences; false when no flag was stored or the name is empty.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if(filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Stores true under "notfound_" plus the filename; apply updates the in-memory preferences at
     * once and writes to disk in the background. This class only ever sets the flag to true.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, used where no message is
     * known.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixdaren.jah.khalib.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * True only while the last activity is strictly later than the last confirmed save; both start
     * at 0, so before any activity it is false.
     */
    private boolean hasChangesSinceSave() {
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Saves the active map under currentFilename; startSaving ignores the call when that name is
     * empty or a save of it is already running.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * One builder is reused for every download notification, created on first use on the
     * "audio_cache" channel that onCreate sets up. Callers set text and progress on this shared
     * builder before build, so a value stays until overwritten: download resets the text to "" but
     * leaves the last progress in place.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if(notificationBuilder == null) {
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

    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the active map under the given key, which may differ from currentFilename; the map
     * also becomes registered under that key.
     */
    final void saveCache(String key) {
        startSaving(key,cacheMap);
    }

    /**
     * Registers the map under the key before starting AudioCacheSaver as a foreground service with
     * only the filename as input, and records savingFilename and savingStartTime. A request for
     * the name already saving is dropped; a request for another name replaces savingFilename, so
     * results for the earlier save no longer match and the saver receiver ignores them.
     */
    private void startSaving(String key, AudioCacheMap map) {
        if(key != null && key.length() > 0) {
            if(map != null) {
                if(!key.equals(savingFilename)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(key,map);
                    i.putExtra("com.ixdaren.jah.khalib.extra.FILENAME", key);
                    savingFilename = key;
                    // Stamped at the start, so activity after this moment still counts as unsaved
                    // once SAVED arrives.
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * Makes the map for key active. With nothing registered, a fresh map is registered and a load
     * started; the loader receiver later calls this again with mergeMaps true when the LOADED
     * result matches currentFilename. With a registered map, the listeners are reattached and, if
     * asked, the previous active map's entries are merged in. currentFilename is updated in both
     * branches.
     */
    final void selectCacheFile(String key, boolean mergeMaps) {
        AudioCacheMap selectedMap = getCacheMap(key);

        if(selectedMap == null) {
            // The previous map stays in the registry under its own name; only the active reference
            // changes, and nothing is merged in this branch.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(key,cacheMap);
            loadCache(key);
        } else {
            selectedMap.deleteListener = deleteCallback;
            selectedMap.statusListener = cacheStatusListener;

            // Skipped when the selected map is already active, so a map is never merged into
            // itself.
            if(mergeMaps && cacheMap != null && selectedMap != cacheMap) {
                selectedMap.mergeFrom(cacheMap);
            }
            cacheMap = selectedMap;
        }
        currentFilename = key;
    }

    /**
     * Starts AudioCacheLoader for the filename. A repeat request for the name already loading is
     * dropped until a loader result clears loadingFilename, and starting a load for the queued
     * name clears the queue so it is not loaded a second time after the next save.
     */
    final void loadCache(String key) {
        if(key != null && key.length() > 0) {
            if(!key.equals(loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.ixdaren.jah.khalib.extra.FILENAME", key);
                loadingFilename = key;
                startService(i);

                if(key.equals(queuedLoadFilename)) {
                    queuedLoadFilename = "";
                }
            }
        }
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isDownloadPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    @Override
    public final boolean queueDownload(String fromUri) {
        return download(fromUri,false,false,null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download was started; false for a null or empty URI, no active map, or no network. Starting
     * counts an active download, goes foreground, marks the entry QUEUED, makes sure the directory
     * exists, assigns a fresh local path and starts FileDownloader with the active filename as
     * owner, then marks the URI pending.
     */
    @Override
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isDownloadPending(fromUri)) {
            return true;
        }
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set the cache check is skipped, so an existing entry is downloaded
            // again to a newly generated path.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                String cachedPath = cacheMap.getFilePath(fromUri);
                // A cache entry whose file is gone from disk falls through and is downloaded
                // again.
                if ((new File(cachedPath)).exists()) {
                    // already on disk, no download needed
                    cacheMap.setStatus(fromUri,CacheItem.CacheStatus.READY);
                    Intent i = new Intent();
                    i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ixdaren.jah.khalib.extra.FROM_URI", fromUri);
                    i.putExtra("com.ixdaren.jah.khalib.extra.TO_PATH", cachedPath);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                Notification n = getDownloadNotificationBuilder()
                                .setContentText("")
                                .build();

                // Incremented before any result can arrive, so the matching result broadcast must
                // decrement it again.
                activeDownloads++;

                // The fixed notification id is reused by the PROGRESS handler, which updates this
                // same notification in place.
                startForeground(R.id.audio_download_notification,n);

                cacheMap.setStatus(fromUri,CacheItem.CacheStatus.QUEUED);
                String dir = cacheMap.getDirectory();
                File f = new File(dir);
                // mkdirs also returns false when the directory already exists; its result is not
                // used.
                f.mkdirs();
                String localPath = cacheMap.generateFilePath(fromUri);
                cacheMap.setFilePath(fromUri,localPath);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.ixdaren.jah.khalib.extra.FROM_URI", fromUri);
                i.putExtra("com.ixdaren.jah.khalib.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                i.putExtra("com.ixdaren.jah.khalib.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.ixdaren.jah.khalib.extra.AUTOPLAY",autoplay);
                // Tags the download with the file active now; if another file is active when it
                // finishes, the receiver sees a mismatch and hands the result to
                // AudioCacheUpdater.
                i.putExtra("com.ixdaren.jah.khalib.extra.AUDIO_CACHE_FILENAME",currentFilename);
                i.putExtra("com.ixdaren.jah.khalib.extra.TIMESTAMP",System.currentTimeMillis());

                if(autoplayIntent != null) {
                    i.putExtra("com.ixdaren.jah.khalib.extra.AUTOPLAY_INTENT",autoplayIntent);
                }

                // FileDownloader always gets false here; the overwrite argument only decides
                // whether the cache check above is skipped.
                i.putExtra("com.ixdaren.jah.khalib.extra.OVERWRITE", false);
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                i.putStringArrayListExtra("com.ixdaren.jah.khalib.extra.UNACCEPTABLE_MIME_TYPES", mimes);

                startService(i);
                // Marked pending after the request is started, so a second call for the same URI
                // returns at the top.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Acts only on entries marked cached that have a non-empty path. An existing file is deleted
     * asynchronously by FileDeleteTask: on success the entry is unflagged, set READY and a DELETED
     * broadcast is sent, on failure an ERROR with a message. A file already missing is unflagged
     * and set READY at once with no broadcast. Returns true in both cases, before the asynchronous
     * result, and false otherwise.
     */
    @Override
    public final boolean deleteFile(final String fromUri) {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0 && cacheMap.isInCache(fromUri)) {
            // it has been requested to delete a valid audio cache item

            String toPath = cacheMap.getFilePath(fromUri);

            if(toPath != null && toPath.length() > 0) {
                if ((new File(toPath)).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // cacheMap is read when the callback runs, so it refers to
                                // whichever map is active by then.
                                cacheMap.setCacheFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    // file is already gone from disk
                    cacheMap.setCacheFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * All broadcast helpers send through LocalBroadcastManager, so only receivers registered in
     * this process see them, each with CATEGORY_DEFAULT.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixdaren.jah.khalib.extra.FROM_URI", fromUri);
        i.putExtra("com.ixdaren.jah.khalib.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by the downloader receiver for downloads of the active map and by the updater receiver
     * once another file has recorded a download.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixdaren.jah.khalib.extra.FROM_URI", fromUri);
        i.putExtra("com.ixdaren.jah.khalib.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after the active file loads or after a secondary file has been merged into the active
     * map.
     */
    final void broadcastLoaded(String srcFile) {
        Intent i = new Intent();
        i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixdaren.jah.khalib.extra.FILENAME", srcFile);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when a load or save in flight was cancelled.
     */
    final void broadcastCancelled(String srcFile) {
        Intent i = new Intent();
        i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixdaren.jah.khalib.extra.FILENAME", srcFile);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Uses the same action as broadcastError, so listeners tell the two apart by whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String srcFile, String message) {
        Intent i = new Intent();
        i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixdaren.jah.khalib.extra.ERROR_MESSAGE",message);
        i.putExtra("com.ixdaren.jah.khalib.extra.FILE",srcFile);
        broadcastManager.sendBroadcast(i);
    }


    // low-level interface

    @Override
    public final CacheItem getItem(final String key) {
        // Without an active map, which is the state after onDestroy, CacheItem.empty() is returned
        // instead of null.
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * This and the following low-level methods forward to the active map and, with no map active,
     * do nothing, return false or return "".
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key,status);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key,progress);
        }
    }

    @Override
    public final boolean hasEntry(final String key) {
        if(cacheMap != null) {
            return cacheMap.hasEntry(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isInCache(final String key) {
        if(cacheMap != null) {
            return cacheMap.isInCache(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(final String key) {
        if(cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    @Override
    public final void setCacheFlag(final String key, boolean activeFlag) {
        if(cacheMap != null) {
            cacheMap.setCacheFlag(key,activeFlag);
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the local broadcast manager and notification channel, makes sure a map is active
     * with the status listener attached, and registers the four result receivers. Each receiver is
     * created only when its field is null, so none is registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notifications must name a channel from Android 8 on; this one is low importance, hidden
        // on the lock screen, with no badge, lights or vibration, and its id must match the one
        // the builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }

        // Replaced when null or the shared EMPTY_MAP, so the status listener below is never
        // attached to EMPTY_MAP.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        cacheMap.statusListener = cacheStatusListener;


        if(downloaderReceiver == null) {
            // The five FileDownloader actions handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.ixdaren.jah.khalib.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixdaren.jah.khalib.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixdaren.jah.khalib.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixdaren.jah.khalib.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixdaren.jah.khalib.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null) {
                // register the receiver with the broadcast manager
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdaren.jah.khalib.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixdaren.jah.khalib.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixdaren.jah.khalib.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null) {
                // register the receiver with the broadcast manager
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save counts as in flight once the receiver is listening.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdaren.jah.khalib.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixdaren.jah.khalib.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixdaren.jah.khalib.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixdaren.jah.khalib.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null) {
                // register the receiver with the broadcast manager
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load counts as in flight once the receiver is listening.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            // Results of the SET_DOWNLOADED requests sent when a download finishes for a file that
            // is not active.
            IntentFilter filter = new IntentFilter("com.ixdaren.jah.khalib.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixdaren.jah.khalib.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixdaren.jah.khalib.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if(updaterReceiver != null) {
                // register the receiver with the broadcast manager
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Unregisters every receiver before the final save, so the result of that save is not seen by
     * this instance. The listeners are detached and the active reference dropped, while the static
     * registry keeps its entries.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            // unregister the receiver from the broadcast manager
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            // unregister the receiver from the broadcast manager
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            // unregister the receiver from the broadcast manager
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            // unregister the receiver from the broadcast manager
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, since startSaving needs the map.
        saveIfChanged();

        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only calls the superclass; nothing is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action: START and SET_ITEM only start the service, the others map to
     * saveCache, loadCache, download and deleteFile. START_NOT_STICKY means the system does not
     * recreate the service after killing it just to redeliver an intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.ixdaren.jah.khalib.AudioCache.action.START")) {
        } else if(action.equals("com.ixdaren.jah.khalib.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FILENAME");
            // An empty or missing filename falls back to currentFilename; if both are empty,
            // saveCache ignores the request.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.ixdaren.jah.khalib.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only when there has been activity since the
            // last confirmed save.
            if(!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(filename);
            }
        } else if(action.equals("com.ixdaren.jah.khalib.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FILENAME");

            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        } else if(action.equals("com.ixdaren.jah.khalib.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.ixdaren.jah.khalib.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI makes download return false, and nothing is started.
            download(intent.getStringExtra("com.ixdaren.jah.khalib.extra.FROM_URI"),
                     intent.getBooleanExtra("com.ixdaren.jah.khalib.extra.OVERWRITE",false),
                     intent.getBooleanExtra("com.ixdaren.jah.khalib.extra.AUTOPLAY",false),
                     intent.getParcelableExtra("com.ixdaren.jah.khalib.extra.AUTOPLAY_INTENT")
            );

        } else if(action.equals("com.ixdaren.jah.khalib.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.ixdaren.jah.khalib.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Only calls the superclass; nothing is saved when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A downloader broadcast is handled for the active map when its AUDIO_CACHE_FILENAME equals
     * currentFilename or the active map already has an entry for the URI. Each branch tests its
     * own action, so only one runs per intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Extract our message from intent
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.ixdaren.jah.khalib.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast carries no owning filename.
            boolean matchCurrentFilename =
                    audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if("com.ixdaren.jah.khalib.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    // Adding the URI to the pending set here lets the later result decrement
                    // activeDownloads even when the owning filename does not match.
                    if(matchCurrentFilename || cacheMap.hasEntry(fromUri)) {

                        String toPath = intent.getStringExtra("com.ixdaren.jah.khalib.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        addPendingDownload(fromUri);

                        Intent i = new Intent();
                        i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.ixdaren.jah.khalib.extra.FROM_URI", fromUri);
                        i.putExtra("com.ixdaren.jah.khalib.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }


            if("com.ixdaren.jah.khalib.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (matchCurrentFilename || cacheMap.hasEntry(fromUri)) {
                        final String toPath = intent.getStringExtra("com.ixdaren.jah.khalib.extra.TO_PATH");

                        // The entry is flagged cached before the status change, so listeners
                        // reacting to DOWNLOADED already see it as cached. A cancelled autoplay
                        // PendingIntent is ignored.
                        cacheMap.setCacheFlag(fromUri, true);

                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.ixdaren.jah.khalib.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.ixdaren.jah.khalib.extra.AUTOPLAY_INTENT");

                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException cex) {

                                }
                            }
                        }

                        // Decided before the pending entry is removed below, because after removal
                        // isDownloadPending would return false.
                        boolean decrement = matchCurrentFilename || isDownloadPending(fromUri);

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri,toPath);

                        if(decrement) {
                            activeDownloads--;

                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                if (hasChangesSinceSave()) {
                                    saveIfChanged();
                                }
                                // Passing true removes the download notification as well.
                                stopForeground(true);
                            }
                        }

                    }

                    // When the active file is not the owner, AudioCacheUpdater records the
                    // download in the owning file, receiving every original extra plus the
                    // filename, key and path. This also runs after the branch above when only
                    // hasEntry matched, so such a download updates both maps.
                    if(!matchCurrentFilename) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.ixdaren.jah.khalib.extra.TO_PATH");

                        // Skipped when the owning filename, URI or path is missing or empty.
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            Intent ai = new Intent("com.ixdaren.jah.khalib.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                ai.putExtras(intent.getExtras());
                            }
                            ai.putExtra("com.ixdaren.jah.khalib.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            ai.putExtra("com.ixdaren.jah.khalib.extra.KEY", fromUri);
                            ai.putExtra("com.ixdaren.jah.khalib.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, ai);
                        }
                    }
                }
            }

            // The notification text is the last path segment, split on '/' or, failing that, '\\':
            // "/data/cache/a1.mp3" shows "a1.mp3", and a path with no separator is shown whole.
            if("com.ixdaren.jah.khalib.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FROM_URI");

                if(fromUri != null && !fromUri.isEmpty()) {
                    if(matchCurrentFilename || cacheMap.hasEntry(fromUri)) {
                        long totalBytes = intent.getLongExtra("com.ixdaren.jah.khalib.extra.TOTAL_BYTES", 0);
                        long progressBytes = intent.getLongExtra("com.ixdaren.jah.khalib.extra.PROGRESS_BYTES", 0);
                        String fullPath = intent.getStringExtra("com.ixdaren.jah.khalib.extra.TO_PATH");

                        String filenameOnly = "";

                        if (fullPath != null) {
                            filenameOnly = fullPath;
                            int pathSepPos = fullPath.lastIndexOf('/');

                            if (pathSepPos < 0) {
                                pathSepPos = fullPath.lastIndexOf('\\');
                            }

                            if (pathSepPos >= 0) {
                                filenameOnly = fullPath.substring(pathSepPos + 1);
                            }
                        }

                        Notification n = getDownloadNotificationBuilder()
                                .setContentText(filenameOnly)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Same id as startForeground, so the ongoing notification is updated in
                        // place instead of a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, n);

                    }
                }
            }

            // Same pending and count bookkeeping as DOWNLOADED, but nothing is forwarded to the
            // updater and no status broadcast beyond the status change is sent.
            if("com.ixdaren.jah.khalib.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FROM_URI");

                if(fromUri != null && !fromUri.isEmpty()) {
                    if(matchCurrentFilename || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        if(matchCurrentFilename || isDownloadPending(fromUri)) {

                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                if (hasChangesSinceSave()) {
                                    saveIfChanged();
                                }
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A download error is reported with the downloader's message when one is given, else
            // as a generic error, then handled like a cancel.
            if("com.ixdaren.jah.khalib.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FROM_URI");

                if(fromUri != null && !fromUri.isEmpty()) {
                    if (matchCurrentFilename || cacheMap.hasEntry(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixdaren.jah.khalib.extra.ERROR_MESSAGE");
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if(matchCurrentFilename || isDownloadPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                if (hasChangesSinceSave()) {
                                    saveIfChanged();
                                }
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Only results whose filename equals savingFilename count; results of a superseded save are
     * ignored. Each counted result clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Extract our message from intent
            String action = intent.getAction();

            if("com.ixdaren.jah.khalib.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileSaved = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FILENAME");

                if(fileSaved != null && fileSaved.equals(savingFilename)) {
                    // the save file we just saved is the current one

                    lastSavedTime = savingStartTime;

                    Intent i = new Intent();
                    i.setAction("com.ixdaren.jah.khalib.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ixdaren.jah.khalib.extra.FILENAME", fileSaved);
                    broadcastManager.sendBroadcast(i);

                    savingFilename = "";

                    if(queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            // CANCELLED and ERROR leave lastSavedTime as it was, so the changes stay unsaved and
            // the next saveIfChanged tries again.
            if("com.ixdaren.jah.khalib.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileSaved = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FILENAME");

                if(fileSaved != null && fileSaved.equals(savingFilename)) {
                    // this is the save file

                    broadcastCancelled(fileSaved);

                    savingFilename = "";

                    if(queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            if("com.ixdaren.jah.khalib.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileSaved = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FILENAME");

                if(fileSaved != null && fileSaved.equals(savingFilename)) {
                    // this is the save file

                    broadcastError();

                    savingFilename = "";

                    if(queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Loads marked with MERGE_AND_DELETE bring a secondary file into the active map and then
     * delete it; other loads replace or refresh the active file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Extract our message from intent
            String action = intent.getAction();

            if("com.ixdaren.jah.khalib.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileLoaded = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FILENAME");

                // A merge load counts only for a non-empty file other than currentFilename that
                // has a registered map; loadingFilename is not touched on this path.
                if(intent.getBooleanExtra("com.ixdaren.jah.khalib.extra.MERGE_AND_DELETE", false)) {
                    boolean secondaryFileLoaded = false;

                    if(fileLoaded != null && fileLoaded.length() > 0 && !fileLoaded.equals(currentFilename)) {
                        // the load file we just loaded is not the current one

                        AudioCacheMap secondaryAudioMap = getCacheMap(fileLoaded);

                        if(secondaryAudioMap != null) {
                            if (secondaryAudioMap != null) {
                                secondaryAudioMap.deleteListener = deleteCallback;
                                secondaryAudioMap.statusListener = cacheStatusListener;

                                if (secondaryAudioMap != cacheMap && cacheMap != null) {
                                    secondaryAudioMap.mergeFrom(cacheMap);
                                }

                                cacheMap = secondaryAudioMap;
                                // Registered under currentFilename, so the next save writes the
                                // merged entries under the active name.
                                registerCacheMap(currentFilename, cacheMap);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete result is ignored.
                            File file = getFileStreamPath(fileLoaded);
                            String filePath = file.getAbsolutePath();

                            if(file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {

                                    }
                                }).execute(filePath);
                            }

                            // Once flagged, isMarkedNotFound reports the merged file as gone.
                            markNotFound(AudioCacheService.this,fileLoaded);

                            // Removed from the registry under its own name so the merged file's
                            // map is no longer found by that name.
                            if(fileLoaded != null && fileLoaded.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileLoaded);
                            }

                            secondaryFileLoaded = true;
                        }
                    }

                    // Stamping activity makes hasChangesSinceSave true, so the merged result is
                    // saved later.
                    if(secondaryFileLoaded) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileLoaded);
                    }

                } else {
                    // For the active file, selectCacheFile finds the registered map and, if it
                    // differs from the active one, merges the active map's entries into it before
                    // adopting it.
                    if(fileLoaded != null && fileLoaded.length() > 0 && fileLoaded.equals(currentFilename)) {
                        // the load file we just loaded is the current one

                        selectCacheFile(fileLoaded,true);

                        if (fileLoaded.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }

                        // A completed load counts as activity: after a load at t=500 with
                        // lastSavedTime 0, hasChangesSinceSave is true and the next save rewrites
                        // the file.
                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(fileLoaded);

                        loadingFilename = "";
                    } else if (fileLoaded != null && fileLoaded.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }

            // Only the load in flight is reported as cancelled.
            if("com.ixdaren.jah.khalib.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileLoaded = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FILENAME");

                if(fileLoaded != null && fileLoaded.equals(loadingFilename)) {
                    // this is the load file we just cancelled

                    broadcastCancelled(fileLoaded);

                    loadingFilename = "";
                }
            }

            // For a merge load the file is only flagged as not found; for a normal load in flight
            // a generic error is broadcast.
            if("com.ixdaren.jah.khalib.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileLoaded = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FILENAME");

                if(intent.getBooleanExtra("com.ixdaren.jah.khalib.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, fileLoaded);

                } else {

                    if (fileLoaded != null && fileLoaded.equals(loadingFilename)) {
                        // this is the load file that was not found

                        broadcastError();

                        loadingFilename = "";
                    }

                }

            }

            // Errors from merge loads are ignored entirely; only the normal load in flight reports
            // a generic error.
            if("com.ixdaren.jah.khalib.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileLoaded = intent.getStringExtra("com.ixdaren.jah.khalib.extra.FILENAME");

                if(!intent.getBooleanExtra("com.ixdaren.jah.khalib.extra.MERGE_AND_DELETE", false)) {

                    if(fileLoaded != null && fileLoaded.equals(loadingFilename)) {
                        // this is the load file that failed

                        broadcastError();

                        loadingFilename = "";
                    }

                }

            }

        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent by the downloader receiver. SAVED fires
     * autoplay, broadcasts DOWNLOADED and, for pending keys, does the pending and count
     * bookkeeping; CANCELLED and ERROR only do that bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Extract our message from intent
            String action = intent.getAction();

            if("com.ixdaren.jah.khalib.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String keySaved = intent.getStringExtra("com.ixdaren.jah.khalib.extra.KEY");

                if(keySaved != null && keySaved.length() > 0) {
                    // the audio cache key that was added is valid

                    if(intent.getBooleanExtra("com.ixdaren.jah.khalib.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.ixdaren.jah.khalib.extra.AUTOPLAY_INTENT");

                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                     // A key that is not pending still gets a DOWNLOADED broadcast but leaves
                     // activeDownloads untouched.
                     if (isDownloadPending(keySaved)) {

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(keySaved);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        String toPath = intent.getStringExtra("com.ixdaren.jah.khalib.extra.PATH");
                        broadcastDownloaded(keySaved,toPath);

                        activeDownloads--;

                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            // saveIfChanged checks for changes itself before saving.
                            saveIfChanged();
                            stopForeground(true);
                        }
                     } else {
                         String toPath = intent.getStringExtra("com.ixdaren.jah.khalib.extra.PATH");
                         broadcastDownloaded(keySaved,toPath);
                     }
                }
            }

            // A cancel for a key that is not pending does nothing.
            if("com.ixdaren.jah.khalib.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String keySaved = intent.getStringExtra("com.ixdaren.jah.khalib.extra.KEY");

                if(keySaved != null && keySaved.length() > 0) {
                    // the audio cache key that was added is valid

                    if (isDownloadPending(keySaved)) {

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(keySaved);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An error is only counted for a pending key; no error broadcast is sent from here.
            if("com.ixdaren.jah.khalib.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String keySaved = intent.getStringExtra("com.ixdaren.jah.khalib.extra.KEY");

                if(keySaved != null && keySaved.length() > 0) {

                    if (isDownloadPending(keySaved)) {

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(keySaved);

                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

}
