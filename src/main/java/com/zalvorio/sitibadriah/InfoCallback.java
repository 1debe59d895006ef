package com.zalvorio.sitibadriah;

/**
 * Receives the track info of an item (used by Audio491401$17).
 */
public interface InfoCallback
{
    void onTrackInfo(TrackInfo info);
}
