/*
 * Screens drive it with PLAY, PAUSE, STOP, PREVIOUS and NEXT start actions; play builds a
 * MediaPlayer for the chosen track from the assets, the AudioCacheService cache or the network and
 * prepares it asynchronously, then onPrepared starts it and onCompletion advances along the
 * playlist's order. Every state change goes through setState, which mirrors it into the playlist,
 * keeps a foreground notification while a track is loaded and broadcasts it. The static instance
 * lets the playlist managers' static reports reach the running service on the main thread. A
 * playlist must be set, by setPlaylist or a finished load, before any track can play.
 */
package com.beldatro.Saadlamjarredsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over (setPlaylist) and reports state, position, title and
 * errors through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    /**
     * setState copies each state into the playlist so its rows can show it; Stopped also removes
     * the foreground notification.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.beldatro.Saadlamjarredsong.";
    private static AudioService instance;   // for the managers' static reports

    // Tracks the service moved on to by itself since the last one that started or the user's
    // last pick (the screens reset it): a failing track is skipped only when reached that way.
    public int                 trackIndex;
    private Playlist           playlist;
    private State              state = State.Stopped;
    private MediaPlayer        player;
    private AudioItem          currentItem;
    private String             nowPlayingText = "";
    /**
     * True only between onPrepared and the next release; getDuration, getPosition and seekTo read
     * the player only then and otherwise return -1 or do nothing.
     */
    private boolean            prepared;
    private boolean            streaming;
    /**
     * Set by a transient focus loss; cleared by a user pause and by resume, so a later focus gain
     * resumes only a pause the service made itself.
     */
    private boolean            autoResume;
    /**
     * Taken from the last PLAY start and sent back in every STATE_CHANGED broadcast.
     */
    private int                playerType;
    /**
     * Non-null while a PLAY for a list not held here waits for onPlaylistLoaded; awaitedTrack is
     * the index to play then.
     */
    private String             awaitedPlaylistId;
    private int                awaitedTrack;
    private AudioManager       audioManager;
    private AudioFocusRequest  focusRequest;
    private final Handler      handler = new Handler(Looper.getMainLooper());

    // Reports the position every second while playing
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( isPlaying() )
            {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                // The runnable reschedules itself only while playing, so the chain ends by itself
                // after a pause or stop.
                handler.postDelayed(this, 1000);
            }
        }
    };

    // A manager loaded a list: play it when a download-and-play waits for it, else keep a stopped copy current
    static void onPlaylistLoaded(final Playlist list)
    {
        // Posting to the main looper keeps these changes on the thread where onStartCommand and
        // the other callbacks run.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            AudioService service = instance;
            if ( service != null && list.id.equals(service.awaitedPlaylistId) )
            {
                service.awaitedPlaylistId = null;
                service.setPlaylist(list);
                // play falls back to track 0 when awaitedTrack is not a valid index of the loaded
                // list.
                service.play(service.awaitedTrack);
            }
            else if ( service != null && service.isStopped() && list.isSamePlaylist(service.playlist) )
                service.setPlaylist(list);
        });
    }

    // A manager rebuilt a list: a stopped service drops its old copy, the screens hand over the new one
    static void onPlaylistExpanded(final Playlist template)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            AudioService service = instance;
            if ( service != null && service.isStopped() && template.isSamePlaylist(service.playlist) )
                service.playlist = null;
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onDestroy clears it only while it still points at this service.
        instance = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The same request object is used to gain the focus in resume and to give it up in stop.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(this).build();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("audio_player", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if ( getPlayAction().equals(action) )
        {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Any new PLAY cancels an earlier wait for a list.
            awaitedPlaylistId = null;
            if ( id != null && ( playlist == null || !id.equals(playlist.id) ) )
            {
                // Download and play of a list not held here: have its manager load it first
                awaitedPlaylistId = id;
                awaitedTrack = index;
                // Zero marks the coming track as the user's pick, so fail will not skip past it.
                trackIndex = 0;
                setNowPlayingText(intent.getStringExtra(PREFIX + "extra.TITLE"));
                // The pending intent asks the list's manager to load it; onPlaylistLoaded then
                // plays awaitedTrack.
                try
                {
                    ((PendingIntent) intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT")).send();
                }
                catch ( PendingIntent.CanceledException e )
                {
                    fail(e.toString());
                }
            }
            else if ( playlist != null && !isStopped() && AudioItem.isSameTrack(playlist.getItem(index), currentItem) )
            {
                if ( isPaused() )
                    resume();
            }
            else
                play(index);
        }
        else if ( getPauseAction().equals(action) )
        {
            // A user pause cancels any pending resume on focus gain.
            autoResume = false;
            if ( isPlaying() )
                pause();
        }
        else if ( getStopAction().equals(action) )
        {
            stop();
            // onDestroy calls stop again, which is harmless because release handles a null player.
            stopSelf();
        }
        else if ( getPreviousAction().equals(action) && playlist != null )
        {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        else if ( getNextAction().equals(action) && playlist != null )
        {
            playlist.next(Playlist.AdvanceType.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        stop();
        if ( instance == this )
            instance = null;
        super.onDestroy();
    }

    private void play(int index)
    {
        if ( playlist == null )
            return;
        // Play with no current track starts the list
        if ( !playlist.isValidIndex(index) )
            index = 0;
        AudioItem item = playlist.getItem(index);
        if ( item == null )
            return;
        // Release the previous player before building the next one.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            // A remote file downloaded by AudioCacheService plays from the cache
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            // An empty path means the track is not cached; new File("").exists() is false, so for
            // example an uncached remote uri streams from item.uri.
            String path = ( cache != null && cache.isCached(item.uri) ) ? cache.getFullPath(item.uri) : "";
            streaming = !item.isAsset() && !new File(path).exists();
            if ( item.isAsset() )
            {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player has taken the data source by now, so the descriptor is closed right
                // away.
                fd.close();
            }
            else
                player.setDataSource(streaming ? item.uri : path);
            // Preparing is broadcast before prepareAsync; onPrepared or onError follows.
            setState(State.Preparing);
            player.prepareAsync();
        }
        catch ( IOException e )
        {
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // The track started, so the run of tracks reached by themselves begins again from zero.
        trackIndex = 0;
        resume();
    }

    // End of a track: replay it, move on along the play order, or stop at the end with repeat off
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Also called from fail with a null player. With repeat OFF, a next that leaves the index
        // unchanged ends playback; with ONE_TRACK the index stays the same and the track replays.
        int index = playlist.getCurrentIndex();
        if ( playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK )
            playlist.next(Playlist.AdvanceType.MANUAL);
        if ( index == playlist.getCurrentIndex() && playlist.repeatMode == Playlist.RepeatMode.OFF )
            stop();
        else
        {
            trackIndex++;
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message)
    {
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        // A track reached by itself is skipped like a finished one, until every track failed in a row
        if ( trackIndex > 0 && trackIndex < playlist.size() )
            onCompletion(null);
    }

    // A short loss of the audio focus (e.g. a call) pauses and resumes by itself, unless the user acted meanwhile
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if ( focusChange == AudioManager.AUDIOFOCUS_GAIN )
        {
            if ( autoResume && isPaused() )
                resume();
        }
        else if ( isPlaying() )
        {
            pause();
            // Only a permanent loss (AUDIOFOCUS_LOSS) leaves autoResume false; transient and
            // ducking losses pause and wait for the gain.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void resume()
    {
        audioManager.requestAudioFocus(focusRequest);
        autoResume = false;
        player.start();
        setState(State.Playing);
        handler.removeCallbacks(positionUpdater);
        // Removing before posting keeps exactly one updater chain running when resume is called
        // again.
        handler.post(positionUpdater);
    }

    private void pause()
    {
        player.pause();
        setState(State.Paused);
    }

    private void stop()
    {
        release();
        audioManager.abandonAudioFocusRequest(focusRequest);
        setState(State.Stopped);
    }

    private void release()
    {
        // Both play and stop release, so no two players exist at once.
        if ( player != null )
            player.release();
        player = null;
        prepared = false;
    }

    private void setState(State newState)
    {
        state = newState;
        if ( playlist != null )
            playlist.state = newState;
        if ( newState == State.Stopped )
            stopForeground(true);
        else
            startForeground(1, buildNotification());
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    // Ongoing while a track is loaded; opens the list's screen (class name = Playlist.id) on its track
    private Notification buildNotification()
    {
        // Request code 0 with FLAG_UPDATE_CURRENT gives one pending intent whose extras each
        // rebuild replaces.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("AutoPlayTrack", playlist.getCurrentIndex());
        return new Notification.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void setNowPlayingText(String text)
    {
        // A null title becomes "" so receivers always get a string.
        nowPlayingText = ( text != null ) ? text : "";
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent)
    {
        // CATEGORY_DEFAULT is added to every broadcast, as the cache services do with their
        // replies.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public void setPlaylist(Playlist list)
    {
        // The rows of a list no longer played show it stopped
        if ( playlist != null && !playlist.isSamePlaylist(list) )
            playlist.state = State.Stopped;
        // The current player keeps playing; only the next play reads the new list.
        playlist = list;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public String getPlayAction()
    {
        // onStartCommand compares incoming actions against these strings, so the screens' intents
        // must use the same ones.
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction()
    {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction()
    {
        return PREFIX + "audio.action.NEXT";
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms)
    {
        if ( prepared )
            player.seekTo(ms);
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    // Played from the network, not from the assets or the cache
    public boolean isStreaming()
    {
        return streaming;
    }

    public State getState()
    {
        return state;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.ShuffleMode getPlaylistMode()
    {
        // Without a playlist the defaults are SEQUENTIAL and OFF.
        return ( playlist != null ) ? playlist.mode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is dropped.
        if ( playlist != null )
            playlist.repeatMode = mode;
    }
}
