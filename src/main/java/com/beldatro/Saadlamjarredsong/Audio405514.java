/*
 * Shows one playlist as a scrolling track list with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService and track downloads through a bound
 * AudioCacheService. The list is built straight from resource arrays, or it comes back from the
 * Audio405514_PlaylistManager service through local broadcasts after a load or expand request; a
 * PLAYLIST_NOT_LOADED reply triggers an expand. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and a once-a-second progress runnable, while CacheSyncTask
 * checks each track's cache record against the files on disk. Shuffle and repeat modes are stored
 * in SharedPreferences and written into both the activity's playlist and the service's playlist.
 * Services are bound and receivers registered in onStart, then unbound and unregistered in onStop;
 * per-row context menus, the options menu and two managed dialogs (track-info progress and track
 * info) cover ringtones, sharing, caching and metadata.
 */
package com.beldatro.Saadlamjarredsong;

import android.Manifest;
import android.app.AlarmManager;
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

/**
 * The activity is its own click listener for the music controls and its own row-click and
 * row-context-menu listener; refreshAdapter passes this instance three times into the
 * PlaylistAdapter constructor.
 */
public class Audio405514 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    // permission request codes
    private static final int OPTION_SAVE_AS_RINGTONE = 1;
    /**
     * These three codes are stored in pendingRequestCode and also sent as the requestPermissions
     * code, so onRequestPermissionsResult can map the reply back to a ringtone type: 1 to
     * ringtone, 2 to notification sound, 3 to alarm sound.
     */
    private static final int OPTION_SAVE_AS_NOTIFICATION_SOUND = 2;
    private static final int OPTION_SAVE_AS_ALARM_SOUND = 3;

    // ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * These values are sent as the RINGTONE_TYPE extra, and getRingtoneTypeName turns them into a
     * label; any other value makes getRingtoneTypeName throw IllegalArgumentException.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these group ids as its action key in
     * onContextItemSelected, and the item id carries the row position, so the same position can
     * appear under several groups.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_DL_QUEUE_AND_PLAY = 11;
    private static final int GROUP_CACHE_QUEUE = 12;
    private static final int GROUP_CACHE_REFRESH = 13;
    private static final int GROUP_TRANSPORT_PLAY = 14;
    private static final int GROUP_TRANSPORT_PLAY_NOW = 15;
    private static final int GROUP_TRANSPORT_PAUSE = 16;
    private static final int GROUP_TRANSPORT_STOP = 17;
    private static final int GROUP_TRANSPORT_REWIND = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog: 3 is the
     * indeterminate progress dialog shown while metadata is fetched, and 2 is the dialog that
     * shows the collected track info.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the pending save-as request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
		}
    }

    /**
     * Receives local broadcasts from the audio service and drops all of them unless the service is
     * playing this activity's playlist, so playback of another playlist never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

        	if (!isPlayingThisPlaylist()) {
        		return;
        	}
        	
        	// The STATE extra must name an AudioService.State constant, because valueOf throws on
        	// a null or unknown name.
        	if ("com.beldatro.Saadlamjarredsong.broadcast.STATE_CHANGED".equals(action)) {
        		String state = intent.getStringExtra("com.beldatro.Saadlamjarredsong.extra.STATE");
        		intent.getIntExtra("com.beldatro.Saadlamjarredsong.extra.PLAYER_TYPE", 0);

        		switch (AudioService.State.valueOf(state)) {
        			// Preparing shows the pause button at once and resets the position to zero, so
        			// the controls look active before the track is ready.
        			case Preparing:
        				if (audioService != null) {
        					setTrackTitle(audioService.getNowPlayingText());
        				}
        				updatePlayPauseButtons(true);
        				stopBlink();
        				if (seekBar != null) {
        					seekBar.setProgress(0);
        				}
        				setCurrentTime("0:00");
        				break;
	                // onStop sets seekBar to null, so it is looked up again here before being
	                // reset.
	                case Stopped:
	                    if (seekBar == null)
	                    {
	                        seekBar = findViewById(R.id.seekbar);
	                    }

	                    if (seekBar != null)
	                    {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTime("0:00");
	                    updatePlayPauseButtons(false);
	                    stopBlink();
	                    // statusText holds the last title written, so the title is cleared only
	                    // when it is not already the no-track text; a "no track" label therefore
	                    // survives a stop.
	                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
	                    }
	                    break;
	                case Playing:
	                    // updateControls reads the duration and position again and, while playing,
	                    // schedules progressRunnable, which keeps the seek bar moving.
	                    updateControls();
	                    updatePlayPauseButtons(true);
	                    stopBlink();
	                    break;
	                // While paused the blinker flips the current-time label on and off; the
	                // Preparing, Stopped and Playing branches stop it again through stopBlink.
	                case Paused:
	                    updatePlayPauseButtons(false);
	                    if (blinker != null)
	                    {
	                        blinker.start();
	                    }
	                    break;
	                default:
	                    break;
        		}
    	        // Every row is rebound after any state change so the list matches the new playback
    	        // state; recycler is assigned in onCreate before the receivers are registered in
    	        // onStart.
    	        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
    	        if (recyclerAdapter != null) {
    	        	recyclerAdapter.notifyDataSetChanged();
    	        }

        	} else if ("com.beldatro.Saadlamjarredsong.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
        			// The position is written straight into the seek bar and formatted for the
        			// current-time label; nothing happens while seekBar is null, for example after
        			// onStop.
        			int position = intent.getIntExtra("com.beldatro.Saadlamjarredsong.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(position);
        			setCurrentTime(TimeFormat.format(position));
        		}
        		
        	} else if ("com.beldatro.Saadlamjarredsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// A null or empty text becomes the no-track string; a non-empty text becomes ""
        		// while the service is stopped and the current title is not the no-track text, and
        		// in every other case it is shown as sent.
        		String text = intent.getStringExtra("com.beldatro.Saadlamjarredsong.extra.NOW_PLAYING_TEXT");
        		if (text == null || text.length() == 0 ) {
        			text = getString(R.string.no_track);
        		} else if (audioService != null) {
        			if (audioService.getState() == AudioService.State.Stopped) {
        				if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
        					text = "";
        				}
        			}
        		}
        		setTrackTitle(text);
        		
        	} else if ("com.beldatro.Saadlamjarredsong.broadcast.TRACK_CHANGED".equals(action)) {
        		
        	} else if ("com.beldatro.Saadlamjarredsong.broadcast.ERROR".equals(action)) {
        		// The error message replaces the track title; a broadcast without a message leaves
        		// the title unchanged.
        		String message = intent.getStringExtra("com.beldatro.Saadlamjarredsong.extra.ERROR_MESSAGE");

        		if (message != null) {
        			setTrackTitle(message);
        		}
        	}
        }
    	
    }
    
    /**
     * Receives the results of load, expand, save and error from Audio405514_PlaylistManager; the
     * resulting playlist is read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

        	if ("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// needsUpdate is computed before the playlist field is replaced: it is true when
        		// the bound service has no playlist or holds the same playlist as the one the
        		// activity showed until now.
        		boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		// The modes are read from preferences before the loaded list is adopted and then
        		// written into it, so the user's stored shuffle and repeat choices override
        		// whatever the loaded list carried.
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode playlistMode = getPlaylistMode();
        		Playlist list = Audio405514_PlaylistManager.getCurrentPlaylist();
        		
        		if (list != null) {
        			playlist = list;
        			playlist.repeatMode = repeatMode;
        			playlist.mode = playlistMode;
        			// syncServicePlaylist moves the service's playing position into the new list
        			// before it is shown, so the highlighted row stays on the playing track.
        			syncServicePlaylist(playlist);

	        		refreshAdapter();
	        		updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
		        	// The loaded list, now carrying the stored modes, is sent back to the manager
		        	// to be saved.
		        	savePlaylist();

		        	// When this playlist was already the service's, the service gets the new
		        	// object; trackIndex is reset to 0 each time a playlist is handed to the
		        	// service in this class.
		        	if (needsUpdate) {
	    	        	audioService.setPlaylist(playlist);
	    	        	audioService.trackIndex = 0;
		        	}

        			updateControls();

		        	// If the service is paused on this playlist after the refresh, the blinker is
		        	// started again so the paused time label keeps blinking.
		        	if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
		        	{
		        		if (blinker != null)
		        		{
		        			blinker.start();
		        		}
		        	}
        		}
        		
        	} else if ("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// try to expand the playlist
            	expandPlaylist();
            	
        	} else if ("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Handles EXPANDED the same way as LOADED, except that it neither saves nor calls
        		// updateControls, since expandPlaylist already asked the manager to save after
        		// expanding; the refresh animation stops whether or not a list came back.
        		boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode playlistMode = getPlaylistMode();
        		Playlist list = Audio405514_PlaylistManager.getCurrentPlaylist();
        		
        		if (list != null) {
        			playlist = list;
        			playlist.repeatMode = repeatMode;
        			playlist.mode = playlistMode;
        			syncServicePlaylist(playlist);

	        		refreshAdapter();
	        		updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
        			
		        	if (needsUpdate) {
	    	        	audioService.setPlaylist(playlist);
	    	        	audioService.trackIndex = 0;
		        	}
        		}
            	
            	// Done refreshing
        		stopRefreshAnimation();

        	} else if ("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		
        	} else if ("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// The STATUS extra is parsed with PlaylistStatus.valueOf, which throws on an
        		// unknown name; only ERROR_EXPANDING has an effect here, stopping the animation
        		// that expandPlaylist started.
        		String statusName = intent.getStringExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.STATUS");
        		if (statusName != null) {
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
		            switch (status)
		            {
		                case ERROR_LOADING:
		                case ERROR_SAVING:
		                    break;
		                case ERROR_EXPANDING:
		                	// Done refreshing
		                	stopRefreshAnimation();
		                    break;
		                default:
		                    break;
		            }
        		}
        	}
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

	        if ("com.beldatro.Saadlamjarredsong.SetRingtoneService.RINGTONE_SET".equals(action))
	        {
	        }
	        else if ("com.beldatro.Saadlamjarredsong.SetRingtoneService.ERROR".equals(action))
	        {
	        }
        }
    }

	/**
	 * Runs off the UI thread to bring each track's cache record in line with the files on disk and
	 * with current playback, and returns whether any record changed so the UI thread can redraw;
	 * the audio field must be set before execute, as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio405514 audio;
		
		/**
		 * Does nothing and returns false until both the playlist and the cache service exist; the
		 * keep-cache and auto-download preferences are read once per run.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist list = audio.playlist;
			boolean changed = false;
			if (list != null && audio.audioCacheService != null) {
				boolean cacheEnabled = ConnectionPrefs.keepCacheEnabled();
				boolean downloadAllowed = ConnectionPrefs.autoDownloadEnabled();
				// With the audio service bound, the loop also stamps playback states onto the
				// playing item; without it, the loop in the else branch only checks pinned and
				// downloaded files.
				if (audio.audioService != null) {
					boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// When the service is on another playlist, each item is compared with
					// AudioItem.empty(), so no row counts as the playing one.
					AudioItem nowPlayingItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = audio.playlist.size();
					// isCancelled is checked on every iteration, so the cancel(true) issued in
					// onStop ends a long scan early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean sameItem = item.isSameAs(nowPlayingItem);
							if (audio.audioCacheService.isCacheReady(key)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(key);
								// A pinned record loses its pin when keep-cache is off or its file
								// is gone; for example, with caching disabled and the file still
								// on disk, the flag is cleared and changed becomes true.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName))) {
										audio.audioCacheService.setCacheFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.audioCacheService.setCacheFlag(key, true);
									} else {
										audio.audioCacheService.setCacheState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is
								// allowed and the item is cacheable and not a live stream.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										audio.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
									audio.audioCacheService.setCacheState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item is stamped STREAMING, PLAYING or PAUSED from the
							// service's state even when it has no ready cache record; a stopped
							// service leaves its record unchanged.
							if (samePlaylist && sameItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setCacheState(key, CacheItem.CacheState.STREAMING);
									} else {
										audio.audioCacheService.setCacheState(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setCacheState(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the pin and file checks run, and no
					// playback states are written.
					int count = audio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (audio.audioCacheService.isCacheReady(key)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(key);
								if (cacheItem.pinned) {
									if (!(cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName))) {
										audio.audioCacheService.setCacheFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.audioCacheService.setCacheFlag(key, true);
									} else {
										audio.audioCacheService.setCacheState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			
			// The flag is boxed because the raw AsyncTask passes results as Object; onPostExecute
			// casts it back.
			return new Boolean(changed);
		}
		
		@Override
		protected void onPostExecute(Object returnObject)
		{
			Boolean changed = (Boolean)returnObject;
			// The list is redrawn only when the task was not cancelled, something changed and the
			// recycler still exists.
			if (!isCancelled() && changed && audio.recycler != null)
			{
        		RecyclerView.Adapter adapter = audio.recycler.getAdapter();
        		if (adapter != null)
        		{
        			adapter.notifyDataSetChanged();
        		}
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}

    /**
     * Whether the parent screen is reachable is answered by the shared static ParentHelper.
     */
    @Override
	protected boolean isParentReachable ()
    {
    	return activityHelper.isReachable(this, "material");
    }

    private static boolean enabled = true;

    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * -1 marks the accent color as not resolved yet; onCreate fills it from the theme, and the
     * share fallback text uses it.
     */
    int accentColor = -1;
    private int toolbarColor;                        // background color of the music controls
    /**
     * -1 in pendingRequestCode or pendingTrackIndex means no save-as request is pending; every
     * outcome of the permission and settings flows resets both to -1, and onActivityResult
     * continues only when both are set.
     */
    private int pendingRequestCode = -1;             // requestCode of a pending permission request
	private int pendingTrackIndex = -1;				 // trackIndex of a pending permission request

	/**
	 * The activity's own playlist; it can be a different object from the service's, and
	 * isPlayingThisPlaylist decides whether the two describe the same playlist.
	 */
	private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;                      // toast instance to show notification messages on the screen
	private CacheLinkHolder audioCacheRef;
    private boolean progressWhenReady;               // start the refresh animation once the action item exists
    private boolean needRefreshAction;               // Do we have a progress action?
    /**
     * True when the track resources contain entries that need expanding; it decides in onCreate
     * between asking the manager to load and building the list directly, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate; while true, the next refreshAdapter or service connection plays
     * track 0.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

	private int activeColor = 0xdfffffff;  			     // the tint to be used to display enabled action items
	private int inactiveColor = 0xdfffffff;			     // the tint to be used to display disabled action items

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * serviceBound becomes true on connection, while serviceBinding is true from the bindService
     * call until onStop; together they stop onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private SeekBar seekBar;
	/**
	 * These switches decide which context-menu entries are added and whether their actions run;
	 * shareMenuVisible decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Text last passed to setTrackTitle, set even when the title view is missing; it is compared
	 * with the no-track string to decide when the title may be replaced, and it is saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Null until cacheConnection connects; menu building and caching actions check it, and fall
	 * back to intents sent to the cache service when it is null.
	 */
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True only between the cache service's connection and onStop, so onStop unbinds the cache
	 * connection only when it actually connected.
	 */
	private boolean cacheBound;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * True while the track-info dialog is open; its OK and cancel handlers clear it, and it is
	 * saved so the dialog's contents can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose metadata is being fetched; it is saved as a parcelable so a lookup in
	 * progress reopens after recreation, and it is cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup task in progress; cancelling the progress dialog or onDestroy cancels it.
	 */
	InfoTask infoTask;
	View trackInfoView;
	/**
	 * Scroll offset of the track-info text, captured in onSaveInstanceState and applied after the
	 * description is laid out.
	 */
	int trackInfoScrollY; 
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A stream URI equal to this value is not looked up again; its info is shown at once with
	 * empty stream data.
	 */
	volatile String lastBadHtml;
	
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Started again on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
	private TextView trackTitleView;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread; the
	 * track-info callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Row to play from the launching intent's AutoPlayTrack extra, or -1; whichever of
	 * refreshAdapter or onServiceConnected runs with both a playlist and a service consumes it
	 * once.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Null until onCreateOptionsMenu runs, and stays null when the refresh action is removed;
	 * startRefreshAnimation then only records the request.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * True only when the service and the playlist both exist and the playlist reports itself the
	 * same as the one the service holds.
	 */
	private boolean isPlayingThisPlaylist ()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Builds "title (album, artist, year)" with missing parts left out, adds the URI for network
	 * items, and falls back to the bare URI when there is no title; for example, title "Song", no
	 * album, artist "Ann", year "1999" gives "Song (Ann, 1999)".
	 */
	private String buildShareText (AudioItem item)
	{
		String text = "";
		
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				text = item.title;
				// The parentheses appear only when at least one of album, artist or year is
				// non-empty, so a title alone stays bare.
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					
					text += ")";
				}
				// Only network items get their URI appended, after a space; a title-less item
				// without a URI yields an empty string.
				if (item.isNetwork())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					text += item.uri;
				}
			}
		}
		
		// With a null item, or no title and no URI, nothing is shared and the text stays empty.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * The request is recorded first so that the permission reply or the rationale dialog can find
	 * it; without storage permission the work continues in onRequestPermissionsResult, and with
	 * permission it runs at once and the pending request is cleared.
	 */
	private void requestSaveAsType (int requestCode, int trackIndex)
	{
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    	{
    	    // When the platform says a rationale should be shown, the user first confirms in a
    	    // dialog; declining or cancelling clears the pending request.
    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    	    {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		            @Override
	            	public void onClick(DialogInterface dialog, int which) {
                    	switch (which) {
	                    case DialogInterface.BUTTON_POSITIVE:
	                        // The request code comes from the field set at the top of
	                        // requestSaveAsType, so the later reply maps to the same save type.
	                        ActivityCompat.requestPermissions(Audio405514.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
	                        break;
	                    case DialogInterface.BUTTON_NEGATIVE:
	                    default:
	                    	pendingRequestCode = -1;
	                    	pendingTrackIndex = -1;
	                        break;
	                    }
	                }
	            };
	    	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		            @Override
	            	public void onCancel(DialogInterface dialog) {
                    	pendingRequestCode = -1;
                    	pendingTrackIndex = -1;
	                }
	            };

    	    	showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
    	    }
    	    else
    	    {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    	    }
    	}
    	else
    	{
            // The option code picks the ringtone type: 1 gives 1, 2 gives 2 and 3 gives 4; other
            // codes do nothing but still clear the pending request.
            switch (requestCode) {
	        case OPTION_SAVE_AS_RINGTONE:
	        	setRingtoneFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
	        	break;
	        case OPTION_SAVE_AS_NOTIFICATION_SOUND:
	        	setRingtoneFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
	        	break;
	        case OPTION_SAVE_AS_ALARM_SOUND:
	        	setRingtoneFromItem(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
	        	break;
	        default:
	        	break;
            }
        	pendingRequestCode = -1;
        	pendingTrackIndex = -1;
    	}
	}

	/**
	 * Records the request and asks the user to open the system write-settings screen for this app;
	 * the answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS, where the request
	 * resumes at the storage-permission step.
	 */
	private void requestWriteSettings (int requestCode, int trackIndex)
	{
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
        	public void onClick(DialogInterface dialog, int which) {
            	switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                	// The explicit settings action with this package's URI opens this app's page
                	// of the modify-system-settings screen, and startActivityForResult brings
                	// control back to onActivityResult.
                	Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                	intent.setData(Uri.parse("package:com.beldatro.Saadlamjarredsong"));
                	startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                	pendingRequestCode = -1;
                	pendingTrackIndex = -1;
                    break;
                }
            }
        };
	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
        	public void onCancel(DialogInterface dialog) {
            	pendingRequestCode = -1;
            	pendingTrackIndex = -1;
            }
        };

    	showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Asks the manager service to load the saved playlist JSON, passing the maximum age it may
	 * have; the reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist (long maxAgeMilliseconds)
	{
	    Intent intent = new Intent("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.action.LOAD", null, this, Audio405514_PlaylistManager.class);
	    intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", "Audio405514_playlist.json");
	    intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
	    startService(intent);
	}

	/**
	 * Without stream info only the item title is used and the stream text is empty; with info, the
	 * song title follows the item title after a blank line and a five-line status block is built;
	 * artist, album and year are always cleared here, so callers with file metadata fill them
	 * afterwards.
	 */
	private void fillTrackInfo (AudioItem item, StreamInfo info)
	{
		if (info == null || info == StreamInfo.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			
	    	StringBuilder sb = new StringBuilder();
	    	// A non-zero online value selects the online status text; the listener counts and the
	    	// bitrate are inserted through formatted string resources.
	    	sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
	    	sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline);
	    	sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline);
	    	sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline);
	    	sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = sb.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Completion callback of the remote stream lookup; the dialog work is posted through the
	 * handler so it runs on the main thread, and the task and pending item are cleared first.
	 */
	void showTrackInfo (final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingItem = null;
        if (handler != null)
        {
    		Runnable r = new Runnable()
    		{
    			@Override
		        public void run()
		        {
    				removeDialog(DIALOG_GETTING_TRACK_INFO);
    				fillTrackInfo(item, info);
    				trackInfoScrollY = 0;
    				
    				showingTrackInfo = true;
    				showDialog(DIALOG_TRACK_INFO);
    				hasChangedHtml(item.uri);
		        }
			};
			handler.post(r);
        }
	}

	// The track-info callbacks call this after removeDialog(3): the finished lookup is cleared.
	void showTrackInfoProgress ()
	{
		infoTask = null;
		pendingItem = null;
	}

	// New track info is shown from the top.
	void showTrackInfo ()
	{
		trackInfoScrollY = 0;
	}

	// Refreshes dialog 2 from the trackInfo* fields while it is showing (showDialog re-runs onPrepareDialog).
	void updateMetadataDialog ()
	{
		if (showingTrackInfo)
		{
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml, so a null lastBadHtml makes every
	 * non-null URL count as changed.
	 */
	private boolean hasChangedHtml (String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * that the file exists at the path the cache service gives for the name.
	 */
	private boolean isCachedFileAvailable (String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Copies the service's playing position into list and hands list to the service, so the screen
	 * and the service share one object; the comparisons use the playlist field, which both callers
	 * set to list just before.
	 */
	private void syncServicePlaylist (Playlist list)
	{
		if (audioService != null && list != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.isSameAs(playlist))
				{
					// only take over the playing position when the service holds the same tracks
					if (!serviceList.isSamePlaylist(list))
					{
						// When the service plays a different playlist, the method returns before
						// setPlaylist, so the service keeps its own list.
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// is actually playing; otherwise the playing item is searched in list, first
					// by equality and then by URI.
					int currentTrackIndex = serviceList.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null)
						{
							currentTrackIndex = list.indexOf(nowPlayingItem);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = list.indexOfUri(nowPlayingItem.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					// An index that was not found, for example -1, leaves list's own current index
					// in place.
					if (list.isValidIndex(currentTrackIndex))
					{
						list.setCurrentIndex(currentTrackIndex);
					}
				}
				// The service's state is copied into the list so the saved player state and the
				// rows match playback.
				list.state = audioService.getState();
			}
			// This is also reached when the service had no playlist, and then list is installed
			// unchanged.
			audioService.setPlaylist(list);
			audioService.trackIndex = 0;
		}
	}

    /**
     * SHUFFLE keeps the current icon and tints it with the active color; SEQUENTIAL and any other
     * mode restore the shuffle icon and tint it with the inactive color.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode shuffle)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffle)
            {
                case SHUFFLE:
                	button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * The shuffle and repeat preferences share this fixed file name, which is separate from the
     * getPreferences file that savePosition uses.
     */
    private SharedPreferences getPrefs ()
    {
    	return getSharedPreferences("com.appvendor.Saadlamjarredsong.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * An absent key yields SEQUENTIAL, so the stored preference wins over the playlist and the
     * service; the fallbacks below run only without a preferences object.
     */
    private Playlist.ShuffleMode getPlaylistMode ()
    {
    	SharedPreferences pref = getPrefs();
    	// The preference always returns a name, so value is null only when there are no prefs.
    	// valueOf throws on a stored name that is not a ShuffleMode.
    	Playlist.ShuffleMode value = pref != null ? Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

    	if (value == null)
    	{
    		if (playlist != null)
    		{
    			value = playlist.mode;
    		}
    		else if (audioService != null)
    		{
    			value = audioService.getPlaylistMode();
    		}
    		else
    		{
    			value = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
    	return value;
    }

    /**
     * The mode is written into both the activity's list and the service's list; the service list
     * is shuffled only when its order differs from the activity list's, so a shared object is not
     * shuffled twice and both sides keep the same order.
     */
    private void setPlaylistMode (Playlist.ShuffleMode shuffle, String message)
    {
		if (playlist != null)
		{
			playlist.mode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
			serviceList.mode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || ! serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
        }
		
        updateShuffleIndicator(shuffle);

        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
        	SharedPreferences.Editor editor = pref.edit();
        	if (editor != null)
        	{
        		editor.putString("PLAYLIST_MODE", shuffle.name());
        		// commit writes synchronously, so the mode is stored before the toast appears or a
        		// later read happens.
        		editor.commit();
        	}
        }
        
    	if (message != null && message.length() > 0)
    	{
			showToast(message);
    	}
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active tint;
     * OFF and any other value show the repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeat)
    {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (repeat)
            {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                	button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               		// The PorterDuff filter on the next line replaces this one, so the icon ends
               		// up in activeColor.
               		button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                	button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors getPlaylistMode with OFF as the default; valueOf throws when the stored name is not
     * a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
    	SharedPreferences pref = getPrefs();
    	Playlist.RepeatMode value = pref != null ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

    	if (value == null)
    	{
    		if (playlist != null)
    		{
    			value = playlist.repeatMode;
    		}
    		else if (audioService != null)
    		{
    			value = audioService.getRepeatMode();
    		}
    		else
    		{
    			value = Playlist.RepeatMode.OFF;
    		}
    	}
    	
    	return value;
    }

    /**
     * The mode goes to the service, the activity's list, the indicator and the preferences, in
     * that order, and a non-empty message is shown as a toast.
     */
    private void setRepeatMode (Playlist.RepeatMode repeat, String message)
    {
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
        updateRepeatIndicator(repeat);

        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
        	SharedPreferences.Editor editor = pref.edit();
        	if (editor != null)
        	{
        		editor.putString("REPEAT_MODE", repeat.name());
        		editor.commit();
        	}
        }

    	if (message != null && message.length() > 0)
    	{
			showToast(message);
    	}
    }
    
    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state and
     * current index, in this activity's private preferences; refreshAdapter scrolls back to the
     * stored row, and onPause and the refresh action call this.
     */
    private void savePosition ()
    {
        if (layoutManager != null) {
	        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (index == RecyclerView.NO_POSITION) {
	        	index = 0;
	        }
	    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
	        if (pref != null) {
	        	SharedPreferences.Editor editor = pref.edit();
	        	if (editor != null) {
		            editor.putInt("listIndex", index);
		            if (playlist != null) {
			            editor.putString("playerState", playlist.state.name());
			            editor.putInt("currentTrack", playlist.getCurrentIndex());
		            }
		            editor.commit();
	        	}
	        }
        }
    }

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant; the
	 * separate cancel listener covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
	
	/**
	 * From API 23 the write-settings permission has to be granted by the user and is checked with
	 * Settings.System.canWrite; earlier versions grant it at install time, so the method returns
	 * true.
	 */
	private boolean canWriteSettings ()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available; otherwise a phone type of NONE, as
	 * on a Wi-Fi-only device, means no telephony, which hides the ringtone entry and rejects
	 * ringtone requests.
	 */
	private boolean hasTelephony ()
	{
		boolean hasTelephony = true;
	    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    if (manager != null)
	    {
	    	hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    }
	    return hasTelephony;
	}
	
	/**
	 * The seek bar is looked up on every call because onStop sets it to null; the controls are
	 * either reset to an idle state or filled from the service.
	 */
	private void updateControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
	        // When the service is missing or plays another playlist, the seek bar is disabled and
	        // zeroed, the title becomes the no-track text, blinking stops and the rows are
	        // redrawn.
	        if (audioService == null || ! isPlayingThisPlaylist())
	        {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
	            updatePlayPauseButtons(false);
		        setCurrentTime("0:00");
		        setTotalTime("0:00");
		        setTrackTitle(getString(R.string.no_track));
		        stopBlink();

		        RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
		        if (recyclerAdapter != null)
		        {
		        	recyclerAdapter.notifyDataSetChanged();
		        }
	        }
	        else
	        {
		        seekBar.setEnabled(true);
	
	            // Before the service is prepared only the progress is reset; once prepared, the
	            // bar's maximum becomes the duration, and a position or duration of -1 is shown as
	            // 0:00.
	            if (audioService.isPrepared()) {
	                seekBar.setMax(audioService.getDuration());

			        // The service's now-playing text replaces the title only when there is no
			        // title view yet, no title, or the no-track text, so other titles and error
			        // messages stay.
			        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			        {
			        	setTrackTitle(audioService.getNowPlayingText());
			        }

			        int currentPosition = audioService.getPosition();
			        if (currentPosition != -1)
			        {
		                seekBar.setProgress(currentPosition);
		                setCurrentTime(TimeFormat.format(currentPosition));
			        }
		        	else
		        	{
		                seekBar.setProgress(0);
		                setCurrentTime("0:00");
		        	}
		        	
			        int duration = audioService.getDuration();
			        if (duration != -1)
			        {
		        		setTotalTime(TimeFormat.format(duration));
		        	}
		        	else
		        	{
		        		setTotalTime("0:00");
		        	}
		        	
	                // The first progress update is posted one second later; progressRunnable
	                // reposts itself for as long as the service keeps playing.
	                if (audioService.isPlaying())
	                {
	                    seekBar.postDelayed(progressRunnable, 1000);
	                }
	                
	            } else {
	                seekBar.setProgress(0);
	            }
	            
	            // Each call installs a new listener in place of the last; only user drags seek,
	            // and only when this playlist is playing, while the time label follows the drag in
	            // every case.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    if (fromUser && audioService != null) {
						    if (isPlayingThisPlaylist())
						    {
		                        audioService.seekTo(progress);
						    }
		                    setCurrentTime(TimeFormat.format(progress));
	                    }
					}

				@Override
	            public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
	            public void onStopTrackingTouch(SeekBar seekBar) {}
	            });
	            
	            updatePlayPauseButtons(audioService.isPlaying());
	        }
        }
    }

    /**
     * The binder's reference gives the cache service; the cache file names are set and the saved
     * cache loaded before a fresh CacheSyncTask runs, so the sync sees the loaded records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)iBinder).reference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadCacheFile("Audio405514_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio405514.this;
            cacheTask.execute();
        }

        @Override
		public void onServiceDisconnected(ComponentName componentName) {
        	cacheBound = false;
        	audioCacheRef = null;
        }
    };

    /**
     * On connection the controls and the blinker are refreshed, the two playlists are reconciled,
     * any pending autoplay runs, and the indicators are redrawn from the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
			audioService = (AudioService) ((ServiceBinder)iBinder).reference.get();
        	serviceBound = true;

        	updateControls();
        	
        	if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
        	{
        		if (blinker != null)
        		{
        			blinker.start();
        		}
        	}

        	if (playlist != null && audioService != null)
        	{
        		Playlist servicePlaylist = audioService.getPlaylist();
        		// When the service already holds this same playlist, the activity and its adapter
        		// adopt the service's object so position updates appear on both sides; a non-empty
        		// list from another playlist is left alone.
        		if (servicePlaylist != null && servicePlaylist.size() != 0) {
        			if (playlist.isSamePlaylist(servicePlaylist)) {
	        			playlist = servicePlaylist;
        	        	audioService.trackIndex = 0;
	        	        audioService.setAutoResume(false);
	        	        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        	            if (adapter != null)
        	            {
        	            	adapter.setPlaylist(servicePlaylist);
        	            }
        			}
        		} else {
		        	// A service with no playlist or an empty one receives the activity's list,
		        	// with auto-resume turned off.
		        	audioService.setPlaylist(playlist);
		        	audioService.trackIndex = 0;
        	        audioService.setAutoResume(false);
        		}
        		
            	// The autoplay row wins over a pending refresh and is consumed once; both paths
            	// clear refreshPending.
            	if (autoPlayTrackIndex >= 0 ) {
            		playTrack(autoPlayTrackIndex);
            		autoPlayTrackIndex = -1;
            		refreshPending = false;
            	} else if (refreshPending) {
            		playTrack(0);
            		refreshPending = false;
            	}
        	}
        	
    		updateShuffleIndicator(getPlaylistMode());
    		updateRepeatIndicator(getRepeatMode());
        }

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
    };
	
    /**
     * Each run flips the current-time label between visible and invisible; it does nothing until
     * the label has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
		public void run()
        {
            if (timeCurrentView != null) {
            	timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            	blinkVisible = ! blinkVisible;
            }
        }
    });
    
    /**
     * Stopping the blinker also forces the label visible, so a stop between ticks never leaves the
     * time hidden; nothing happens while the label view is unknown.
     */
    private void stopBlink ()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and the time label from the service and reposts itself every second
     * while playing; it stops when playback stops, when the service is gone, or once onStop sets
     * seekBar to null.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
		public void run()
        {
            if (audioService == null)
            {
                return;
            }
            
    		if (seekBar != null)
    		{
                int currentPosition = audioService.getPosition();
		        if (currentPosition != -1)
		        {
	                seekBar.setProgress(currentPosition);
	                setCurrentTime(TimeFormat.format(currentPosition));
		        }
	        	else
	        	{
	                // A -1 position is passed through as progress and the label shows 0:00;
	                // SeekBar clamps negative progress to zero.
	                seekBar.setProgress(currentPosition);
	                setCurrentTime("0:00");
	        	}
 
	            if (audioService.isPlaying())
	            {
	                seekBar.postDelayed(progressRunnable, 1000);
	            }
    		}
        }
    };

	/**
	 * Exactly one of the play and pause buttons is visible; pause shows only when playing is true
	 * and the service plays this playlist, and both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons (boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
	    {
	    	playButton = findViewById(R.id.play);
	    }

        if (playButton != null)
        {
        	if (showPause)
        	{
        		playButton.setVisibility(View.GONE);
        	}
        	else
	        {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }

		if (pauseButton == null)
	    {
	    	pauseButton = findViewById(R.id.pause);
	    }

        if (pauseButton != null)
        {
        	if (showPause)
        	{
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else
	        {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

    /**
     * The view is looked up on first use and kept; when it is missing the text is dropped.
     */
    private void setTotalTime (String timeString)
    {
        if (timeTotalView == null)
        {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
        	timeTotalView.setText(timeString);
        }
    }

    /**
     * The same lazy lookup as setTotalTime, for the current-time label the blinker also toggles.
     */
    private void setCurrentTime (String timeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
        	timeCurrentView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons and saved
     * state see the intended title.
     */
    private void setTrackTitle (String titleText)
    {
    	statusText = titleText;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
        	trackTitleView.setText(titleText);
		}
	}

	/**
	 * Moves the activity list to trackIndex, then, when both the adapter item and the service
	 * exist, hands the list to the service and starts playback with an explicit play intent;
	 * without a service only the list index changes.
	 */
	private void playTrack (int trackIndex)
    {
        if (playlist != null)
        {
    		playlist.setCurrentIndex(trackIndex);
        }
        
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = recyclerAdapter != null ? (AudioItem)recyclerAdapter.getItem(trackIndex) : null;
        AudioService service = audioService;
        if (item != null && service != null)
        {
	    	Intent intent;

			service.setPlaylist(playlist);
        	service.trackIndex = 0;
        	service.setAutoResume(false);

        	// The play action and the class come from the bound service, so the intent reaches the
        	// same service that holds the playlist.
        	intent = new Intent(service.getPlayAction(), null, this, service.getClass());
	        intent.putExtra("com.beldatro.Saadlamjarredsong.extra.TRACK_INDEX", trackIndex);
	        startService(intent);
	        // The title view is forgotten so the next setTrackTitle looks it up again.
	        trackTitleView = null;

        	// When not bound yet, the play intent is also used to bind, and onServiceConnected
        	// refreshes the controls; when bound, the controls refresh at once.
        	if (! serviceBound)
        	{
        		serviceBinding = true;
        		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        	}
        	else
        	{
            	updateControls();
        	}
        }
    }
	
	/**
	 * Creates the adapter on first use and swaps the list afterwards, scrolls to the row
	 * savePosition stored, and then handles a pending autoplay or refresh once both a playlist and
	 * a service exist.
	 */
	private void refreshAdapter ()
	{
        if (recycler == null) {
        	return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio405514));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
        	int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(index);
            }
        }
        
        if (playlist != null && audioService != null) {
        	if (autoPlayTrackIndex >= 0 ) {
        		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		// Autoplay starts only when the service is stopped, or paused on a different
        		// playlist, so running playback is not interrupted; the request is consumed
        		// whether or not it played.
        		if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
            		playTrack(autoPlayTrackIndex);
        		}
        		autoPlayTrackIndex = -1;
        	} else if (refreshPending) {
        		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
            		playTrack(0);
        		}
        	} else {
        		// Without autoplay or a pending refresh there is nothing to consume; without a
        		// playlist or a service, the pending requests stay for onServiceConnected.
        		return;
        	}
    		refreshPending = false;
        }
	}
	
	/**
	 * The list is published as the manager's current playlist before the service starts, so the
	 * manager saves this list to the JSON file.
	 */
	private void savePlaylist ()
	{
	    Intent intent = new Intent("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.action.SAVE", null, this, Audio405514_PlaylistManager.class);
	    intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", "Audio405514_playlist.json");
	    Audio405514_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}

	private static String getAnalyticsEventName ()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
    @Override
    protected String getActivityTypeForAnalytics ()
    {
    	return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
    	return getString(R.string.Audio405514_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
    	return false;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps type 1 to the ringtone label, 4 to the alarm label and 2 to the notification label; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName (int ringtoneType)
    {
    	int id;
        switch (ringtoneType)
        {
        case RINGTONE_TYPE_RINGTONE:
        	id = R.string.ringtone;
        	break;
        case RINGTONE_TYPE_ALARM_SOUND:
        	id = R.string.alarm_sound;
        	break;
        case RINGTONE_TYPE_NOTIFICATION_SOUND:
        	id = R.string.notification_sound;
        	break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(id);
    }

    /**
     * Checks in turn that external storage is mounted, that there is a playlist, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device has telephony,
     * showing a toast for the first failure; otherwise SetRingtoneService gets the item, the
     * folder and the type.
     */
    private void setRingtoneFromItem (int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
			        	Intent intent;

			        	intent = new Intent(this, SetRingtoneService.class);
			        	intent.putExtra("com.beldatro.Saadlamjarredsong.SetRingtoneService.AUDIO_ITEM", item);
			        	intent.putExtra("com.beldatro.Saadlamjarredsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			        	intent.putExtra("com.beldatro.Saadlamjarredsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			        	startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Publishes an empty playlist shell, carrying the key, the stored modes and the class name as
	 * id, as the manager's current playlist, then asks the manager to expand it from four resource
	 * arrays and save it; the animation ends on PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
	 */
	private void expandPlaylist ()
	{
	    Intent intent = new Intent("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio405514_PlaylistManager.class);
	    Playlist.Builder expander = new Playlist.Builder(this);
	    expander.key = "Audio405514/playlist_848040_686881_405514";
	    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    expander.mode = getPlaylistMode();
	    expander.repeatMode = getRepeatMode();
	    expander.id = getClass().getName();
	    Audio405514_PlaylistManager.setCurrentPlaylist(expander.build());
	    intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio405514_track_files);
	    intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio405514_track_titles);
	    intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio405514_track_descriptions);
	    intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio405514_track_types);
	    intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.FILENAME", "Audio405514_playlist.json");
	    intent.putExtra("com.beldatro.Saadlamjarredsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);

        // Start refresh animation
		startRefreshAnimation();
	}

	/**
	 * If the refresh menu item does not exist yet, progressWhenReady records the request and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation ()
    {
    	// The refresh item's action view becomes the progress layout; without the item, the
    	// request waits in progressWhenReady for onCreateOptionsMenu.
    	if (refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    		progressWhenReady = false;
    	}
    	else
    	{
    		// start it once the options menu has been created
    		progressWhenReady = true;
    	}
    }

	/**
	 * progressWhenReady is cleared too, so a menu created later does not restart an animation that
	 * has already ended.
	 */
	private void stopRefreshAnimation ()
    {
    	if (refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    	}
    	
    	progressWhenReady = false;
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
     * several toasts; null or empty text is ignored.
     */
    private void showToast (String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    //*************************************************************************
    // Public interface

    @Override
	public void onTrackClick(int position)
    {
    	// A negative position, such as RecyclerView.NO_POSITION, is ignored.
    	if (position < 0)
    	{
    		return;
    	}

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as item id so onContextItemSelected can find the track
     * again; an invalid position or a missing playlist leaves the menu empty.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null)
        {
        	if (playlist.isValidIndex(position))
        	{
    			AudioItem item = playlist.getItem(position);
    			if (item != null)
    			{
    				String title = item.title;
    				menu.setHeaderTitle(title);
    				menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
    			}
        		else
        		{
        			// A row with no item still gets the generic title and the ringtone,
        			// notification, alarm and share entries.
        			menu.setHeaderTitle(R.string.audio_context_menu_title);
        		}
    			
    	        if (ringtoneEnabled)
    	        {
    	        	if (hasTelephony())
    	        	{
    	        		menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    	        	}
    	        }
    	        if (notificationEnabled)
    	        {
    	        	menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    	        }
    	        if (alarmEnabled)
    	        {
    	        	menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    	        }
    			if (shareEnabled)
    			{
    	        	menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    			}
    			// Groups 11 to 19 are added only where their cases in onContextItemSelected act.
    			CacheItem cacheItem = item != null && audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
    			// Download entries appear only for cacheable tracks that are not live streams and
    			// whose cached file is not pinned; without an item or a cache service the record
    			// is CacheItem.empty().
    			if (item != null && item.isCacheable() && !item.type.isLiveStream() && !cacheItem.pinned)
    			{
    				menu.add(GROUP_CACHE_DL_QUEUE_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
    				menu.add(GROUP_CACHE_QUEUE, position, Menu.NONE, R.string.audio_context_menu_download);
    			}
    			if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
    			{
    				menu.add(GROUP_CACHE_REFRESH, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
    			}
    			if (audioService != null)
    			{
    				// current is true when the service holds this playlist and the row is its
    				// current index; pause and stop are offered only then.
    				boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
    				menu.add(GROUP_TRANSPORT_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
    				menu.add(GROUP_TRANSPORT_PLAY_NOW, position, Menu.NONE, R.string.audio_context_menu_play_now);
    				if (current)
    				{
    					menu.add(GROUP_TRANSPORT_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
    					menu.add(GROUP_TRANSPORT_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
    				}
    				// Rewind is offered for the current track, or for any row while the cache
    				// service is bound, since it then also resets stored progress.
    				if (current || audioCacheService != null)
    				{
    					menu.add(GROUP_TRANSPORT_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
    				}
    			}
    			if (cacheItem.pinned)
    			{
    				menu.add(GROUP_CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
    			}
        	}
        }
    }
	
    /**
     * Play, pause and stop send explicit intents to the bound service and do nothing without it;
     * previous and next go to the service when it plays this playlist and otherwise only move the
     * activity list's index; the indicators toggle shuffle and cycle repeat.
     */
    @Override
	public void onClick(View view) {
    	if (view == null) {
    		return;
    	}
    	int id = view.getId();
    	
		if (id == R.id.play) {
	        AudioService service = audioService;
	        if (service != null) {
		    	Intent intent;

		        service.setPlaylist(playlist);
	        	service.trackIndex = 0;

	        	intent = new Intent(service.getPlayAction(), null, this, service.getClass());
		        // The index comes from the activity list, or 0 when there is none.
		        intent.putExtra("com.beldatro.Saadlamjarredsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		        intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYER_TYPE", 0);
		        startService(intent);
		        getAnalyticsEventName();
		        getActivityTitleForAnalytics();
	        }
		} else if (id == R.id.pause) {
	        AudioService service = audioService;
	        if (service != null) {
		    	Intent intent;

				intent = new Intent(service.getPauseAction(), null, this, service.getClass());
		        startService(intent);
	        }
		} else if (id == R.id.stop) {
	        AudioService service = audioService;
	        if (service != null) {
		    	Intent intent;

				intent = new Intent(service.getStopAction(), null, this, service.getClass());
		        startService(intent);
	        }
		} else if (id == R.id.prev) {
			// Outside playback of this playlist, previous and next only move the highlighted row,
			// and the rows are redrawn to show the move.
			if (isPlayingThisPlaylist()) {
		    	Intent intent;
	
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		        startService(intent);
		        
			} else {
	        	if (playlist != null) {
		        	playlist.previous();
	            	RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
	            	if (recyclerAdapter != null) {
	            		recyclerAdapter.notifyDataSetChanged();
	            	}
		        } else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
		    	Intent intent;
	
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        startService(intent);
		        
			} else {
	        	if (playlist != null) {
		        	playlist.next(Playlist.AdvanceType.MANUAL);
	            	RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
	            	if (recyclerAdapter != null) {
	            		recyclerAdapter.notifyDataSetChanged();
	            	}
		        } else {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			}
		} else if (id == R.id.indicator_shuffle) {
			// toggle shuffle state
	        Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// cycle repeat state
	        Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

    /**
     * Items without a position id (-1) and unknown groups go to the superclass; every group
     * handled here returns true.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	boolean handled = true;

    	int position = item.getItemId();
    	if (position == -1)
    	{
    		return super.onContextItemSelected(item);
    	}
        switch (item.getGroupId())
        {
        case GROUP_TRACK_INFO:
        	if (playlist != null)
        	{
		        AudioItem audioItem = playlist.getItem(position);
		        if (audioItem != null)
				{
		        	audioItem.type.isLiveStream();
					// The item is stored before showDialog so onPrepareDialog for the progress
					// dialog finds it and starts the lookup.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
        	}
        	break;
        case GROUP_RINGTONE:
    		if (ringtoneEnabled)
    		{
            	// The write-settings check comes first and the storage permission second; when
            	// settings access is missing, onActivityResult continues with requestSaveAsType
            	// after the user returns.
            	if (canWriteSettings())
            	{
            		requestSaveAsType(OPTION_SAVE_AS_RINGTONE, position);
            	}
            	else
            	{
                	requestWriteSettings(OPTION_SAVE_AS_RINGTONE, position);
            	}
    		}
    		break;
    	case GROUP_NOTIFICATION:
    		if (notificationEnabled)
    		{
	        	if (canWriteSettings())
	        	{
	        		requestSaveAsType(OPTION_SAVE_AS_NOTIFICATION_SOUND, position);
	        	}
            	else
            	{
                	requestWriteSettings(OPTION_SAVE_AS_NOTIFICATION_SOUND, position);
            	}
    		}
    		break;
    	case GROUP_ALARM:
    		if (alarmEnabled)
    		{
	        	if (canWriteSettings())
	        	{
	        		requestSaveAsType(OPTION_SAVE_AS_ALARM_SOUND, position);
	        	}
            	else
            	{
                	requestWriteSettings(OPTION_SAVE_AS_ALARM_SOUND, position);
            	}
    		}
    		break;
    	case GROUP_SHARE:
    		if (shareEnabled) {
	    		Intent intent = null;
	    		if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			String shareText = buildShareText(audioItem);
		    			
		    			// share item
		    		    String share;
		    		    // An item that yields no share text is shared as the listening-to message
		    		    // built from the name ThemeResolver gives for accentColor.
		    		    if (shareText.length() == 0) {
		    		        share = getString(R.string.listening_to, ThemeResolver.getAccentName(this, accentColor));
		    		    } else {
		    		        share = shareText;
		    		    }
		    		    intent = new Intent(Intent.ACTION_SEND);
		    		    intent.setType("text/plain");
		    		    intent.putExtra(Intent.EXTRA_TEXT, share);
		    		} else {
		    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    		}
		    	} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
		    	if (intent != null) {
			        startActivity(intent);
		    	}
        	}
        	break;
        case GROUP_CACHE_DL_QUEUE_AND_PLAY:
        	if (playlist != null) {
    			AudioItem audioItem = playlist.getItem(position);
        		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
        	        // Two separate request codes keep the play pending intent and the load pending
        	        // intent from matching and replacing each other inside the platform's
        	        // PendingIntent cache.
        	        int requestCode = RequestCodes.nextRequestCode();
        	        PendingIntent pendingIntent;

        		    Playlist currentPlaylist = playlist;
        		    String tag = audioItem.title;
        	        // The play intent carries the row, the playlist id, the manager's action
        	        // prefix, the title and a pending load intent, so the service can start the
        	        // track after the download without this activity.
        	        Intent intent = new Intent("com.beldatro.Saadlamjarredsong.audio.action.PLAY", null, this, AudioService.class);
    		        intent.putExtra("com.beldatro.Saadlamjarredsong.extra.TRACK_INDEX", position);
    		        intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYER_TYPE", 0);
           		 	if (currentPlaylist != null)
    		        {
           		 		intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYLIST_ID", currentPlaylist.id);
    		        }
    	    		intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYLIST_MANAGER_PREFIX", Audio405514_PlaylistManager.getActionPrefix());
    		        if (tag != null && ! tag.isEmpty())
    		        {
    		        	intent.putExtra("com.beldatro.Saadlamjarredsong.extra.TITLE", tag);
    		        }
        		    Intent loadIntent = Audio405514_PlaylistManager.createLoadIntent(this, "Audio405514_playlist.json");
        		    intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
    		        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
    		        if (pendingIntent != null)
    		        {
    		        	// With the cache service bound, the download runs with the play intent
    		        	// attached; otherwise an explicit DOWNLOAD intent to the cache service
    		        	// carries the same pending intent and autoplay set.
    		        	if (audioCacheService != null) {
			        		audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
    		        	} else {
			        		// send explicit intent to the cache service
			    	        Intent startIntent = new Intent("com.example.Saadlamjarredsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	        startIntent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", audioItem.uri);
			    	        startIntent.putExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY", true);
			    	        startIntent.putExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY_INTENT", pendingIntent);
			        		startService(startIntent);
    		        	}
    		        	getAnalyticsEventName();
    		        	getActivityTitleForAnalytics();
    		        }
    		        else
    		        {
    		 	        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    		        }
        		}
        	}
        	break;
        case GROUP_CACHE_REFRESH:
        	// Cancels the queued or running download of the row's URI; nothing happens without the
        	// cache service.
        	if (playlist != null && audioCacheService != null) {
    			AudioItem audioItem = playlist.getItem(position);
        		if (audioItem != null) {
			        audioCacheService.cancelDownload(audioItem.uri);
        		}
        	}
        	break;
        case GROUP_CACHE_QUEUE:
        	if (playlist != null) {
    			AudioItem audioItem = playlist.getItem(position);
        		// Queues a plain download without autoplay, either directly or through an explicit
        		// intent when the cache service is not bound; live streams and non-cacheable items
        		// are skipped.
        		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
        	        if (audioCacheService != null)
        	        {
    			        audioCacheService.download(audioItem.uri);
        	        }
        	        else
        	        {
    			        // send explicit intent to the cache service
    			        Intent intent = new Intent("com.example.Saadlamjarredsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			        intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", audioItem.uri);
    			        intent.putExtra("com.example.Saadlamjarredsong.extra.AUTOPLAY", false);
    					startService(intent);
        	        }
        		}
        	}
        	break;
        case GROUP_CACHE_DELETE:
        	if (playlist != null) {
    			AudioItem audioItem = playlist.getItem(position);
        		if (audioItem != null) {
			        if (audioCacheService != null)
			        {
				        audioCacheService.deleteCachedFile(audioItem.uri);
			        }
			        else
			        {
	    	        	// send explicit intent to the cache service
	    	        	Intent intent = new Intent("com.example.Saadlamjarredsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    	        	intent.putExtra("com.example.Saadlamjarredsong.extra.FROM_URI", audioItem.uri);
    		        	startService(intent);
			        }
        		}
        	}
        	break;
        // Play and play-now share one path through playTrack.
        case GROUP_TRANSPORT_PLAY:
        case GROUP_TRANSPORT_PLAY_NOW:
    		playTrack(position);
    		getAnalyticsEventName();
    		getActivityTitleForAnalytics();
        	break;
        case GROUP_TRANSPORT_PAUSE:
        	// Pause and stop act only when the row is the current item of the playlist the service
        	// is playing; for any other row they do nothing.
        	boolean isPlayingItem = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        	if (isPlayingItem)
        	{
		    	Intent intent;

		        audioService.trackIndex = 0;
		    	audioService.setAutoResume(false);

				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        startService(intent);
        	}
            break;
        case GROUP_TRANSPORT_STOP:
        	isPlayingItem = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        	if (isPlayingItem)
        	{
		    	Intent intent;

		        audioService.trackIndex = 0;
		    	audioService.setAutoResume(false);

		    	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(intent);
        	}
            break;
        // For the current track, rewind seeks the service to zero and resets the cache progress;
        // for other rows only the stored cache progress is reset, when the cache service is bound;
        // the rows redraw when either happened.
        case GROUP_TRANSPORT_REWIND:
        	if (audioService != null && playlist != null)
        	{
        		boolean changed = false;
	        	isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
	        	if (isPlayingItem)
	        	{
		        	audioService.trackIndex = 0;
			    	audioService.setAutoResume(false);
			    	audioService.seekTo(0);

			    	if (audioCacheService != null)
			    	{
		    			audioCacheService.setCacheProgress(playlist.getUrl(position), 0);
			    	}
			    	changed = true;
	        	}
	        	else if (audioCacheService != null)
	        	{
	    			audioCacheService.setCacheProgress(playlist.getUrl(position), 0);
			    	changed = true;
	        	}

	        	if (changed)
	        	{
		    		RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
		    		if (recyclerAdapter != null)
		    		{
						recyclerAdapter.notifyDataSetChanged();
		    		}
	        	}
        	}
            break;
        default:
        	handled = false;
        	break;
        }
        if (!handled)
        {
        	return super.onContextItemSelected(item);
        }

        return true;
    }
	
    /**
     * Handled items return true without calling the superclass; the shuffle entries leave handled
     * false, so the superclass also receives them after the mode is set.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
        {
        	handled = true;
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
        case R.id.refresh:
            {
                // The scroll position is saved before the expand request so refreshAdapter can
                // scroll back once the expanded list arrives.
                savePosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
	            setPlaylistMode(mode, null);
            }
            break;
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
	            setPlaylistMode(mode, null);
            }
            break;
        case R.id.stop:
        {
            AudioService service = audioService;
            if (service != null) {
		    	Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
		        startService(intent);
            }
        	handled = true;
        }
        break;
        case R.id.repeat_mode_off:
	        {
	            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
	            // The repeat entries act only when there is a playlist; without one the item goes
	            // to the superclass.
	            if (playlist != null) {
		            setRepeatMode(mode, null);
		            handled = true;
	            }
	        }
	        break;
        case R.id.share:
	        {
	            String share = "";
	        	// A prepared service supplies the now-playing text, plus the URI for network
	        	// items; otherwise the current row of the activity list is shared through
	        	// buildShareText, and an empty result falls back to the accent-name message.
	        	if (audioService != null && audioService.isPrepared()) {
	        		String nowPlayingText = audioService.getNowPlayingText();
		            if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track))) {
	        			share = getString(R.string.listening_to, nowPlayingText);
		            }
		            AudioItem nowPlayingItem = audioService.getCurrentItem();
		            if (nowPlayingItem != null && nowPlayingItem.isNetwork()) {
	    				if (share.length() > 0) {
	    					share += " ";
	    				}
	    				share += nowPlayingItem.uri;
		            }
	        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    		AudioItem currentItem = playlist.getCurrentItem();
		    		share = buildShareText(currentItem);
		    	}
	        	if (share.length() == 0) {
			        share = getString(R.string.listening_to, ThemeResolver.getAccentName(this, accentColor));
	        	}
	        	Intent intent = new Intent(Intent.ACTION_SEND);
	        	intent.setType("text/plain");
	        	intent.putExtra(Intent.EXTRA_TEXT, share);
	            startActivity(intent);
	            handled = true;
	        }
	        break;
        case R.id.repeat_mode_all:
	        {
	            Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
	            if (playlist != null) {
		            setRepeatMode(mode, null);
		            handled = true;
		        }
	        }
	        break;
        case R.id.repeat_mode_single:
	        {
	            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
	            if (playlist != null) {
		            setRepeatMode(mode, null);
		            handled = true;
		        }
	        }
	        break;
        default:
	        break;
        }
        if (! handled) {
	    	if (super.onOptionsItemSelected(item)) {
	    		return true;
	    	}
	    	
	        return false;
        }
        return true;
    }

    @Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        // A return from the write-settings screen resumes the pending save-as request at the
        // storage-permission step when access was granted, and clears it otherwise; other request
        // codes only reach the superclass.
        switch (requestCode)
        {
        default:
    	    break;
        case REQUEST_WRITE_SETTINGS:
        	if (canWriteSettings())
        	{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
	        		requestSaveAsType(pendingRequestCode, pendingTrackIndex);
				}
        	}
        	else
        	{
            	pendingRequestCode = -1;
            	pendingTrackIndex = -1;
        	}
            break;
        }
    	super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
    //*************************************************************************
    // Overrides

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores the dialog and refresh state, then builds or
        // requests the playlist depending on whether it must be expanded and whether the manager
        // is already busy.
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio405514_activity_title);

        // The music-controls stub is inflated with its own layout; the stub is hidden when nothing
        // was inflated.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
        	// set the resource for the stub and set its view id
			stub.setLayoutResource(R.layout.music_controls);
	        // With NO_ID the inflated root keeps the id from its layout instead of taking the
	        // stub's id.
	        stub.setInflatedId(ViewStub.NO_ID); 
	        // inflate the layout of the stub into a inflated view
	        View inflated = stub.inflate();
	        
	        if (inflated == null)
	        {
	        	stub.setVisibility(View.GONE);
	        }
        }

        if (playButton == null)
        {
        	playButton = findViewById(R.id.play);
        }
    	if (playButton != null)
    	{
			playButton.setOnClickListener(this);
    	}

        if (pauseButton == null)
        {
        	pauseButton = findViewById(R.id.pause);
        }
    	if (pauseButton != null)
    	{
			pauseButton.setOnClickListener(this);
    	}
    	ImageButton button = findViewById(R.id.prev);
    	if (button != null)
    	{
    		button.setOnClickListener(this);
    	}
    	button = findViewById(R.id.next);
    	if (button != null)
    	{
    		button.setOnClickListener(this);
    	}
    	button = findViewById(R.id.indicator_shuffle);
    	if (button != null)
    	{
    		button.setOnClickListener(this);
    	}
    	button = findViewById(R.id.indicator_repeat);
    	if (button != null)
    	{
    		button.setOnClickListener(this);
    	}

        // The layout must contain the recycler; it is used without a null check, and later code
        // reads its adapter in many places.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
    	// The accent color is resolved only once, while it is still -1.
    	if (accentColor == -1) {
        	accentColor = ThemeResolver.getAccentColor(this);
    	}
    
        boolean wasShowingTrackInfo = false;
        
        if (savedInstanceState != null)
        {
        	wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = wasShowingTrackInfo;
        	
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	// A saved pending item means a metadata lookup was running, so the restored activity
        	// counts as showing track info.
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	
        	if (pendingItem != null)
        	{
        		wasShowingTrackInfo = true;
        	}
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}

        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
    	Intent intent = getIntent();
    	if (intent != null) {
    		// The autoplay row is consumed later by refreshAdapter or onServiceConnected.
    		autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
    	}

    	refreshPending = false;
    	// When the manager is idle, an expandable playlist is requested from the saved file with a
    	// maximum age of one day, or 0 while track info is shown or restored, and a plain playlist
    	// is built from resources and shown at once.
    	if (! Audio405514_PlaylistManager.isLoadingOrExpanding(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio405514_track_types, R.array.Audio405514_track_files);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		loadPlaylist((! showingTrackInfo && ! wasShowingTrackInfo) ? AlarmManager.INTERVAL_DAY : 0);
	    	} else {
	    		Playlist.Builder expander = new Playlist.Builder(this);
	    		expander.key = "Audio405514/playlist_848040_686881_405514";
	    		Playlist.Builder builder = expander.fromResources(this, R.array.Audio405514_track_files, R.array.Audio405514_track_titles, R.array.Audio405514_track_descriptions, R.array.Audio405514_track_types);
	    		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    		builder.mode = getPlaylistMode();
	    		builder.repeatMode = getRepeatMode();
	    		builder.id = getClass().getName();
	    		playlist = builder.build();
	    		refreshAdapter();
	    	}
    	} else {
    		// While the manager is busy its broadcast will deliver the list; only a fresh start
    		// recomputes whether the list is expandable, and an expand already running shows the
    		// refresh animation.
    		if (savedInstanceState == null) {
		    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio405514_track_types, R.array.Audio405514_track_files);
		    	needRefreshAction = playlistExpandable;
    		}
    		if (Audio405514_PlaylistManager.isExpanding(this)) {
	    		startRefreshAnimation();
    		}
    	}
        
        // The hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		rotation = display.getRotation();
    	}
    	
    	// Initialize widgets
        applyToolbarTint(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
    	// A color of -1 leaves the controls' background unchanged, but the tint is applied in
    	// every case.
    	if (color != -1) {
    		toolbarColor = color;
	        LinearLayout layout = findViewById(R.id.music_controls);
	        if (layout != null) {
		        layout.setBackgroundColor(toolbarColor);
	        }
    	}
        
        applyToolbarTint(tint);
    }
    
    /**
     * Apply styling and tinting icons according to color scheme
     * @param color Font color to use. If -1, then use the toolbar theme's color.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
        	int scheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        	if (scheme != 0) {
        		activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFromRef(this, scheme));
        	}
        } else {
            activeColor = color;
        }
        // The inactive tint is derived from the active color through the toolbar theme; without a
        // toolbar theme it equals the active color.
        inactiveColor = activeColor;
    	int scheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    	if (scheme != 0) {
    		inactiveColor = ThemeUtils.getTintedColor(ThemeUtils.getThemeFromRef(this, scheme), activeColor);
    	}
    	
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView()
    {
    	setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
		// save the current position in the page
		savePosition();
        
        // Cleared on every pause, so it stays true only between handing over a non-configuration
        // instance and the next pause.
        retainingInstance = false;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	playerType = PodcastPreferences.getPlayerType(this);
    	
        // The audio service is bound only when no binding exists or is in progress; the cache
        // service is bound on every start and unbound in onStop only if it connected.
        if (! serviceBound && ! serviceBinding) {
        	serviceBinding = true;

	        // Bind to AudioService
	        Intent intent = new Intent("com.beldatro.Saadlamjarredsong.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.beldatro.Saadlamjarredsong.extra.PLAYER_TYPE", 0);
        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered on LocalBroadcastManager, so only broadcasts sent inside this
        // process arrive, and each is registered only while its field is null.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldatro.Saadlamjarredsong.broadcast.STATE_CHANGED");
            
            filter.addAction("com.beldatro.Saadlamjarredsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldatro.Saadlamjarredsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldatro.Saadlamjarredsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldatro.Saadlamjarredsong.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.beldatro.Saadlamjarredsong.SetRingtoneService.RINGTONE_SET");
            
            filter.addAction("com.beldatro.Saadlamjarredsong.SetRingtoneService.ERROR");

        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
            	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
        	filter.addAction("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldatro.Saadlamjarredsong.Audio405514.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
       	// At this point the service has usually not connected yet, so the controls show the idle
       	// state until onServiceConnected refreshes them.
       	updateControls();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// After a restart an expandable playlist is refreshed: an EXPANDED status triggers a new
		// expand, SAVED a load with one day's maximum age, and other statuses nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio405514_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(AlarmManager.INTERVAL_DAY);
    		}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
    	if (pendingItem != null)
    	{
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	
    	outState.putString("LastBad7Html", lastBadHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);

    	outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    	outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
        	if (! Audio405514_PlaylistManager.isSavingOrExpanding(this)) {
       			savePlaylist();
        	}
        }
        
        if (cacheTask != null)
        {
	        cacheTask.cancel(true);
	        cacheTask = null;
        }

		if (serviceBound || serviceBinding) {
        	unbindService(serviceConnection);
	        serviceBound = false;
	        serviceBinding = false;
        }
        if (cacheBound) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint ()
	{
	}
	
	@Override
    protected void onDestroy() {
    	if (infoTask != null)
    	{
        	infoTask.cancel(true);
    		infoTask = null;
    	}
    	pendingItem = null;
    	audioService = null;

    	super.onDestroy();
    }

    @Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            item.setIcon(R.drawable.ic_share_black_24dp);
			}
        } else {
        	menu.removeItem(R.id.share);
        }
    	
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressWhenReady) {
    			startRefreshAnimation();
            }
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
	public boolean onPrepareOptionsMenu (Menu menu)
    {
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
    		SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null)
            {
    		    Playlist.ShuffleMode mode = getPlaylistMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        		menuItem = shuffleMenu.findItem(id);
	            if (menuItem != null)
	            {
	            	menuItem.setChecked(true);
	            }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
    		SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null)
            {
    		    Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
        		menuItem = repeatMenu.findItem(id);
	            if (menuItem != null)
	            {
	            	menuItem.setChecked(true);
	            }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
	// This is the callback for the system dialog
    @Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // The track index comes from pendingTrackIndex recorded when the request was made; the
        // pending request is cleared afterwards for every code, including those passed to the
        // superclass.
        switch (requestCode)
        {
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        case OPTION_SAVE_AS_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	        setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
            }
            break;
        case OPTION_SAVE_AS_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	        setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
            }
            break;
        case OPTION_SAVE_AS_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	        setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
            }
            break;
        }
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_GETTING_TRACK_INFO:
        	if (pendingItem != null)
	        {
		        final AudioItem item = pendingItem;
		        // A live stream is looked up remotely unless its URI equals lastBadHtml, in which
		        // case its info is shown at once with empty stream data.
		        if (item.type.isLiveStream())
		        {
		        	if (hasChangedHtml(item.uri))
		        	{
		        		pendingItem = item;
		        		RemoteInfoTask.Callback listener = new RemoteInfoTask.Callback()
		        		{
		        			@Override
		        			public void onCompleted(StreamInfo result)
		        			{
		        				showTrackInfo(item, result);
		        			}
		        		};
		        		RemoteInfoTask task = new RemoteInfoTask(listener);
		        		infoTask = task;
		        		task.execute(new String[] {item.uri});
		        		return;
		        	}
			        showTrackInfo(item, StreamInfo.empty());
		        	return;
		        }
		        pendingItem = item;
		        // The file-metadata callback closes the progress dialog, fills the base info and
		        // then takes album, artist and year from the retriever when one was returned.
		        final MetadataTask.Callback listener = new MetadataTask.Callback()
		        {
		        	@Override
		        	public void onCompleted(android.media.MediaMetadataRetriever retriever)
		        	{
		        		infoTask = null;
		        		pendingItem = null;
		        		removeDialog(DIALOG_GETTING_TRACK_INFO);
		        		fillTrackInfo(item, null);
		        		if (retriever != null)
		        		{
		        			TrackMetadata info = TrackMetadata.from(retriever);
		        			trackInfoAlbum = info.album;
		        			trackInfoArtist = info.artist;
		        			trackInfoYear = info.year;
		        		}
		        		trackInfoScrollY = 0;
		        		showingTrackInfo = true;
		        		showDialog(DIALOG_TRACK_INFO);
		        	}
		        };
		        // Asset tracks are opened through the playlist folder when it is set; for example,
		        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
		        if (item.isAsset())
		        {
		        	AssetInfoTask task = new AssetInfoTask(listener);
		        	infoTask = task;
	        	    try
	        	    {
	        	    	String name = item.uri;
	        	    	String folder = playlist != null ? playlist.folder : null;
	        	    	String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
	        	    	task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
	        	    	return;
	        	    }
	        	    catch (IOException e)
	        	    {
	        	    	// When the asset cannot be opened, the basic info is shown without
	        	    	// metadata, posted so it runs after this prepare call.
	        	    	e.printStackTrace();
			        	infoTask = null;
			        	pendingItem = null;
				        if (handler != null)
				        {
				        	handler.post(new Runnable()
				        	{
				        		@Override
				        		public void run()
				        		{
				        			removeDialog(DIALOG_GETTING_TRACK_INFO);
				        			fillTrackInfo(item, null);
				        			trackInfoScrollY = 0;
				        			showingTrackInfo = true;
				        			showDialog(DIALOG_TRACK_INFO);
				        		}
				        	});
				        }
				        return;
				    }
	        	}
	        	// Tracks that are not assets are handed to MetadataTask by URI.
	        	MetadataTask task = new MetadataTask(listener);
	        	infoTask = task;
	        	task.execute(new String[] {item.uri});
	        }
	        else
	        {
	        	// Without a pending item, for example after a cancel, the progress dialog is
	        	// removed through a post, after this prepare call returns.
	        	if (handler != null)
	        	{
		        	handler.post(new Runnable()
		    		{
		    			@Override
				        public void run()
				        {
		        			removeDialog(DIALOG_GETTING_TRACK_INFO);
				        }
				    });
	        	}
        	}
        	break;
        case DIALOG_TRACK_INFO:
        	// Each section is shown only when its field is non-empty and hidden otherwise, so a
        	// reused dialog never keeps stale rows from an earlier track.
        	if (showingTrackInfo && trackInfoView != null)
        	{
        		// Set track info text
        		TextView textView = trackInfoView.findViewById(R.id.title_text);
        		if (textView != null)
        		{
        			// An empty or missing title shows the no-title text instead.
        			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        		}
        		
        		// show artist only if present
        		View headerView;
        		View lineView;
        		TextView valueView;
        		headerView = trackInfoView.findViewById(R.id.artist_heading);
        		lineView = trackInfoView.findViewById(R.id.artist_line);
    			valueView = trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (valueView != null)
            		{
            			valueView.setText(trackInfoArtist);
            			valueView.setVisibility(View.VISIBLE);
            		}
    			}
    			else
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.GONE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.GONE);
            		}
            		if (valueView != null)
            		{
            			valueView.setVisibility(View.GONE);
            		}
        		}
        		
        		// show album only if present
        		headerView = trackInfoView.findViewById(R.id.album_heading);
        		lineView = trackInfoView.findViewById(R.id.album_line);
    			valueView = trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (valueView != null)
            		{
            			valueView.setText(trackInfoAlbum);
            			valueView.setVisibility(View.VISIBLE);
            		}
    			}
    			else
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.GONE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.GONE);
            		}
            		if (valueView != null)
            		{
            			valueView.setVisibility(View.GONE);
            		}
        		}
        		
        		// show year only if present
        		headerView = trackInfoView.findViewById(R.id.year_heading);
        		lineView = trackInfoView.findViewById(R.id.year_line);
    			valueView = trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0)
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (valueView != null)
            		{
            			valueView.setText(trackInfoYear);
            			valueView.setVisibility(View.VISIBLE);
            		}
    			}
    			else
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.GONE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.GONE);
            		}
            		if (valueView != null)
            		{
            			valueView.setVisibility(View.GONE);
            		}
        		}
        		
        		// show shoutcast text heading only if present
        		headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
    			valueView = trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (valueView != null)
            		{
            			valueView.setText(trackInfoShoutcast);
            			valueView.setVisibility(View.VISIBLE);
            		}
    			}
    			else
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.GONE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.GONE);
            		}
            		if (valueView != null)
            		{
            			valueView.setVisibility(View.GONE);
            		}
        		}
        		
        		// show description text heading only if present
        		headerView = trackInfoView.findViewById(R.id.description_heading);
        		lineView = trackInfoView.findViewById(R.id.description_line);
    			valueView = trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.VISIBLE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.VISIBLE);
            		}
            		if (valueView != null)
            		{
            			valueView.setText(trackInfoDescription);
            			valueView.setVisibility(View.VISIBLE);
            			
                		// The saved scroll offset is applied after layout through a post, and only
                		// when a description exists, since the other sections are short.
                		final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                		if (scrollView != null)
                		{
	        				scrollView.post(new Runnable()
	        				{
							    @Override
								public void run()
							    {
						        	scrollView.scrollTo(0, trackInfoScrollY);
						        }
	        				});
                		}
            		}
    			}
    			else
    			{
            		if (headerView != null)
            		{
            			headerView.setVisibility(View.GONE);
            		}
            		if (lineView != null)
            		{
            			lineView.setVisibility(View.GONE);
            		}
            		if (valueView != null)
            		{
            			valueView.setVisibility(View.GONE);
            		}
        		}
        	}
    		break;
        }
    }

    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        default:
        	dialog = super.onCreateDialog(id);
        	break;
        case DIALOG_GETTING_TRACK_INFO:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
        		@Override
        		public void onCancel(DialogInterface dialogInterface)
        		{
                	if (infoTask != null)
                	{
                    	infoTask.cancel(true);
                    	infoTask = null;
                    	pendingItem = null;
                    	removeDialog(DIALOG_GETTING_TRACK_INFO);
                	}
        		}
            });
        	dialog = progressDialog;
        }
        break;
        case DIALOG_TRACK_INFO:
        {
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        	{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
			    	showingTrackInfo = false;
				}
        	}).setOnCancelListener(new DialogInterface.OnCancelListener()
        	{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
			    	showingTrackInfo = false;
				}
        	}).create();
        }
        break;
        }
        return dialog;
    }
}
