/*
 * Turns a millisecond duration into minutes and zero-padded seconds.
 */
package com.beldatro.Saadlamjarredsong;

import java.util.Locale;

public class TimeFormat
{
    // Milliseconds as "m:ss", e.g. 0 -> "0:00", 83000 -> "1:23".
    public static String format(int ms)
    {
        // Truncates, so 83999 ms is still 83 s.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
