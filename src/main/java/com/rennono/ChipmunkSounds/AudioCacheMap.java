/*
 * Keeps one CacheItem per URI key in an access-ordered LinkedHashMap, so iteration runs from least
 * to most recently used. Every path that creates an entry goes through item, which adds the entry
 * and then evicts least recently used unretained entries while the size exceeds capacity, deleting
 * their files. Public methods lock the map itself. setItemStatus calls its listener after
 * releasing the lock. read and write save the entries as a JSON array in iteration order, so a
 * read restores the recency order.
 */
package com.rennono.ChipmunkSounds;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, least recently used first. Past its capacity the map drops its least
 * recently used item that is not retained, and deletes that item's file.
 */
class AudioCacheMap
{
    /**
     * Told after an evicted entry's file was deleted, with the result of File.delete.
     */
    interface MapListener
    {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, any new unretained item is evicted as soon as it is made, though still
     * returned. For example, EMPTY.setItemValue("u", 5) leaves hasItem("u") false.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setItemStatus outside the map's lock.
     */
    public StatusListener statusListener;
    public MapListener deleteListener;

    private final int capacity;
    /**
     * The third argument true makes get and put move a key to the end. getItem and isCached count
     * as a use, while hasItem does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, MapListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gives a fresh item that is not put in the map, with path "" and state
        // READY. Writes to it are not kept.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        // Needs the item to be retained and to have a non-empty path. The state is not checked.
        return (item != null) && item.retained && (item.path.length() > 0);
    }

    String getCachedPath(String key)
    {
        return getItem(key).path;
    }

    synchronized void setCachedPath(String key, String path)
    {
        item(key).path = path;
    }

    String getFileName(String key)
    {
        return AudioCacheService.fileNameOf(getCachedPath(key));
    }

    String makeFilePath(String fromUri)
    {
        // Uri.getPath drops the scheme, host and query, so only the URI's path reaches fileNameOf.
        return getCacheDirectory() + "/" + AudioCacheService.fileNameOf(Uri.parse(fromUri).getPath());
    }

    String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "ChipmunkSounds").getPath();
    }

    void setItemStatus(String key, CacheItem.State state)
    {
        // Only the state write is locked, so the listener runs without holding the map.
        synchronized (this)
        {
            item(key).state = state;
        }

        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, state);
        }
    }

    synchronized void setItemRetained(String key, boolean retained)
    {
        item(key).retained = retained;
    }

    synchronized void setItemValue(String key, int value)
    {
        item(key).value = value;
    }

    void updateItem(String key, int value, CacheItem.State state)
    {
        setItemValue(key, value);
        setItemStatus(key, state);
    }

    /**
     * The other map's items are copied in, and win over items of the same key.
     */
    void mergeFrom(AudioCacheMap other)
    {
        // The other map is locked for the whole loop, and this map only per entry. Entries come in
        // the other map's recency order, so they become this map's most recent in that order.
        // Copying can evict entries of this map.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
            {
                synchronized (this)
                {
                    CacheItem item = item(e.getKey());
                    item.path = e.getValue().path;
                    item.state = e.getValue().state;
                    item.retained = e.getValue().retained;
                    item.value = e.getValue().value;
                }
            }
        }
    }

    /**
     * Callers must hold the lock, or own a map no other thread sees, as read does.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);

            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Eviction walks from the least recently used entry, skips retained ones and stops
            // once the size is at or under capacity. Retained entries can therefore hold the size
            // above capacity. Example: capacity 2, A retained, B not, then adding C removes B. The
            // new item is last and not retained, so it is evicted itself when every older entry is
            // retained.
            while ((items.size() > capacity) && it.hasNext())
            {
                Map.Entry<String, CacheItem> e = it.next();
                if (!e.getValue().retained)
                {
                    it.remove();

                    File f = new File(e.getValue().path);
                    // Files are deleted only when the path is non-empty and the file exists, and
                    // only then is the listener told.
                    if ((e.getValue().path.length() > 0) && f.exists())
                    {
                        boolean success = f.delete();
                        if (deleteListener != null)
                        {
                            deleteListener.onDeleted(e.getKey(), e.getValue().path, success);
                        }
                    }
                }
            }
        }
        return item;
    }

    static AudioCacheMap read(File file, int capacity) throws IOException, JSONException
    {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONArray(readText(new FileInputStream(file)));
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            // Entries go through item, so a file with more unretained entries than capacity evicts
            // earlier ones during the read and deletes their files. The listener is null here, so
            // no one is told.
            CacheItem item = map.item(o.getString("key"));
            item.path = o.getString("path");
            // An unknown state name makes valueOf throw IllegalArgumentException, which is neither
            // of the declared exceptions.
            item.state = CacheItem.State.valueOf(o.getString("state"));
            item.retained = o.getBoolean("retained");
            item.value = o.getInt("value");
        }
        return map;
    }

    synchronized void write(File file) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        // Written in recency order, which read then restores.
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("key", e.getKey()).put("path", item.path)
                    .put("state", item.state.name()).put("retained", item.retained).put("value", item.value));
        }

        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    static String readText(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        // The bytes are decoded only once all have been read, so a multi-byte character split
        // across two reads still decodes correctly.
        return out.toString("UTF-8");
    }
}
