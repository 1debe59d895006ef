/*
 * A plain mutable holder for a track's artist, album and year strings.
 */
package com.zalvorio.sitibadriah;

/**
 * Artist, album and year of a track (used by Audio491401_TrackInfoCallback).
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;
}
