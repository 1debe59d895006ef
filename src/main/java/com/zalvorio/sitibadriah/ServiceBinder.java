/*
 * Lets a bound client reach its local service through a weak reference.
 */
package com.zalvorio.sitibadriah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services; it holds the service weakly so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so check before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
