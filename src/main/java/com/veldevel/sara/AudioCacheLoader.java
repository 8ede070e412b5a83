package com.veldevel.sara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache list FILENAME into a new map, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * IntentService runs each request on one worker thread, in arrival order.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.veldevel.sara.extra.FILENAME");
        String action = "com.veldevel.sara.AudioCacheLoader.broadcast.LOADED";
        try {
            // A fresh map is filled and registered only after read returns, so a failed read
            // leaves any registered map as it was.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.read(getFileStreamPath(fileName));
            AudioCacheService.putCacheMap(fileName, cacheMap);
        } catch (FileNotFoundException e) {
            action = "com.veldevel.sara.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.veldevel.sara.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME and MERGE_AND_DELETE are echoed back
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
