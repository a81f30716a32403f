/*
 * Saves a registered cache map to its file from a foreground IntentService. The map is looked up
 * by the FILENAME extra. A local broadcast ending in SAVED or ERROR reports the result with that
 * name. startForeground is a shared helper that AudioCacheUpdater also calls from its own
 * onCreate.
 */
package com.rennono.ChipmunkSounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService call this first.
     */
    static void startForeground(Service service)
    {
        // Both services that call this use notification id 1 and the "audio_cache" channel id.
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Called in onCreate, so foreground starts before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default, so both a name with no registered map and a failed write report
        // ERROR.
        String result = "ERROR";

        if (map != null)
        {
            try
            {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Intent i = new Intent("com.example.ChipmunkSounds.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.ChipmunkSounds.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
