package com.rennono.ChipmunkSounds;

/**
 * One cached URI: where its file is, how far it got, whether it is kept and a value for the caller.
 */
class CacheItem
{
    enum State
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    State state = State.READY;
    boolean retained;
    int value;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
