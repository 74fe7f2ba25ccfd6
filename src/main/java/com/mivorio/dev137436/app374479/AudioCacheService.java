/*
 * Runs the audio download cache as an Android service: it holds the current key-to-file cache map
 * and passes downloads, loads, saves and cache-file updates to separate services, then follows
 * their results through local broadcasts. A static registry maps cache file names to maps, so a
 * map is handed between this service and those workers by name. Each started download raises
 * foregroundCount and shows the ongoing notification. Each end reported by the downloader or
 * updater lowers the count, and at zero the cache is saved if it changed and the notification is
 * removed. Results are sent again under the service's own actions for other receivers in the app.
 */
package com.mivorio.dev137436.app374479;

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

public class AudioCacheService extends Service implements CacheSource {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    // Number of running downloads that hold the foreground notification
    private int foregroundCount;
    /**
     * Static registry from cache file name to map, shared by every instance of the service. It is
     * created on the first registerCache call, so until then getRegisteredCache returns null for
     * any name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the loader is working on. startLoading uses it to skip a second request for
     * the same file, and the loader receiver clears it to "" when the load ends.
     */
    private String loadingFileName;
    /**
     * Name of the file the saver is working on. startSaving rejects a second save of the same name
     * until the saver receiver clears it to "" on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name under which currentCache is registered and saved. It stays "" until the first
     * switchToFile, and that case tells switchToFile to merge into the chosen file's map.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds, and isChangedSinceSave compares
     * them. lastChangeTime is set on every status change and after a load or merge, and
     * lastSaveTime is set when the saver reports SAVED.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Keys whose downloads this service counts in foregroundCount. It is null while empty, so
     * every reader must allow for null, as isDownloading does.
     */
    private Set<String> downloadingSet;

    /**
     * Installed on every map this service creates or adopts, so a delete done inside a map becomes
     * either a DELETED broadcast or an ERROR broadcast with the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(final String key, final String path, final boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private Listener listener;
    /**
     * Installed as the listener of the current map. Each status change stamps lastChangeTime,
     * which makes the next saveIfChanged save. It then broadcasts STATUS_CHANGE and forwards the
     * change to the optional listener.
     */
    private Listener statusCallback = new Listener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Field initializers run before onCreate, so this first map has no status listener; onCreate
     * attaches statusCallback to it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

