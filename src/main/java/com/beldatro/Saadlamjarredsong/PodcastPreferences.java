package com.beldatro.Saadlamjarredsong;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
    // Stored player type (its enum name under "player_type"); STREAM when nothing is stored.
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType.
        return ( name != null ) ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
