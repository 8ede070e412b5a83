/*
 * Handles each save request on the IntentService worker thread, one at a time: the map
 * AudioCacheService has registered under FILENAME is written to the app's file of that name, and
 * the outcome goes out as a local broadcast. The foreground notification is raised once in
 * onCreate, before any request, and showSavingNotification is reused by AudioCacheUpdater.
 */
package com.veldevel.sara;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file and broadcasts SAVED or ERROR.
 * Started in the foreground by AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground; the "audio_cache"
     * channel is made by AudioCacheService.onCreate.
     */
    static void showSavingNotification(Service service) {
        // Both services post under this same notification id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
        // Null when no map is registered under that name.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // ERROR stays unless the map exists and write returns without throwing.
        String action = "com.veldevel.sara.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(fileName));
                action = "com.veldevel.sara.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is echoed, not the request's other extras.
        broadcastIntent.putExtra("com.veldevel.sara.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
