/*
 * Wraps one service instance, fixed at construction, so that a bound client can call it directly;
 * getService returns that same reference.
 */
package com.ixrerio.hassouneh;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
