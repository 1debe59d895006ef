/*
 * Names the stages a playlist can be in while it is loaded, expanded or saved, and how each stage
 * ended.
 */
package com.zalvorio.sitibadriah;

/**
 * Status of a playlist manager (Audio4914xx_PlaylistManager), stored by name in its preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
