package com.veldevel.sara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.veldevel.sara.CacheItem.CacheItemState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache list that is not the current one: KEY is marked
 * downloaded at PATH in AUDIO_CACHE_FILENAME, and the file is written. SAVED or ERROR is
 * broadcast with the request's extras. Started in the foreground by AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and nothing is broadcast.
        if (!"com.veldevel.sara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.veldevel.sara.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.veldevel.sara.extra.KEY");
        String action = "com.veldevel.sara.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(fileName);
            // The registered map, else the list's file, else a new list
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A list not yet on disk starts empty and is created by the write below.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists())
                    cacheMap.read(file);
            }
            // Each setter takes the lock on its own. The state goes last, so a status listener is
            // told only after path and complete are set.
            cacheMap.setItemPath(key, intent.getStringExtra("com.veldevel.sara.extra.PATH"));
            cacheMap.setItemComplete(key, true);
            cacheMap.setItemState(key, CacheItemState.DOWNLOADED);
            // Writes the whole list over the file. An IOException from read or write leaves the
            // action ERROR.
            cacheMap.write(file);
            action = "com.veldevel.sara.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
