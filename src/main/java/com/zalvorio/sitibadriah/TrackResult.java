/*
 * Immutable listener counts, server status, bitrate and title of a stream, plus one shared empty
 * instance.
 */
package com.zalvorio.sitibadriah;

/**
 * Status of a live stream's server, as read from its 7.html page.
 */
public class TrackResult
{
    /**
     * All numbers are zero and the title is empty; it is created once, so empty() always returns
     * this same object.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    /**
     * Package-private, so results are built in this package or taken from empty().
     */
    TrackResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String title)
    {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The result that stands for "no metadata" (compared by reference). */
    public static TrackResult empty()
    {
        // Callers can test result == TrackResult.empty() to detect that there is no metadata.
        return EMPTY;
    }

    public String getTitle()
    {
        return title;
    }
}
