/*
 * Reads the player type from the default shared preferences.
 */
package com.zalvorio.sitibadriah;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /**
     * @return The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context)
    {
        // valueOf throws IllegalArgumentException when the stored string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
