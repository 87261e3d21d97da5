package com.beldatro.Saadlamjarredsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into a new map and registers it under the file name before reporting, so
 * AudioCacheService finds it with findCache. Requests run one at a time, in order.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");
        String result = "LOADED";

        try
        {
            // Registered only once the whole file has parsed, so findCache never sees a half-read
            // map
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        }
        catch (FileNotFoundException e)
        {
            // Caught before the general case so that a missing file gets its own result rather
            // than ERROR
            result = "FILE_NOT_FOUND";
        }
        catch (Exception e)
        {
            result = "ERROR";
        }

        // The reply echoes FILENAME and MERGE_AND_DELETE
        Intent reply = new Intent("com.example.Saadlamjarredsong.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so the receiver gets back whatever it sent
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
