package com.beldatro.Saadlamjarredsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to bound clients; it holds the service weakly so a client cannot leak it.
public class ServiceBinder<T> extends Binder
{
    /**
     * get() returns null once the service is collected; clients check before use.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service)
    {
        reference = new WeakReference<>(service);
    }
}
