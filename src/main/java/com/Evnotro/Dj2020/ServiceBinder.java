/*
 * Clients read the service through serviceReference.get(), which returns null once the service
 * object has been collected; S gives each service its own type without a cast.
 */
package com.Evnotro.Dj2020;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind: it hands the bound client the
 * service itself (weakly held, so a leaked connection does not keep a destroyed service alive).
 */
class ServiceBinder<S> extends Binder {
    final WeakReference<S> serviceReference;

    ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
