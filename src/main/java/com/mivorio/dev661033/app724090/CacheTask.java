/*
 * Defines a cancellable cache load or save: one side calls cancel, and the worker polls
 * isCancelled.
 */
package com.mivorio.dev661033.app724090;

/** A cache file load or save that another thread may cancel. */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
