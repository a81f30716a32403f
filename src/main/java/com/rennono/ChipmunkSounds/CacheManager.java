/*
 * Declares download and delete requests by URI or file name, together with per-key operations
 * whose names and signatures match those of AudioCacheMap. These cover reading an item, its path
 * and its cached flag, and setting its value, state and retained flag.
 */
package com.rennono.ChipmunkSounds;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
interface CacheManager
{
    boolean download(String fromUri);

    boolean requestDownload(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String filename);

    CacheItem getItem(String filename);

    void setItemValue(String key, int value);

    void updateItem(String key, int value, CacheItem.State state);

    void setItemStatus(String key, CacheItem.State value);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    String getFileName(String key);

    void setItemRetained(String key, boolean value);

    String getCacheDirectory();
}
