package com.beldatro.Saadlamjarredsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under the requested file name to that file. Started in the
 * foreground, one request at a time.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * startForeground runs here, on the main thread right at the start, since onHandleIntent waits
     * behind earlier requests and could come too late
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start came from startForegroundService
        startForeground(4055001, new Notification.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");
        // Only a map registered with AudioCacheService can be saved; with none the result stays
        // ERROR
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";

        // A failed write also leaves the result at ERROR
        try
        {
            if ( map != null )
            {
                AudioCacheMap.write(this, filename, map);
                result = "SAVED";
            }
        }
        catch (Exception e)
        {
        }

        // The reply echoes FILENAME as requested
        Intent reply = new Intent("com.example.Saadlamjarredsong.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
