/*
 * Marks one key as downloaded in a cache map file and saves it, on the worker thread of a
 * foreground IntentService. The map registered under the file name is used if there is one.
 * Otherwise the file is read, or an empty map is made when no file exists. The broadcast copies
 * every extra of the request, so receivers get back the key, path and file name.
 */
package com.rennono.ChipmunkSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in the map file AUDIO_CACHE_FILENAME, which is not the current one.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.ChipmunkSounds.extra.KEY");
        String result = "ERROR";

        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
            {
                // A map read or made here is not registered, so the change reaches only the file.
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getCacheCapacity())
                        : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            }

            map.setCachedPath(key, intent.getStringExtra("com.example.ChipmunkSounds.extra.PATH"));
            // Retaining keeps eviction from dropping the entry, and with a non-empty path isCached
            // becomes true.
            map.setItemRetained(key, true);
            // For a registered map this calls its status listener outside the lock. A map just
            // read here has none.
            map.setItemStatus(key, CacheItem.State.DOWNLOADED);
            map.write(file);
            result = "SAVED";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Intent i = new Intent("com.example.ChipmunkSounds.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
