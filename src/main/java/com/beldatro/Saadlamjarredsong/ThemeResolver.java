package com.beldatro.Saadlamjarredsong;

import android.content.Context;

public class ThemeResolver
{
    // Accent colour of the theme, -1 when it sets none
    public static int getAccentColor(Context context)
    {
        // -1 is also opaque white (0xFFFFFFFF), so a white accent reads as none.
        return ThemeUtils.getColor(context, android.R.attr.colorAccent);
    }

    // Label shared when there is no track text: the app's name (the same for every colour)
    public static String getAccentName(Context context, int color)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
