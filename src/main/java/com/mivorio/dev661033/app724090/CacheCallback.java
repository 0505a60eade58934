/*
 * Holds a cancel flag that one thread sets and another polls; volatile makes the write visible
 * without locking, and nothing ever clears it.
 */
package com.mivorio.dev661033.app724090;

/** The cancel flag of one cache file load or save. */
public class CacheCallback implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
