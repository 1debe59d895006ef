/*
 * Applies one finished download to a cache file on the IntentService worker thread and rewrites
 * that file. The registered map is preferred, so the change also reaches its in-memory users and
 * listeners. Without one, the file is read, or a new map is started when the file does not exist
 * yet.
 */
package com.zalvorio.sitibadriah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map when there is one, else the file itself) and saves that file. Answers SAVED or
 * ERROR with the extras it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without a broadcast.
        if (!"com.zalvorio.sitibadriah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalvorio.sitibadriah.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new map; any other read error falls through to
                    // ERROR.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // The path is set first, so an older file at another path is deleted. Then the flag is
            // set, then the state, whose change reaches the registered map's status listener.
            cacheMap.setPath(key, intent.getStringExtra("com.zalvorio.sitibadriah.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Saves the whole map, including items this request did not touch.
            cacheMap.write(file);
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zalvorio.sitibadriah.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
