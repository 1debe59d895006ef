/*
 * Writes one registered cache map per request on the IntentService worker thread. It always
 * broadcasts the outcome with the request's extras copied, so the sender can match the answer. The
 * map must be registered under the file name before the request arrives.
 */
package com.zalvorio.sitibadriah;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder and answers SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the services that write cache files. */
    static void startForeground(Service service) {
        // Shared with AudioCacheUpdater; both use the same notification id and the audio_cache
        // channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(service.getString(R.string.saving_audio_cache))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, once per service instance, so the service is in the foreground before
        // its first request runs.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalvorio.sitibadriah.extra.FILENAME");
        String result = "SAVED";
        try {
            // Any exception from getCacheMap or write turns into ERROR.
            AudioCacheService.getCacheMap(filename).write(getFileStreamPath(filename));
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.zalvorio.sitibadriah.AudioCacheSaver.broadcast." + result).putExtras(intent));
    }
}
