/*
 * Player kinds; STREAM is the only value.
 */
package com.zalvorio.sitibadriah;

public enum PlayerType
{
    STREAM
}
