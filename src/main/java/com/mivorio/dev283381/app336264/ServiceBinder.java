/*
 * Lets a client in the same process reach the bound service object directly; the client casts the
 * returned Service to the concrete class it expects.
 */
package com.mivorio.dev283381.app336264;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service itself to the client, which casts it to the service's class.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
