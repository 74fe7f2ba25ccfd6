/*
 * Binder holding a service through a WeakReference, so the binder alone cannot keep the service
 * from being collected.
 */
package com.mivorio.dev137436.app374479;

import android.os.Binder;

import java.lang.ref.WeakReference;

public  final class AudioServiceBinder<S> extends Binder
{
    WeakReference<S> serviceReference;


    public AudioServiceBinder( S service)
    {
        this.serviceReference = new WeakReference<S>(service);
    }
}
