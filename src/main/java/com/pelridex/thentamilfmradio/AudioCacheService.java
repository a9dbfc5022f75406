/*
 * Keeps one in-memory audio cache map current, downloads audio into it through a downloader
 * service, and loads, saves and updates cache files through separate loader, saver and updater
 * services, all talking over local broadcasts. Receivers registered in onCreate turn each helper's
 * broadcasts into item status changes and rebroadcast the results under the AudioCache actions.
 * Maps pass between this service and its helpers through a static registry keyed by cache
 * filename. A counter and a set of pending URLs keep the service in the foreground while downloads
 * run; when the counter reaches zero the map is saved if it changed and foreground ends. The
 * fields savingFilename, loadingFilename and queuedFilename make a load of a file wait until a
 * save of that file ends.
 */
package com.pelridex.thentamilfmradio;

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
 * Callers either bind to get this instance through LocalServiceBinder and call its public methods,
 * or send intents whose actions onStartCommand handles; CacheStatusListener is implemented only
 * through setStatusListener.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Static, so it outlives any one service instance; it stays null until the first
     * registerCacheMap, which is why getCacheMap guards against null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    /**
     * Number of foreground starts not yet ended: raised by startForegroundNotification, lowered by
     * onDownloadFinished, and held at zero or above there.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file whose load is running, or empty for none; loader CANCELLED,
     * FILE_NOT_FOUND and ERROR broadcasts are acted on only when they match it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file being saved, or empty; set by startSaver and cleared by every saver
     * outcome, it blocks a second save of the same file and makes startLoad queue a load of it.
     */
    private String savingFilename;
    /**
     * URIs whose downloads count toward activeDownloads; set back to null whenever it empties, so
     * isPending must check for null.
     */
    private Set<String> pendingUrls;
    /**
     * Optional outside listener; statusForwarder calls it after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheStatusListener.StatusCallback statusListener;
    /**
     * Cache file the current map belongs to, empty until switchCache runs; it is stamped on every
     * download and compared against in the receivers to tell whose download finished.
     */
    String currentFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Compared with lastChangeTime by hasChangedSinceSave; both start at 0, so a new service
     * reports no change until a status change or load stamps lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Load held back because its file was being saved; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then empties it.
     */
    private String queuedFilename = "";
    /**
     * Given to every map this service makes current; a successful delete becomes a DELETED
     * broadcast, a failed one an ERROR broadcast with the path put into the unable_to_delete_file
     * text.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction so cacheMap is never null before onCreate; onCreate replaces it only
     * if it is null or AudioCacheMap.EMPTY, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
    /**
     * Installed as the status listener of each map made current. Stamping lastChangeTime here is
     * what makes saveIfChanged write the map later; the broadcast carries the status as its enum
     * name plus the URI.
     */
    private CacheStatusListener.StatusCallback statusForwarder = new CacheStatusListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.pelridex.thentamilfmradio.extra.STATUS", status.name());
            intent.putExtra("com.pelridex.thentamilfmradio.extra.FILE", uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Every call raises the counter and reposts under the same notification id, so concurrent
     * downloads share one notification; each call must be matched by one onDownloadFinished or
     * foreground never ends.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, used when a helper reports a
     * failure without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelridex.thentamilfmradio.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast naming the file or URI it concerns and carrying a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelridex.thentamilfmradio.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelridex.thentamilfmradio.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancellation of a load or save, identified by cache filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelridex.thentamilfmradio.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelridex.thentamilfmradio.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED and DOWNLOADED carry the same FROM_URI and TO_PATH pair, so listeners can match an
     * item to its file on disk.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelridex.thentamilfmradio.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelridex.thentamilfmradio.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelridex.thentamilfmradio.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelridex.thentamilfmradio.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when a cached file still exists, in place of starting a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelridex.thentamilfmradio.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelridex.thentamilfmradio.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands a finished download that was stamped with another cache file to the AudioCacheUpdater
     * service so it can be recorded in that file. Any null or empty argument drops the request
     * silently. The downloader's extras are copied first, so the three explicit puts below replace
     * any extras of the same name; the updater's answer arrives in AudioCacheUpdaterReceiver.
     */
    private void updateDownloaded(String cacheFilename, String key, String path, Intent intent) {
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.pelridex.thentamilfmradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.pelridex.thentamilfmradio.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.pelridex.thentamilfmradio.extra.KEY", key);
            updaterIntent.putExtra("com.pelridex.thentamilfmradio.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Turns FileDownloader broadcasts into map updates. A broadcast is handled when it was stamped
     * with currentFilename, or when its URI is already in the current map, as after switchCache
     * changed files mid-download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            // A DOWNLOADING broadcast also marks the URI pending; the set ignores a URI that
            // download() already added.
            if ("com.pelridex.thentamilfmradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri))) {
                    String toPath = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingUrl(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.pelridex.thentamilfmradio.extra.FROM_URI", uri);
                    broadcast.putExtra("com.pelridex.thentamilfmradio.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                }
            }
            // For a download of the current file, the map is flagged cached and DOWNLOADED,
            // optional autoplay fires, then DOWNLOADED is rebroadcast and foreground released if
            // this download was counted.
            if ("com.pelridex.thentamilfmradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri)) {
                        String toPath = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setCached(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // Autoplay runs only when the request asked for it and a pending intent
                        // came with it; a cancelled pending intent is ignored.
                        if (intent.getBooleanExtra("com.pelridex.thentamilfmradio.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.pelridex.thentamilfmradio.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before removePendingUrl, which would make isPending false and leave
                        // the foreground count raised.
                        boolean releasesForeground = isCurrentFile || AudioCacheService.this.isPending(uri);
                        AudioCacheService.this.removePendingUrl(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        if (releasesForeground) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                    // Downloads stamped with another cache file go to the updater even if the URI
                    // is also in the current map, because only the updater writes that other file.
                    if (!isCurrentFile) {
                        AudioCacheService.this.updateDownloaded(cacheFilename, uri, intent.getStringExtra("com.pelridex.thentamilfmradio.extra.TO_PATH"), intent);
                    }
                }
            } else if ("com.pelridex.thentamilfmradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FROM_URI");
                // Progress updates only the notification, not the map; the byte counts are cast to
                // int for setProgress, so 500 of 2000 bytes shows a quarter-full bar, and missing
                // extras default to 0.
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri))) {
                    long progressBytes = intent.getLongExtra("com.pelridex.thentamilfmradio.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.pelridex.thentamilfmradio.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.TO_PATH");
                    // The notification shows only the last path segment of the target path, or
                    // nothing when there is no path.
                    String fileName = toPath != null ? AudioCacheService.getFileName(toPath) : "";
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.pelridex.thentamilfmradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FROM_URI");
                // Status is set for any matching URI, but foreground is released only for
                // downloads that were counted.
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePendingUrl(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            } else if ("com.pelridex.thentamilfmradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.contains(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.ERROR_MESSAGE");
                    // Without a message the generic error is sent, and that error does not name
                    // the URI.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                    }
                    if (isCurrentFile || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePendingUrl(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Follows the save started by startSaver. Broadcasts for any other filename are ignored; each
     * outcome clears savingFilename and then starts a load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelridex.thentamilfmradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Stamping the save time makes hasChangedSinceSave false until the next status
                    // change or load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelridex.thentamilfmradio.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.pelridex.thentamilfmradio.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    // Cleared before startLoad, because startLoad queues again any load whose name
                    // still equals savingFilename.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.pelridex.thentamilfmradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.pelridex.thentamilfmradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies results from AudioCacheLoader. Loads flagged MERGE_AND_DELETE are folded into the
     * current map; other loads take effect only for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.pelridex.thentamilfmradio.extra.MERGE_AND_DELETE", false)) {
                        // LOADED is broadcast only when mergeCacheMap found a registered map for
                        // the file and it is not the current one.
                        if (AudioCacheService.this.mergeCacheMap(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // The registered map now exists, so switchCache makes it current and
                        // merges the old current map's items into it.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
                // A missing file in a merge load is recorded as not found in preferences rather
                // than reported as an error.
                if (intent.getBooleanExtra("com.pelridex.thentamilfmradio.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
                // Errors from merge loads are dropped; only the tracked normal load reports an
                // error and clears loadingFilename.
                if (!intent.getBooleanExtra("com.pelridex.thentamilfmradio.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Finishes downloads handed to AudioCacheUpdater by updateDownloaded; KEY is the download URI
     * and PATH its target file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PendingIntent pendingIntent;
            String action = intent.getAction();
            if ("com.pelridex.thentamilfmradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.PATH");
                    if (intent.getBooleanExtra("com.pelridex.thentamilfmradio.extra.AUTOPLAY", false) && (pendingIntent = intent.getParcelableExtra("com.pelridex.thentamilfmradio.extra.AUTOPLAY_INTENT")) != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    // DOWNLOADED is broadcast either way; foreground is released only when this
                    // key was counted as pending.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingUrl(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.pelridex.thentamilfmradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.KEY");
                // Cancellation and errors from the updater only release foreground for pending
                // keys, with no broadcast of their own.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePendingUrl(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            } else if ("com.pelridex.thentamilfmradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePendingUrl(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
        }
    }

    /**
     * Built once and reused, so progress and content text set on it stay until overwritten;
     * download() resets the text for each new download. On Android O and later the channel id must
     * match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Example: with two downloads running the count goes 2 to 1 and nothing happens, then 1 to 0,
     * which saves a changed map and removes the notification. Clamping keeps extra calls from
     * driving the count below zero.
     */
    private void onDownloadFinished() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves under currentFilename; startSaver does nothing while that is empty or a save of it is
     * already running.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Unconditional save of the current map under the given name, used by the SAVE_CACHE action.
     */
    final void save(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * A null map removes the entry, so one call both registers and unregisters; null or empty
     * names are ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (audioCacheMap != null) {
            cacheRegistry.put(filename, audioCacheMap);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Folds a map the loader registered under filename into the current one. The loaded map gets
     * this service's listeners and the current map's items, becomes current and is registered
     * under currentFilename; its source file is then deleted, flagged not found and dropped from
     * the registry. Returns false for the current file itself or when nothing is registered under
     * the name.
     */
    private boolean mergeCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(this.currentFilename)) {
            return false;
        }
        AudioCacheMap loadedMap = getCacheMap(filename);
        if (loadedMap != null) {
            loadedMap.deleteListener = this.deleteCallback;
            loadedMap.statusListener = this.statusForwarder;
            // Skips merging when the loaded map is already the current object, which would merge
            // it into itself.
            if (loadedMap != this.cacheMap && this.cacheMap != null) {
                loadedMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = loadedMap;
            registerCacheMap(this.currentFilename, this.cacheMap);
            // The file is resolved in app-private storage by name and deleted in the background;
            // the outcome is not acted on.
            File file = getFileStreamPath(filename);
            String absolutePath = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean deleted) {
                        // The outcome of removing the merged cache file is ignored
                    }
                }).execute(absolutePath);
            }
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                cacheRegistry.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the flag under key "notfound_" plus the name, for example "notfound_a.cache" for
     * "a.cache", in the private "AudioCacheService" preferences; a null or empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences.Editor editor;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
                editor.putBoolean("notfound_".concat(filename), true);
                editor.apply();
            }
        }
    }

    final void startLoad(String filename) {
        // A load of the file being saved waits in queuedFilename until the save ends.
        if (filename != null && filename.length() > 0 && filename.equals(this.savingFilename)) {
            this.queuedFilename = filename;
            return;
        }
        // A second request for a file already loading is dropped; loadingFilename is set before
        // startService so the loader's broadcasts can be matched to it.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelridex.thentamilfmradio.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * The intent carries only the filename, so the map travels through the static registry, which
     * is filled before the saver starts. A second save of a file already being saved is dropped,
     * not queued.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, audioCacheMap);
            intent.putExtra("com.pelridex.thentamilfmradio.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The set is created on first use because removePendingUrl sets it back to null once it
     * empties.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    @Override
    public final void setStatusListener(CacheStatusListener.StatusCallback statusCallback) {
        this.statusListener = statusCallback;
    }

    /**
     * Plain download with no overwrite, no autoplay and no pending intent.
     */
    public final boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Removing a URI that is not pending changes nothing.
     */
    private void removePendingUrl(String url) {
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(url);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    final boolean isPending(String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * Returns false without a map, for an empty URI, when ConnectivityChecker reports no
     * connection, or when the item is not flagged cached. Otherwise returns true at once; an
     * existing file is deleted in the background and the map is updated when the result arrives,
     * while a file already gone updates the map at once with no broadcast. An empty stored path
     * changes nothing but still returns true.
     */
    public final boolean deleteItem(final String uri) {
        if (this.cacheMap == null || uri == null || uri.length() <= 0 || !ConnectivityChecker.isAvailable() || !this.cacheMap.isCached(uri)) {
            return false;
        }
        final String cachePath = this.cacheMap.getPath(uri);
        if (cachePath != null && cachePath.length() > 0) {
            if (new File(cachePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.cacheMap.setCached(uri, false);
                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(uri, cachePath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
                    }
                }).execute(cachePath);
            } else {
                this.cacheMap.setCached(uri, false);
                this.cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Sets only the map's cached flag; the file on disk is left alone.
     */
    public final void setItemPinned(String uri, boolean cached) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(uri, cached);
        }
    }

    /**
     * These setters do nothing after onDestroy has set cacheMap to null.
     */
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    /**
     * Starts a download of a URI into the current cache. Overwrite forces a new download even if
     * cached; autoplay and the pending intent are passed on. Returns true if
     * already pending, already cached or started; false if no map, empty URI or offline.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // Checked first, so a repeat request for a running download returns true even if
        // connectivity has since been lost.
        if (isPending(uri)) {
            return true;
        }
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // The cached flag is trusted only if the file still exists; otherwise the item is
            // downloaded again.
            if (!overwrite && this.cacheMap.isCached(uri)) {
                String path = this.cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // Setting QUEUED goes through statusForwarder, which stamps lastChangeTime, so the
                // new path is saved once downloads finish.
                this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed; the result of mkdirs is not checked.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new path is stored in the map before the intent is built, and the intent
                // reads it back from the map.
                String path = this.cacheMap.createPath(uri);
                this.cacheMap.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelridex.thentamilfmradio.extra.FROM_URI", uri);
                intent.putExtra("com.pelridex.thentamilfmradio.extra.TO_PATH", this.cacheMap.getPath(uri));
                intent.putExtra("com.pelridex.thentamilfmradio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelridex.thentamilfmradio.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether the finished download belongs to the
                // map current at that time or must go to the updater.
                intent.putExtra("com.pelridex.thentamilfmradio.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.pelridex.thentamilfmradio.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.pelridex.thentamilfmradio.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // skips the cached check above.
                intent.putExtra("com.pelridex.thentamilfmradio.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable to the downloader.
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.pelridex.thentamilfmradio.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                // Foreground starts only here, where a download is started, so every raise of
                // activeDownloads is matched by the downloader's end.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Added after the downloader starts; the DOWNLOADING broadcast adds it again with
                // no effect.
                addPendingUrl(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean isCachedOnDisk(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(uri);
        }
        return false;
    }

    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    public final String getItemPath(String uri) {
        return this.cacheMap != null ? this.cacheMap.getPath(uri) : "";
    }

    public final String getItemKey(String uri) {
        return this.cacheMap != null ? this.cacheMap.getKey(uri) : "";
    }

    public final boolean hasItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(uri);
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Example: "/music/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", a name with no
     * separator comes back unchanged and null gives "". Backslash is tried only when no forward
     * slash is present.
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        return index >= 0 ? path.substring(index + 1) : path;
    }

    /**
     * Size argument given to every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Makes the map for the named file current. With no registered map, an empty one is registered
     * and a load started; the loader's LOADED then calls back here with merging on. Merge puts
     * the old current map into the new one.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap registeredMap = getCacheMap(filename);
        if (registeredMap == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
            this.cacheMap.statusListener = this.statusForwarder;
            registerCacheMap(filename, this.cacheMap);
            // AudioCacheLoaderReceiver accepts the loader's LOADED for this name only because
            // currentFilename is set to it below.
            startLoad(filename);
        } else {
            registeredMap.deleteListener = this.deleteCallback;
            registeredMap.statusListener = this.statusForwarder;
            // Merging into itself is avoided when the registered map is already current.
            if (merge && this.cacheMap != null && registeredMap != this.cacheMap) {
                registeredMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = registeredMap;
        }
        this.currentFilename = filename;
    }

    /**
     * Returning true asks the system to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that exposes this service instance.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sets up broadcasting, connectivity checks, the notification channel, the working map and the
     * four receivers; broadcastManager must be set first because every receiver registration uses
     * it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(this);
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW, so download progress makes no sound.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Keeps the map built at construction unless it is missing or the shared EMPTY map, then
        // attaches statusForwarder so changes are broadcast and stamped.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
        }
        this.cacheMap.statusListener = this.statusForwarder;
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.pelridex.thentamilfmradio.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pelridex.thentamilfmradio.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pelridex.thentamilfmradio.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.pelridex.thentamilfmradio.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pelridex.thentamilfmradio.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pelridex.thentamilfmradio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelridex.thentamilfmradio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelridex.thentamilfmradio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
            // Trackers start empty with their receivers, so no stale filename can match a helper
            // broadcast.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pelridex.thentamilfmradio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pelridex.thentamilfmradio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pelridex.thentamilfmradio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, so helper results arriving later are no longer handled by
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename lets the final saveIfChanged below start even while an
            // earlier save of the same file is still running.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The map is registered before its listeners are detached and the field nulled, so the
        // saver can still reach it through the registry.
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Every path returns START_NOT_STICKY; SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when no filename is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.pelridex.thentamilfmradio.AudioCache.action.START")) {
            // The system does not restart the service on its own after it is killed.
            return START_NOT_STICKY;
        }
        if (action.equals("com.pelridex.thentamilfmradio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only if a status change or load came
            // after the last successful save.
            if (!intent.getBooleanExtra("com.pelridex.thentamilfmradio.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.pelridex.thentamilfmradio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            startLoad(filename);
        } else if (!action.equals("com.pelridex.thentamilfmradio.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.pelridex.thentamilfmradio.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FROM_URI"), intent.getBooleanExtra("com.pelridex.thentamilfmradio.extra.OVERWRITE", false), intent.getBooleanExtra("com.pelridex.thentamilfmradio.extra.AUTOPLAY", false), intent.getParcelableExtra("com.pelridex.thentamilfmradio.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.pelridex.thentamilfmradio.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }
}
