/*
 * One-method listener through which a TrackInfo is handed to its receiver.
 */
package com.zalvorio.sitibadriah;

/**
 * Receives the track info of an item (used by Audio491401_TrackInfoCallback).
 */
public interface InfoCallback
{
    void onTrackInfo(TrackInfo info);
}
