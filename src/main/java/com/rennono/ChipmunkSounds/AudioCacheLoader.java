/*
 * Loads a cache map file from the app's files folder on the service's worker thread and registers
 * it with AudioCacheService. Each request ends in exactly one local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The broadcast echoes the file name and the
 * MERGE_AND_DELETE flag.
 */
package com.rennono.ChipmunkSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the map file FILENAME and registers it with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set in onDestroy and checked once after the read, so a map read while the service is being
     * destroyed is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";

        // The not-found mark is checked first. If it is set, the file is not looked at.
        if (AudioCacheService.wasNotFound(this, filename) || !file.exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                // Reading goes through AudioCacheMap.item, so the service's capacity applies, and
                // files of entries evicted during the read are deleted.
                AudioCacheMap map = AudioCacheMap.read(file, AudioCacheService.getCacheCapacity());
                if (cancelled)
                {
                    result = "CANCELLED";
                }
                else
                {
                    AudioCacheService.registerMap(filename, map);
                }
            }
            catch (Exception e)
            {
                // Any exception gives ERROR. This includes a bad JSON text or an unknown state
                // name, and nothing is registered.
                result = "ERROR";
            }
        }

        Intent i = new Intent("com.example.ChipmunkSounds.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.ChipmunkSounds.extra.FILENAME", filename);
        // Passed through for the receiver, defaulting to false when the request omits it.
        i.putExtra("com.example.ChipmunkSounds.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.ChipmunkSounds.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
