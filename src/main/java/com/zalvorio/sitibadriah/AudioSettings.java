/*
 * Both switches return fixed literals, so the cache and queued downloads are turned on or off by
 * editing these return values and nothing else.
 */
package com.zalvorio.sitibadriah;

/**
 * Fixed switches of the audio cache.
 */
public final class AudioSettings
{
    private AudioSettings()
    {
    }

    /**
     * Caching is on: AudioCacheService downloads, keeps and deletes cached files.
     */
    public static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * Queued downloads are not restarted: the screens offer no cache items, so nothing is queued
     * from them.
     */
    public static boolean isQueuedDownloadAllowed()
    {
        return false;
    }
}
