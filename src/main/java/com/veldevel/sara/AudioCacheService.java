/*
 * Keeps a map from source URIs to locally cached audio files for one selected cache file at a
 * time, and reports every change to the app through local broadcasts. Work goes out as intents to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Results come back
 * through four receivers registered in onCreate, which update item states, count active downloads
 * and drop the foreground notification once that count reaches zero. The current map lives in
 * cacheMap under the name cacheFilename, and the static cacheMaps table passes maps by file name
 * to and from the save and load steps. savingFilename and loadingFilename allow one save and one
 * load per name, a single queuedFilename defers a load behind a save, and comparing lastChangeTime
 * with lastSavedTime decides whether a save is due.
 */
package com.veldevel.sara;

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

import com.veldevel.sara.AudioCacheMap.AudioCacheDeleteListener;
import com.veldevel.sara.CacheItem.CacheItemState;
import com.veldevel.sara.FileDeleter.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheManager calls against the current map. It works both as a bound service
 * (onBind) and as a started service driven by action intents in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Every outgoing broadcast goes through this manager's sendBroadcast(intent), so the
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Created on first use by getNotificationBuilder and then reused, so progress updates rebuild
     * the same notification instead of starting a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate. It creates the notification channel on newer platforms and posts progress
     * updates under the foreground notification's id.
     */
    private NotificationManager notificationManager;

    /**
     * Static, so it outlives any single service instance. It stays null until the first
     * putCacheMap with a non-empty name, and getCacheMap returns null until then. The concurrent
     * map lets other components read and write entries by file name without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Passed to every map this service creates, and re-attached to maps taken from cacheMaps. It
     * turns a map's own deletions into a DELETED broadcast, or an ERROR broadcast carrying the
     * path when the delete failed.
     */
    private AudioCacheDeleteListener deleteListener = new AudioCacheDeleteListener() {
        @Override
        public void onItemDeleted(String creationTag, final String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(creationTag, path);
            else
                broadcastErrorMessage(creationTag, getString(R.string.unable_to_delete_file, path));

        }
    };

    /**
     * An unnamed map that collects entries before any cache file is selected. selectCache merges
     * its entries into the first named cache. onCreate replaces it only when it is null or the
     * shared nullCacheMap, and attaches the status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate fills
     * the fields and onDestroy unregisters the receivers and clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The empty string means no cache file is selected. SAVE_CACHE and LOAD_CACHE fall back to
     * this name when their intent has no FILENAME, and downloader results compare against it to
     * decide whether they belong to the current cache.
     */
    private String cacheFilename = "";
    /**
     * Names the save in flight, or "" when there is none. startSaveService refuses a second save
     * of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Names the load in flight, or "" when there is none. Normal load results are matched against
     * it, but merge-and-delete loads never set it.
     */
    private String loadingFilename;
    /**
     * Holds at most one file whose load waits for a save of the same name to finish. A newer
     * queued name overwrites an older one.
     */
    private String queuedFilename = "";

    /**
     * Both values are wall-clock milliseconds. Example: a change at 1000 followed by a save at
     * 1200 gives no unsaved changes, but a later change at 1300 makes a save due again. A change
     * and a save in the same millisecond also count as saved.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * URIs whose download this service started or saw reported as DOWNLOADING. The set is reset to
     * null whenever it empties, so every check guards against null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download started through showForegroundNotification and lowered by the
     * receivers only for tracked results. It is clamped at zero, which is when the cache is saved
     * if changed and foreground mode ends.
     */
    private int activeDownloads;

    /**
     * The size given to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {

        return 1024;
    }

    /**
     * The count goes up before startForeground, and every download that requestDownload starts
     * calls this. Each call therefore needs a matching decrement in a receiver, or the
     * notification stays up.
     */
    private void showForegroundNotification(Notification notification) {

        activeDownloads++;
        // Uses the same notification id that the PROGRESS handler later passes to notify, so
        // progress updates replace this notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. Otherwise it creates the table on first use, then stores the
     * map or, when the map is null, removes the entry. Example: putCacheMap("a", null) clears "a",
     * while putCacheMap("", m) does nothing.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was stored, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Writes a "notfound_<name>" flag into the private "AudioCacheService" preferences, which
     * mergeAndDeleteCache reads to skip that file later. apply() commits in the background, so the
     * flag may reach disk after this returns.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + fileName, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name or when that same file is already loading.
     */
    void startLoadService(String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            // A file still being saved is queued; the saver receiver loads it once the save ends.
            if (fileName.equals(savingFilename)) {
                queuedFilename = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.veldevel.sara.extra.FILENAME", fileName);
            // loadingFilename is set before the service starts so that the LOADED, CANCELLED or
            // ERROR result for this name is recognised.
            loadingFilename = fileName;
            startService(intent);
            // A load started directly for the queued name replaces the deferred one, so the saver
            // receiver will not start it a second time.
            if (fileName.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Skips a null map, an empty name, or a name that is already being saved.
     */
    private void startSaveService(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0 &&
                cacheMap != null && !fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The intent carries only the file name, so the map must be stored in cacheMaps under
            // that name before the saver starts.
            AudioCacheService.putCacheMap(fileName, cacheMap);
            intent.putExtra("com.veldevel.sara.extra.FILENAME", fileName);
            savingFilename = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is stored under the name, it builds a fresh map, optionally merges the current one
     * into it, registers it and starts loading the file from disk; the loader's result is later
     * merged in by the loader receiver. If a map is already stored, that map becomes current, with
     * listeners re-attached and the old map optionally merged in. Example: the first
     * selectCache("a") with three unnamed entries produces a new map for "a" that holds those
     * three entries and starts loading "a".
     */
    private void switchToCache(String fileName, boolean copyExisting) {

        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            AudioCacheMap existing = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // Entries gathered in the unnamed map are kept, as below, so downloads made before
            // any file was selected are not lost.
            if (copyExisting && existing != null)
                cacheMap.merge(existing);
            // The listener is attached before loading so that changes arriving afterwards advance
            // lastChangeTime and are broadcast.
            cacheMap.statusListener = internalListener;
            putCacheMap(fileName, cacheMap);
            startLoadService(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = internalListener;
            // The identity check keeps a map from being merged into itself when the stored map is
            // already the current one.
            if (copyExisting && cacheMap != null && cache != cacheMap)
                cache.merge(cacheMap);
            cacheMap = cache;
        }
        // The name is set last. Loader results arrive later through a broadcast and compare
        // against it, so it is already in place when a LOADED result for this file comes in.
        cacheFilename = fileName;
    }

    private void saveCache(String fileName) {

        startSaveService(fileName, cacheMap);
    }

    /**
     * Saves under the current name only when a status change is newer than the last confirmed
     * save. startSaveService still drops the call if the name is empty.
     */
    private void saveCacheIfChanged() {

        if (hasUnsavedChanges()) {
            startSaveService(cacheFilename, cacheMap);
        }
    }

    /**
     * Sent by requestDownload when a finished file for the URI already exists and overwrite is
     * off. It reports the existing path instead of downloading again.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        final Intent intent = new Intent();
        intent.setAction("com.veldevel.sara.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldevel.sara.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {

        final Intent intent = new Intent();
        intent.setAction("com.veldevel.sara.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldevel.sara.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR broadcast with no message and an empty FILE extra. It is used when a load, save or
     * download fails without a message.
     */
    void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.veldevel.sara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldevel.sara.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * In this ERROR variant, the FILE extra carries the source URI and ERROR_MESSAGE carries the
     * text.
     */
    void broadcastErrorMessage(String fromUri, String error) {

        Intent intent = new Intent();
        intent.setAction("com.veldevel.sara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldevel.sara.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.veldevel.sara.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the selected file, and after a merge-and-delete, in which case
     * it names the merged source file.
     */
    void broadcastLoaded(String fileName) {

        final Intent intent = new Intent();
        intent.setAction("com.veldevel.sara.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldevel.sara.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.veldevel.sara.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldevel.sara.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the map's delete listener and by deleteCachedFile once a file is actually removed
     * from disk.
     */
    void broadcastDeleted(String fromUri, String toPath) {

        final Intent intent = new Intent();
        intent.setAction("com.veldevel.sara.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
        intent.putExtra("com.veldevel.sara.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {

        return lastChangeTime > lastSavedTime;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing, alerts only
     * once and hides its time, so frequent progress updates neither re-alert nor let the user
     * swipe it away.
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
     * Returns the part after the last '/', and looks for '\\' only when there is no '/'. Examples:
     * "x/y/song.mp3" gives "song.mp3", "C:\\d\\a.ogg" gives "a.ogg", "song" stays "song", "dir/"
     * gives "" and null gives "".
     */
    static String fileNameOf(String path) {

        if (path == null)
            return "";

        String result = path;
        int p = path.lastIndexOf('/');
        if (p < 0)
            p = path.lastIndexOf('\\');
        if (p >= 0)
            result = path.substring(p + 1);
        return result;
    }

    /**
     * The set is created lazily. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {

        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    boolean isPendingDownload(String fromUri) {

        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    //////////////////////////////////////////////////////////

    @Override
    public void onCreate() {

        super.onCreate();

        // This must be set before any broadcast is sent, because every broadcast helper and
        // receiver registration goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The directory is a static value shared by all maps: an "audio_cache" folder under the
        // app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        // Gives the static connectivity check the context it needs before requestDownload first
        // calls ConnectivityChecker.isAvailable().
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Below that the builder's channel id is
        // ignored and no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing or null-object map so that later calls work on a real map.
        if (cacheMap == null || cacheMap == AudioCacheMap.nullCacheMap)
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cacheMap.statusListener = internalListener;

        // Each receiver is registered once per instance and only for its own actions.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.veldevel.sara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.veldevel.sara.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.veldevel.sara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.veldevel.sara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.veldevel.sara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.veldevel.sara.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.veldevel.sara.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.veldevel.sara.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new instance knows of no save in flight, so the marker starts empty; the same
                // holds for loadingFilename below.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.veldevel.sara.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.veldevel.sara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.veldevel.sara.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.veldevel.sara.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.veldevel.sara.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.veldevel.sara.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.veldevel.sara.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only make sure the service is running,
     * and an unknown action is ignored. START_NOT_STICKY means the system will not recreate the
     * service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.veldevel.sara.AudioCache.action.START")) {

            // Ignore
        } else if (action.equals("com.veldevel.sara.AudioCache.action.SAVE_CACHE")) {

            // With no FILENAME extra, it falls back to the selected cache. If neither is set, the
            // name stays empty and startSaveService does nothing.
            String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    cacheFilename != null && cacheFilename.length() > 0)
                fileName = cacheFilename;
            // Example: ONLY_IF_CHANGED=true with no status change since the last save skips the
            // save, while the default false always saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.veldevel.sara.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.veldevel.sara.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    cacheFilename != null && cacheFilename.length() > 0)
                fileName = cacheFilename;
            startLoadService(fileName);
        } else if (action.equals("com.veldevel.sara.AudioCache.action.SET_ITEM")) {

            // Ignore
        } else if (action.equals("com.veldevel.sara.AudioCache.action.DOWNLOAD")) {

            // The optional AUTOPLAY_INTENT is passed through untouched to the downloader, which
            // returns it with the DOWNLOADED result.
            String fromUri = intent.getStringExtra("com.veldevel.sara.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.veldevel.sara.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.veldevel.sara.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.veldevel.sara.extra.AUTOPLAY_INTENT");
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.veldevel.sara.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.veldevel.sara.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a ServiceBinder wrapping this instance, through which clients reach the
        // AudioCacheManager methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so that no result arrives while the service is being torn
     * down. The save that follows starts a separate saver that reads the map from cacheMaps. The
     * listeners are then detached so that a map kept in cacheMaps stops calling back into this
     * instance.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        if (cacheMap != null) {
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

    /////////////////////////////////////////////
    // AudioCacheManager interface

    public String getItemPath(String fromUri) {

        // After onDestroy the map is null, so each manager method returns a neutral value instead:
        // "", false or the null cache item.
        if (cacheMap != null)
            return cacheMap.getItemPath(fromUri);
        return "";
    }

    public String getItemTempPath(String fromUri) {

        if (cacheMap != null)
            return cacheMap.getItemTempPath(fromUri);
        return "";
    }

    /**
     * Forwards the numeric state together with the previous CacheItemState to the map. Any status
     * callback then comes from the map itself.
     */
    @Override
    public void setItemDetails(String fromUri, int state, CacheItemState oldState) {

        if (cacheMap != null) {
            cacheMap.setItem(fromUri, state, oldState);
        }
    }

    @Override
    public void setItemSize(String fromUri, int size) {

        if (cacheMap != null)
            cacheMap.setItemSize(fromUri, size);

    }

    @Override
    public void setItemState(String fromUri, CacheItemState state) {

        if (cacheMap != null)
            cacheMap.setItemState(fromUri, state);
    }

    @Override
    public void setItemComplete(String fromUri, boolean complete) {

        if (cacheMap != null)
            cacheMap.setItemComplete(fromUri, complete);
    }

    @Override
    public boolean isDownloaded(String fromUri) {

        if (cacheMap != null)
            return cacheMap.isDownloaded(fromUri);
        return false;
    }

    @Override
    public boolean hasItem(String fromUri) {

        if (cacheMap != null)
            return cacheMap.containsKey(fromUri);
        return false;
    }

    @Override
    public CacheItem getItem(String fromUri) {

        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.getNullCacheItem();
    }

    @Override
    public String getCacheDirectory() {

        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    /**
     * Selecting the current name returns at once. When another named cache was selected, its map
     * is stored and saved before the switch. Entries are copied into the new cache only when no
     * name was selected before, so the unnamed map's entries move into the first named cache while
     * named caches never mix. Example: selecting "a" then "b" saves "a" and does not merge "a"
     * into "b".
     */
    @Override
    public void selectCache(String fileName) {

        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(cacheFilename))
                    return;
                boolean alreadyHaveCache = cacheFilename != null && cacheFilename.length() > 0;
                if (alreadyHaveCache) {
                    putCacheMap(cacheFilename, cacheMap);
                    saveCache(cacheFilename);
                }
                switchToCache(fileName, !alreadyHaveCache);
            } else {
                // Reached after onDestroy, when there is no current map to store or merge.
                switchToCache(fileName, false);
            }
        }
    }

    /**
     * Asks the loader to read another cache file so that AudioCacheLoaderReceiver can fold it into
     * the current map and delete it. The request is skipped when the file was already flagged not
     * found or merged, or when it is the selected cache. loadingFilename is not set, so the result
     * is recognised by the MERGE_AND_DELETE extra instead.
     */
    public void mergeAndDeleteCache(String fileName) {

        if (fileName.length() > 0) {
            boolean wasNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sp =getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    wasNotFound = sp.getBoolean("notfound_" + fileName, false);
                }
            }
            if (wasNotFound) {
                // previously marked as not found
            } else if (fileName.equals(cacheFilename)) {
                // this is the currently selected cache
            } else {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.veldevel.sara.extra.FILENAME", fileName);
                intent.putExtra("com.veldevel.sara.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    //////////////////////////////////////

    @Override
    public boolean deleteCachedFile(final String fromUri) {

        // Returns true whenever the map reports the URI as downloaded, including when the path is
        // empty. Deleting is asynchronous, so true means the request was taken, not that the file
        // is gone. If the file is already missing, the item is reset to incomplete and READY
        // without any broadcast.
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isDownloaded(fromUri)) {
                final String path = cacheMap.getItemPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (!(new File(path).exists())) {
                        cacheMap.setItemComplete(fromUri, false);
                        cacheMap.setItemState(fromUri, CacheItemState.READY);
                    } else {
                        // Runs later on the FileDeleter's callback. It resets the item and
                        // broadcasts DELETED only when the file was actually removed, and
                        // otherwise sends an error message that names the path.
                        FileDeleteListener listener = new FileDeleteListener() {
                            @Override
                            public void onFileDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setItemComplete(fromUri, false);
                                    cacheMap.setItemState(fromUri, CacheItemState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleter fileDeleter = new FileDeleter(listener);
                        fileDeleter.execute(path);
                    }
                }
                result = true;
            }
        }
        return result;
    }


    /**
     * Steps in order: a URI already pending returns true with nothing started. A finished file
     * that still exists, with overwrite off, is reported as already in cache. Without
     * connectivity, or with an empty URI or no map, the result is false. Otherwise the service
     * enters the foreground, marks the item QUEUED, assigns a temp path and starts FileDownloader.
     * Example: downloading the same URI twice in a row starts only one download, and both calls
     * return true.
     */
    @Override
    public boolean requestDownload(String fromUri, boolean overWrite,
                                   boolean autoplay, PendingIntent autoplayIntent) {

        boolean result = false;
        if (isPendingDownload(fromUri))
            return true;

        if (cacheMap != null) {
            result = fromUri != null && fromUri.length() > 0;
            if (result) {
                if (!overWrite && cacheMap.isDownloaded(fromUri)) {
                    String path = cacheMap.getItemPath(fromUri);
                    if (new File(path).exists()) {
                        cacheMap.setItemState(fromUri, CacheItemState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }

                if (ConnectivityChecker.isAvailable()) {
                    // Keep the service in the foreground while downloading
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    cacheMap.setItemState(fromUri, CacheItemState.QUEUED);
                    // The cache directory may not exist yet on the first download. mkdirs leaves
                    // existing directories alone, and its result is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The temp path becomes the item's path, so TO_PATH below and the later
                    // DOWNLOADED result both refer to that temp file.
                    String tempPath = cacheMap.createTempFileOf(fromUri);
                    cacheMap.setItemPath(fromUri, tempPath);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
                    intent.putExtra("com.veldevel.sara.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                    intent.putExtra("com.veldevel.sara.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.veldevel.sara.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this name back. FileDownloaderReceiver compares it
                    // with cacheFilename to tell whether a finished download belongs to the
                    // selected cache or to one that has since been switched away.
                    intent.putExtra("com.veldevel.sara.extra.AUDIO_CACHE_FILENAME",cacheFilename);
                    long timestamp = System.currentTimeMillis();
                    intent.putExtra("com.veldevel.sara.extra.TIMESTAMP", timestamp);
                    if (autoplayIntent != null)
                        intent.putExtra("com.veldevel.sara.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader always receives OVERWRITE false, because the overwrite flag
                    // only changes the already-in-cache check above.
                    intent.putExtra("com.veldevel.sara.extra.OVERWRITE",false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.veldevel.sara.extra.UNACCEPTABLE_MIME_TYPES",unacceptableTypes);
                    startService(intent);
                    // The URI is recorded only after the service has started, so a repeated
                    // request returns early while this one is in flight.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A plain download, with no overwrite and no autoplay.
     */
    @Override
    public boolean download(String fromUri) {

        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader is told by URI, and the
     * item's state changes only when its CANCELLED broadcast comes back.
     */
    @Override
    public void cancelDownload(String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItemState state = cacheMap.getItemState(fromUri);
            boolean cancelable = state == CacheItemState.QUEUED ||
                    state == CacheItemState.DOWNLOADING;
            if (cancelable) {
                Intent intent = new Intent("com.veldevel.sara.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.veldevel.sara.extra.FROM_URI",fromUri);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.veldevel.sara.extra.TIMESTAMP", timestamp);
                intent.putExtra("com.veldevel.sara.extra.AUDIO_CACHE_FILENAME",cacheFilename);
                startService(intent);
            }
        }
    }

    //////////////////////////////////////////////////////////

    private AudioCacheStatusListener internalListener = new AudioCacheStatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItemState state) {

            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.veldevel.sara.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.veldevel.sara.extra.STATUS", state.name());
            intent.putExtra("com.veldevel.sara.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(fromUri, state);
        }
    };

    /**
     * Receives each status change after the broadcast, but only while non-null.
     */
    private AudioCacheStatusListener externalListener;


    /**
     * Applies downloader results to the current map when the result names the selected cache file
     * or the current map already holds the URI. A DOWNLOADED result for another cache file is also
     * forwarded to AudioCacheUpdater, so that file is updated on disk.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String fromUri;
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.veldevel.sara.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = fileName != null && fileName.equals(cacheFilename);

            // Re-adding the URI to the pending set lets a later result for it lower
            // activeDownloads. The following check is a separate if, which stays correct because
            // only one action can match.
            if ("com.veldevel.sara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                fromUri = intent.getStringExtra("com.veldevel.sara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.veldevel.sara.extra.TO_PATH");
                        cacheMap.setItemState(fromUri, CacheItemState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastCacheItemDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.veldevel.sara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                fromUri = intent.getStringExtra("com.veldevel.sara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.veldevel.sara.extra.TO_PATH");
                        // The item is marked complete before its state changes, so anyone reacting
                        // to the DOWNLOADED status already sees it as complete.
                        cacheMap.setItemComplete(fromUri, true);
                        cacheMap.setItemState(fromUri, CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.veldevel.sara.extra.AUTOPLAY", false);
                        // The PendingIntent has travelled through the downloader and back. A
                        // CanceledException only means its target is gone, and the result is still
                        // processed.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.veldevel.sara.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }

                        // Only a download this service is tracking lowers the active count
                        boolean knownDownload = isCurrentFile || isPendingDownload(fromUri);

                        // knownDownload is read above, before this removal, because afterwards
                        // isPendingDownload would return false for the same URI.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (knownDownload) {
                            activeDownloads--;
                            // Example: two downloads raise the count to 2. The first result lowers
                            // it to 1 and the notification stays. The second reaches 0, which
                            // saves any changes and removes the notification through
                            // stopForeground(true).
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the result names a cache file other than the selected one,
                    // even when the current map does not hold the URI. The updater writes the
                    // finished item into that file on disk.
                    if (!isCurrentFile) {
                        // Update an inactive cache file with the finished download
                        String toPath = intent.getStringExtra("com.veldevel.sara.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent intentUpdate = new Intent("com.veldevel.sara.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the three extras the updater needs: the
                            // cache file, the key and the path.
                            if (intent != null)
                                intentUpdate.putExtras(intent.getExtras());
                            intentUpdate.putExtra("com.veldevel.sara.extra.AUDIO_CACHE_FILENAME", fileName);
                            intentUpdate.putExtra("com.veldevel.sara.extra.KEY", fromUri);
                            intentUpdate.putExtra("com.veldevel.sara.extra.PATH", toPath);
                            // Started as a foreground service so it may run even when the app is
                            // in the background on newer platforms.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }

                    }
                }
            } else if ("com.veldevel.sara.FileDownloader.broadcast.PROGRESS".equals(action)) {

                fromUri = intent.getStringExtra("com.veldevel.sara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        // Missing byte counts default to 0. Example: 512000 of 1024000 bytes shows
                        // a half-full bar, with the downloaded file's name as the text.
                        long progress = intent.getLongExtra("com.veldevel.sara.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.veldevel.sara.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.veldevel.sara.extra.TO_PATH");
                        String displayName = fileNameOf(toPath);

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.veldevel.sara.FileDownloader.broadcast.CANCELLED".equals(action)) {

                fromUri = intent.getStringExtra("com.veldevel.sara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        // Unlike DOWNLOADED, a cancelled download only changes the item's state.
                        // No cache broadcast goes out beyond the STATUS_CHANGE sent by the
                        // listener.
                        cacheMap.setItemState(fromUri, CacheItemState.CANCELLED);

                        // Only a download this service is tracking lowers the active count
                        boolean knownDownload = isCurrentFile || isPendingDownload(fromUri);

                        if (knownDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.veldevel.sara.FileDownloader.broadcast.ERROR".equals(action)) {

                fromUri = intent.getStringExtra("com.veldevel.sara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        // The downloader's message is sent under the FILE extra. Without a
                        // message, broadcastError sends the same action with an empty FILE.
                        cacheMap.setItemState(fromUri, CacheItemState.ERROR);
                        String errorMsg = intent.getStringExtra("com.veldevel.sara.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.veldevel.sara.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.veldevel.sara.extra.FILE", errorMsg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();

                        // Only a download this service is tracking lowers the active count
                        boolean knownDownload = isCurrentFile || isPendingDownload(fromUri);

                        if (knownDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Announces that the downloader has started writing the URI to toPath.
         */
        private void broadcastCacheItemDownloading(String fromUri, String toPath) {

            final Intent intent = new Intent();
            intent.setAction("com.veldevel.sara.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
            intent.putExtra("com.veldevel.sara.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(intent);

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a cache file other than
     * the selected one. A SAVED result always broadcasts DOWNLOADED and honours autoplay, but only
     * keys still in pendingDownloads lower the active count and may end foreground mode.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.veldevel.sara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.veldevel.sara.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.veldevel.sara.extra.PATH");

                    // Only a download this service is tracking lowers the active count
                    boolean knownDownload = isPendingDownload(key);

                    boolean autoplay = intent.getBooleanExtra("com.veldevel.sara.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.veldevel.sara.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    if (knownDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.veldevel.sara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.veldevel.sara.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates only release a tracked download. Nothing is
                    // broadcast for them.
                    boolean knownDownload = isPendingDownload(key);

                    if (knownDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.veldevel.sara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.veldevel.sara.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean knownDownload = isPendingDownload(key);

                    if (knownDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A normal load, matched by loadingFilename, makes the loaded file
     * the current cache. A merge-and-delete load, marked by its MERGE_AND_DELETE extra, folds
     * another cache file into the current one and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean mergeAndDelete = intent.getBooleanExtra("com.veldevel.sara.extra.MERGE_AND_DELETE", false);
            String action = intent.getAction();
            if ("com.veldevel.sara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Example: with "a" selected and "b" merged, the map loaded for "b" receives
                    // "a"'s entries, becomes current and is stored under "a". The file "b" is then
                    // deleted, flagged not found, and dropped from cacheMaps.
                    if (mergeAndDelete) {
                        boolean sourceDeleted = false;
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(cacheFilename)) {
                            AudioCacheMap cache = getCacheMap(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = internalListener;
                                    if (cache != cacheMap && cacheMap != null)
                                        cache.merge(cacheMap);
                                    cacheMap = cache;
                                    // The merged map is stored under the selected name, so the
                                    // next save of that name writes the combined entries.
                                    putCacheMap(cacheFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is not used.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteListener listener = new FileDeleteListener() {
                                        @Override
                                        public void onFileDeleted(boolean deleted) {

                                        }
                                    };
                                    FileDeleter fileDeleter = new FileDeleter(listener);
                                    fileDeleter.execute(path);
                                }
                                // Flagging the merged file makes later mergeAndDeleteCache calls
                                // for it start nothing.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                sourceDeleted = true;
                            }
                        }
                        if (sourceDeleted) {
                            // Marking the change makes the next saveCacheIfChanged write the
                            // merged map, even though the merge itself fired no status change.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(cacheFilename)) {
                        switchToCache(fileName, true);
                        if (fileName.equals(queuedFilename))
                            queuedFilename = "";

                        // Marks the merged result as unsaved and clears loadingFilename, so the
                        // same file can be loaded again later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            } else if ("com.veldevel.sara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
                // The cancellation is reported only for the load this service is waiting on, and
                // loadingFilename is then cleared.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if ("com.veldevel.sara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
                // A missing merge source is flagged so it is not requested again. A missing
                // selected file yields an ERROR broadcast, while the map switchToCache created for
                // it stays current.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.veldevel.sara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
                // A failed merge load is ignored and not flagged, so a later mergeAndDeleteCache
                // call tries that file again.
                if (mergeAndDelete) {

                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each saver outcome clears savingFilename, as long as it matches, and then starts the one
     * queued load. Only SAVED advances lastSavedTime, so after a cancel or an error the changes
     * still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.veldevel.sara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // The time is taken when the confirmation arrives, so a change made while the
                    // save ran, but timestamped before this moment, counts as saved.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.veldevel.sara.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.veldevel.sara.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // The queued file was held back because it matched the save in flight. Now
                    // that the save is finished, the load can read the saved file.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoadService(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.veldevel.sara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoadService(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.veldevel.sara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoadService(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
