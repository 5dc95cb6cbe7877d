/*
 * Binder that gives a bound client its local service through a weak reference, so the binder alone
 * does not keep the service reachable.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it gives them the service instance.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been garbage collected.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
