/*
 * The callback through which fetched tags reach whoever asked for them.
 */
package com.zalvorio.sitibadriah;

/**
 * Receives the tags read from a track; a tag that could not be read is null.
 */
public interface TrackTagListener
{
    void onTagsFetched(String title, String album, String artist, String year);
}
