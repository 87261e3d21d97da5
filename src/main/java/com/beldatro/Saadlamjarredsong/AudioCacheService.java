/*
 * Keeps an in-memory audio cache map for one cache file at a time, hands downloads, loads and
 * saves to the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services,
 * and follows their local broadcasts through four inner receivers registered in onCreate. The
 * status callback attached to the map stamps lastChangeTime and rebroadcasts, so saveIfChanged
 * starts a save only when the map changed after the last confirmed save. A static registry of maps
 * keyed by cache file name lets switchCache reuse and merge maps when the file changes.
 * activeDownloadCount holds the service in the foreground while downloads run, and is brought back
 * to zero, with a save, when the last one ends. pendingLoadFile and pendingSaveFile keep a load or
 * save of the same name from being started twice.
 */
package com.beldatro.Saadlamjarredsong;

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

/**
 * The CacheLinkHolder methods below forward item updates to whichever map is current; all public
 * queries fall back to empty answers once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheLinkHolder
{
    /**
     * Obtained in onCreate and used to post progress under R.id.audio_download_notification, the
     * same id passed to startForeground, so progress updates replace the foreground notification
     * in place.
     */
    private NotificationManager              notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so content text and progress set on it stay
     * until overwritten by the next update.
     */
    private NotificationCompat.Builder       notificationBuilder;
    /**
     * Milliseconds of the last map change, stamped by the status callback and by the loader
     * receiver; compared with lastSaveTime by hasChangesSinceSave.
     */
    private long                             lastChangeTime;
    /**
     * Set only when the saver confirms a save of pendingSaveFile. Both times start at 0, so
     * nothing counts as unsaved until the first change.
     */
    private long                             lastSaveTime;
    /**
     * Raised once per downloadFile call that is not already pending, lowered when a download
     * completes, is cancelled or fails, and clamped at 0; reaching 0 saves and leaves the
     * foreground.
     */
    private int                              activeDownloadCount;
    /**
     * URIs handed to the downloader or reported as DOWNLOADING. Created on demand by
     * addPendingDownload and set back to null whenever a removal empties it, so every reader must
     * allow for null.
     */
    private Set<String>                      pendingDownloads;
    /**
     * Name of the save in flight, or "" when none; startSaver refuses to start a second save under
     * this name.
     */
    private String                           pendingSaveFile;
    /**
     * Name of the plain load in flight, or ""; startLoader refuses to restart it and the loader
     * receiver clears it on each answer for that name.
     */
    private String                           pendingLoadFile;
    /**
     * The cache file the current map belongs to; "" until setCacheFile. It is sent with each
     * download request so answers can be matched to a file after a switch.
     */
    private String                           currentFileName     = "";
    /**
     * A load waiting for the save in flight; the saver receiver starts it when that save ends, and
     * it is emptied whenever a load for that name starts.
     */
    private String                           queuedFileName      = "";
    private AudioCacheLoaderReceiver         loaderReceiver;
    private AudioCacheSaverReceiver          saverReceiver;
    private FileDownloaderReceiver           downloaderReceiver;
    private AudioCacheUpdaterReceiver        updaterReceiver;
    /**
     * All incoming answers and outgoing notices go through this local manager, so they stay inside
     * the app process; set in onCreate before any receiver is registered.
     */
    LocalBroadcastManager                    broadcastManager;
    /**
     * When non-null, told of each status change after the broadcast has been sent.
     */
    private CacheLinkHolder.CacheStatusListener externalStatusListener;
    /**
     * Static, so maps registered here outlive a single service instance and survive onDestroy;
     * created lazily as a ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Turns the map's deletion result into a DELETED broadcast, or on failure an ERROR broadcast
     * carrying a localized message with the full path.
     */
    private AudioCacheMap.DeleteCallback     cacheDeleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleted(final String filename, final String fullpath, boolean success)
        {
            if ( success )
                broadcastDeleted(filename, fullpath);
            else
                broadcastError(filename, getString(R.string.unable_to_delete_file, fullpath));
        }
    };

    /**
     * Built by the field initializer so the CacheLinkHolder setters work before onCreate; onCreate
     * attaches the status callback, and onDestroy sets it to null.
     */
    AudioCacheMap                            cacheMap = new AudioCacheMap(cacheDeleteCallback);

    /**
     * The time is stamped before broadcasting, so any listener that reacts by saving already sees
     * hasChangesSinceSave as true.
     */
    private CacheLinkHolder.CacheStatusListener cacheStatusCallback = new CacheLinkHolder.CacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState newStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, newStatus);

            if ( externalStatusListener != null )
                externalStatusListener.onStatusChanged(filename, newStatus);
        }
    };

    /**
     * Each setter is dropped without effect when no map is current.
     */
    @Override
    public final void setCacheState(final String key, CacheItem.CacheState state)
    {
        if ( cacheMap != null )
            cacheMap.setState(key, state);
    }

    @Override
    public final void setCacheProgress(final String key, int progress)
    {
        if ( cacheMap != null )
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setCacheFlag(final String key, boolean downloaded)
    {
        if ( cacheMap != null )
            cacheMap.setDownloaded(key, downloaded);
    }

    // Registers (or, with a null map, unregisters) the cache map for a cache file name
    public static void registerCache(final String filename, AudioCacheMap map)
    {
        // Null or empty filename is useless...
        if ( filename != null && filename.length() > 0 )
        {
            // Created on first registration; an empty name returns above, so an empty
            // currentFileName never becomes a key.
            if ( AudioCacheService.cacheRegistry == null )
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();

            if ( AudioCacheService.cacheRegistry != null )
            {
                // put replaces any map already under the name, e.g. registering map B for "a"
                // after map A leaves only B, which is how the merged map takes over in the loader
                // receiver.
                if ( map != null )
                    AudioCacheService.cacheRegistry.put(filename, map);
                else
                    AudioCacheService.cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, and for unknown names;
     * switchCache treats null as "no map yet, load it from file".
     */
    public static AudioCacheMap findCache(final String filename)
    {
        if ( filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null )
            return AudioCacheService.cacheRegistry.get(filename);
        else
            return null;
    }

    /**
     * Saves under currentFileName; startSaver drops the request when that name is empty or a save
     * of it is already pending. Example: change at 5000, last save at 4000, so a save starts;
     * after SAVED stamps 6000 a second call does nothing.
     */
    private void saveIfChanged()
    {
        if ( this.hasChangesSinceSave() )
        {
            this.startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Records "notfound_" plus the name as true in the private "AudioCacheService" preferences,
     * e.g. "notfound_song.cache"; loadCacheFile reads the same key to skip that file. apply writes
     * in the background.
     */
    private static void markNotFound(Context context, String filename )
    {
        if ( filename != null && filename.length() > 0 )
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if ( settings != null )
            {
                SharedPreferences.Editor editor = settings.edit();

                if ( editor != null )
                {
                    editor.putBoolean("notfound_" . concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    // This is used to start a load file operation
    void startLoader(final String filename)
    {
        // Loading is done by the AudioCacheLoader service rather than here,
        // and the same load is not restarted while it is in progress
        if ( filename != null && filename.length() > 0 && !filename.equals(this.pendingLoadFile) )
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.Saadlamjarredsong.extra.FILENAME", filename);
            // Set before the loader starts, so a second call with the same name before the loader
            // answers is ignored.
            this.pendingLoadFile = filename;
            this.startService(loaderIntent);

            // The queued load is now running, so the saver receiver must not start it again.
            if ( filename.equals(this.queuedFileName) )
                this.queuedFileName = "";
        }
    }

    /**
     * With no registered map, a fresh empty map replaces the current one, is registered and filled
     * by a load, and the working map is dropped whatever lookForExisting says; with a registered
     * map, listeners move to it and, when asked, the working map is merged into it.
     */
    private void switchCache(final String filename, boolean lookForExisting)
    {
        AudioCacheMap lookedUp = AudioCacheService.findCache(filename);

        if ( lookedUp == null )
        {
            // The new map is empty until the loader answers, so queries made in between see no
            // items for this file.
            this.cacheMap = new AudioCacheMap(this.cacheDeleteCallback);
            this.cacheMap.statusListener = this.cacheStatusCallback;
            AudioCacheService.registerCache(filename, this.cacheMap);

            // Start an operation to load the cache file
            this.startLoader(filename);
        }
        else
        {
            // Listeners move to the registered map so its deletions and status changes reach this
            // instance, which matters when another instance registered it.
            lookedUp.deletionListener = this.cacheDeleteCallback;
            lookedUp.statusListener = this.cacheStatusCallback;

            // Merge the current working map into the registered one when asked to
            if ( lookForExisting && this.cacheMap != null && lookedUp != this.cacheMap )
                lookedUp.merge(this.cacheMap);

            this.cacheMap = lookedUp;
        }

        // Set even when only a load was started, so the loader's LOADED answer for this name
        // passes the equals check in AudioCacheLoaderReceiver.
        this.currentFileName = filename;
    }

    /**
     * The state travels as its enum constant name, so renaming a CacheState constant changes what
     * listeners receive.
     */
    private void broadcastStatusChange(final String filename, CacheItem.CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Saadlamjarredsong.extra.STATUS", state.name());
        intent.putExtra("com.example.Saadlamjarredsong.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys as the DOWNLOADING and ALREADY_IN_CACHE notices.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.Saadlamjarredsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a merge load, in both cases with the
     * loaded file's name.
     */
    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Saadlamjarredsong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The only error notice that carries both a message and the file name.
     */
    final void broadcastError(final String filename, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Saadlamjarredsong.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.Saadlamjarredsong.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action without a message extra and with an empty FILE, so listeners must handle a
     * missing message.
     */
    final void broadcastEmptyError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Saadlamjarredsong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the name under FILENAME, unlike the error notices, which use FILE.
     */
    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Saadlamjarredsong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reuses the download keys: the item key goes in FROM_URI and the removed path in TO_PATH.
     */
    final void broadcastDeleted(final String filename, final String fullpath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", filename);
        intent.putExtra("com.example.Saadlamjarredsong.extra.TO_PATH", fullpath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the three answers of AudioCacheSaver; each acts only when the answer names
     * pendingSaveFile, clears it and then starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.Saadlamjarredsong.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");

                // An answer for another name is ignored, e.g. pendingSaveFile "a" and an answer
                // for "b" changes nothing.
                if ( filename != null && filename.equals(pendingSaveFile) )
                {
                    // Stamped when the confirmation arrives, not when the save started.
                    lastSaveTime = System.currentTimeMillis();

                    // Send for other listeners...
                    Intent outgoingIntent = new Intent();
                    // Relayed under this service's own action so listeners need only follow
                    // AudioCache notices.
                    outgoingIntent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.SAVED");
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra("com.example.Saadlamjarredsong.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outgoingIntent);

                    // Cleared before the queued load starts, so a later startSaver with the same
                    // name is accepted again.
                    pendingSaveFile = "";

                    // A load queued while the save was in progress can be started now
                    if ( queuedFileName != null && queuedFileName.length() > 0 )
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.example.Saadlamjarredsong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");

                // Send for other listeners...
                if ( filename != null && filename.equals(pendingSaveFile) )
                {
                    // A cancelled save is relayed with the file name under FILENAME.
                    broadcastCancelled(filename);
                    pendingSaveFile = "";

                    // A load queued while the save was in progress can be started now
                    if ( queuedFileName != null && queuedFileName.length() > 0 )
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.example.Saadlamjarredsong.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");

                // Send for other listeners...
                if ( filename != null && filename.equals(pendingSaveFile) )
                {
                    // A failed save is relayed as an error with no message and an empty file name.
                    broadcastEmptyError();
                    pendingSaveFile = "";

                    // A load queued while the save was in progress can be started now
                    if ( queuedFileName != null && queuedFileName.length() > 0 )
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader answers for two kinds of loads told apart by the MERGE_AND_DELETE
     * extra: plain loads of the current file from startLoader and merge loads of other files from
     * loadCacheFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.Saadlamjarredsong.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");

                if ( filename != null && filename.length() > 0 )
                {
                    // Merge load: the other file's map, registered by the time of this answer,
                    // absorbs the working map and becomes current, and the other file is deleted
                    // and marked not found.
                    if ( intent.getBooleanExtra("com.example.Saadlamjarredsong.extra.MERGE_AND_DELETE", false) )
                    {
                        boolean shouldBroadcast = false;

                        // Merge the loaded cache of another file into the current one, then delete that file
                        if ( filename != null && filename.length() > 0 && !filename.equals(currentFileName) )
                        {
                            AudioCacheMap lookedUp = AudioCacheService.findCache(filename);

                            // When nothing is registered under the loaded name, no merge, deletion
                            // or broadcast happens.
                            if ( lookedUp != null )
                            {
                                if ( lookedUp != null )
                                {
                                    lookedUp.deletionListener = cacheDeleteCallback;
                                    lookedUp.statusListener = cacheStatusCallback;

                                    // The working map is merged into the loaded one, not the other
                                    // way round, then the loaded one becomes current, so entries
                                    // of both end up in one map.
                                    if ( lookedUp != cacheMap && cacheMap != null )
                                        lookedUp.merge(cacheMap);

                                    cacheMap = lookedUp;

                                    // Register the merged map under the current file name
                                    AudioCacheService.registerCache(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File cacheFile = getFileStreamPath(filename);
                                final String cacheFullPath = cacheFile.getAbsolutePath();

                                // Delete the merged cache file
                                if ( cacheFile.exists() )
                                    new DeleteFileTask(success  -> {}).execute(cacheFullPath);

                                // Also mark in shared preferences that this is not found
                                markNotFound(AudioCacheService.this, filename);

                                // Take the cache off the registry so it will not be used again as it is now merged
                                if ( AudioCacheService.cacheRegistry != null && filename.length() > 0 )
                                    AudioCacheService.cacheRegistry.remove(filename);

                                shouldBroadcast = true;
                            }
                        }

                        if ( shouldBroadcast )
                        {
                            // The merged contents count as a change, so the next saveIfChanged
                            // writes them under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if ( filename.equals(currentFileName) )
                    {
                        // lookForExisting is true, so the registered map is adopted and entries
                        // added to the working map while the load ran are merged in.
                        switchCache(filename, true);

                        if ( filename.equals(queuedFileName) )
                            queuedFileName = "";

                        // Loaded contents count as a change, so the next saveIfChanged writes them
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.example.Saadlamjarredsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");

                // A merge load of a missing file only records the miss; no notice is sent and
                // pendingLoadFile is left as it is.
                if ( intent.getBooleanExtra("com.example.Saadlamjarredsong.extra.MERGE_AND_DELETE", false) )
                {
                    // Nothing to merge, just remember that the file was not found
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ( filename != null && filename.equals(pendingLoadFile) )
                {
                    broadcastEmptyError();
                    pendingLoadFile = "";
                }
            }
            else if("com.example.Saadlamjarredsong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");

                // Send for other listeners...
                if ( filename != null && filename.equals(pendingLoadFile) )
                {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }

            }
            else if("com.example.Saadlamjarredsong.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");

                // Errors of merge and delete loads are ignored
                if ( !intent.getBooleanExtra("com.example.Saadlamjarredsong.extra.MERGE_AND_DELETE", false) )
                {
                    if ( filename != null && filename.equals(pendingLoadFile) )
                    {
                        broadcastEmptyError();
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader answers. Each answer carries the cache file name sent with the
     * request; it counts for the current map when that name equals currentFileName or the URI is
     * already an item in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ( cacheMap == null )
                return; // an answer queued before onDestroy
            String action = intent.getAction();
            String sourceFilename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.AUDIO_CACHE_FILENAME");
            // Example: download requested under "a", user switched to "b"; isCurrentAudioCacheFile
            // is false, and unless b's map has the URI the map is not touched.
            boolean isCurrentAudioCacheFile = sourceFilename != null && sourceFilename.equals(currentFileName);

            // A plain if starts the second chain below; since the action matches at most one
            // string, at most one branch runs.
            if ( "com.example.Saadlamjarredsong.FileDownloader.broadcast.DOWNLOADING".equals(action) )
            {
                final String fileUri = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FROM_URI");

                if ( fileUri != null && fileUri.length() > 0 && ( isCurrentAudioCacheFile || cacheMap.hasItem(fileUri) ) )
                {
                    final String filePath = intent.getStringExtra("com.example.Saadlamjarredsong.extra.TO_PATH");
                    // Adding to the pending set means the later DOWNLOADED, CANCELLED or ERROR
                    // answer for this URI lowers the count even after a file switch; the set
                    // ignores duplicates from downloadFile.
                    cacheMap.setState(fileUri, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload(fileUri);

                    // Alert
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.DOWNLOADING");
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", fileUri);
                    outgoingIntent.putExtra("com.example.Saadlamjarredsong.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(outgoingIntent);
                }
            }

            if ( "com.example.Saadlamjarredsong.FileDownloader.broadcast.DOWNLOADED".equals(action) )
            {
                final String fileUri = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FROM_URI");

                if ( fileUri != null && fileUri.length() > 0 )
                {
                    // Read before the set is emptied below, so the count decision still sees this
                    // URI as pending.
                    boolean isPending = isPendingDownload(fileUri);

                    if ( isCurrentAudioCacheFile || cacheMap.hasItem(fileUri) )
                    {
                        final String filePath = intent.getStringExtra("com.example.Saadlamjarredsong.extra.TO_PATH");

                        // Start by updating our local cache...
                        cacheMap.setDownloaded(fileUri, true);
                        cacheMap.setState(fileUri, CacheItem.CacheState.DOWNLOADED);

                        // Check if an auto-play is pending
                        if ( intent.getBooleanExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY", false) )
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY_INTENT");
                            if ( pendingIntent != null )
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Example: requested under the current file, then the user switched:
                        // isCurrentAudioCacheFile is false but isPending is true, so the count
                        // still drops.
                        boolean shouldDecreaseDownloadCount = isCurrentAudioCacheFile || isPending;

                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(fileUri);

                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        // Alert
                        broadcastDownloaded(fileUri, filePath);

                        if ( shouldDecreaseDownloadCount )
                        {
                            // Leave the foreground once no downloads remain, never letting the count go negative
                            --activeDownloadCount;
                            if ( activeDownloadCount <= 0 )
                            {
                                activeDownloadCount = 0;
                                // The save starts before leaving the foreground, while the service
                                // is still in the foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so let the updater record it there
                    if ( !isCurrentAudioCacheFile )
                    {
                        final String filePath = intent.getStringExtra("com.example.Saadlamjarredsong.extra.TO_PATH");

                        // Any of the three values null or empty skips the update without notice.
                        if ( sourceFilename != null && !sourceFilename.isEmpty() && fileUri != null && !fileUri.isEmpty() && filePath != null && !filePath.isEmpty() )
                        {
                            Intent updateIntent = new Intent("com.example.Saadlamjarredsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Put all original downloaded intent extras
                            if ( intent != null )
                                updateIntent.putExtras(intent.getExtras());

                            // KEY and PATH repeat FROM_URI and TO_PATH under the names the updater
                            // reads.
                            updateIntent.putExtra("com.example.Saadlamjarredsong.extra.AUDIO_CACHE_FILENAME", sourceFilename);
                            updateIntent.putExtra("com.example.Saadlamjarredsong.extra.KEY", fileUri);
                            updateIntent.putExtra("com.example.Saadlamjarredsong.extra.PATH", filePath);
                            // Started as a foreground service, the same way the saver is started.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ( "com.example.Saadlamjarredsong.FileDownloader.broadcast.PROGRESS".equals(action) )
            {
                final String source = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FROM_URI");

                if ( source != null && source.length() > 0 && ( isCurrentAudioCacheFile || cacheMap.hasItem(source) ) )
                {
                    // Both default to 0 when missing.
                    long downloaded = intent.getLongExtra("com.example.Saadlamjarredsong.extra.PROGRESS_BYTES",0);
                    long total = intent.getLongExtra("com.example.Saadlamjarredsong.extra.TOTAL_BYTES",0);

                    // Show only the last path element in the notification
                    String destFullPath = intent.getStringExtra("com.example.Saadlamjarredsong.extra.TO_PATH");
                    String destPath = "";
                    if ( destFullPath != null )
                    {
                        // "/x/cache/song.mp3" gives "song.mp3"; "C:\a\b.mp3" has no slash, so the
                        // backslash is tried and gives "b.mp3"; a name with neither separator is
                        // shown whole.
                        int lastSlashIndex = destFullPath.lastIndexOf('/');
                        if ( lastSlashIndex < 0 )
                            lastSlashIndex = destFullPath.lastIndexOf('\\');
                        if ( lastSlashIndex >= 0 )
                            destPath = destFullPath.substring(lastSlashIndex + 1);
                        else
                            destPath = destFullPath;
                    }

                    // The (int) casts keep only the low 32 bits, so byte counts above 2147483647
                    // wrap. The text and progress stay on the shared builder after this.
                    Notification notification = getNotificationBuilder()
                            .setContentText(destPath)
                            .setProgress((int)total, (int)downloaded, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ( "com.example.Saadlamjarredsong.FileDownloader.broadcast.CANCELLED".equals(action) )
            {
                final String fileUri = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FROM_URI");

                if ( fileUri != null && fileUri.length() > 0 && ( isCurrentAudioCacheFile || cacheMap.hasItem(fileUri) ) )
                {
                    // Cancel sets the state and settles the count; no notice is sent beyond the
                    // status change.
                    cacheMap.setState(fileUri, CacheItem.CacheState.CANCELLED);

                    // Only downloads of the current file or pending downloads are counted
                    if ( isCurrentAudioCacheFile || isPendingDownload(fileUri) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(fileUri);

                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        // Leave the foreground once no downloads remain, never letting the count go negative
                        --activeDownloadCount;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ( "com.example.Saadlamjarredsong.FileDownloader.broadcast.ERROR".equals(action) )
            {
                final String fileUri = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FROM_URI");

                if ( fileUri != null && fileUri.length() > 0 && ( isCurrentAudioCacheFile || cacheMap.hasItem(fileUri) ) )
                {
                    // A non-empty message is relayed without a file name; otherwise the
                    // message-less error is sent.
                    cacheMap.setState(fileUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.example.Saadlamjarredsong.extra.ERROR_MESSAGE");

                    if ( message != null && message.length() > 0 )
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.Saadlamjarredsong.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastEmptyError();

                    // Only downloads of the current file or pending downloads are counted
                    if ( isCurrentAudioCacheFile || isPendingDownload(fileUri) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(fileUri);

                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        // Leave the foreground once no downloads remain, never letting the count go negative
                        --activeDownloadCount;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater answers for downloads recorded into other cache files; each is
     * keyed by KEY, and only pending keys change the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.example.Saadlamjarredsong.AudioCacheUpdater.broadcast.SAVED".equals(action) )
            {
                String key = intent.getStringExtra("com.example.Saadlamjarredsong.extra.KEY");

                if ( key != null && key.length() > 0 )
                {
                    final String path = intent.getStringExtra("com.example.Saadlamjarredsong.extra.PATH");

                    // Send the autoplay intent if one was requested
                    if ( intent.getBooleanExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY", false) )
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY_INTENT");
                        if ( pendingIntent != null )
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // A key still pending here is one the downloader receiver did not settle:
                    // neither for the current file nor an item of the current map. Such a key is
                    // removed and counted down here.
                    if ( isPendingDownload(key) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // Leave the foreground once no downloads remain, never letting the count go negative
                        --activeDownloadCount;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key already settled by the downloader receiver, because it was an item
                        // of the current map, gets its DOWNLOADED notice sent here as well.
                        broadcastDownloaded(key, path);
                    }


                }
            }
            else if ( "com.example.Saadlamjarredsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
            {
                String key = intent.getStringExtra("com.example.Saadlamjarredsong.extra.KEY");

                if ( key != null && key.length() > 0 )
                {
                    // A cancelled update sends no notice; only a pending key's count is settled.
                    if ( isPendingDownload(key) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        // Leave the foreground once no downloads remain, never letting the count go negative
                        --activeDownloadCount;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ( "com.example.Saadlamjarredsong.AudioCacheUpdater.broadcast.ERROR".equals(action) )
            {
                String key = intent.getStringExtra("com.example.Saadlamjarredsong.extra.KEY");

                if ( key != null && key.length() > 0 )
                {
                    // A failed update likewise sends no notice and only settles a pending key.
                    if ( isPendingDownload(key) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove(key);

                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        // Leave the foreground once no downloads remain, never letting the count go negative
                        --activeDownloadCount;
                        if ( activeDownloadCount <= 0 )
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void startSaver(final String filename, AudioCacheMap map)
    {
        // Saving is done by the AudioCacheSaver service rather than here,
        // and the same file is not saved again while its save is pending
        if ( filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveFile) )
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so findCache(filename) returns this map from
            // then on.
            AudioCacheService.registerCache(filename, map);
            saverIntent.putExtra("com.example.Saadlamjarredsong.extra.FILENAME", filename);

            // Cleared only by a saver answer naming this file, or by onCreate and onDestroy.
            this.pendingSaveFile = filename;

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * ArraySet ignores duplicates, so a URI added both by downloadFile and by the DOWNLOADING
     * answer is held once.
     */
    private void addPendingDownload(final String fileUri)
    {
        if ( pendingDownloads == null )
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fileUri);
    }

    /**
     * Null set or null URI both give false.
     */
    final boolean isPendingDownload(final String fileUri)
    {
        return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
    }

    /**
     * Strict comparison: a change and a save both stamped 1000 count as saved; at the start both
     * are 0, so false.
     */
    private boolean hasChangesSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent serviceIntent)
    {
        // Return the custom binder for this class to all clients
        return new ServiceBinder<>(this);
    }

    // Return true so that onRebind is called on new binds
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * The "audio_cache" channel id matches the channel created in onCreate; ongoing and alert-once
     * keep repeated progress updates from re-alerting.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if ( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    // Set the Notification UI parameters
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // NetworkUtils.context is assigned before downloadFile and deleteCachedFile call
        // NetworkUtils.isAvailable.
        NetworkUtils.context = getApplicationContext();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The initializer's map is normally kept; it is replaced only when it is null or the
        // shared EMPTY map.
        if ( this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY )
            this.cacheMap = new AudioCacheMap(this.cacheDeleteCallback);

        // Bind the cache to our status updater
        this.cacheMap.statusListener = this.cacheStatusCallback;

        // Each receiver is registered once per instance, guarded by null; onDestroy unregisters it
        // and sets it back to null.
        if ( this.downloaderReceiver == null )
        {
            IntentFilter downloaderFilter = new IntentFilter("com.example.Saadlamjarredsong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.Saadlamjarredsong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.Saadlamjarredsong.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.Saadlamjarredsong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.Saadlamjarredsong.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if ( this.downloaderReceiver != null )
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }

        if ( this.saverReceiver == null )
        {
            IntentFilter saverFilter = new IntentFilter("com.example.Saadlamjarredsong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.Saadlamjarredsong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.Saadlamjarredsong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if ( this.saverReceiver != null )
            {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Reset to "" so startSaver's equals check compares against an empty name instead
                // of null.
                this.pendingSaveFile = "";
            }
        }

        if ( this.loaderReceiver == null )
        {
            IntentFilter loaderFilter = new IntentFilter("com.example.Saadlamjarredsong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.Saadlamjarredsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.Saadlamjarredsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.Saadlamjarredsong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if ( this.loaderReceiver != null )
            {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Reset to "" for the same reason in startLoader.
                this.pendingLoadFile = "";
            }
        }

        if ( this.updaterReceiver == null )
        {
            IntentFilter updaterFilter = new IntentFilter("com.example.Saadlamjarredsong.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.Saadlamjarredsong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.Saadlamjarredsong.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if ( this.updaterReceiver != null )
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    /**
     * Asks the map whether the key is cached; false once no map is current.
     */
    public final boolean isCached(final String fileKey)
    {
        return ( this.cacheMap != null )
                ? this.cacheMap.isCached(fileKey)
                : false;
    }

    /**
     * True when the map has an item for the key at all, whatever its state; isCached is the
     * separate cached check.
     */
    public final boolean isCacheReady(final String fileKey)
    {
        return ( this.cacheMap != null )
                ? this.cacheMap.hasItem(fileKey)
                : false;
    }

    /**
     * CacheItem.empty() stands for "no item" once no map is current.
     */
    public final CacheItem getCacheItem(final String fileKey)
    {
        return ( this.cacheMap != null )
                ? this.cacheMap.getItem(fileKey)
                : CacheItem.empty();
    }

    /**
     * "" once no map is current.
     */
    public final String getCachedPath(final String fileKey)
    {
        return ( this.cacheMap != null )
                ? this.cacheMap.getFullPath(fileKey)
                : "";
    }

    // Path of a file name in the cache directory (not a key, see getCachedPath)
    public final String getCachePath(final String fileName)
    {
        // Joined by plain concatenation; no separator is added between directory and name.
        return ( this.cacheMap != null )
                ? this.cacheMap.getDirectory() + fileName
                : "";
    }

    // Merges the cache of another file into the current one, unless that file is known to be missing
    public final void loadCacheFile(final String filename)
    {
        // filename must not be null, since length() is called on it directly.
        if ( filename.length() > 0 )
        {
            boolean notFound = false;

            // Skip files already recorded as not found
            if ( filename.length() > 0 )
            {
                // Same preferences file and key as markNotFound.
                SharedPreferences settings = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if ( settings != null )
                    notFound = settings.getBoolean("notfound_" . concat(filename), false);
            }

            // The current file is never merged into itself. pendingLoadFile is not set, so several
            // merge loads may run at once.
            if ( !notFound && !filename.equals(this.currentFileName) )
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.Saadlamjarredsong.extra.FILENAME", filename);
                loaderIntent.putExtra("com.example.Saadlamjarredsong.extra.MERGE_AND_DELETE", true);

                // The answer arrives in AudioCacheLoaderReceiver under its MERGE_AND_DELETE
                // branch.
                this.startService(loaderIntent);
            }
        }
    }

    // Switches to the cache of the given file, saving the current cache first
    public final void setCacheFile(final String filename)
    {
        // filename must not be null, since length() is called on it directly.
        if ( filename.length() > 0 )
        {
            if ( this.cacheMap != null )
            {
                // Switching to the current file does nothing.
                if ( filename.equals(this.currentFileName) )
                    return;

                // First file: there is no old name to save under. The working map is merged only
                // if the new name is already registered; otherwise a fresh map replaces it and is
                // loaded.
                if ( this.currentFileName == null || this.currentFileName.length() <= 0 )
                {
                    switchCache(filename, true);
                    return;
                }

                // The old map is registered under the old name before saving, so switching back
                // later finds it without loading.
                AudioCacheService.registerCache(this.currentFileName, this.cacheMap);
                saveCache(this.currentFileName);
            }

            // No merge here, so entries of the old file do not leak into the new file's map. With
            // no current map this is the only step run.
            switchCache(filename, false);
        }
    }

    /**
     * Returns true when the URI is already pending, served from the cache or handed to the
     * downloader, and false with no map, an empty URI or no network.
     */
    public final boolean downloadFile(final String fileUri, boolean overwriteExisting, boolean autoplayExisting, PendingIntent autoplayIntent)
    {
        // An already pending URI skips the whole block, so the count is not raised twice for it.
        boolean starting = this.isPendingDownload(fileUri);

        if ( !starting )
        {
            Notification notification = this.getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Bump the active download count and keep the service in the foreground while downloading
            ++activeDownloadCount;
            // Content text is reset to "" on the shared builder, clearing the last progress file
            // name.
            startForeground(R.id.audio_download_notification, notification);

            if (this.cacheMap != null && fileUri != null && fileUri.length() > 0)
            {
                // A hit needs both the map's cached mark and the file on disk; a cached mark
                // without a file falls through to a new download.
                if ( !overwriteExisting && this.cacheMap.isCached(fileUri) )
                {
                    // Already have a file for this key in cache - use it and let the user know
                    String fullPath = this.cacheMap.getFullPath(fileUri);

                    if ( new File(fullPath).exists() )
                    {
                        // A hit is marked READY and announced as ALREADY_IN_CACHE; autoplay runs
                        // only if autoplayExisting is set.
                        this.cacheMap.setState(fileUri, CacheItem.CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.example.Saadlamjarredsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", fileUri);
                        intent.putExtra("com.example.Saadlamjarredsong.extra.TO_PATH", fullPath);
                        this.broadcastManager.sendBroadcast(intent);
                        if ( autoplayExisting && autoplayIntent != null ) try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}

                        starting = true;
                    }
                }

                // Needs network; without it starting stays false and the count is undone below.
                if ( !starting && NetworkUtils.isAvailable() )
                {
                    // QUEUED before the downloader starts, which cancelDownload relies on to
                    // accept a cancel.
                    this.cacheMap.setState(fileUri, CacheItem.CacheState.QUEUED);

                    // Create the cache directory if it does not exist
                    new File(this.cacheMap.getDirectory()).mkdirs();

                    // The file name is stored on the item first, so getFullPath below gives the
                    // download target.
                    String toPath = this.cacheMap.makeFileName(fileUri);
                    this.cacheMap.setFileName(fileUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", fileUri);
                    intent.putExtra("com.example.Saadlamjarredsong.extra.TO_PATH", this.cacheMap.getFullPath(fileUri));
                    intent.putExtra("com.example.Saadlamjarredsong.extra.ACCEPT_HEADER", "audio/*");
                    // autoplayExisting is sent as AUTOPLAY, and the receivers act on
                    // AUTOPLAY_INTENT only when it is set.
                    intent.putExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY", autoplayExisting);
                    // The file name at request time, which FileDownloaderReceiver compares with
                    // currentFileName when the answers come back.
                    intent.putExtra("com.example.Saadlamjarredsong.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.example.Saadlamjarredsong.extra.TIMESTAMP", System.currentTimeMillis());

                    if ( autoplayIntent != null )
                        intent.putExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY_INTENT", autoplayIntent);

                    // The downloader always gets OVERWRITE false; overwriteExisting only decides
                    // whether the cache check above is skipped.
                    intent.putExtra("com.example.Saadlamjarredsong.extra.OVERWRITE", false);

                    // Block HTML responses as this is audio
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.Saadlamjarredsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    this.startService(intent);

                    // Added after the downloader starts; the DOWNLOADING answer adds it again,
                    // which the set ignores.
                    addPendingDownload(fileUri);
                    starting = true;
                }
            }
            // No download started (already cached, no network, bad uri): undo the count and the foreground
            if ( !isPendingDownload(fileUri) && --activeDownloadCount <= 0 ) { activeDownloadCount = 0; stopForeground(true); }
        }

        // An already pending download also counts as started
        return starting;
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean download(final String fileUri)
    {
        return this.downloadFile(fileUri, false, false, null);
    }

    /**
     * Only sends the cancel request; the state change and count update come later with the
     * downloader's CANCELLED answer. Items in other states, such as DOWNLOADED, are left alone.
     */
    public final void cancelDownload(final String fileUri)
    {
        if (this.cacheMap != null && fileUri != null && fileUri.length() > 0)
        {
            // Only queued or running downloads can be cancelled
            CacheItem.CacheState state = this.cacheMap.getState(fileUri);

            if ( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING )
            {
                Intent intent = new Intent("com.example.Saadlamjarredsong.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", fileUri);
                intent.putExtra("com.example.Saadlamjarredsong.extra.TIMESTAMP", System.currentTimeMillis());
                // Sends currentFileName so the downloader's answer can be matched like the
                // download answers.
                intent.putExtra("com.example.Saadlamjarredsong.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true when the key is cached, whether deletion started or the file was already gone,
     * and false with no map, an empty name, no network, or an uncached key.
     */
    public final boolean deleteCachedFile(final String filename)
    {
        if ( this.cacheMap != null && filename != null && filename.length() > 0 && NetworkUtils.isAvailable() )
        {
            // If the file is not cached, do nothing and return false
            if ( this.cacheMap.isCached(filename) )
            {
                String fullPath = this.cacheMap.getFullPath(filename);

                // An empty or null path still returns true below, without any change.
                if ( fullPath != null && fullPath.length() > 0 )
                {
                    if (new File(fullPath).exists())
                    {
                        // Delete in a background task and report the result
                        DeleteFileTask task = new DeleteFileTask(success -> {
                            // On success the flag is cleared and the item goes back to READY
                            // before the DELETED notice; on failure the item is left unchanged.
                            if (success) {
                                this.cacheMap.setDownloaded(filename, false);
                                this.cacheMap.setState(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, fullPath);
                            } else {
                                broadcastError(filename, getString(R.string.unable_to_delete_file, fullPath));
                            }
                        });

                        // The result arrives later, so the true returned now means only that
                        // deletion started.
                        task.execute(fullPath);
                        return true;
                    } else {
                        // The file is already gone, only clear the cached state
                        this.cacheMap.setDownloaded(filename, false);
                        this.cacheMap.setState(filename, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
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
    public void onDestroy()
    {
        // Receivers are removed first, so no answer arrives while the service is torn down.
        if ( this.downloaderReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if ( this.saverReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveFile = "";
        }

        if ( this.loaderReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.pendingLoadFile = "";
        }

        if ( this.updaterReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Save any changes since the last save before destroy
        this.saveIfChanged();
        if ( this.cacheMap != null )
        {
            // Listeners are detached because the map stays in the static registry and may be
            // picked up by another instance.
            this.cacheMap.statusListener = null;
            this.cacheMap.deletionListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; unknown actions fall through to the return.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if ( action.equals("com.example.Saadlamjarredsong.AudioCache.action.START") )
        {
            // Nothing to do on start
        }
        else if ( action.equals("com.example.Saadlamjarredsong.AudioCache.action.SAVE_CACHE") )
        {
            String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");

            // Fall back to the current file name
            if ( ( filename == null || filename.length() == 0 ) && this.currentFileName != null && this.currentFileName.length() > 0 )
                filename = this.currentFileName;

            // Without ONLY_IF_CHANGED the save always starts; with it, only when the map changed
            // since the last save.
            if ( !intent.getBooleanExtra("com.example.Saadlamjarredsong.extra.ONLY_IF_CHANGED", false) || this.hasChangesSinceSave() )
                this.saveCache(filename);
        }
        else if ( action.equals("com.example.Saadlamjarredsong.AudioCache.action.LOAD_CACHE") )
        {
            String filename = intent.getStringExtra("com.example.Saadlamjarredsong.extra.FILENAME");

            // Fall back to the current file name
            if ( ( filename == null || filename.length() == 0 ) && this.currentFileName != null && this.currentFileName.length() > 0 )
                filename = this.currentFileName;

            // A blank name with no current file reaches startLoader, which ignores it.
            this.startLoader(filename);
        }
        else if ( action.equals("com.example.Saadlamjarredsong.AudioCache.action.SET_ITEM") )
        {
            // Nothing to do for set item
        }
        else if ( action.equals("com.example.Saadlamjarredsong.AudioCache.action.DOWNLOAD") )
        {
            // The result is not used; the outcome is known only from the broadcasts.
            this.downloadFile(
                intent.getStringExtra("com.example.Saadlamjarredsong.extra.FROM_URI"),
                intent.getBooleanExtra("com.example.Saadlamjarredsong.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY_INTENT")
            );
        }
        else if ( action.equals("com.example.Saadlamjarredsong.AudioCache.action.DELETE") )
        {
            // The key comes from FROM_URI, matching the DELETED notice.
            this.deleteCachedFile(intent.getStringExtra("com.example.Saadlamjarredsong.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Always saves the current map, under whatever name is given: SAVE_CACHE for "b" while the
     * current file is "a" registers the current map under "b".
     */
    private void saveCache(final String filename)
    {
        this.startSaver(filename, this.cacheMap);
    }
}
