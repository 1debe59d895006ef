/*
 * Only declares the callback that a stream metadata load reports to: either a result, or a changed
 * URL with its status code.
 */
package com.zalvorio.sitibadriah;

/**
 * Holds the callback interface of a stream metadata load (used by Audio491401_MetadataCallback).
 */
public final class ShoutcastMetadataLoader
{
    public interface LoadCallback
    {
        void onResult(TrackResult result);

        void onPathChanged(String url, int statusCode);
    }
}
