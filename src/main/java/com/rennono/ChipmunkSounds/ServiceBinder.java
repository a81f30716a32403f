package com.rennono.ChipmunkSounds;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
class ServiceBinder<T> extends Binder
{
    private final T service;

    ServiceBinder(T service)
    {
        this.service = service;
    }

    T getService()
    {
        return service;
    }
}
