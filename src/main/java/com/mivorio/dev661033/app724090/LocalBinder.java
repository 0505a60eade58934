/*
 * Binder for a local service that holds the service only weakly, so reference.get() returns null
 * once the service has been collected.
 */
package com.mivorio.dev661033.app724090;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a local service: it hands the bound client the service itself. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public LocalBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