    /**
     * Capacity passed to every AudioCacheMap made by this service.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Every call raises the counter and posts the notification under the same id, so repeated
     * calls update a single notification. Each call must be matched by exactly one
     * onDownloadFinished, or the notification never goes away.
     */
    private void startForegroundNotification(final Notification notification) {
        ++foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save check happens in place. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED set starts the service. It carries no FILENAME, so onStartCommand falls back
     * to the current file name, and it saves only if something changed since the last save.
     */
    static void requestSave(final Context context, final AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
        } else {
            final Intent intent = new Intent("com.mivorio.dev137436.app374479.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app374479.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Asks the updater service to mark a key as downloaded in a cache file other than the current
     * one. All three strings must be non-empty, or nothing is started. The original intent's
     * extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, and the three explicit
     * extras then replace any copies of the same keys.
     */
    private void startUpdater(final String audioCacheFilename, final String key, final String path, final Intent intent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            final Intent updaterIntent = new Intent("com.mivorio.dev137436.app374479.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.mivorio.dev137436.app374479.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updaterIntent.putExtra("com.mivorio.dev137436.app374479.extra.KEY", key);
            updaterIntent.putExtra("com.mivorio.dev137436.app374479.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * A null map removes the name from the registry, and a null or empty name is ignored. Because
     * the registry is a ConcurrentHashMap it can't hold a null value, so removal is the only way
     * to clear an entry.
     */
    public static void registerCache(final String fileName, final AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.cacheMaps.put(fileName, audioCacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Writes "notfound_<name>" = true to the "AudioCacheService" preferences. mergeAndDelete reads
     * this flag and skips any file that has it, so a missing or already merged file is not asked
     * for again.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Puts the map in the registry under the name and records the name as savingFileName before
     * the saver is started. A request with an empty name, a null map, or a name whose save is
     * still running does nothing.
     */
    private void startSaving(final String savingFileName, final AudioCacheMap audioCacheMap) {
        if (savingFileName != null && savingFileName.length() > 0 && audioCacheMap != null && !savingFileName.equals(this.savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(savingFileName, audioCacheMap);
            intent.putExtra("com.mivorio.dev137436.app374479.extra.FILENAME", savingFileName);
            this.savingFileName = savingFileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered under the name, an empty map becomes current at once, is registered
     * under the name, and a load from disk is started. When the loader's LOADED broadcast comes
     * back for the current file, this runs again with merge true. If a different map is registered
     * by then, it is merged with the current one and adopted. Callbacks are moved onto the adopted
     * map so its status changes and deletes reach this service.
     */
    private void selectFile(final String currentFileName, final boolean merge) {
        final AudioCacheMap registeredCache = getRegisteredCache(currentFileName);
        if (registeredCache == null) {
            this.currentCache = new AudioCacheMap(getMaxCacheSize(), this.deleteCallback);
            this.currentCache.listener = this.statusCallback;
            registerCache(currentFileName, this.currentCache);
            this.startLoading(currentFileName);
        } else {
            registeredCache.deleteCallback = this.deleteCallback;
            registeredCache.listener = this.statusCallback;
            if (merge && this.currentCache != null && registeredCache != this.currentCache) {
                registeredCache.merge(this.currentCache);
            }
            this.currentCache = registeredCache;
        }
        this.currentFileName = currentFileName;
    }

    // Merges a loaded cache into the current one, then deletes its file and marks it as gone
    private boolean mergeIntoCurrent(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
            final AudioCacheMap registeredCache = getRegisteredCache(fileName);
            if (registeredCache != null) {
                if (registeredCache != null) {
                    registeredCache.deleteCallback = this.deleteCallback;
                    registeredCache.listener = this.statusCallback;
                    if (registeredCache != this.currentCache && this.currentCache != null) {
                        registeredCache.merge(this.currentCache);
                    }
                    registerCache(this.currentFileName, this.currentCache = registeredCache);
                }
                final File fileStreamPath = this.getFileStreamPath(fileName);
                final String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onFinished(final boolean deleted) {
                        }
                    }).execute(new String[]{absolutePath});
                }
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no entry.
     */
    public static AudioCacheMap getRegisteredCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Saves under currentFileName. If no file has been chosen yet, that name is "", and
     * startSaving ignores the request.
     */
    private void saveIfChanged() {
        if (this.isChangedSinceSave()) {
            this.startSaving(this.currentFileName, this.currentCache);
        }
    }

    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev137436.app374479.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(final String key, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app374479.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app374479.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: a change and a save in the same millisecond count as saved. Example:
     * change at 1000 and save at 1500 gives false; another change at 2000 gives true.
     */
    private boolean isChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and then reused, so progress updates change this one builder and notify under the
     * same id. The "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Sets the collection back to null once its last key is removed, keeping the invariant that an
     * empty set is never stored.
     */
    private void removeDownloading(final String key) {
        if (this.downloadingSet != null) {
            this.downloadingSet.remove(key);
            if (this.downloadingSet.isEmpty()) {
                this.downloadingSet = null;
            }
        }
    }

    /**
     * Example: two downloads started gives a count of 2. The first finishing leaves 1 and the
     * notification stays. The second gives 0, saves if changed and removes the notification. The
     * count is clamped at 0, so a surplus call saves and stops again but never goes negative.
     */
    private void onDownloadFinished() {
        --this.foregroundCount;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    // Part of the path after the last '/' or '\'
    static String fileNameOf(final String path) {
        if (path == null) {
            return "";
        }
        int lastIndex;
        if ((lastIndex = path.lastIndexOf('/')) < 0) {
            lastIndex = path.lastIndexOf('\\');
        }
        return (lastIndex >= 0) ? path.substring(lastIndex + 1) : path;
    }

    /**
     * Unlike saveIfChanged, this does not check change times. A null or empty name, or one already
     * being saved, is still dropped by startSaving.
     */
    private void saveNow(final String fileName) {
        this.startSaving(fileName, this.currentCache);
    }

    /**
     * ArraySet keeps one entry per key, so adding a key twice, once here and once on the
     * DOWNLOADING broadcast, still counts it once.
     */
    private void addDownloading(final String key) {
        if (this.downloadingSet == null) {
            this.downloadingSet = new ArraySet<>();
        }
        this.downloadingSet.add(key);
    }

    @Override
    public final int getProgress(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(final String key, final int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(final String key, final int progress, final CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setStatus(final String key, final CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev137436.app374479.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final boolean downloadAudio(final String key, final boolean autoplay) {
        return this.startDownload(key, false, autoplay, null);
    }

    /**
     * A key already being downloaded returns true without touching the counter. Otherwise the
     * notification is raised first, and each path that does not hand the key to the downloader
     * calls onDownloadFinished to balance it. Returns false when there is no cache, the key is
     * empty, or the device is offline. A key marked downloaded whose file exists is reported as
     * ALREADY_IN_CACHE unless overwrite is set. If its file is gone, it is downloaded again.
     */
    public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (this.isDownloading(key)) {
            return true;
        }
        this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        if (this.currentCache != null && key != null && key.length() > 0) {
            if (!overwrite && this.currentCache.isDownloaded(key)) {
                final String filePath = this.currentCache.getFilePath(key);
                if (new File(filePath).exists()) {
                    this.currentCache.setStatus(key, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(key, filePath);
                    this.onDownloadFinished();
                    return true;
                }
            }
            // The status becomes QUEUED before the downloader starts. The file name is created and
            // stored first so that getFilePath gives the target path for TO_PATH.
            if (ConnectivityChecker.isOnline()) {
                this.currentCache.setStatus(key, CacheItem.Status.QUEUED);
                new File(this.currentCache.getDirectory()).mkdirs();
                final String fileName = this.currentCache.createFileName(key);
                this.currentCache.setFileName(key, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev137436.app374479.extra.TO_PATH", this.currentCache.getFilePath(key));
                intent.putExtra("com.mivorio.dev137436.app374479.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY", autoplay);
                // The downloader's broadcasts carry this name back, and FileDownloaderReceiver
                // compares it with currentFileName to see whether the result belongs to the
                // current cache or to another file that needs the updater.
                intent.putExtra("com.mivorio.dev137436.app374479.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.mivorio.dev137436.app374479.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // Whatever overwrite was passed, the downloader is told false; here the argument
                // only decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.mivorio.dev137436.app374479.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                // The downloader is given text/html as a type to refuse, so a page served in place
                // of an audio file is not accepted as the download.
                list.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app374479.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent);
                // Tracked only after the downloader has been started. This matches the one counter
                // increment done at the top of the method.
                this.addDownloading(key);
                return true;
            }
        }
        this.onDownloadFinished();
        return false;
    }

    @Override
    public final CacheItem.Status getStatus(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getStatus(key);
        }
        return CacheItem.Status.NONE;
    }

    public final String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev137436.app374479.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(final String key, final boolean downloaded) {
        if (this.currentCache != null) {
            this.currentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Used when no message or key is available; the FILE extra is sent as "" so receivers always
     * find the extra.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app374479.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name and the file already being loaded. loadingFileName stays set until the
     * loader receiver sees a matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, and while it is
     * set a second request for that file is dropped.
     */
    final void startLoading(final String loadingFileName) {
        if (loadingFileName != null && loadingFileName.length() > 0 && !loadingFileName.equals(this.loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app374479.extra.FILENAME", loadingFileName);
            this.loadingFileName = loadingFileName;
            this.startService(intent);
            if (loadingFileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    final void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app374479.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app374479.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null. A file flagged not found, or the current file, is skipped. The
     * loader is started with MERGE_AND_DELETE. Its LOADED reply leads to mergeIntoCurrent, and its
     * FILE_NOT_FOUND reply sets the flag so the file is not asked for again.
     */
    public final void mergeAndDelete(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app374479.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev137436.app374479.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * fileName must not be null, and switching to the current file does nothing. When a file was
     * already chosen, its map is registered and saved before the switch, and the new file's map is
     * selected without merging. When none was chosen yet, the entries gathered so far are merged
     * into the new file's map.
     */
    public final void switchToFile(final String fileName) {
        if (fileName.length() > 0) {
            if (this.currentCache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    registerCache(this.currentFileName, this.currentCache);
                    this.saveNow(this.currentFileName);
                } else {
                    this.selectFile(fileName, true);
                    return;
                }
            }
            this.selectFile(fileName, false);
        }
    }

    /**
     * Null-safe for both the key and the set, which is null while no download is tracked.
     */
    final boolean isDownloading(final String key) {
        return this.downloadingSet != null && key != null && this.downloadingSet.contains(key);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. Its status and the counter change
     * later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String key) {
        if (this.currentCache != null && key != null && key.length() > 0) {
            final CacheItem.Status status = this.currentCache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.mivorio.dev137436.app374479.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev137436.app374479.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app374479.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * The argument is used as a cache key. Returns true as soon as the item is marked downloaded,
     * before an existing file's background delete has finished. The outcome arrives as a DELETED
     * or ERROR broadcast. If the file is already missing, the item is reset at once with no
     * broadcast. Returns false when there is no cache, the key is empty, the device is offline, or
     * the item is not downloaded.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (this.currentCache != null && fileName != null && fileName.length() > 0) {
            if (ConnectivityChecker.isOnline()) {
                if (this.currentCache.isDownloaded(fileName)) {
                    final String path = this.currentCache.getFilePath(fileName);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onFinished(final boolean deleted) {
                                    if (deleted) {
                                        AudioCacheService.this.currentCache.setDownloaded(fileName, false);
                                        AudioCacheService.this.currentCache.setStatus(fileName, CacheItem.Status.READY);
                                        AudioCacheService.this.broadcastDeleted(fileName, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(new String[]{path});
                        } else {
                            this.currentCache.setDownloaded(fileName, false);
                            this.currentCache.setStatus(fileName, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no cache.
     */
    public final CacheItem getCacheItem(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.isDownloaded(key);
        }
        return false;
    }

    public final String getFilePath(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getFileName(key);
        }
        return "";
    }

    /**
     * Sent after a plain load of the current file and after a merge-and-delete load, carrying the
     * name of the file that was read.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app374479.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The connectivity checker is set up before any download path calls
        // ConnectivityChecker.isOnline.
        ConnectivityChecker.init(this);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Importance 2 is NotificationManager.IMPORTANCE_LOW, and lockscreen visibility -1 is
            // Notification.VISIBILITY_SECRET, so the notification stays silent and is hidden on
            // the lock screen. Lights, vibration and the badge are turned off too.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), 2);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY_CACHE with a fresh one, so status changes are
        // never attached to the shared empty instance.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY_CACHE) {
            this.currentCache = new AudioCacheMap(getMaxCacheSize(), this.deleteCallback);
        }
        this.currentCache.listener = this.statusCallback;
        // Each receiver is registered only when its field is null, and onDestroy nulls the field
        // after unregistering. A receiver is never registered twice with LocalBroadcastManager.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app374479.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app374479.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app374479.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app374479.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app374479.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app374479.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app374479.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app374479.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // The in-progress saving and loading names are reset when their receivers are
                // registered, so a new instance does not inherit a name left in a field.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app374479.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app374479.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app374479.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app374479.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app374479.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app374479.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app374479.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no worker result reaches the cache while it is taken
     * down. The save must happen before currentCache is set to null, because saveIfChanged reads
     * it. The map may stay in the static registry, so its callbacks are detached to stop it from
     * calling into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.savingFileName = "";
            this.saverReceiver = null;
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loadingFileName = "";
            this.loaderReceiver = null;
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.currentCache != null) {
            this.currentCache.listener = null;
            this.currentCache.deleteCallback = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START does nothing beyond starting the service, and SET_ITEM and unknown actions are
        // ignored. Return value 2 is START_NOT_STICKY, so the system does not restart the service
        // with a null intent after killing it.
        final String action = intent.getAction();
        if (!action.equals("com.mivorio.dev137436.app374479.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev137436.app374479.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                // A missing FILENAME falls back to the current file name. If that is also empty,
                // the null or empty name reaches startSaving, which ignores it.
                if (fileName == null || fileName.length() == 0) {
                    if (this.currentFileName != null && this.currentFileName.length() > 0) {
                        fileName = this.currentFileName;
                    }
                }
                // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when a
                // change came after the last save.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app374479.extra.ONLY_IF_CHANGED", false) || this.isChangedSinceSave()) {
                    this.saveNow(fileName);
                }
            } else if (action.equals("com.mivorio.dev137436.app374479.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    if (this.currentFileName != null && this.currentFileName.length() > 0) {
                        fileName = this.currentFileName;
                    }
                }
                this.startLoading(fileName);
            } else if (!action.equals("com.mivorio.dev137436.app374479.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev137436.app374479.AudioCache.action.DOWNLOAD")) {
                    this.startDownload(intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev137436.app374479.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivorio.dev137436.app374479.AudioCache.action.DELETE")) {
                    this.deleteCachedFile(intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI"));
                }
            }
        }
        return 2;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after every client has unbound.
        return true;
    }

    /**
     * Unlike the CANCELLED sent for a download, which carries FROM_URI, this one carries the cache
     * file name in FILENAME.
     */
    final void broadcastCancelled(final String key) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app374479.extra.FILENAME", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns the downloader's broadcasts into cache updates. An event is handled when it was
     * started for the current cache file, or when its key already exists in the current map. In
     * the second case a result for another file can still update a matching item here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.mivorio.dev137436.app374479.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // Keys are also added here, so a download reported as DOWNLOADING is tracked
                    // even when another path started it.
                    AudioCacheService.this.addDownloading(uri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.mivorio.dev137436.app374479.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The status becomes DOWNLOADED, and the autoplay intent is sent if it was requested;
            // a cancelled PendingIntent is ignored. wasDownloading is read before
            // removeDownloading so that the counter is lowered once, and only for a download this
            // service counted.
            if ("com.mivorio.dev137436.app374479.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.currentCache.contains(uri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setDownloaded(uri, true);
                        AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        final boolean wasDownloading = isCurrentCache || AudioCacheService.this.isDownloading(uri);
                        AudioCacheService.this.removeDownloading(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        if (wasDownloading) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                    // The download belongs to another cache file, so that file gets updated
                    if (!isCurrentCache) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(cacheFileName, uri, toPath, intent);
                    }
                }
            } else if ("com.mivorio.dev137436.app374479.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app374479.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app374479.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.TO_PATH");
                    final String fileName = (toPath != null) ? AudioCacheService.fileNameOf(toPath) : "";
                    // setProgress takes the maximum first and then the current value, both
                    // narrowed to int. Example: total 2,000,000 and progress 500,000 show a bar a
                    // quarter full, under the target's file name taken from TO_PATH.
                    final Notification build = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, build);
                }
            } else if ("com.mivorio.dev137436.app374479.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev137436.app374479.AudioCache.broadcast.CANCELLED")
                            .addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", uri));
                    // For the current cache the counter is lowered even if the key was not
                    // tracked. onDownloadFinished clamps the counter at 0, so a surplus call never
                    // makes it negative.
                    if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
                        AudioCacheService.this.removeDownloading(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            } else if ("com.mivorio.dev137436.app374479.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE is sent again with the key in FROM_URI. Without one,
                // the generic ERROR with an empty FILE is broadcast instead.
                final String uri = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(uri))) {
                    AudioCacheService.this.currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.mivorio.dev137436.app374479.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev137436.app374479.extra.FROM_URI", uri);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
                        AudioCacheService.this.removeDownloading(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads that belonged to another cache file. Only SAVED
     * produces a DOWNLOADED broadcast and autoplay. Every reply releases the key's slot in the
     * counter, and only when this service tracked it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app374479.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev137436.app374479.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // The DOWNLOADED broadcast is sent either way. Only a tracked key also leaves
                    // the set and lowers the counter, so updates this service never counted can't
                    // unbalance it.
                    if (AudioCacheService.this.isDownloading(key)) {
                        AudioCacheService.this.removeDownloading(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev137436.app374479.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    AudioCacheService.this.removeDownloading(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            } else if ("com.mivorio.dev137436.app374479.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    AudioCacheService.this.removeDownloading(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
        }
    }

    /**
     * Handles the saver's replies, but only for the name in savingFileName; a reply for any other
     * name is ignored. Each handled reply clears savingFileName so the same file can be saved
     * again, and then starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app374479.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Recording the save time makes isChangedSinceSave false until the next status
                    // change or load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app374479.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev137436.app374479.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app374479.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app374479.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. A merge-and-delete load is recognized by its MERGE_AND_DELETE
     * extra and folded into the current map. A plain LOADED is applied only when the file is still
     * the current one, so a load made stale by a later switchToFile is not adopted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app374479.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app374479.extra.MERGE_AND_DELETE", false)) {
                        // lastChangeTime is set only when the merge actually happened, so the
                        // merged entries are saved under the current file by the next
                        // saveIfChanged.
                        if (AudioCacheService.this.mergeIntoCurrent(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // The receiver does not check loadingFileName here. The merge flag lets
                        // entries added while loading be merged with the loaded map, and the
                        // change stamp makes the result eligible for the next save.
                        AudioCacheService.this.selectFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app374479.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app374479.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                // For a merge-and-delete load the missing file is only flagged, so mergeAndDelete
                // skips it later and no error is broadcast. Otherwise the error is reported only
                // for the file being loaded.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app374479.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app374479.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app374479.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored: no broadcast is sent and
                // loadingFileName is not touched.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app374479.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
}
