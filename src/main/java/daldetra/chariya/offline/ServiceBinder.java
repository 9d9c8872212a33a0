/*
 * Wraps a service so a client bound in the same process can call it directly.
 */
package daldetra.chariya.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: a bound client takes the service itself from {@link #serviceRef}.
 * The reference is weak, so a client that keeps the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // get() returns null once the service has been garbage collected, so callers must check
        // it.
        serviceRef = new WeakReference<>(service);
    }
}
