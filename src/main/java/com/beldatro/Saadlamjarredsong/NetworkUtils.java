package com.beldatro.Saadlamjarredsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
    // Application context, set by AudioCacheService.onCreate. Also read by ConnectionPrefs and
    // AudioCacheMap, which get no Context from their callers.
    static Context context;

    public static boolean isAvailable()
    {
        // Needs context set first; before AudioCacheService.onCreate this throws
        // NullPointerException.
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // False when there is no active network at all.
        return info != null && info.isConnected();
    }
}
