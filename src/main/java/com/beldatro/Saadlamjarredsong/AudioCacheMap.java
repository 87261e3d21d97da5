package com.beldatro.Saadlamjarredsong;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache entries by key (the track uri). Shared by the main thread, the screens' sync task and the
 * helper services, so every method that touches the entries is synchronized. In its file each
 * entry is one line: key, state, pinned, position and file name, separated by tabs.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String key, String fullPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem>  items = new HashMap<>();
    CacheLinkHolder.CacheStatusListener   statusListener;
    DeleteCallback                        deletionListener;

    public AudioCacheMap(DeleteCallback deletionListener)
    {
        this.deletionListener = deletionListener;
    }

    /**
     * Adds an entry on first use; callers hold the lock, except read, whose map no other thread
     * sees yet
     */
    private CacheItem entry(final String key)
    {
        CacheItem item = items.get(key);

        if ( item == null )
            items.put(key, item = new CacheItem());

        return item;
    }

    public synchronized void setState(final String key, CacheItem.CacheState state)
    {
        CacheItem item = entry(key);

        // Only a real change is reported
        if ( item.state != state )
        {
            item.state = state;

            if ( statusListener != null )
                statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(final String key, int position)
    {
        entry(key).position = position;
    }

    public synchronized void setDownloaded(final String key, boolean pinned)
    {
        entry(key).pinned = pinned;
    }

    public synchronized void setFileName(final String key, final String fileName)
    {
        entry(key).fileName = fileName;
    }

    // A file name from the last path element of the uri that no file in the directory has yet
    public String makeFileName(final String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        name = ( name == null ) ? "audio" : name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // A leading dot, as in ".mp3", counts as part of the name, not as an extension
        String base = ( dot > 0 ) ? name.substring(0, dot) : name;
        String extension = ( dot > 0 ) ? name.substring(dot) : "";

        for ( int i = 1; new File(getDirectory(), name).exists(); i++ )
            name = base + "_" + i + extension;

        return name;
    }

    public String getDirectory()
    {
        return NetworkUtils.context.getFilesDir().getAbsolutePath() + "/audio/";
    }

    // "" while the key has no file name
    public synchronized String getFullPath(final String key)
    {
        String fileName = getItem(key).fileName;
        return ( fileName.length() > 0 ) ? getDirectory() + fileName : "";
    }

    public synchronized boolean hasItem(final String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key)
    {
        return getItem(key).pinned;
    }

    public synchronized CacheItem getItem(final String key)
    {
        CacheItem item = items.get(key);
        // Callers get a copy, so changing it never reaches the map; an unknown key gives
        // CacheItem.empty() and adds nothing
        return ( item != null ) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(final String key)
    {
        return getItem(key).state;
    }

    // The entries of the other map replace those of this one
    public void merge(final AudioCacheMap other)
    {
        // The other map is copied under its lock, then put in under this one, so the two locks are
        // never held together, even when two maps merge into each other
        Map<String, CacheItem> copies = new HashMap<>();

        synchronized ( other )
        {
            for ( Map.Entry<String, CacheItem> e : other.items.entrySet() )
                copies.put(e.getKey(), e.getValue().copy());
        }

        synchronized ( this )
        {
            items.putAll(copies);
        }
    }

    // Reads a map from an app-private file; FileNotFoundException when there is none
    static AudioCacheMap read(Context context, final String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);

        try ( BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) )
        {
            for ( String line; ( line = reader.readLine() ) != null; )
            {
                // -1 keeps trailing empty fields, so "key\tSTATE\tfalse\t0\t" with no file name
                // still splits into five
                String[] fields = line.split("\t", -1);
                // Later lines with the same key overwrite earlier ones
                CacheItem item = map.entry(fields[0]);
                // Fewer than five fields, an unknown state name or a non-numeric position throws,
                // and then no map is returned at all
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                // Anything but "true" (any case) reads as false
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.position = Integer.parseInt(fields[3]);
                item.fileName = fields[4];
            }
        }

        return map;
    }

    // Writes a snapshot of the map; one writer at a time, as several services write these files
    static synchronized void write(Context context, final String filename, final AudioCacheMap map) throws IOException
    {
        StringBuilder text = new StringBuilder();

        // The text is built under the map's lock and written after it is released, so the map is
        // not held during file I/O
        synchronized ( map )
        {
            for ( Map.Entry<String, CacheItem> e : map.items.entrySet() )
            {
                CacheItem item = e.getValue();
                // Keys and file names must hold no tab or line break, or the line no longer reads
                // back as five fields
                text.append(e.getKey()).append('\t').append(item.state.name()).append('\t').append(item.pinned)
                    .append('\t').append(item.position).append('\t').append(item.fileName).append('\n');
            }
        }

        // MODE_PRIVATE replaces the whole file with this snapshot
        try ( OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE) )
        {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
