package com.beldatro.Saadlamjarredsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads colours and references from themes.
public class ThemeUtils
{
    // Resource referenced by a theme attribute, 0 when the theme does not set it
    public static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Follows references to the final value; resourceId is 0 when that value is not a
        // resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeFromRef(Context context, int themeRes)
    {
        // Each call makes a new wrapper whose theme is layered over the context's own.
        return new ContextThemeWrapper(context, themeRes);
    }

    // Primary text colour of the (toolbar) theme
    public static int getPrimaryColor(Context themed)
    {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    // The colour dimmed by the theme's disabled alpha
    public static int getTintedColor(Context themed, int activeColor)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 when the theme sets no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB and scales the existing alpha: opaque 0xFF times 0.5 rounds 127.5 to 128,
        // giving 0x80RRGGBB.
        return ( activeColor & 0xffffff ) | ( Math.round(Color.alpha(activeColor) * alpha) << 24 );
    }

    // Colour of a theme attribute, -1 when the theme does not set it
    public static int getColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // -1 is opaque white, so a white attribute cannot be told from an unset one.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
