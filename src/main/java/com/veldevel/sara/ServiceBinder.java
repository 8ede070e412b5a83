package com.veldevel.sara;

import android.os.Binder;

/**
 * Hands a bound client the service itself, within the app's process.
 */
class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * getService returns this same object to every bound client.
     */
    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
