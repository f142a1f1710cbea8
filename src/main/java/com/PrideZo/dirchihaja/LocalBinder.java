/*
 * Binder that holds one object of type T and returns it from getService.
 */
package com.PrideZo.dirchihaja;

import android.os.Binder;

public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
