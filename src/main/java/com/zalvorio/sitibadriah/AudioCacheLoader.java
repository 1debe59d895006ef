/*
 * Handles one load request at a time on the IntentService worker thread. It always broadcasts an
 * outcome, so a waiting receiver gets an answer even when loading fails.
 */
package com.zalvorio.sitibadriah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map with
 * AudioCacheService.putCacheMap. Answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
        String result;
        try {
            // putCacheMap runs only after read returns, so a failed read leaves any map already
            // registered under the name as it was.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // Copying the request extras lets a receiver tell which file and which MERGE_AND_DELETE
        // request the answer belongs to. For example, a loaded file gives the action
        // com.zalvorio.sitibadriah.AudioCacheLoader.broadcast.LOADED.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zalvorio.sitibadriah.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
