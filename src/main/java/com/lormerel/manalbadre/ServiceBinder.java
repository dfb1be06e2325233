package com.lormerel.manalbadre;

import android.os.Binder;

/**
 * Binder returned by a service's onBind, giving a bound caller in the same process the service itself.
 * @param <T> The type of the service.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * @param service The service that this binder gives to bound callers.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * @return The service that this binder was made with.
     */
    public T getService() {
        return service;
    }
}
