/*
 * Holds its service only weakly. Once the service is collected, serviceRef.get() returns null, so
 * every caller must check for null.
 */
package com.ixsanor.tahaajmal;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients in this process read the service through
 * serviceRef; the weak reference keeps a leaked connection from holding a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
