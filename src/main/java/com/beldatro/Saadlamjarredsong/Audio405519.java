package com.beldatro.Saadlamjarredsong;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio405519 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
   /**
    * Vibrant swatch colour from onToolbarSwatchReady, used as the background of the music controls
    * bar; a swatch of -1 leaves it unchanged.
    */
   private int toolbarColor;
   int themeColor;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
    * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
    * real title is showing.
    */
   private String statusText;
   /**
    * Playback service taken from the binder in onServiceConnected. It is null before the first
    * connection and after onDestroy, so its uses check it; a disconnect clears only serviceBound,
    * not this field.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * True from the cache connection's onServiceConnected until onStop or a disconnect; onStop
    * unbinds the cache connection only while this is set.
    */
   private boolean cacheBound;
   /**
    * Cache service from its binder; download and delete actions fall back to starting
    * AudioCacheService with an intent while this is null.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Background reconcile of cache records against files and playback, started each time the cache
    * service connects and cancelled in onStop.
    */
   private CacheSyncTask cacheTask;
   /**
    * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * True while dialog 2 is up: set by showTrackInfo, cleared by the dialog's OK and cancel
    * listeners, saved across recreation, and checked by updateMetadataDialog and onPrepareDialog.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll of the track info text; reset to 0 for each new lookup and reapplied after
    * layout in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Track info texts shown in dialog 2, filled by fillTrackInfo or by the metadata callback and
    * saved one by one in onSaveInstanceState; a null or empty value hides its section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being looked up while progress dialog 3 shows. It is saved as a
    * parcelable so a recreated activity can restart the lookup, and cleared when results arrive or
    * the dialog is cancelled.
    */
   AudioItem pendingItem;
   /**
    * Running lookup task for dialog 3; cancelled with interruption when that dialog is cancelled
    * or in onDestroy.
    */
   InfoTask loadTask;
   /**
    * URI of the last live stream whose lookup returned no stream info; hasNewHtml skips fetching
    * that URI again. It is volatile, so a write from a lookup callback is seen on other threads.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource track list can be expanded, which routes playlist creation through
    * Audio405519_PlaylistManager instead of building it in place; saved across recreation.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both the playlist and the service are available;
    * onServiceConnected or refreshTrackList clears it after acting.
    */
   private boolean pendingAutoPlay;
   /**
    * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared again
    * in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action from the options menu, null until the menu is built or when the menu has no
    * refresh action; showRefreshProgress and hideRefreshProgress swap its action view.
    */
   private MenuItem refreshItem;
   /**
    * Remembers a progress request made before refreshItem existed, so onCreateOptionsMenu can show
    * the spinner once the menu is built.
    */
   private boolean progressWhenReady;
   /**
    * Whether the options menu keeps its refresh action; set when the playlist is expandable and
    * saved across recreation.
    */
   private boolean refreshNeeded;
   /**
    * Playlist shown in the list. It is replaced by the manager's playlist on load or expand, and
    * by the service's instance when both represent the same playlist.
    */
   private Playlist playlist;
   private CacheLinkHolder cacheLink;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Sound request waiting on permissions: 1 ringtone, 2 notification, 3 alarm, with the track it
    * applies to. -1 in either field means none is pending; both survive the trip to the system
    * settings screen and the permission prompt.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType;
   /**
    * Single reused toast, so a quick run of shuffle or repeat changes replaces its text instead of
    * queuing several toasts.
    */
   private Toast toast;
   /**
    * Colour for play, pause, prev, next, the time labels and the title, and for a shuffle or
    * repeat indicator that is on; set by applyThemeColors.
    */
   private int activeColor;
   /**
    * Colour for a shuffle or repeat indicator that is off, derived from activeColor through the
    * toolbar theme's tint.
    */
   private int inactiveColor;
   /**
    * serviceBound is true once connected; serviceBinding is true from a bindService call until
    * onStop, so onStart does not bind a second time while the first bind is pending.
    */
   private boolean serviceBound;
   private boolean serviceBinding;
   /**
    * Feature switches for the context menu and the share action; all start true in the constructor
    * and gate both the menu entries and their handlers.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareMenuEnabled;
   /**
    * Visibility the next blink tick will apply to the current time label; flipped after every
    * tick.
    */
   private boolean blinkVisible;
   /**
    * Created with the constructing thread's looper; used to post dialog work so it runs after the
    * current callback returns.
    */
   private final Handler handler;
   /**
    * Display rotation recorded in onCreate, -1 when no display was found.
    */
   private int rotation;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once
    * playlist and service are ready and then reset to -1.
    */
   private int autoPlayTrack;
   private ServiceConnection serviceConnection;
   private ServiceConnection cacheConnection;
   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentHelper parentChecker;
   private static boolean isEnabled;
   /**
    * Blinks the current time label while playback is paused; started on a Paused state and stopped
    * by resetBlink.
    */
   private Blinker blinker;
   /**
    * Updates the seek bar and current time once, and reposts itself every second while the service
    * is playing.
    */
   private Runnable seekUpdater;

   /**
    * Sets defaults before onCreate runs: STREAM player type, every feature switch on, -1 sentinels
    * for rotation, auto-play track and theme colour; it also builds the two service connections,
    * the blinker and the seek updater, which reach this activity as their outer instance.
    */
   public Audio405519() {
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareMenuEnabled = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.rotation = -1;
      this.autoPlayTrack = -1;
      this.themeColor = -1;
      // On connect, adopts the service, refreshes controls, restarts blinking for a paused shared
      // playlist, reconciles the two playlists, runs any pending auto-play and redraws the shuffle
      // and repeat icons.
      this.serviceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type throws ClassCastException
            // here.
            Audio405519.this.audioService = (AudioService)((ServiceBinder)binder).reference.get();
            Audio405519.this.serviceBound = true;
            Audio405519.this.updateControls();
            // Paused playback of this playlist resumes blinking, so the paused state stays visible
            // after reconnecting.
            if(Audio405519.this.audioService != null && Audio405519.this.isPlaybackActive() && Audio405519.this.audioService.getState() == AudioService.State.Paused && Audio405519.this.blinker != null) {
               Audio405519.this.blinker.start();
            }

            if(Audio405519.this.playlist != null && Audio405519.this.audioService != null) {
               Playlist playlist = Audio405519.this.audioService.getPlaylist();
               // A service with no playlist or an empty one takes this playlist, with its index
               // reset to 0 and auto-resume turned off.
               if(playlist == null || playlist.size() == 0) {
                  Audio405519.this.audioService.setPlaylist(Audio405519.this.playlist);
                  Audio405519.this.audioService.trackIndex = 0;
                  Audio405519.this.audioService.setAutoResume(false);
               } else if(Audio405519.this.playlist.isSamePlaylist(playlist)) {
                  Audio405519.this.playlist = playlist;
                  Audio405519.this.audioService.trackIndex = 0;
                  Audio405519.this.audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio405519.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(playlist);
                  }
               }

               // An explicit auto-play track wins over pendingAutoPlay, and both are cleared after
               // playing so a reconnect does not replay. Example: autoPlayTrack 3 plays track 3
               // and then becomes -1.
               if(Audio405519.this.autoPlayTrack >= 0) {
                  Audio405519.this.playTrack(Audio405519.this.autoPlayTrack);
                  Audio405519.this.autoPlayTrack = -1;
                  Audio405519.this.pendingAutoPlay = false;
               } else if(Audio405519.this.pendingAutoPlay) {
                  Audio405519.this.playTrack(0);
                  Audio405519.this.pendingAutoPlay = false;
               }
            }

            // Icons are redrawn after connecting so they match the stored shuffle and repeat
            // modes.
            Audio405519.this.updateShuffleIcon(Audio405519.this.getShuffleMode());
            Audio405519.this.updateRepeatIcon(Audio405519.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, so null checks on
            // it still pass after a disconnect.
            Audio405519.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache data is loaded before CacheSyncTask starts, so the task reads records from
            // the loaded cache file.
            Audio405519.this.cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
            Audio405519.this.cacheBound = true;
            Audio405519.this.cacheService.setCacheFile("audio_cache.dat");
            Audio405519.this.cacheService.loadCacheFile("Audio405519_cache.dat");
            // A new task is created on every connect; onStop cancels it and drops the reference.
            Audio405519.this.cacheTask = new CacheSyncTask(Audio405519.this);
            Audio405519.this.cacheTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            Audio405519.this.cacheBound = false;
            Audio405519.this.cacheLink = null;
         }
      };
      // Each tick shows or hides the current time label and then inverts blinkVisible, so
      // successive ticks alternate.
      this.blinker = new Blinker(new Runnable() {
         @Override
         public final void run() {
            if(Audio405519.this.currentTimeView != null) {
               Audio405519.this.currentTimeView.setVisibility(Audio405519.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
               Audio405519.this.blinkVisible = !Audio405519.this.blinkVisible;
            }

         }
      });
      this.seekUpdater = new Runnable() {
         @Override
         public final void run() {
            // Stops without reposting once the service or the seek bar is gone, for example after
            // onStop sets seekBar to null.
            if(Audio405519.this.audioService != null && Audio405519.this.seekBar != null) {
               int position = Audio405519.this.audioService.getPosition();
               // -1 means no position is known: the label then reads 0:00, and the -1 given to the
               // seek bar is clamped to its minimum of 0.
               if(position != -1) {
                  Audio405519.this.seekBar.setProgress(position);
                  Audio405519.this.setCurrentTime(TimeFormat.format(position));
               } else {
                  Audio405519.this.seekBar.setProgress(position);
                  Audio405519.this.setCurrentTime("0:00");
               }

               // Reposting only while playing ends the loop on pause or stop; updateControls
               // starts it again when playback resumes.
               if(Audio405519.this.audioService.isPlaying()) {
                  Audio405519.this.seekBar.postDelayed(Audio405519.this.seekUpdater, 1000L);
               }

            }
         }
      };
   }

   /**
    * Starts the tapped row's track; a negative position such as RecyclerView.NO_POSITION is
    * ignored.
    */
   @Override
   public final void onTrackClick(int position) {
      if(position >= 0) {
         this.playTrack(position);
         String eventName = eventName();
         String eventCategory = this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Builds the per-track menu: each entry's group id selects the action and its item id carries
    * the track index, which onContextItemSelected reads back. Nothing is added with no playlist or
    * an invalid index.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem info = this.playlist.getItem(index);
         if(info != null) {
            // The track info entry is offered only when the item exists; otherwise a generic
            // header is used.
            menu.setHeaderTitle(info.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtone is offered only on devices that report a phone radio through hasTelephony.
         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }

         // Groups 11 to 19 are offered only where their cases in onContextItemSelected act.
         CacheItem cacheItem = info != null && this.cacheService != null?this.cacheService.getCacheItem(info.uri):CacheItem.empty();
         // current is true only when the service plays this playlist and this row is its current
         // track.
         boolean current = this.isPlaybackActive() && this.playlist.isCurrentIndex(index);
         // Download entries need a cacheable, non-live item that is not already pinned in the
         // cache.
         if(info != null && info.isCacheable() && !info.type.isLiveStream() && !cacheItem.pinned) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
         }

         // Cancel is offered only while the item is queued or downloading.
         if(cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
         }

         menu.add(14, index, 0, R.string.audio_context_menu_play);
         menu.add(15, index, 0, R.string.audio_context_menu_play_now);
         if(current) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
         }

         // Rewind needs the service, and either the row is current or the cache service is bound
         // so stored progress can be reset.
         if(this.audioService != null && (current || this.cacheService != null)) {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
         }

         // Deleting is offered only for pinned cache entries.
         if(cacheItem.pinned) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
         }
      }

   }

   static {
      // The parent helper is created once per class load and shared by every instance.
      parentChecker = new AndromoActivity.ParentHelper();
      isEnabled = true;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio405519_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Returns audio_event: the lowercased type name followed by _event.
    */
   private static String eventName() {
      String event = "Audio".toLowerCase() + "_event";
      return event;
   }

   /**
    * Request code 50 returns from the system write-settings screen opened by requestWriteSettings.
    * The result code is not used; canWriteSettings is checked again, and if writing is now allowed
    * with a request pending the chain continues to the storage step, otherwise the pending request
    * is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.requestStorageForSound(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Routes the control bar buttons; transport actions become intents for the bound service's own
    * action names, so play, pause and stop do nothing while audioService is null.
    */
   @Override
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               // Play first hands this playlist to the service, so pressing it switches the
               // service to this list even if another list was loaded.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.trackIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Starts at this playlist's current index, or at track 0 when there is no playlist.
               intent.putExtra("com.beldatro.Saadlamjarredsong.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               String eventName = eventName();
               String eventCategory = this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service; otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            if(this.isPlaybackActive()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlaybackActive()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceType.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with a toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
            // each time.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               return;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            default:
               return;
            }
         }
      }

   }

   /**
    * Handles entries from onCreateItemContextMenu, where the group id picks the action and the
    * item id is the track index. An item id of -1 or an unknown group goes to the superclass;
    * every known group returns true even when its action was skipped.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int trackIndex = item.getItemId();
      if(trackIndex == -1) {
         return super.onContextItemSelected(item);
      } else {
         boolean consumed = false;
         switch(item.getGroupId()) {
         case 1:
            // Setting a sound needs write-settings permission first; without it the user is sent
            // to the system screen and onActivityResult resumes with the storage step.
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStorageForSound(1, trackIndex);
               } else {
                  this.requestWriteSettings(1, trackIndex);
               }
            }
            break;
         case 2:
            if(this.notificationEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStorageForSound(2, trackIndex);
               } else {
                  this.requestWriteSettings(2, trackIndex);
               }
            }
            break;
         case 3:
            if(this.alarmEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStorageForSound(3, trackIndex);
               } else {
                  this.requestWriteSettings(3, trackIndex);
               }
            }
            break;
         case 4:
            // Share text comes from describeTrack; when that is empty, the listening_to string is
            // filled with ThemeResolver.getAccentName instead.
            if(this.shareEnabled) {
               Intent sendIntent = null;
               AudioItem track;
               if(this.playlist != null) {
                  track = this.playlist.getItem(trackIndex);
                  if(track != null) {
                     String text = this.describeTrack(track);
                     if(text.length() == 0) {
                        text = this.getString(R.string.listening_to, new Object[]{ThemeResolver.getAccentName(this, this.themeColor)});
                     }

                     sendIntent = new Intent("android.intent.action.SEND");
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra("android.intent.extra.TEXT", text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(sendIntent != null) {
                  this.startActivity(sendIntent);
               }
            }
            break;
         case 6:
            // Opening dialog 3 with pendingItem set starts the lookup in onPrepareDialog, which
            // later swaps the progress dialog for dialog 2.
            if(this.playlist != null) {
               AudioItem info = this.playlist.getItem(trackIndex);
               if(info != null) {
                  info.type.isLiveStream();
                  this.pendingItem = info;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null && track.isCacheable()) {
                  boolean downloadable = !track.type.isLiveStream();
                  if(downloadable) {
                     // Download-and-play hands the cache service a pending PLAY intent together
                     // with the auto-play flag; if the intent cannot be built, an error toast is
                     // shown and nothing is queued.
                     PendingIntent pendingPlay = getCacheQueuePlayIntent(this, track, this.playlist, trackIndex);
                     if(pendingPlay != null) {
                        if(this.cacheService != null) {
                           // When bound, the cache service is called directly; when unbound, it is
                           // started with a DOWNLOAD intent carrying the URI, the auto-play flag
                           // and the pending intent.
                           this.cacheService.downloadFile(track.uri, false, true, pendingPlay);
                        } else {
                           Intent intent = new Intent("com.example.Saadlamjarredsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", track.uri);
                           intent.putExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY", true);
                           intent.putExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY_INTENT", pendingPlay);
                           this.startService(intent);
                        }

                        consumed = true;
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
            break;
         case 12:
            // Download only: the same checks as download-and-play, but with no pending play intent
            // and auto-play false.
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null && track.isCacheable()) {
                  boolean downloadable = !track.type.isLiveStream();
                  if(downloadable) {
                     Intent intent;
                     if(this.cacheService != null) {
                        this.cacheService.download(track.uri);
                     } else {
                        intent = new Intent("com.example.Saadlamjarredsong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", track.uri);
                        intent.putExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY", false);
                        this.startService(intent);
                     }
                  }
               }
            }
            break;
         case 13:
            // Cancel works only while the cache service is bound; there is no intent fallback.
            if(this.playlist != null && this.cacheService != null) {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null) {
                  this.cacheService.cancelDownload(track.uri);
               }
            }
            break;
         case 14:
         case 15:
            // Play and play now both call playTrack and both count as consumed.
            this.playTrack(trackIndex);
            consumed = true;
            break;
         case 16:
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track; auto-resume is turned off first.
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
               this.audioService.trackIndex = 0;
               this.audioService.setAutoResume(false);
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
               this.audioService.trackIndex = 0;
               this.audioService.setAutoResume(false);
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
            break;
         case 18:
            if(this.audioService != null && this.playlist != null) {
               // Rewind on the current track seeks to 0 and clears stored cache progress; on
               // another track it only clears stored progress, which needs the cache service. The
               // list is redrawn only when one of these happened.
               boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
               boolean changed = false;
               if(isCurrent) {
                  this.audioService.trackIndex = 0;
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setCacheProgress(this.playlist.getUrl(trackIndex), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setCacheProgress(this.playlist.getUrl(trackIndex), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            // Delete removes the cached file directly when bound, or through a DELETE intent to
            // AudioCacheService otherwise.
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(trackIndex);
               if(track != null) {
                  Intent intent;
                  if(this.cacheService != null) {
                     this.cacheService.deleteCachedFile(track.uri);
                  } else {
                     intent = new Intent("com.example.Saadlamjarredsong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", track.uri);
                     this.startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         if(consumed) {
            String eventName = eventName();
            String eventCategory = this.getActivityTitleForAnalytics();
         }

         return true;
      }
   }

   /**
    * Order matters here: the controls stub is inflated before the buttons are looked up, and the
    * recycler and its layout manager exist before any playlist is built or restored.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio405519_activity_title);
      ViewStub controls = this.findViewById(R.id.music_controls);
      if(controls != null) {
         controls.setLayoutResource(R.layout.music_controls);
         // An inflated id of NO_ID leaves the inflated layout with its own ids, so the buttons below
         // can be found by id.
         controls.setInflatedId(View.NO_ID);
         View inflatedControls = controls.inflate();
         if(inflatedControls == null) {
            controls.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up only if not already set and each is wired to onClick; a button
      // missing from the layout is skipped.
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = this.findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      // No null check follows, so the layout must contain R.id.recycler; many methods later use
      // recyclerView directly.
      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // -1 means no theme colour yet, so the accent colour is read from the theme.
      if(this.themeColor == -1) {
         this.themeColor = ThemeResolver.getAccentColor(this);
      }

      boolean trackInfoPending = false;
      // Restores track info and menu state; the keys must match those written in
      // onSaveInstanceState, including LastBad7Html.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored pendingItem means a lookup was running, which forces a fresh playlist load
         // below.
         if(this.pendingItem != null) {
            trackInfoPending = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // A saved title is shown again at once, before the service reconnects.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         // AutoPlayTrack picks the track to start, -1 when absent.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      this.pendingAutoPlay = false;
      // When the manager is idle the playlist is created now; when it is still loading or
      // expanding for an earlier instance, its broadcast will deliver the playlist, so only the
      // expandable flag and the refresh spinner are set up here.
      if(!Audio405519_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio405519_track_types, R.array.Audio405519_track_files);
         if(this.playlistExpandable) {
            this.refreshNeeded = true;
            // The maximum age is 0, forcing a reload, when track info is being restored. Otherwise
            // it is one day.
            long maxAge = this.showingTrackInfo?0L:(trackInfoPending?0L:DateUtils.DAY_IN_MILLIS);
            // Loading is asynchronous; PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers
            // expansion, arrives through PlaylistManagerReceiver.
            this.loadPlaylist(maxAge);
         } else {
            // A fixed playlist is built straight from the four resource arrays, with the stored
            // shuffle and repeat modes and this class's name as its id.
            Playlist.Builder builder = new Playlist.Builder(this);
            // expandPlaylist uses the same key, so both paths name the same stored playlist.
            builder.key = "Audio405519/playlist_848040_686881_405519";
            Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio405519_track_files, R.array.Audio405519_track_titles, R.array.Audio405519_track_descriptions, R.array.Audio405519_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.mode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            String id = this.getClass().getName();
            resourceBuilder.id = id;
            this.playlist = resourceBuilder.build();
            // Attaches the adapter and restores the saved scroll position for the new playlist.
            this.refreshTrackList();
         }
      } else {
         // Only a fresh start computes the flags here; after recreation the restored values stand.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio405519_track_types, R.array.Audio405519_track_files);
            this.refreshNeeded = this.playlistExpandable;
         }

         if(Audio405519_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // The music stream is used, so the hardware volume keys adjust playback volume on this
      // screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
      // getSystemService with the name window returns the WindowManager, whose default display
      // gives the rotation.
      WindowManager windowManager = (WindowManager)this.getSystemService("window");
      Display display = windowManager.getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // -1 means no swatch yet, so colours come from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
    * indeterminate progress dialog whose cancel stops the lookup and removes the dialog, so the
    * next showDialog(3) builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         LayoutInflater inflater = LayoutInflater.from(this);
         this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio405519.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio405519.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Audio405519.this.loadTask != null) {
                  Audio405519.this.loadTask.cancel(true);
                  Audio405519.this.loadTask = null;
                  Audio405519.this.pendingItem = null;
                  Audio405519.this.removeDialog(3);
               }

            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Share is pinned to the toolbar when enabled and removed otherwise. The refresh action stays
    * only while refreshNeeded is set, and a progress request made earlier is applied now that the
    * item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem share;
      if(this.shareMenuEnabled) {
         share = menu.findItem(R.id.share);
         if(share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.refreshNeeded) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.progressWhenReady) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Stops a running lookup and drops references, so late callbacks find no pending item or
    * service.
    */
   @Override
   protected void onDestroy() {
      if(this.loadTask != null) {
         this.loadTask.cancel(true);
         this.loadTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * The shuffle items change the mode but leave consumed false, so they also reach the
    * superclass; the result is true whenever consumed is set and otherwise the superclass's
    * answer.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed = false;
      Playlist.ShuffleMode mode;
      Playlist.RepeatMode repeatMode;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         consumed = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            this.setRepeatMode(repeatMode, null);
            consumed = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            this.setRepeatMode(repeatMode, null);
            consumed = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            this.setRepeatMode(repeatMode, null);
            consumed = true;
         }
         break;
      case R.id.share:
         // The share text is built from what is playing now.
         String text = "";
         // Only a prepared service supplies text: its now-playing text unless empty or equal to
         // no_track, then a network item's URI after a space. Example: text Song and URI u give
         // listening_to filled with Song, a space, then u.
         if(this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isNetwork()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem current = this.playlist.getCurrentItem();
            text = this.describeTrack(current);
         }

         if(text.length() == 0) {
            text = this.getString(R.string.listening_to, new Object[]{ThemeResolver.getAccentName(this, this.themeColor)});
         }

         Intent sendIntent = new Intent("android.intent.action.SEND");
         sendIntent.setType("text/plain");
         sendIntent.putExtra("android.intent.extra.TEXT", text);
         this.startActivity(sendIntent);
         consumed = true;
         break;
      case R.id.shuffle_mode_off:
         mode = Playlist.ShuffleMode.SEQUENTIAL;
         this.setShuffleMode(mode, null);
         break;
      case R.id.shuffle_mode_on:
         mode = Playlist.ShuffleMode.SHUFFLE;
         this.setShuffleMode(mode, null);
         break;
      case R.id.refresh:
         // The scroll position is saved before expansion replaces the list, so refreshTrackList
         // can restore it afterwards.
         this.savePosition();
         this.expandPlaylist();
         String eventName = eventName();
         String eventCategory = this.getActivityTitleForAnalytics();
         consumed = true;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         consumed = true;
      }

      return !consumed?(super.onOptionsItemSelected(item)?true:false):true;
   }

   /**
    * Saves the list scroll, player state and current track on every pause.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePosition();
      this.retainingInstance = false;
   }

   /**
    * Dialog 2 is filled from the trackInfo fields and dialog 3 starts the lookup for pendingItem.
    * Showing dialog 2 again runs this again, which is how updateMetadataDialog refreshes it.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Fields are applied only while showingTrackInfo is set and the view has been inflated.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
               // An empty or null title shows the track_has_no_title text instead of a blank line.
               textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
            }

            // Each section has a heading, a divider line and a text: all three are shown for a
            // non-empty value and set to GONE otherwise, so empty sections take no space.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the description is laid out and the
                  // restored offset applies to the full text.
                  final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                  if(scroll != null) {
                     scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                           scroll.scrollTo(0, Audio405519.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingItem;
         if(item != null) {
            // Live streams fetch remote stream info; other tracks read embedded metadata from an
            // asset or from their URI.
            if(item.type.isLiveStream()) {
               // A URI whose last fetch came back empty is not fetched again; empty info is shown
               // at once instead.
               final boolean shouldFetch = this.hasNewHtml(item.uri);
               this.pendingItem = item;
               RemoteInfoTask.Callback receiver = new RemoteInfoTask.Callback() {
                  @Override
                  public final void onCompleted(StreamInfo info) {
                     // Empty or missing info records the URI as bad and any real result clears the
                     // record; StreamInfo.empty() is compared by identity.
                     if(info != null && info != StreamInfo.empty()) {
                        Audio405519.this.lastBadHtml = null;
                     } else {
                        Audio405519.this.lastBadHtml = item.uri;
                     }

                     Audio405519.this.showTrackInfo(item, info);
                  }
               };
               if(shouldFetch) {
                  RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
                  this.loadTask = remoteTask;
                  remoteTask.execute(item.uri);
               } else {
                  this.showTrackInfo(item, StreamInfo.empty());
               }
            } else {
               this.pendingItem = item;
               MetadataTask.Callback receiver = new MetadataTask.Callback() {
                  @Override
                  public final void onCompleted(android.media.MediaMetadataRetriever retriever) {

                     new TrackMetadataCallback(Audio405519.this, item).onMetadataLoaded(TrackMetadata.from(retriever));
                  }
               };
               // Assets are opened relative to the playlist folder: folder music and uri a.mp3
               // give music/a.mp3, and with a null or empty folder the uri is used as it is.
               if(item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(receiver);
                  this.loadTask = assetTask;

                  try {
                     String path = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     if(folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                     }

                     AssetFileDescriptor[] fd = new AssetFileDescriptor[]{this.getAssets().openFd(path)};
                     assetTask.execute(fd);
                  } catch (IOException ex) {
                     ex.printStackTrace();
                     this.loadTask = null;
                     this.pendingItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio405519.this.showTrackInfo(item, StreamInfo.empty());
                           }
                        });
                     }
                  }
               } else {
                  MetadataTask metadataTask = new MetadataTask(receiver);
                  this.loadTask = metadataTask;
                  metadataTask.execute(item.uri);
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio405519.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu items matching the stored shuffle and repeat modes; OFF and any unlisted
    * repeat mode check repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if(shuffleMenu != null) {
            MenuItem shuffleTargetItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
            if(shuffleTargetItem != null) {
               shuffleTargetItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if(repeatMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int repeatModeId = R.id.repeat_mode_off;
            switch(mode) {
            case ALL_TRACKS:
               repeatModeId = R.id.repeat_mode_all;
               break;
            case ONE_TRACK:
               repeatModeId = R.id.repeat_mode_single;
            }

            if(repeatModeId != -1) {
               MenuItem repeatTargetItem = repeatMenu.findItem(repeatModeId);
               if(repeatTargetItem != null) {
                  repeatTargetItem.setChecked(true);
               }
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // Request codes 1, 2 and 3 are mapped to the ringtone, notification and alarm sound types.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending request is cleared after every result, granted or not, and for unknown request
      // codes too.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * For an expandable playlist, restarting follows the manager's status: EXPANDED starts a new
    * expansion, SAVED reloads the saved file if under a day old, and other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.onActivityRestart();
         PlaylistStatus status = Audio405519_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the state that onCreate reads back; pendingItem is written only while a lookup is
    * running.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the live view only while dialog 2 shows; otherwise no
      // offset is written and onCreate reads 0.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View view = this.trackInfoView.findViewById(R.id.scrollview);
         if(view != null) {
            this.trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Binds the playback service only when neither bound nor already binding; the bind intent
      // carries the START action and player type 0.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.beldatro.Saadlamjarredsong.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed, so it lives at least as long as the binding.
         this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is bound on every start with no guard; its connection then starts
      // CacheSyncTask.
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      // Each receiver is registered with the local broadcast manager only when its field is null,
      // and onStop sets it back to null, so every start after a stop registers it again.
      if(this.audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.beldatro.Saadlamjarredsong.broadcast.STATE_CHANGED");
         filter.addAction("com.beldatro.Saadlamjarredsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.beldatro.Saadlamjarredsong.broadcast.POSITION_CHANGED");
         filter.addAction("com.beldatro.Saadlamjarredsong.broadcast.TRACK_CHANGED");
         filter.addAction("com.beldatro.Saadlamjarredsong.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.beldatro.Saadlamjarredsong.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.beldatro.Saadlamjarredsong.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }
      // Controls are refreshed now in case the service is already connected; the service
      // connection refreshes them again on connect.
      this.updateControls();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved unless the manager is busy saving or expanding.
      if(this.playlistExpandable && !Audio405519_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // Unbinds when bound or when a bind is still pending, so a bind started in onStart or
      // playTrack is released here.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Views are dropped so the next updateControls and setTrackTitle look them up again.
      this.titleView = null;
      this.seekBar = null;
      // Also clears progressWhenReady, so a stopped screen does not show the spinner when its menu
      // is rebuilt.
      this.hideRefreshProgress();
   }

   /**
    * A vibrant colour of -1 leaves the controls background as is; the dark vibrant colour is
    * passed on, where -1 selects theme colours.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
      if(vibrantColor != -1) {
         this.toolbarColor = vibrantColor;
         LinearLayout controls = this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(darkVibrantColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * activeColor comes from the swatch or from the toolbar theme's primary colour, and keeps its
    * previous value when neither applies. inactiveColor starts equal to activeColor and is tinted
    * when the theme exists; shuffle and repeat start in the inactive colour, every other control
    * in the active one.
    */
   private void applyThemeColors(int darkVibrant) {
      int toolbarTheme;
      if(darkVibrant == -1) {
         toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFromRef(this, toolbarTheme));
         }
      } else {
         this.activeColor = darkVibrant;
      }

      this.inactiveColor = this.activeColor;
      toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getTintedColor(ThemeUtils.getThemeFromRef(this, toolbarTheme), this.activeColor);
      }

      ImageView playView = this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleView = this.findViewById(R.id.track_title);
      if(trackTitleView != null) {
         trackTitleView.setTextColor(this.activeColor);
      }

      TextView currentTimeTextView = this.findViewById(R.id.time_current);
      if(currentTimeTextView != null) {
         currentTimeTextView.setTextColor(this.activeColor);
      }

      ImageView prevView = this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeTextView = this.findViewById(R.id.time_total);
      if(totalTimeTextView != null) {
         totalTimeTextView.setTextColor(this.activeColor);
      }

   }

   /**
    * Returns a PendingIntent asking AudioService to play trackIndex, carrying the playlist id, the
    * manager's action prefix, the title if any, and a nested PendingIntent that loads
    * Audio405519_playlist.json so the service can rebuild the playlist. Returns null for a null,
    * non-cacheable or live item.
    */
   private static PendingIntent getCacheQueuePlayIntent(Context context, AudioItem item, Playlist playlist, int trackIndex) {
      PendingIntent playIntent = null;
      // Separate request codes keep the two PendingIntents distinct, since the system matches
      // pending intents by request code and intent and ignores extras.
      int requestCode = RequestCodes.nextRequestCode();
      if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
         Playlist playlistCopy = playlist;
         String itemTitle = item.title;
         Intent intent = new Intent("com.beldatro.Saadlamjarredsong.audio.action.PLAY", null, context, AudioService.class);
         intent.putExtra("com.beldatro.Saadlamjarredsong.extra.TRACK_INDEX", trackIndex);
         intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYER_TYPE", 0);
         if(playlistCopy != null) {
            intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYLIST_ID", playlistCopy.id);
         }

         intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYLIST_MANAGER_PREFIX", Audio405519_PlaylistManager.getActionPrefix());
         if(itemTitle != null && !itemTitle.isEmpty()) {
            intent.putExtra("com.beldatro.Saadlamjarredsong.extra.TITLE", itemTitle);
         }

         Intent loadIntent = Audio405519_PlaylistManager.createLoadIntent(context, "Audio405519_playlist.json");
         PendingIntent loadPending = PendingIntent.getService(context, RequestCodes.nextRequestCode(), loadIntent, 0);
         intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYLIST_LOAD_INTENT", loadPending);
         playIntent = PendingIntent.getService(context, requestCode, intent, 0);
      }

      return playIntent;
   }

   /**
    * Looks the label up once and caches it; does nothing when the layout has no such label.
    */
   private void setCurrentTime(String time) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   private void setTotalTime(String time) {
      if(this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   /**
    * Stores the text in statusText even when the view is missing, so it can be saved and compared
    * later.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.titleView == null) {
         this.titleView = this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(title);
      }

   }

   /**
    * Re-reads the seek bar on each call. While the service plays this playlist the bar is enabled
    * and, once prepared, its range, position, times and title come from the service; otherwise
    * everything resets to 0:00 and no_track and blinking stops.
    */
   private void updateControls() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlaybackActive()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's now-playing text replaces the title only when no title is shown yet
               // or the title reads no_track.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int seekPos = this.audioService.getPosition();
               Object pos;
               if(seekPos != -1) {
                  this.seekBar.setProgress(seekPos);
                  pos = TimeFormat.format(seekPos);
               } else {
                  this.seekBar.setProgress(0);
                  pos = "0:00";
               }

               this.setCurrentTime((String)pos);
               int totalTime = this.audioService.getDuration();
               String total;
               if(totalTime != -1) {
                  total = TimeFormat.format(totalTime);
               } else {
                  total = "0:00";
               }

               this.setTotalTime(total);
               if(this.audioService.isPlaying()) {
                  // Starts the once-per-second updater while playing; the updater stops itself on
                  // pause.
                  this.seekBar.postDelayed(this.seekUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Only user drags seek, and only while playing this playlist; the time label follows
            // the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                  if(fromTouch && Audio405519.this.audioService != null) {
                     if(Audio405519.this.isPlaybackActive()) {
                        Audio405519.this.audioService.seekTo(progress);
                     }

                     Audio405519.this.setCurrentTime(TimeFormat.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            // The list is redrawn to match the inactive state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Stops blinking and leaves the time label visible; does nothing unless both the blinker and
    * the label exist.
    */
   private void resetBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * One of play and pause is shown: pause while playing this playlist, play otherwise, so playing
    * another playlist counts as not playing.
    */
   private void updatePlayPauseButtons(boolean playing) {
      playing = playing && this.isPlaybackActive();
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(playing) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Builds "Title (artist, album, year)" with empty parts left out, for example "Song (Band,
    * 2001)". A remote URI is appended. Without a title, only the URI is used. The result is
    * wrapped in the listening-to string, or empty when there is neither.
    */
   private String describeTrack(AudioItem info) {
      String text = "";
      if(info != null) {
         String title = info.title;
         if(title != null && title.length() > 0) {
            String artist = info.artist;
            String album = info.album;
            String year = info.year;
            boolean haveArtist;
            if(artist != null && artist.length() > 0) {
               haveArtist = true;
            } else {
               haveArtist = false;
            }

            boolean haveAlbum;
            if(album != null && album.length() > 0) {
               haveAlbum = true;
            } else {
               haveAlbum = false;
            }

            boolean haveYear;
            if(year != null && year.length() > 0) {
               haveYear = true;
            } else {
               haveYear = false;
            }

            // Album and year without an artist give Song (Album, 2001); with nothing but the
            // title, the title stands alone.
            if(haveArtist || haveAlbum || haveYear) {
               text = title + " (";
               if(haveArtist) {
                  text = text + artist;
                  if(haveAlbum) {
                     text = text + ", " + album;
                  }

                  if(haveYear) {
                     text = text + ", " + year;
                  }
               } else if(haveAlbum) {
                  text = text + album;
                  if(haveYear) {
                     text = text + ", " + year;
                  }
               } else if(haveYear) {
                  text = text + year;
               }

               text = text + ")";
            } else {
               text = title;
            }

            if(info.isNetwork()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + info.uri;
            }
         } else {
            String url = info.uri;
            if(url != null && url.length() > 0) {
               text = info.uri;
            }
         }
      }

      return text.length() > 0 ? this.getString(R.string.listening_to, new Object[]{text}) : "";
   }

   /**
    * Fills dialog fields from a live stream lookup: with real info the title gets two line
    * separators and the song title, and the status block lists online state, listeners, peak,
    * maximum and bitrate on five lines. Without info only the item title and description are set.
    * Artist, album and year are cleared in both cases, hiding their sections.
    */
   private void fillTrackInfo(AudioItem item, StreamInfo info) {
      String shoutcast;
      if(info != null && info != StreamInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // An empty song title leaves just the item title.
         this.trackInfoTitle = info.getSongTitle().length() > 0?item.title + lineSeparator + lineSeparator + info.getSongTitle():item.title;
         shoutcast = new StringBuilder()
            .append(this.getString(info.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(lineSeparator)
            .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
            .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
            .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
            .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcast = "";
      }

      this.trackInfoShoutcast = shoutcast;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Clears the lookup state at once, then on the handler removes the progress dialog, fills the
    * fields, resets the scroll and shows dialog 2, so the dialog swap runs outside the calling
    * callback.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo info) {
      this.loadTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio405519.this.removeDialog(3);
               Audio405519.this.fillTrackInfo(item, info);
               Audio405519.this.trackInfoScrollY = 0;
               Audio405519.this.showingTrackInfo = true;
               Audio405519.this.showDialog(2);
               Audio405519.this.hasNewHtml(item.uri);
            }
         });
      }

   }

   // Clears the finished track info lookup, as showTrackInfo(AudioItem, StreamInfo) does.
   void showTrackInfoProgress() {
      this.loadTask = null;
      this.pendingItem = null;
   }

   // New track info is shown from the top.
   void showTrackInfo() {
      this.trackInfoScrollY = 0;
   }

   // Refreshes dialog 2 from the trackInfo* fields while it is showing (showDialog re-runs onPrepareDialog).
   void updateMetadataDialog() {
      if(this.showingTrackInfo) {
         this.showDialog(2);
      }
   }

   /**
    * Returns false for a null URI or for the URI whose last lookup failed. Example: after stream A
    * fails, A gives false and B gives true.
    */
   private boolean hasNewHtml(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * Saves the first fully visible row, the playlist's state name and its current index to this
    * activity's own preferences; refreshTrackList reads listIndex back, and commit writes
    * synchronously.
    */
   private void savePosition() {
      if(this.layoutManager != null) {
         int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION means no row is fully visible, so the top of the list is stored.
         if(firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisibleItem);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.state.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from getPreferences,
    * which holds scroll and player state.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.examplemaker.Saadlamjarredsong.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Asks the manager to load the saved playlist file if it is younger than maxAge; the answer
    * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.action.LOAD", null, this, Audio405519_PlaylistManager.class);
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", "Audio405519_playlist.json");
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * The playlist is handed over through the manager's static slot before the SAVE intent is
    * started, so the manager finds it there.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.action.SAVE", null, this, Audio405519_PlaylistManager.class);
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", "Audio405519_playlist.json");
      Audio405519_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Builds a template with the shared key, the stored modes and the class name as id, puts it in
    * the manager's static slot, and asks the manager to fill it from the four resource arrays and
    * save it afterwards. The spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio405519_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.key = "Audio405519/playlist_848040_686881_405519";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.mode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      String id  = this.getClass().getName();
      builder.id = id;
      Playlist playlistTemplate = builder.build();
      Audio405519_PlaylistManager.setCurrentPlaylist(playlistTemplate);
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio405519_track_files);
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio405519_track_titles);
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio405519_track_descriptions);
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio405519_track_types);
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", "Audio405519_playlist.json");
      intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshProgress();
   }

   // Hands a reloaded playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist playlist) {
      if(this.audioService != null && playlist != null) {
         Playlist oldPlaylist = this.audioService.getPlaylist();
         // With no service playlist, the new one is handed over directly below.
         if(oldPlaylist != null) {
            Playlist.prepare();
            // If the service holds a different playlist object, the new one must represent the
            // same playlist; otherwise the service is left untouched.
            if(!oldPlaylist.isSameAs(this.playlist)) {
               if(!oldPlaylist.isSamePlaylist(playlist)) {
                  return;
               }

               // The service's current track is located in the new list: the old index if it still
               // points at the playing item, else by item, else by URI. Example: a playing item
               // that moved from index 2 to 5 is found at 5 and selected.
               int currentTrackIndex = oldPlaylist.getCurrentIndex();
               if(currentTrackIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                  AudioItem currentTrack = this.audioService.getCurrentItem();
                  if(currentTrack != null) {
                     currentTrackIndex = playlist.indexOf(currentTrack);
                     if(currentTrackIndex == -1) {
                        currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     currentTrackIndex = -1;
                  }
               }

               if(playlist.isValidIndex(currentTrackIndex)) {
                  playlist.setCurrentIndex(currentTrackIndex);
               }
            }

            // The new playlist takes the service's playback state before it replaces the service's
            // playlist.
            playlist.state = this.audioService.getState();
         }

         this.audioService.setPlaylist(playlist);
         this.audioService.trackIndex = 0;
      }

   }

   /**
    * Reads the stored mode, defaulting to OFF; valueOf throws for an unknown stored name, and the
    * fallbacks below apply only when preferences are unavailable.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(name);
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Applies the mode to the service and the local playlist, redraws the icon, stores it, and
    * toasts statusText when non-empty; menu callers pass null for no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIcon(repeatMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(statusText != null && statusText.length() > 0) {
         this.showToast(statusText);
      }

   }

   /**
    * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(name);
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.mode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getPlaylistMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Shuffling reorders the local list; the service's list is reshuffled only when there is no
    * local playlist or its order differs from the local one.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
      if(this.playlist != null) {
         this.playlist.mode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist audioPlaylist = null;
      if(this.audioService != null) {
         audioPlaylist = this.audioService.getPlaylist();
      }

      if(audioPlaylist != null) {
         audioPlaylist.mode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist))) {
            audioPlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(statusText != null && statusText.length() > 0) {
         this.showToast(statusText);
      }

   }

   /**
    * SHUFFLE keeps the current drawable and tints it active; other modes reset the drawable and
    * tint it inactive.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton icon = this.findViewById(R.id.indicator_shuffle);
      if(icon != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted active and
    * OFF inactive. In ALL_TRACKS the second setColorFilter replaces the first.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView icon = this.findViewById(R.id.indicator_repeat);
      if(icon != null) {
         switch(repeatMode) {
         case OFF:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            icon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   private boolean isPlaybackActive() {
      // Playback counts as active only when the service's playlist is this activity's, by
      // isSamePlaylist.
      return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
   }

   /**
    * Records the request, then sets the sound at once when storage is granted; otherwise asks for
    * it, first showing a rationale when the system suggests one. The permission result arrives in
    * onRequestPermissionsResult with this request code.
    */
   private void requestStorageForSound(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // Anything but positive drops the pending request.
                  case DialogInterface.BUTTON_POSITIVE:
                     // Reads pendingRequestCode because the dialog callback runs later than this
                     // method.
                     ActivityCompat.requestPermissions(Audio405519.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio405519.this.pendingRequestCode);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio405519.this.pendingRequestCode = -1;
                     Audio405519.this.pendingTrackIndex = -1;
                     break;
                  default:
                     Audio405519.this.pendingRequestCode = -1;
                     Audio405519.this.pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio405519.this.pendingRequestCode = -1;
                  Audio405519.this.pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // With storage already granted, the sound is set at once. Request codes map to sound
         // types ringtone, notification and alarm.
         switch(requestCode) {
         case 1:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
         }

         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Records the request and offers the system write-settings screen for this package; it returns
    * to onActivityResult with code 50, and declining or cancelling clears the request.
    */
   private void requestWriteSettings(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.beldatro.Saadlamjarredsong"));
               Audio405519.this.startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
               Audio405519.this.pendingRequestCode = -1;
               Audio405519.this.pendingTrackIndex = -1;
               break;
            default:
               Audio405519.this.pendingRequestCode = -1;
               Audio405519.this.pendingTrackIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio405519.this.pendingRequestCode = -1;
            Audio405519.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * One click listener serves both buttons and tells them apart by which.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Before API 23 there is no runtime check, so writing settings counts as allowed.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
   }

   private void showToast(String label) {
      if(label != null && label.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(label);
            this.toast.show();
         }
      }

   }

   /**
    * Attaches the adapter once and later only swaps its playlist, scrolls to the saved row, then
    * runs a pending auto-play. A track plays only if the service is stopped, or paused on another
    * playlist, and the request is cleared either way. Example: autoPlayTrack 2 with the service
    * paused on this playlist plays nothing and resets to -1.
    */
   private void refreshTrackList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio405519));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.playlist != null && this.audioService != null) {
            boolean isSame;
            if(this.autoPlayTrack >= 0) {
               isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               if(!this.pendingAutoPlay) {
                  return;
               }

               isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                  this.playTrack(0);
               }
            }

            this.pendingAutoPlay = false;
         }
      }

   }

   /**
    * Selects the track, reads it from the adapter, and when both item and service exist hands this
    * playlist to the service and starts PLAY at that index. Without an adapter item or a service
    * nothing starts, though the local index has already moved.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem selectedTrack = null;
      if(adapter != null) {
         selectedTrack = (AudioItem)adapter.getItem(trackIndex);
      }

      if(selectedTrack != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.trackIndex = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.beldatro.Saadlamjarredsong.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // The title view is dropped so it is looked up again on the next update.
         this.titleView = null;
         // An unbound service is bound with the play intent and its connection refreshes the
         // controls; a bound one refreshes them now.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateControls();
         }
      }

   }

   /**
    * Shows the spinner on the refresh action; without that action yet, sets progressWhenReady so
    * the menu shows it when built.
    */
   private void showRefreshProgress() {
      boolean willBeDone = true;
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
         willBeDone = false;
      }

      this.progressWhenReady = willBeDone;
   }

   private void hideRefreshProgress() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
      }

      this.progressWhenReady = false;
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      // A missing manager is treated as having a radio.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Needs mounted external storage, a playlist and a valid track. Live streams, and ringtones on
    * a device without a radio, are refused with a toast; otherwise SetRingtoneService gets the
    * track, the playlist folder and the sound type.
    */
   private void setAsSound(int trackIndex, int soundType) {
      String soundTypeName;
      String message;
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem track = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               track = this.playlist.getItem(trackIndex);
            }

            if(track != null) {
               if(track.type.isLiveStream()) {
                  soundTypeName = this.getSoundTypeName(soundType);
                  message = this.getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeName});
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.beldatro.Saadlamjarredsong.SetRingtoneService.AUDIO_ITEM", track);
                  intent.putExtra("com.beldatro.Saadlamjarredsong.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.beldatro.Saadlamjarredsong.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         soundTypeName = this.getSoundTypeName(soundType);
         message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeName});
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }

   }

   private String getSoundTypeName(int soundType) {
      int typeNameResId = 0;
      // Any other sound type throws.
      switch(soundType) {
      case RingtoneManager.TYPE_RINGTONE:
         typeNameResId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         typeNameResId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      case RingtoneManager.TYPE_ALARM:
         typeNameResId = R.string.alarm_sound;
      }

      return this.getString(typeNameResId);
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Acts only while the service plays this playlist; broadcasts about another playlist are
    * ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean playbackIsActive = Audio405519.this.isPlaybackActive();
         if(playbackIsActive) {
            if("com.beldatro.Saadlamjarredsong.broadcast.STATE_CHANGED".equals(action)) {
               String typeStr = intent.getStringExtra("com.beldatro.Saadlamjarredsong.extra.STATE");
               intent.getIntExtra("com.beldatro.Saadlamjarredsong.extra.PLAYER_TYPE", 0);
               // The state extra must name an AudioService.State; valueOf throws otherwise.
               AudioService.State newState = AudioService.State.valueOf(typeStr);
               switch(newState) {
               // Stopped resets the seek bar and time, shows play, stops blinking, and blanks the
               // title unless it already reads no_track.
               case Stopped:
                  if(Audio405519.this.seekBar == null) {
                     Audio405519.this.seekBar = (SeekBar)Audio405519.this.findViewById(R.id.seekbar);
                  }

                  if(Audio405519.this.seekBar != null) {
                     Audio405519.this.seekBar.setProgress(0);
                  }

                  Audio405519.this.setCurrentTime("0:00");
                  Audio405519.this.updatePlayPauseButtons(false);
                  Audio405519.this.resetBlink();
                  if(Audio405519.this.statusText != null && !Audio405519.this.statusText.equals(Audio405519.this.getString(R.string.no_track))) {
                     Audio405519.this.setTrackTitle("");
                  }
                  break;
               // Preparing shows the new title and the pause button at position 0 before playback
               // starts.
               case Preparing:
                  if(Audio405519.this.audioService != null) {
                     Audio405519.this.setTrackTitle(Audio405519.this.audioService.getNowPlayingText());
                  }

                  Audio405519.this.updatePlayPauseButtons(true);
                  Audio405519.this.resetBlink();
                  if(Audio405519.this.seekBar != null) {
                     Audio405519.this.seekBar.setProgress(0);
                  }

                  Audio405519.this.setCurrentTime("0:00");
                  break;
               case Playing:
                  // Playing refreshes all controls, which restarts the seek updater.
                  Audio405519.this.updateControls();
                  Audio405519.this.updatePlayPauseButtons(true);
                  Audio405519.this.resetBlink();
                  break;
               // Paused starts blinking and then falls into the default's break.
               case Paused:
                  Audio405519.this.updatePlayPauseButtons(false);
                  if(Audio405519.this.blinker != null) {
                     Audio405519.this.blinker.start();
                  }
               default:
                  break;
               }

               // Every state change redraws the list.
               RecyclerView.Adapter adapter = Audio405519.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.beldatro.Saadlamjarredsong.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio405519.this.seekBar != null) {
                  int seekPos = intent.getIntExtra("com.beldatro.Saadlamjarredsong.extra.SEEK_POSITION", 0);
                  Audio405519.this.seekBar.setProgress(seekPos);
                  Audio405519.this.setCurrentTime(TimeFormat.format(seekPos));
               }
            } else if("com.beldatro.Saadlamjarredsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty text becomes no_track; a new text while the service is stopped becomes
               // empty unless the title already reads no_track.
               String newTitle = intent.getStringExtra("com.beldatro.Saadlamjarredsong.extra.NOW_PLAYING_TEXT");
               if(newTitle != null && newTitle.length() != 0) {
                  if(Audio405519.this.audioService != null && Audio405519.this.audioService.getState() == AudioService.State.Stopped && Audio405519.this.statusText != null && !Audio405519.this.statusText.equals(Audio405519.this.getString(R.string.no_track))) {
                     newTitle = "";
                  }
               } else {
                  newTitle = Audio405519.this.getString(R.string.no_track);
               }

               Audio405519.this.setTrackTitle(newTitle);
            } else if(!"com.beldatro.Saadlamjarredsong.broadcast.TRACK_CHANGED".equals(action) && "com.beldatro.Saadlamjarredsong.broadcast.ERROR".equals(action)) {
               String errorMsg = intent.getStringExtra("com.beldatro.Saadlamjarredsong.extra.ERROR_MESSAGE");
               if(errorMsg != null) {
                  Audio405519.this.setTrackTitle(errorMsg);
               }
            }

         }
      }

      public AudioServiceReceiver() {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.beldatro.Saadlamjarredsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.beldatro.Saadlamjarredsong.SetRingtoneService.ERROR".equals(action);
         }

      }

      public SetRingtoneReceiver() {
      }
   }

   /**
    * Receives the playlist manager's results and installs its static current playlist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean setServicePlaylist;
         if("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service adopts the new list only when it has none or holds this same playlist,
            // so playback of another playlist is not disturbed.
            setServicePlaylist = false;
            if(Audio405519.this.audioService != null) {
               setServicePlaylist = true;
               if(Audio405519.this.audioService.getPlaylist() != null && !Audio405519.this.audioService.getPlaylist().isSamePlaylist(Audio405519.this.playlist)) {
                  setServicePlaylist = false;
               }
            }

            Playlist.RepeatMode repeatMode = Audio405519.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio405519.this.getShuffleMode();
            Playlist newPlaylist = Audio405519_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               // The stored shuffle and repeat modes are applied to the loaded list before it is
               // synced and shown.
               Audio405519.this.playlist = newPlaylist;
               Audio405519.this.playlist.repeatMode = repeatMode;
               Audio405519.this.playlist.mode = shuffleMode;
               Audio405519.this.syncServicePlaylist(Audio405519.this.playlist);
               Audio405519.this.refreshTrackList();
               Audio405519.this.updateShuffleIcon(Audio405519.this.getShuffleMode());
               Audio405519.this.updateRepeatIcon(Audio405519.this.getRepeatMode());
               // The loaded list is saved back through the manager.
               Audio405519.this.savePlaylist();
               if(setServicePlaylist) {
                  Audio405519.this.audioService.setPlaylist(Audio405519.this.playlist);
                  Audio405519.this.audioService.trackIndex = 0;
               }

               Audio405519.this.updateControls();
               // A paused shared playlist resumes blinking.
               if(Audio405519.this.audioService != null && Audio405519.this.isPlaybackActive() && Audio405519.this.audioService.getState() == AudioService.State.Paused && Audio405519.this.blinker != null) {
                  Audio405519.this.blinker.start();
               }
            }
         } else if("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved list, the list is built by expansion instead.
            Audio405519.this.expandPlaylist();
         } else if("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same as loading, but not saved here since the expand intent asked the manager to
            // save afterwards; the spinner is hidden at the end.
            setServicePlaylist = false;
            if(Audio405519.this.audioService != null) {
               setServicePlaylist = true;
               if(Audio405519.this.audioService.getPlaylist() != null && !Audio405519.this.audioService.getPlaylist().isSamePlaylist(Audio405519.this.playlist)) {
                  setServicePlaylist = false;
               }
            }

            Playlist.RepeatMode repeatMode = Audio405519.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio405519.this.getShuffleMode();
            Playlist newPlaylist = Audio405519_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               Audio405519.this.playlist = newPlaylist;
               Audio405519.this.playlist.repeatMode = repeatMode;
               Audio405519.this.playlist.mode = shuffleMode;
               Audio405519.this.syncServicePlaylist(Audio405519.this.playlist);
               Audio405519.this.refreshTrackList();
               Audio405519.this.updateShuffleIcon(Audio405519.this.getShuffleMode());
               Audio405519.this.updateRepeatIcon(Audio405519.this.getRepeatMode());
               if(setServicePlaylist) {
                  Audio405519.this.audioService.setPlaylist(Audio405519.this.playlist);
                  Audio405519.this.audioService.trackIndex = 0;
               }
            }

            Audio405519.this.hideRefreshProgress();
         } else if(!"com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // The status extra must name a PlaylistStatus; only ERROR_EXPANDING hides the spinner,
            // and load or save errors change nothing.
            if("com.beldatro.Saadlamjarredsong.Audio405519.PlaylistManager.broadcast.ERROR".equals(action)) {
               String error = intent.getStringExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.STATUS");
               if(error != null) {
                  PlaylistStatus status = PlaylistStatus.valueOf(error);
                  switch(status) {
                  case ERROR_EXPANDING:
                     Audio405519.this.hideRefreshProgress();
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default:
                     return;
                  }
               }
            }

         }
      }

      public PlaylistManagerReceiver() {
      }
   }

   /**
    * Reconciles the cache service's records with files on disk and with current playback, off the
    * main thread, reading the activity's fields directly. It returns whether any record changed,
    * so the list is redrawn only then.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio405519 activity;

      CacheSyncTask(Audio405519 activity) {
         this.activity = activity;
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean needUpdate = false;
         Playlist playlist = this.activity.playlist;
         if(playlist != null && this.activity.cacheService != null) {
            // With offline caching disabled no file counts as present, so pinned entries are
            // unpinned and downloaded ones reset to NONE.
            boolean enableOfflineCaching = ConnectionPrefs.keepCacheEnabled();
            boolean enableAutoDownload = ConnectionPrefs.autoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem currentTrack;
               if(isSamePlaylist) {
                  currentTrack = this.activity.audioService.getCurrentItem();
               } else {
                  currentTrack = AudioItem.empty();
               }

               int trackCount = this.activity.playlist.size();

               // The loop stops early once the task is cancelled.
               for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String key = track.uri;
                     boolean isCurrentItem = track.isSameAs(currentTrack);
                     CacheItem cacheItem;
                     boolean fileExists;
                     if(this.activity.cacheService.isCacheReady(key)) {
                        cacheItem = this.activity.cacheService.getCacheItem(key);
                        // A pinned entry is unpinned when its file is gone.
                        if(cacheItem.pinned) {
                           fileExists = false;
                           if(enableOfflineCaching && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              File cachedFile = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
                              if(cachedFile.exists()) {
                                 fileExists = true;
                              }
                           }

                           if(!fileExists) {
                              this.activity.cacheService.setCacheFlag(key, false);
                              needUpdate = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           fileExists = false;
                           if(enableOfflineCaching && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              File cachedFile = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
                              if(cachedFile.exists()) {
                                 fileExists = true;
                              }
                           }

                           if(fileExists) {
                              this.activity.cacheService.setCacheFlag(key, true);
                           } else {
                              this.activity.cacheService.setCacheState(key, CacheItem.CacheState.NONE);
                           }

                           needUpdate = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading when auto-download is on; PLAYING or
                        // STREAMING marks on tracks that are not current become STOPPED.
                        if(enableAutoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(track.isCacheable() && !track.type.isLiveStream()) {
                              this.activity.cacheService.download(track.uri);
                           }
                        } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           if(!isSamePlaylist || !isCurrentItem) {
                              this.activity.cacheService.setCacheState(key, CacheItem.CacheState.STOPPED);
                              needUpdate = true;
                           }
                        }
                     }

                     // The current track's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED when paused; any other state leaves it unchanged.
                     if(isSamePlaylist && isCurrentItem) {
                        AudioCacheService cache;
                        CacheItem.CacheState newStatus;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              cache = this.activity.cacheService;
                              newStatus = CacheItem.CacheState.STREAMING;
                           } else {
                              cache = this.activity.cacheService;
                              newStatus = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           cache = this.activity.cacheService;
                           newStatus = CacheItem.CacheState.PAUSED;
                        }

                        cache.setCacheState(key, newStatus);
                        needUpdate = true;
                     }
                  }
               }
            } else {
               // Without the playback service only the file checks run.
               int trackCount = this.activity.playlist.size();

               for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String key = track.uri;
                     CacheItem cacheItem;
                     boolean fileExists;
                     if(this.activity.cacheService.isCacheReady(key)) {
                        cacheItem = this.activity.cacheService.getCacheItem(key);
                        if(cacheItem.pinned) {
                           fileExists = false;
                           if(enableOfflineCaching && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              File cachedFile = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
                              if(cachedFile.exists()) {
                                 fileExists = true;
                              }
                           }

                           if(!fileExists) {
                              this.activity.cacheService.setCacheFlag(key, false);
                              needUpdate = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           fileExists = false;
                           if(enableOfflineCaching && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              File cachedFile = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
                              if(cachedFile.exists()) {
                                 fileExists = true;
                              }
                           }

                           if(fileExists) {
                              this.activity.cacheService.setCacheFlag(key, true);
                           } else {
                              this.activity.cacheService.setCacheState(key, CacheItem.CacheState.NONE);
                           }

                           needUpdate = true;
                        }
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            ;
         }

         return new Boolean(needUpdate);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the main thread and redraws the list only when something changed and the task was
       * not cancelled.
       */
      @Override
      protected final void onPostExecute(Object obj) {
         boolean updated = ((Boolean)obj).booleanValue();
         if(!this.isCancelled() && updated && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
