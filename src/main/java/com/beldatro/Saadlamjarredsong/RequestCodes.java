package com.beldatro.Saadlamjarredsong;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    // Unique, increasing PendingIntent request codes; safe from any thread.
    public static int nextRequestCode()
    {
        // The first code is 1; the counter restarts on each process start, so codes are unique
        // only within one process.
        return lastCode.incrementAndGet();
    }
}
