/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static getStatus and is... queries can
 * read it from any context. The static currentPlaylist is the shared hand-off: LOAD and EXPAND
 * replace it, EXPAND and SAVE read it, and other code may read or set it directly. CANCEL is acted
 * on in onStartCommand on the main thread, which flags the running loader or expander, so the
 * volatile fields link both threads.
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

public class Audio405505_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives each service instance and is what EXPAND and SAVE act on.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread; nothing
   * clears it, so it stays set for every later intent this instance handles.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
   * name, so setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields, not locals, so onStartCommand and onDestroy on the main thread can cancel the
   * work the worker thread is doing.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Created in onCreate; every broadcast path depends on it.
   */
  private LocalBroadcastManager broadcastManager;
  
  public Audio405505_PlaylistManager() {
    super("Audio405505_PlaylistManager");
  }
  
  
  static Intent createLoadIntent(Context packageContext, String filename) {
    // a maximum age of 0 disables the age check
    return new Intent("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.action.LOAD", null, packageContext, Audio405505_PlaylistManager.class)
      .putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", filename)
      .putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  }

  
  /**
   * Returns the playlist only when the file loads, is not cancelled and is fresh enough; each
   * other outcome returns null with a status set, except a cancelled load, which leaves the
   * LOADING status the caller set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    if (null != (playlistLoader = new Playlist.PlaylistFile())) {
      try {
        // The time is taken before loading, so the age is measured from when the request began.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          final long lastModifiedAgeMillis = now - playlistLoader.lastModifiedMillis;
          // A maxAgeMillis of 0 or less accepts any file; otherwise the age must lie in
          // 0..maxAgeMillis. With the one-day default (86,400,000 ms), a file modified 2 hours
          // earlier has age 7,200,000 and is FRESH, one modified 2 days earlier is STALE, and a
          // modification time after now gives a negative age and is STALE as well.
          if (maxAgeMillis <= 0 || lastModifiedAgeMillis >= 0 && lastModifiedAgeMillis <= maxAgeMillis) {
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  
  /**
   * Reads the status last committed by setStatus in any instance, or UNKNOWN when none is stored.
   * The stored value survives the service stopping, so it reports the last recorded step rather
   * than whether work is running.
   */
  static PlaylistStatus getStatus(ContextWrapper packageContext) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = packageContext.getSharedPreferences("com.samplestudio.Saadlamjarredsong.Audio405505.PlaylistManager", Context.MODE_PRIVATE);
    if (null != sp && sp.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  

  /**
   * Action and broadcast strings begin with this prefix; the extra keys use a different one
   * without the Audio405505 part.
   */
  public static String getActionPrefix() {
    return "com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.";
  }
  

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  
  /**
   * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or
   * empty filename, or an IOException sets ERROR_SAVING and broadcasts an error carrying the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (null != playlist && null != filename && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistFile(playlist);
      try {
        if (null != playlistLoader) {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // send a status message back to the caller
          broadcastManager.sendBroadcast(new Intent()
            .setAction("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.broadcast.PLAYLIST_SAVED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", filename)
          );
          // Returning here keeps the error path below for failures only.
          return;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  
  /**
   * Updates both the field and the stored copy; commit() writes synchronously, so a static query
   * made right after sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.samplestudio.Saadlamjarredsong.Audio405505.PlaylistManager", Context.MODE_PRIVATE);
    if (null != preferences) {
      SharedPreferences.Editor editor = preferences.edit();
      if (null != editor) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  
  /**
   * Sends ERROR with the current status name; filename and playlistId are added only when
   * non-null, so receivers must allow for either being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent()
      .setAction("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.broadcast.ERROR")
      .addCategory(Intent.CATEGORY_DEFAULT)
      .putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.STATUS", status.name());

    if (null != filename) {
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", filename);
    }
    if (null != playlistId) {
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    
    broadcastManager.sendBroadcast(intent);
  }
  
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  
  /**
   * These three helpers only compare the stored status, so they share getStatus's view of the last
   * recorded step.
   */
  static boolean isExpanding(ContextWrapper packageContext) {
    return getStatus(packageContext) == PlaylistStatus.EXPANDING;
  }
  

  static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
    PlaylistStatus status = getStatus(packageContext);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  

  static boolean isSavingOrExpanding(ContextWrapper packageContext) {
    PlaylistStatus status = getStatus(packageContext);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  
  @Override
  public void onCreate() {
    super.onCreate();
    // IntentService calls onCreate before handling any intent, so the manager exists for every
    // broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  
  @Override
  public void onDestroy() {
    // A loader that is loading or saving is marked cancelled, except while status is SAVING, so a
    // save in progress is left to finish.
    if (status != PlaylistStatus.SAVING && null != playlistLoader && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
      playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }

    // Cancels an expander that is running or waiting to run.
    if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    
    super.onDestroy();
  }

  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (null != intent) {
      final String action = intent.getAction();
      final Resources resources;
      if ("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME");
        // Without the extra, playlists older than one day are treated as stale.
        long maxAgeMillis = intent.getLongExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty filename fails at once with ERROR_LOADING instead of reaching
        // loadPlaylist.
        if (null != filename && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked first because a cancelled load also returns null and would
          // otherwise be reported as not loaded; the loader, the expander and the cancelled flag
          // each count.
          if (cancelled || null != playlistLoader && playlistLoader.isCancelled() || null != playlistExpander && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (null == playlist) {
            intent = new Intent();
            intent.setAction("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
          } else if (null != playlist) {
            intent = new Intent();
            intent.setAction("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from an earlier LOAD or setCurrentPlaylist; with none,
        // it ends in ERROR_EXPANDING with no ids in the broadcast.
        Playlist playlist = currentPlaylist;
        if (null != playlist) {
          String playlistContainerId = playlist.id;
          // The four string-array ids default to 0, which names no resource, so callers must pass
          // each one; all four arrays go together to addTracks.
          int filesResId = intent.getIntExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs the flag set and a filename that is not empty;
          // savePlaylist itself rejects a null filename.
          boolean saveAfterExpanding = 
            !"".equals(filename) && 
            intent.getBooleanExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          
          // A CANCEL that arrived before this point ends the request here without building
          // anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (null == playlist) {
            // do nothing
          } else if (null == (resources = getResources())) {
            // do nothing
          } else if (null != (playlistExpander = 
              new Playlist.PlaylistExpander(playlist.id, playlist.name))) {
            String files[] = resources.getStringArray(filesResId);
            String titles[] = resources.getStringArray(titlesResId);
            String descriptions[] = resources.getStringArray(descriptionsResId);
            String trackTypes[] = resources.getStringArray(trackTypesResId);
            // The constructor takes only id and name, so author, description, image URL and genre
            // are copied over for the built playlist to keep them.
            Playlist.PlaylistExpander expander = playlistExpander;
            expander.author = playlist.author;
            expander.description = playlist.description;
            expander.imageUrl = playlist.imageUrl;
            expander.genre = playlist.genre;
            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          
          // Cancellation wins over a built playlist: if the expander was cancelled while running,
          // the result is dropped and currentPlaylist is left as it was.
          if (null != playlistExpander && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistContainerId);
          } else if (null != expandedPlaylist) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified, currentPlaylist is replaced and PLAYLIST_EXPANDED goes out
            // before any save, so receivers see the expansion ahead of the save outcome.
            AudioService.onPlaylistExpanded(playlist);
            intent = new Intent();
            intent.setAction("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
            
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistContainerId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING again and
        // handles a null playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.action.CANCEL".equals(action)) {
        // do nothing [cancelling is handled in onStartCommand() while the service is running]
      }
    }
  }


  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
   * can reach work already running on the worker thread. The CANCEL intent is still passed to
   * super and later reaches onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      final String action = intent.getAction();
      if ("com.beldatro.Saadlamjarredsong.Audio405505.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (null != playlistLoader) {
          playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (null != playlistExpander) {
          playlistExpander.cancel();
        }
        // stopSelf() without a start id asks for the service to stop regardless of other pending
        // starts, which leads to onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
