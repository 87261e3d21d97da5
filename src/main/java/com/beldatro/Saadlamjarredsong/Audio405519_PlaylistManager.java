/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept both in a volatile field
 * and in a private SharedPreferences entry, so static helpers can read the state from any
 * ContextWrapper even after the service has stopped. The loaded or expanded playlist sits in a
 * static field that a later EXPAND or SAVE request reads. A CANCEL request is caught in
 * onStartCommand, outside the worker queue, so it can flag the PlaylistFile or PlaylistExpander
 * that is still running; onDestroy cancels them in the same way unless a save is under way.
 */
package com.beldatro.Saadlamjarredsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio405519_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.beldatro.Saadlamjarredsong.PlaylistManager.";
    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named
     * "com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager".
     */
    static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives a single service instance; only a successful load or expand
     * writes it here, through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; broadcastError and the NOT_LOADED broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset within this class, so a later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so that onStartCommand and onDestroy can mark the file operation in progress
     * as CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio405519_PlaylistManager() {
        super("Audio405519_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
     * onHandleIntent uses 86,400,000 ms (one day).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio405519_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so a state written before the service stopped stays until the
     * next setStatus overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh enough; the
     * status it leaves behind is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or is left unchanged on
     * a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The field is assigned first so that a CANCEL arriving during load() can reach this
        // instance.
        Playlist.PlaylistFile playlistFile = this.playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        try {
            // The time is taken before the read, so the age is measured from when the request
            // began.
            long now = System.currentTimeMillis();

            this.playlistFile.load(this, filename);

            // A cancelled load returns null and leaves the status as it was, so onHandleIntent can
            // report CANCELLED_LOADING.
            if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long timeSinceSaved = now - this.playlistFile.lastModifiedMillis;

            // Example: with a max age of 86,400,000 and a file saved 90,000,000 ms ago, the status
            // becomes STALE and null is returned; a negative age, from a timestamp in the future,
            // also counts as stale.
            if (maxAgeMillis > 0 && (timeSinceSaved < 0 || timeSinceSaved > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = this.playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fileNotFoundException) {
            // Caught before IOException, of which it is a subclass, so a missing file is told
            // apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * On a null playlist or a null or empty filename it reports ERROR_SAVING and sends an error
     * broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // While the status is SAVING, onDestroy leaves this file operation alone.
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            if (this.playlistFile == null) {
                return;
            }

            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so getStatus called from another component sees the new value
     * at once; the field copy feeds later broadcasts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status as its cause, so setStatus must run before each
     * call.
     */
    private void broadcastError(String filename, String expandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every onHandleIntent call, which IntentService dispatches only
        // after onCreate, has a manager to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When not saving, a PlaylistFile that is still loading or saving is marked CANCELLED so
        // its work can stop once the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports busy for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading, because a CANCEL handled on the main thread may have
                    // set these flags during the read; cancellation wins even if a playlist came
                    // back, and that playlist is then not made current.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                        // receivers which one.
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist made current by an earlier load or expand.
                Playlist srcPlaylist = getCurrentPlaylist();

                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String expandedPlaylistId = srcPlaylist.id;

                    // A missing extra yields 0, and getStringArray throws
                    // Resources.NotFoundException for that id, so callers must supply all four
                    // array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not: with the flag
                    // set, savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it while addTracks and build run; the source's metadata is copied
                            // onto the expanded result.
                            playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = srcPlaylist.description;
                                playlistExpander.genre = srcPlaylist.genre;
                                playlistExpander.author = srcPlaylist.author;
                                playlistExpander.imageUrl = srcPlaylist.imageUrl;
                                playlist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, since a cancel can arrive on the main thread while
                    // tracks are being added.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the source playlist; the expanded one then
                            // replaces it as current, and a requested save runs after the
                            // broadcast, so SAVED or ERROR_SAVING follows EXPANDED.
                            AudioService.onPlaylistExpanded(srcPlaylist);

                            if (playlist != null) {
                                Intent intentExpanded = new Intent();
                                intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentExpanded);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here covers nothing extra
                // beyond ordering with the lookup.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here on the main thread because the worker may be busy with an earlier
            // request; the flags it sets are read there, and stopSelf ends the service once the
            // queue drains.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued too, and onHandleIntent ignores it; other actions are
        // queued for the worker thread this way.
        return super.onStartCommand(intent, flags, startId);
    }
}
