package com.beldatro.Saadlamjarredsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (asset, cached file or
 * download) into the matching shared folder (Ringtones, Notifications, Alarms) as a MediaStore
 * audio entry and makes that entry the default sound of its type.
 * Requests are handled one at a time off the main thread; each ends with a RINGTONE_SET or ERROR
 * local broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.beldatro.Saadlamjarredsong.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // With no item, item.uri below throws inside the try, so the request ends in ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any other type uses the Ringtones folder and sets none of the IS_ flags.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try
        {
            // The source is opened first, so a track that cannot be read leaves no file behind. The
            // screens' working cache file tells whether a remote track is already downloaded.
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            // A cached file is used only while it still exists on disk; otherwise the track is
            // fetched again.
            File cached = ( cache != null && cache.isCached(item.uri) ) ? new File(cache.getFullPath(item.uri)) : null;
            // An asset is read at "folder/uri" when folder is non-empty, else at uri alone.
            InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : ( cached != null && cached.exists() ) ? new FileInputStream(cached) : new URL(item.uri).openStream();

            String name = Uri.parse(item.uri).getLastPathSegment();
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
            {
                // Shared storage is written through MediaStore, which picks a free file name
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result is ignored because an existing folder also returns false.
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                // A row left by an earlier copy of the same file is replaced
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The entry is inserted before any bytes are written.
                out = new FileOutputStream(path);
            }
            try ( InputStream source = in; OutputStream target = out )
            {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end; it never returns 0 for a non-empty buffer.
                for ( int count; (count = source.read(buffer)) > 0; )
                    target.write(buffer, 0, count);
            }
            // Runs only after the whole copy, so a failed copy leaves the previous default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        }
        catch ( Exception e )
        {
            // Every failure, including a missing item or asset, ends in the ERROR broadcast.
            e.printStackTrace();
        }
        // Sent exactly once per request. Receivers' filters must list CATEGORY_DEFAULT to match
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
