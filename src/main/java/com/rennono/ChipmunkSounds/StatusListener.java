/*
 * Receives the new CacheItem.State of the cache entry under a key.
 */
package com.rennono.ChipmunkSounds;

interface StatusListener
{
    void onStatusChanged(String key, CacheItem.State state);
}
