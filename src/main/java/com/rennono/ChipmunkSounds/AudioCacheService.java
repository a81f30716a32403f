/*
 * Keeps a map of cached audio files, downloads missing ones in the foreground with a progress
 * notification, and reports every change to the rest of the app as local broadcasts. Requests come
 * in through onStartCommand or the CacheManager methods. The work is handed to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their result broadcasts come back
 * to the four inner receivers. Those receivers update currentMap, the pendingDownloads set and the
 * activeDownloads counter. When the counter reaches zero, the map is saved if lastChangeTime is
 * newer than lastSavedTime, and the notification is removed. A static name-to-map registry lets
 * maps be found by file name, and startSaver registers a map there before starting the saver.
 */
package com.rennono.ChipmunkSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a map file other than currentFilename. KEY carries the source URI and PATH the
     * local file, as set there. Any outcome for a URI still in pendingDownloads ends one active
     * download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // SAVED means the other map file now records the download, so a DOWNLOADED broadcast
            // is sent whether or not the URI is still tracked here.
            if ("com.example.ChipmunkSounds.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.ChipmunkSounds.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.example.ChipmunkSounds.extra.PATH");

                    // AUTOPLAY and AUTOPLAY_INTENT arrive here because FileDownloaderReceiver
                    // copied all of the downloader's extras onto the updater intent. A cancelled
                    // PendingIntent is ignored.
                    boolean invokeAutoplay = intent.getBooleanExtra("com.example.ChipmunkSounds.extra.AUTOPLAY", false);
                    if (invokeAutoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.ChipmunkSounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try { autoplayIntent.send(); }
                            catch (PendingIntent.CanceledException ignored) { }
                        }
                    }

                    // If FileDownloaderReceiver already handled this URI because currentMap also
                    // held it, it removed the URI from pendingDownloads. This check then skips a
                    // second decrement of activeDownloads for the same download.
                    if (isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            // Dropping the empty set to null makes isDownloading return false
                            // until trackDownload creates a new set.
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }


                        broadcastDownloaded(key, path);

                        // Stop the foreground service if there are no more ongoing downloads.
                        activeDownloads--;
                        // Example: with two downloads counted, the first end leaves 1 and the
                        // service stays in the foreground. The second leaves 0, which triggers a
                        // save and removes the notification. Clamping to 0 keeps an end event with
                        // no matching start from driving the count negative.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Since we're done downloading a file, we should save the cache.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.ChipmunkSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancel or error from the updater only releases the tracked download. No
                // broadcast is sent for it, unlike SAVED.
                String key = intent.getStringExtra("com.example.ChipmunkSounds.extra.KEY");
                if ((key != null) && (key.length() > 0) && isDownloading(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Stop the foreground service if there are no more ongoing downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        // Since we're done downloading a file, we should save the cache.
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.ChipmunkSounds.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.ChipmunkSounds.extra.KEY");
                if ((key != null) && (key.length() > 0) && isDownloading(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Stop the foreground service if there are no more ongoing downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        // Since we're done downloading a file, we should save the cache.
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event counts for this service when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when currentMap already holds the URI as an
     * item. Otherwise it is ignored, except DOWNLOADED, which also hands the result to
     * AudioCacheUpdater for the map file named in the event.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The cache file name the download was started for tells whether it belongs to the current map.
            String cacheFilename = intent.getStringExtra("com.example.ChipmunkSounds.extra.AUDIO_CACHE_FILENAME");
            // A null name, or one different from currentFilename, means the download was stamped
            // with another map file, for example one that was current before switchToFile changed
            // currentFilename.
            boolean isCurrentMap = (cacheFilename != null) && cacheFilename.equals(currentFilename);

            if ("com.example.ChipmunkSounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.ChipmunkSounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Marks the item DOWNLOADING and tracks the URI. pendingDownloads is a set, so
                    // a repeated DOWNLOADING event for the same URI adds nothing.
                    if (isCurrentMap || currentMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.example.ChipmunkSounds.extra.TO_PATH");

                        currentMap.setItemStatus(fromUri, CacheItem.State.DOWNLOADING);
                        trackDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // Each action is tested in its own if. An intent carries one action, so at most one of
            // these branches runs.
            if ("com.example.ChipmunkSounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.ChipmunkSounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentMap || currentMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.example.ChipmunkSounds.extra.TO_PATH");

                        // The item is kept as retained and marked DOWNLOADED in currentMap before
                        // anyone is told that the download completed.
                        currentMap.setItemRetained(fromUri, true);
                        currentMap.setItemStatus(fromUri, CacheItem.State.DOWNLOADED);

                        boolean invokeAutoplay = intent.getBooleanExtra("com.example.ChipmunkSounds.extra.AUTOPLAY", false);
                        if (invokeAutoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.ChipmunkSounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try { autoplayIntent.send(); }
                                catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                        // Only downloads of the current map or tracked ones count as active downloads.
                        boolean endsActiveDownload = isCurrentMap || isDownloading(fromUri);

                        // endsActiveDownload was computed before the URI leaves pendingDownloads,
                        // because isDownloading returns false once the URI is removed.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Now it's a good time to notify interested parties that the download has completed.
                        broadcastDownloaded(fromUri, toPath);

                        // Downloads stamped with currentFilename end an active download even when
                        // no DOWNLOADING event tracked them.
                        if (endsActiveDownload)
                        {
                            // Stop the foreground service if there are no more ongoing downloads.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Since we're done downloading a file, we should save the cache.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not currentMap held the URI, because the map file named in
                    // the event also needs the result. That file is updated through
                    // AudioCacheUpdater rather than loaded here.
                    if (!isCurrentMap)
                    {
                        String toPath = intent.getStringExtra("com.example.ChipmunkSounds.extra.TO_PATH");

                        // Start an AudioCacheUpdater to update the non-current map,
                        // forwarding all the extras of the broadcast intent.

                        if ((cacheFilename != null) && (!cacheFilename.isEmpty()) &&
                            (fromUri != null) && (!fromUri.isEmpty()) &&
                            (toPath != null) && (!toPath.isEmpty()))
                        {
                            Intent i = new Intent("com.example.ChipmunkSounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copying all extras first carries AUTOPLAY and AUTOPLAY_INTENT along.
                            // The three puts after it then set the fields that
                            // AudioCacheUpdaterReceiver reads back as KEY and PATH.
                            i.putExtras(intent.getExtras());

                            i.putExtra("com.example.ChipmunkSounds.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            i.putExtra("com.example.ChipmunkSounds.extra.KEY", fromUri);
                            i.putExtra("com.example.ChipmunkSounds.extra.PATH", toPath);

                            // ContextCompat calls startForegroundService on API 26+ and
                            // startService below that. On 26+ the updater must then call
                            // startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // Progress only refreshes the notification. Item status, pendingDownloads and
            // activeDownloads stay unchanged.
            if ("com.example.ChipmunkSounds.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.ChipmunkSounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentMap || currentMap.hasItem(fromUri))
                    {
                        // Missing byte counts default to 0. Both are narrowed to int for
                        // setProgress, with totalBytes as the maximum. For example, 5000 of 20000
                        // bytes shows a bar a quarter full.
                        long progressBytes = intent.getLongExtra("com.example.ChipmunkSounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.ChipmunkSounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.ChipmunkSounds.extra.TO_PATH");

                        //noinspection ConstantConditions
                        Notification n = getNotificationBuilder()
                                .setContentText(AudioCacheService.fileNameOf(toPath))
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Reusing the id passed to startForeground replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            if ("com.example.ChipmunkSounds.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.ChipmunkSounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentMap || currentMap.hasItem(fromUri))
                    {
                        // The item stays in CANCELLED state. Unlike DOWNLOADED, pendingDownloads
                        // is only touched when the event ends an active download.
                        currentMap.setItemStatus(fromUri, CacheItem.State.CANCELLED);

                        // Only downloads of the current map or tracked ones count as active downloads.
                        boolean endsActiveDownload = isCurrentMap || isDownloading(fromUri);

                        if (endsActiveDownload)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            // Stop the foreground service if there are no more ongoing downloads.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Since we're done downloading a file, we should save the cache.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.example.ChipmunkSounds.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.ChipmunkSounds.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentMap || currentMap.hasItem(fromUri))
                    {
                        // The ERROR status is set on the item before the error is broadcast, so a
                        // receiver that reads the item back finds it in ERROR state.
                        currentMap.setItemStatus(fromUri, CacheItem.State.ERROR);

                        String message = intent.getStringExtra("com.example.ChipmunkSounds.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0))
                        {
                            // A non-empty downloader message is forwarded with the URI. Otherwise
                            // the generic error broadcast is sent.
                            broadcastErrorMessage(fromUri, message);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Only downloads of the current map or tracked ones count as active downloads.
                        boolean endsActiveDownload = isCurrentMap || isDownloading(fromUri);

                        if (endsActiveDownload)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            // Stop the foreground service if there are no more ongoing downloads.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Since we're done downloading a file, we should save the cache.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the save started by startSaver. Events for a name other than savingFile are ignored, so
     * a late result cannot clear the marker of another save. Each accepted outcome clears
     * savingFile, which allows the next save, and starts a queued load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.ChipmunkSounds.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Only a successful save moves lastSavedTime. After a cancel or error,
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFile = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        // startLoader clears queuedFilename itself when it starts that name. The
                        // assignment after the call also clears it when startLoader returns
                        // without starting, for example because that name is already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.ChipmunkSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.ChipmunkSounds.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results from AudioCacheLoader. A MERGE_AND_DELETE load folds another map file into the
     * current map and then removes that file. A plain load switches the service to the loaded map
     * only when it is for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A plain LOADED for a name that is neither currentFilename nor loadingFile is dropped
            // without any broadcast.
            if ("com.example.ChipmunkSounds.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.ChipmunkSounds.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete)
                    {
                        // success stays false when the loaded file is currentFilename itself or no
                        // map is registered under its name, and nothing is broadcast then.
                        boolean success = false;

                        if (!filename.equals(currentFilename))
                        {
                            // The loaded map is looked up in the static registry by its file name.
                            // Attaching both listeners routes its deletions and status changes to
                            // this service's broadcasts.
                            AudioCacheMap map = getMap(filename);
                            if (map != null)
                            {
                                map.deleteListener = mapListener;
                                map.statusListener = mapStatusListener;

                                // The old current map is merged into the loaded one, not the other
                                // way round. The loaded map then becomes currentMap, so it holds
                                // the combined contents.
                                if (map != currentMap && currentMap != null)
                                {
                                    map.mergeFrom(currentMap);
                                }

                                currentMap = map;
                                // currentFilename is left unchanged; only the map object
                                // registered under it is replaced.
                                registerMap(currentFilename, currentMap);

                                // Since we're done with the loaded file, we can delete the cache file.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                // FileDeleteTask receives a callback that does nothing, so a
                                // failed deletion produces no broadcast.
                                if (f.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                            // The result of the deletion is ignored.
                                        }
                                    }).execute(path);
                                }

                                // Flag in a shared preference that this map was not found, so we will not try to load it next time it is used.

                                markNotFound(AudioCacheService.this, filename);

                                // Removing the merged file's own registry entry leaves the map
                                // reachable only under currentFilename.
                                if (cachesByName != null)
                                {
                                    cachesByName.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if (success)
                        {
                            // Setting lastChangeTime makes hasChangedSinceSave true, so the next
                            // saveIfChanged writes the merged map under currentFilename.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        if (filename.equals(currentFilename))
                        {
                            // With remember true, switchToFile merges the state gathered in the
                            // previous currentMap into the loaded map. When no map is registered
                            // it calls startLoader for this name, which is skipped while
                            // loadingFile still holds this name, because loadingFile is cleared
                            // only after this call.
                            switchToFile(filename, true);

                            if (filename.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                        else if (filename.equals(loadingFile))
                        {
                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.example.ChipmunkSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.example.ChipmunkSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.ChipmunkSounds.extra.MERGE_AND_DELETE",false);

                // For a merge, the missing file is flagged in preferences so wasNotFound reports
                // it later. For a plain load, only the load in progress is reported as an error.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.example.ChipmunkSounds.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.ChipmunkSounds.extra.MERGE_AND_DELETE",false);

                // Merge errors are not broadcast; only the failure of the plain load in progress
                // is.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Static, so it outlives any one service instance. It is created by the first registerMap, and
     * while it is null getMap finds nothing. ConcurrentHashMap rejects null keys and values, which
     * registerMap never passes.
     */
    private static Map<String,AudioCacheMap> cachesByName;

    /**
     * A null map removes the name's entry instead of storing it. A null or empty name does
     * nothing, not even create the registry.
     */
    public static void registerMap(String name, AudioCacheMap map)
    {
        if ((name != null) && (name.length() > 0))
        {
            if (cachesByName == null)
            {
                cachesByName = new ConcurrentHashMap<>();
            }

            if (map != null)
            {
                cachesByName.put(name, map);
            }
            else
            {
                cachesByName.remove(name);
            }
        }
    }

    /**
     * Fixed capacity given to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity()
    {
        return 1024;
    }

    /**
     * Reads the flag that markNotFound writes under the key "notfound_" plus the name, in the
     * private preferences file "AudioCacheService". For example, name "songs.cache" is read from
     * key "notfound_songs.cache". An empty name or a missing key gives false. name must not be
     * null, since its length is read first.
     */
    static boolean wasNotFound(Context context, String name)
    {
        boolean notFound = false;

        if (name.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                notFound = preferences.getBoolean("notfound_" + name, false);
            }
        }

        return notFound;
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so a
     * wasNotFound call right after already sees the flag.
     */
    private static void markNotFound(Context context, String name)
    {
        if ((name != null) && (name.length() > 0))
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getMap(String name)
    {
        AudioCacheMap ret = null;

        if (name != null && name.length() > 0)
        {
            if (cachesByName != null)
            {
                ret = cachesByName.get(name);
            }
        }

        return ret;
    }

    /**
     * Name of the map file that currentMap belongs to. It stays empty until switchToFile sets it,
     * and each download request is stamped with it so results can be matched back.
     */
    String currentFilename = "";
    /**
     * Name of the save in progress, or empty when none; it is null only before onCreate. While it
     * is set, startSaver refuses a second save of the same name.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty. Loader results for other names are mostly ignored,
     * and startLoader refuses to start the same name twice.
     */
    private String loadingFile;
    /**
     * Load waiting for the current save to end. The saver receiver starts it after any save
     * outcome and then clears it.
     */
    private String queuedFilename = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * Wall-clock times compared by hasChangedSinceSave. Both start at 0, so nothing counts as
     * changed until a status change or a merge stamps lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * while already in the foreground only updates the notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes currentMap under currentFilename only when something changed after the last
     * successful save. startSaver also ignores the call when the name is empty or a save of that
     * name is running.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true. A save completing at 6000
     * ms then gives false until the next change.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * loadingFile is set before AudioCacheLoader starts, so a second request for the same name is
     * ignored until a loader result clears it. A null or empty name does nothing.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);

            i.putExtra("com.example.ChipmunkSounds.extra.FILENAME", filename);

            loadingFile = filename;

            startService(i);

            if (filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    /**
     * The map is registered under the file name before the saver starts, so getMap for that name
     * returns this map. A null map, an empty name or a save already running for that name starts
     * nothing.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (map != null && !filename.equals(savingFile))
            {
                Intent i = new Intent(this, AudioCacheSaver.class);

                AudioCacheService.registerMap(filename, map);

                i.putExtra("com.example.ChipmunkSounds.extra.FILENAME", filename);

                savingFile = filename;

                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * Turns a map's file-deletion results into DELETED broadcasts, or into ERROR broadcasts
     * carrying a localized message that names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Optional second listener, told of each status change after the broadcast when it is
     * non-null.
     */
    private StatusListener statusListener;
    /**
     * Attached to whichever map is current. Each status change stamps lastChangeTime, so the next
     * saveIfChanged writes the map, and is broadcast as STATUS_CHANGE with the state's enum name
     * and the item key.
     */
    private StatusListener mapStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.State state)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();

            i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            i.putExtra("com.example.ChipmunkSounds.extra.STATUS", state.name());
            i.putExtra("com.example.ChipmunkSounds.extra.FILE", key);

            localBroadcastManager.sendBroadcast(i);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key,state);
            }
        }
    };

    /**
     * Field initializers run in declaration order, so mapListener, declared above, is already set
     * when this map is built. mapStatusListener is attached in onCreate.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager must exist before any receiver is registered or any broadcast is
        // sent, so it is obtained first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the one getNotificationBuilder passes.
        // NotificationCompat ignores the channel id below API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // Low importance, secret lock-screen visibility, and no badge, lights or vibration
            // keep the download progress quiet and off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance, so the service starts with a map of
        // its own that can take status changes.
        if (currentMap==null || currentMap==AudioCacheMap.EMPTY)
        {
            currentMap = new AudioCacheMap(getCacheCapacity(),mapListener);
        }

        currentMap.statusListener = mapStatusListener;

        // Each receiver is registered at most once, guarded by its field. onDestroy unregisters
        // each one and sets its field back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.ChipmunkSounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.ChipmunkSounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.ChipmunkSounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.ChipmunkSounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.ChipmunkSounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.ChipmunkSounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.ChipmunkSounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.ChipmunkSounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // savingFile and loadingFile are reset together with their receivers, so a name left
            // from an earlier instance cannot block a new save or load.
            savingFile = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.ChipmunkSounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.ChipmunkSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.ChipmunkSounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.ChipmunkSounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.ChipmunkSounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.ChipmunkSounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.ChipmunkSounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late result touches the map while it is being
        // released.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save runs before currentMap is set to null, because startSaver starts nothing with a
        // null map.
        saveIfChanged();

        if (currentMap != null)
        {
            // Detaching the listeners keeps a map still held in cachesByName from calling back
            // into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action, and an unknown action does nothing. START_NOT_STICKY
        // tells the system not to restart the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals("com.example.ChipmunkSounds.AudioCache.action.START"))
        {
            // Nothing to do: starting the service is enough.
        }
        else if (action.equals("com.example.ChipmunkSounds.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
            // A missing or empty FILENAME means the current map file.
            if ((filename == null) || (filename.length() == 0))
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED false the save always runs; with true it runs only when
            // hasChangedSinceSave says so.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.example.ChipmunkSounds.extra.ONLY_IF_CHANGED", false);

            if (!saveOnlyIfChanged || hasChangedSinceSave())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.ChipmunkSounds.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.ChipmunkSounds.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
            {
                filename = currentFilename;
            }

            startLoader(filename);
        }
        else if (action.equals("com.example.ChipmunkSounds.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.example.ChipmunkSounds.AudioCache.action.DOWNLOAD"))
        {
            String song = intent.getStringExtra("com.example.ChipmunkSounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.ChipmunkSounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.ChipmunkSounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.ChipmunkSounds.extra.AUTOPLAY_INTENT");

            // OVERWRITE is passed as forceDownload, which only skips the already-cached shortcut
            // in requestDownload.
            requestDownload(song, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.ChipmunkSounds.AudioCache.action.DELETE"))
        {
            String song = intent.getStringExtra("com.example.ChipmunkSounds.extra.FROM_URI");

            deleteCachedFile(song);
        }

        return START_NOT_STICKY;
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Downloads that put the service in the foreground and have not yet ended. The receivers
     * decrement it and clamp it to 0.
     */
    private int activeDownloads;

    /* Returns a fresh new notification builder for the Audio Cache if there isn't one, otherwise returns the previously obtained AudioCache notification builder. */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // One builder is reused for all downloads, so text and progress set for one download stay
        // on it until overwritten. requestDownload clears the text before each new download.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns the part after the last separator. "/data/a/song.mp3" gives "song.mp3", "song.mp3"
     * is returned as is, and null gives "".
     */
    static String fileNameOf(String filePath)
    {
        String ret = "";

        if (filePath != null)
        {
            ret = filePath;

            // A backslash is looked for only when there is no slash, so "a/b\\c" gives "b\\c".
            int i = ret.lastIndexOf('/');
            if (i < 0) { i = ret.lastIndexOf('\\'); }
            if (i >= 0) { ret = ret.substring(i + 1); }
        }

        return ret;
    }

    /**
     * URIs with a download under way, or null when none. Every path that removes a URI sets it
     * back to null once it is empty, so null and empty both mean nothing is tracked.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing.
     */
    private void trackDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when no set exists.
     */
    final boolean isDownloading(String fromUri)
    {
        boolean ret = false;

        if ((pendingDownloads != null) && (fromUri != null))
        {
            ret = pendingDownloads.contains(fromUri);
        }

        return ret;
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it inside this process, and
     * the DEFAULT category matches filters that add it.
     */
    final void broadcastDownloaded(String fromUri,String toPath)
    {
        Intent i = new Intent();

        i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.ChipmunkSounds.extra.FROM_URI", fromUri);
        i.putExtra("com.example.ChipmunkSounds.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastDownloading(String fromUri,String toPath)
    {
        Intent i = new Intent();

        i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.ChipmunkSounds.extra.FROM_URI", fromUri);
        i.putExtra("com.example.ChipmunkSounds.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(i);
    }

    void broadcastSaved(String filename)
    {
        Intent i = new Intent();

        i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.ChipmunkSounds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename)
    {
        Intent i = new Intent();

        i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.ChipmunkSounds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename)
    {
        Intent i = new Intent();

        i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.ChipmunkSounds.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, which
     * names the URI and carries a message.
     */
    final void broadcastError()
    {
        Intent i = new Intent();

        i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.ChipmunkSounds.extra.FILE", "");

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent i = new Intent();

        i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.ChipmunkSounds.extra.ERROR_MESSAGE", message);
        i.putExtra("com.example.ChipmunkSounds.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file still exists.
     */
    private void broadcastAlreadyCached(String fromUri,String toPath)
    {
        Intent i = new Intent();

        i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.ChipmunkSounds.extra.FROM_URI", fromUri);
        i.putExtra("com.example.ChipmunkSounds.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent i = new Intent();

        i.setAction("com.example.ChipmunkSounds.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.example.ChipmunkSounds.extra.FROM_URI", fromUri);
        i.putExtra("com.example.ChipmunkSounds.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Makes filename current. A registered map is adopted, and with remember true the old
     * currentMap is merged into it when they differ; with remember false the old state is dropped.
     * Without one, a fresh map is registered at once and filled by a load. currentFilename is set
     * last, once currentMap is in place.
     */
    final void switchToFile(String filename,boolean remember)
    {
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null)
        {
            currentMap = new AudioCacheMap(getCacheCapacity(),mapListener);

            currentMap.statusListener = mapStatusListener;

            // Register the current map in the caches list, the sooner the better.
            registerMap(filename, currentMap);

            // Load the persistent data for the current service filename.
            startLoader(filename);
        }
        else
        {
            // Only a registered map needs deleteListener here; a fresh map already got mapListener
            // from its constructor.
            newMap.deleteListener = mapListener;

            newMap.statusListener = mapStatusListener;

            // If the current map has a state, and we don't want to just discard it, merge it into the new map.
            if (remember)
            {
                if ((currentMap != null) && (newMap != currentMap))
                {
                    newMap.mergeFrom(currentMap);
                }
            }

            currentMap = newMap;
        }

        currentFilename = filename;
    }

    // CacheManager interface implementations and helpers follow.

    @Override
    public final boolean download(String fromUri)
    {
        // Plain request: the cached copy is used when present, and there is no autoplay.
        return requestDownload(fromUri,false,false,null);
    }

    @Override
    public final boolean requestDownload(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean ret;

        // Checked first, so a repeat request for a tracked URI returns true without touching the
        // counter, even with forceDownload.
        if (isDownloading(fromUri))
        {
            // A download for the same file in the same queue is already active. We're done here.
            ret = true;
        }
        else
        {
            if (currentMap != null && (fromUri != null) && (fromUri.length() > 0))
            {
                // With forceDownload, or when the file recorded for a cached item is gone from
                // disk, control falls through to a new download.
                if (!forceDownload && (currentMap.isCached(fromUri)))
                {
                    String toPath = currentMap.getCachedPath(fromUri);

                    File f = new File(toPath);

                    // Make sure the file still exists, otherwise the marked item can only be downloaded again.
                    if (f.exists())
                    {
                        currentMap.setItemStatus(fromUri, CacheItem.State.READY);

                        // Notify interested parties that the file is already in the cache.
                        broadcastAlreadyCached(fromUri, toPath);

                        // No need to download again, we're done here.
                        return true;
                    }
                }

                // When DownloadPolicy refuses, nothing is changed, nothing is counted, and false
                // is returned.
                if (DownloadPolicy.isAllowed())
                {
                    Notification n = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // The service goes foreground and counts the download only when a download
                    // starts, since only a downloader's end event balances the count.
                    startForegroundNotification(n);

                    // The item moves from QUEUED to DOWNLOADING only when the downloader's
                    // DOWNLOADING event arrives.
                    currentMap.setItemStatus(fromUri, CacheItem.State.QUEUED);

                    // Prepare the cache directory to receive downloaded content.
                    File dir = new File(currentMap.getCacheDirectory());

                    // Make sure the directory exists.
                    dir.mkdirs();

                    // The path is stored in the map before the downloader starts, so TO_PATH is
                    // read back from the map and matches what getCachedPath reports.
                    String toPath = currentMap.makeFilePath(fromUri);
                    currentMap.setCachedPath(fromUri, toPath);

                    // Start saving the file in the cache.
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.example.ChipmunkSounds.extra.FROM_URI", fromUri);
                    i.putExtra("com.example.ChipmunkSounds.extra.TO_PATH", currentMap.getCachedPath(fromUri));
                    i.putExtra("com.example.ChipmunkSounds.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.example.ChipmunkSounds.extra.AUTOPLAY", autoplay);
                    // Stamping currentFilename lets FileDownloaderReceiver tell whether a result
                    // still belongs to the current map file.
                    i.putExtra("com.example.ChipmunkSounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    i.putExtra("com.example.ChipmunkSounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        i.putExtra("com.example.ChipmunkSounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite; forceDownload only skips the
                    // cached-file shortcut above.
                    i.putExtra("com.example.ChipmunkSounds.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.example.ChipmunkSounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(i);

                    // Tracking right after the start makes a second request for this URI return
                    // early at isDownloading.
                    trackDownload(fromUri);

                    ret = true;
                }
                else
                {
                    // Downloads are not allowed right now.
                    ret = false;
                }
            }
            else
            {
                // No map or no URI to download.
                ret = false;
            }
        }

        return ret;
    }

    @Override
    public final boolean deleteCachedFile(final String filename)
    {
        // true means a cached item was found and its deletion started or its state was reset. A
        // later failure of the asynchronous delete is reported only by broadcast.
        boolean ret = false;

        // Deletion needs the same DownloadPolicy approval as downloads, and returns false without
        // it.
        if ((currentMap != null) && (filename != null) && (filename.length() > 0) && (DownloadPolicy.isAllowed()))
        {
            // Only cached items have contents to delete.
            if (currentMap.isCached(filename))
            {
                ret = true;

                // Get rid of the cached contents, then reset the Mapped state to CacheItem.State.READY.
                final String path = currentMap.getCachedPath(filename);
                if ((path != null) && (path.length() > 0))
                {
                    File f = new File(path);
                    if (f.exists())
                    {
                        // The map is captured so the callback updates the map that was current
                        // when the deletion started, even if switchToFile replaces currentMap in
                        // the meantime.
                        final AudioCacheMap map = currentMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success)
                                {
                                    map.setItemRetained(filename, false);
                                    map.setItemStatus(filename, CacheItem.State.READY);

                                    broadcastDeleted(filename,path);
                                }
                                else
                                {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else
                    {
                        // A cached item whose file is already gone is reset at once, without a
                        // DELETED broadcast.
                        currentMap.setItemRetained(filename, false);
                        currentMap.setItemStatus(filename, CacheItem.State.READY);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Saves currentMap under any given name, and startSaver registers the map under that name too.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, currentMap);
    }

    @Override
    public final CacheItem getItem(String filename)
    {
        // These CacheManager methods forward to currentMap. After onDestroy sets it to null they
        // return empty values or do nothing.
        return currentMap != null ? currentMap.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final void setItemValue(String key, int value)
    {
        if (currentMap != null)
        {
            currentMap.setItemValue(key,value);
        }
    }

    @Override
    public final void updateItem(String key, int value, CacheItem.State state)
    {
        if (currentMap != null)
        {
            currentMap.updateItem(key,value,state);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.State value)
    {
        if (currentMap != null)
        {
            currentMap.setItemStatus(key,value);
        }
    }

    @Override
    public final boolean hasItem(String key)
    {
        return currentMap != null && currentMap.hasItem(key);
    }

    @Override
    public final boolean isCached(String key)
    {
        return currentMap != null && currentMap.isCached(key);
    }

    @Override
    public final String getCachedPath(String key)
    {
        return currentMap != null ? currentMap.getCachedPath(key) : "";
    }

    @Override
    public final String getFileName(String key)
    {
        return currentMap != null ? currentMap.getFileName(key) : "";
    }

    @Override
    public final void setItemRetained(String key, boolean value)
    {
        if (currentMap != null)
        {
            currentMap.setItemRetained(key,value);
        }
    }

    @Override
    public final String getCacheDirectory()
    {
        return currentMap != null ? currentMap.getCacheDirectory() : "";
    }
}
