/*
 * Declares the listener through which a cache owner reports an entry's key together with its new
 * CacheState.
 */
package com.mivorio.dev661033.app724090;

/** What a cache owner offers: it tells its listener of every change of an entry's state. */
public interface CacheSession {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
