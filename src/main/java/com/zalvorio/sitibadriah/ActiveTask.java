/*
 * Declares the callback that AudioCacheMap.setStatus calls with a URI and that URI's new cache
 * state.
 */
package com.zalvorio.sitibadriah;

/**
 * Marks a component that runs cache work (AudioCacheService) and names the listener it relays
 * cache item state changes to.
 */
public interface ActiveTask {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
