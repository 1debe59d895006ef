/*
 * Plain mutable record with public fields and no logic of its own; a fresh item, as returned by
 * empty(), is in state NONE, not downloaded, with progress 0 and an empty file name.
 */
package com.zalvorio.sitibadriah;

/**
 * What AudioCacheMap records for one URI: where its file goes, whether it is downloaded, how
 * far the download got and the item's current state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** Path of the cached file (in AudioCacheMap.getDirectory()), "" while none is chosen. */
    public String fileName = "";
    public int progress;

    /** A new item that is not downloaded and has no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
