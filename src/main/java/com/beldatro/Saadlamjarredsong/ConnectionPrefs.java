package com.beldatro.Saadlamjarredsong;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * User settings of the audio cache, in the default shared preferences. Both are on unless the
 * user turned them off.
 */
public class ConnectionPrefs
{
    // Keep downloaded files
    public static boolean keepCacheEnabled()
    {
        // True while the user has never changed the setting.
        return prefs().getBoolean("keep_cache", true);
    }

    // Download queued items automatically
    public static boolean autoDownloadEnabled()
    {
        return prefs().getBoolean("auto_download", true);
    }

    private static SharedPreferences prefs()
    {
        // NetworkUtils.context must be set before any setting is read.
        return PreferenceManager.getDefaultSharedPreferences(NetworkUtils.context);
    }
}
