/*
 * Wraps a service object so a client in the same process can cast the IBinder it receives and call
 * the service directly.
 */
package com.pelridex.thentamilfmradio;

import android.os.Binder;

/**
 * Returned by onBind, so a client bound in the same process gets the service itself.
 */
public class LocalServiceBinder<T> extends Binder {
    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
