package com.pelvivio.lgulestioffln;

import android.os.Binder;

/**
 * Binder returned by a service's onBind, handing the service itself to a bound client.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The binder holds the service for as long as the binder is referenced.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
