package com.beldatro.Saadlamjarredsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME), when
 * that is not the current file of AudioCacheService. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * startForeground runs here, right at the start, since onHandleIntent waits behind earlier
     * requests; the id differs from the saver's so their notifications don't replace each other
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start came from startForegroundService
        startForeground(4055002, new Notification.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.Saadlamjarredsong.extra.KEY");
        final String path = intent.getStringExtra("com.example.Saadlamjarredsong.extra.PATH");
        String result = "SAVED";

        try
        {
            // The registered map of that file, else the file itself (or a new map without one)
            AudioCacheMap map = AudioCacheService.findCache(filename);

            // A new map with no file behind it is still written, creating the file with just this
            // entry
            if ( map == null )
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);

            // Only the last path element is kept; getFullPath puts getDirectory() before it, so
            // PATH has to lie in that directory
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // The state goes last, so a status listener already finds the file name and the pinned
            // flag
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheMap.write(this, filename, map);
        }
        catch (Exception e)
        {
            result = "ERROR";
        }

        // The reply echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        Intent reply = new Intent("com.example.Saadlamjarredsong.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
