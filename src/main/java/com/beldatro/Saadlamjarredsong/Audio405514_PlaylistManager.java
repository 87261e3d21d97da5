/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * Every step records a PlaylistStatus through setStatus, which also commits it to shared
 * preferences, so the static getStatus and is... checks can read it from any context without a
 * handle on the service. A successful load stores its playlist in the static currentPlaylist.
 * Expand reads that playlist, builds a larger one from string-array resources, replaces it and may
 * save it, while save writes whatever currentPlaylist holds. A cancel intent is acted on in
 * onStartCommand on the main thread, where it sets volatile flags and cancels the active loader or
 * expander so the worker sees the change.
 */
package com.beldatro.Saadlamjarredsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists in a background service.
 */
public class Audio405514_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the last status, stored under SAVED_STATUS.
     */
    private static final String PREFS_NAME = "com.sampledev.Saadlamjarredsong.Audio405514.PlaylistManager";
    private static final String SAVED_STATUS = "STATUS";
    /**
     * Broadcast suffixes; each is appended to getActionPrefix(), so receivers must register the
     * full prefixed action, e.g. the prefix followed by broadcast.PLAYLIST_SAVED.
     */
    private static final String PLAYLIST_SAVED_BROADCAST = "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String FILENAME_ARG = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_ARG = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_ARG = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID_ARG = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_ARG = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_ARG = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_ARG = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS_ARG = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String LOAD_ACTION = "com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.action.CANCEL";
    private static final String EXPAND_ACTION = "com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.action.EXPAND";
    /**
     * Static, so the playlist outlives one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; the worker thread writes it after a load or
     * expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander that the worker thread created.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the last status; broadcasts report this copy, while the static checks read
     * the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; once it is true, later load and expand requests handled by this
     * instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio405514_PlaylistManager() {
        super("Audio405514_PlaylistManager");
    }

    /**
     * Creates an intent that will load a playlist in a background service.
     *
     * @param context the calling context
     * @param filename the path to the playlist file to load
     *
     * @return the created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio405514_PlaylistManager.class);
        intent.putExtra(FILENAME_ARG, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads; an intent without this extra gets one day instead.
        intent.putExtra(MAX_AGE_MILLISECS_ARG, 0L);
        return intent;
    }

    /**
     * Reads a playlist data file.
     *
     * @param filename name of playlist data file
     * @param maxAgeMillisecs max age of the playlist file (zero or less disables the check)
     *
     * @return the playlist for the given name, null if it cannot be read or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before reading so that a cancel arriving during the read can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before the read so that the file's age is measured from when the load
                // began.
                long start = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long fileAge = start - loader.lastModifiedMillis;

                    // With the one-day default of 86,400,000 ms, a file modified 100,000 ms before
                    // start has an age of 100,000 and loads. A timestamp later than start gives a
                    // negative age and counts as stale, as does any age over the limit;
                    // onHandleIntent then reports the null result as not loaded with status STALE.
                    if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // A cancelled or failed read returns null. A failed one is a loading error; a
                    // cancelled one is reported by onHandleIntent.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from a read error, so receivers of
                // the not-loaded broadcast can tell the two apart by its STATUS extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the status of playlist that was last loaded.
     *
     * @param context the calling context
     *
     * @return playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // With no stored status, as before any request has run, UNKNOWN is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences filePrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (filePrefs != null && filePrefs.contains(SAVED_STATUS)) {
            // The stored string is the name() that setStatus wrote, turned back into its constant.
            status = PlaylistStatus.valueOf(filePrefs.getString(SAVED_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio405514_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the given playlist data.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as when nothing has been loaded, or a null or empty filename skips
        // writing and reports ERROR_SAVING through the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in loader so that onDestroy can see it; onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + PLAYLIST_SAVED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FILENAME_ARG, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the service status and stores it in the shared preferences.
     *
     * @param status the status to use
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences filePrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (filePrefs != null) {
            SharedPreferences.Editor editor = filePrefs.edit();

            if (editor != null) {
                editor.putString(SAVED_STATUS, status.name());
                // commit writes synchronously, so by the time a broadcast goes out the stored
                // status matches the one it carries.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that an error happened.
     *
     * @param filename filename passed in to loader (may be null)
     * @param playlistId id of playlist to expand (may be null)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before each call, so one ERROR action covers load, expand,
        // save and cancel failures, and receivers tell them apart by this extra.
        broadcast.putExtra(STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(FILENAME_ARG, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_ARG, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the current playlist is being expanded.
     *
     * @param context context of caller
     *
     * @return true if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio405514_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the current playlist is being loading.
     *
     * @param context context of caller
     *
     * @return true if loading is not complete
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio405514_PlaylistManager.getStatus(context);
        // Reads the stored status, so the answer reflects the last status any instance wrote.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the current playlist is being saved.
     *
     * @param context context of caller
     *
     * @return true if the playlist is being saved
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio405514_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, because every outcome is sent through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader the status shows to be saving keeps running; otherwise an active load or save
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        // Cancelling a pending or running expander makes the worker's check after addTracks report
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a save queued after
        // an expand sees the playlist that the expand stored.
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                // LOADING is written before the filename is checked, so even an empty request
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_ARG);
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_ARG,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancellation, through the flag, the loader or an expander left from an
                    // earlier request, overrides the load result: even a loaded playlist is then
                    // dropped and reported as CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a load that was not cancelled replaces the shared playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(FILENAME_ARG, filename);
                            broadcast.putExtra(PLAYLIST_ID_ARG, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS gives the reason for the failure: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(STATUS, status.name());
                            broadcast.putExtra(FILENAME_ARG, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last load or setCurrentPlaylist left; with
                // none, it falls through to ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four string-array ids come from the intent, with 0 when one is missing,
                    // so callers must supply all four for getStringArray to find the arrays.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_ARG, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_ARG, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_ARG, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_ARG, 0);
                    final String filename = intent.getStringExtra(FILENAME_ARG);
                    // An empty filename turns saving off, but a null one keeps the flag and
                    // savePlaylist then rejects it: a null filename with the flag true expands,
                    // broadcasts EXPANDED and then sends an ERROR broadcast with ERROR_SAVING.
                    final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(
                            SAVE_AFTER_EXPANDING_ARG, false);
                    Playlist expandedPlaylist = null;

                    // A cancel received before expansion starts stops here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before building so that a cancel or onDestroy
                            // during addTracks can call cancel on it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source playlist's details onto the expander so the
                                // built playlist keeps them.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // check if cancelled while expanding
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and
                            // before the broadcast goes out.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + PLAYLIST_EXPANDED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist means a later SAVE intent writes
                                // the expanded one.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(PLAYLIST_ID_ARG, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }

                            if (save) {
                                // The save runs after the expanded broadcast, so receivers see
                                // EXPANDED first and then either SAVED or an ERROR broadcast.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                    return;
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (SAVE_ACTION.equals(action)) {
                // SAVING is stored before savePlaylist checks its inputs, so a rejected save also
                // passes through SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_ARG);
                // Writes the shared playlist, not one carried by the intent.
                savePlaylist(playlist, filename);
            }
            // CANCEL_ACTION is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request before the base class queues it, so a
        // cancel takes effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // active work.
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed to the base class, which queues it for
        // onHandleIntent, where a cancel matches no branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
