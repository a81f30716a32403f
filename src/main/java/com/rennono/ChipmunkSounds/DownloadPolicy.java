package com.rennono.ChipmunkSounds;

/**
 * Whether the cache may download or delete files now.
 */
class DownloadPolicy
{
    static volatile boolean allowed = true;

    static boolean isAllowed()
    {
        return allowed;
    }
}
