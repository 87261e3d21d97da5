/*
 * Drives AudioService with start intents and reads back its STATE_CHANGED and ERROR local
 * broadcasts as one space-joined string of states, with "ERROR" for each error. setUp gives every
 * test a new service holding a sequential, non-repeating playlist from one screen's resource
 * arrays. ShadowMediaPlayer makes every track one second long, so idling the main looper past a
 * second ends a track. send and play both clear the shared got list first, so each returns only
 * its own step's events. The second half runs RemoteInfoTask, MetadataTask and AssetInfoTask and
 * waits on the shared called flag until their callback has run.
 */
package com.beldatro.Saadlamjarredsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// AudioService's states and its advance at a track's end; reading a stream's status page and a track's tags
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest
{
    /**
     * Prefix of every action, broadcast and extra name built below, as P + "audio.action.PLAY" or
     * P + "extra.STATE"
     */
    private static final String P = "com.beldatro.Saadlamjarredsong.";
    private static final String BAD = "http://127.0.0.1:48055/audio/sweep.wav";    // track 2 of screen 05
    private static final String LIVE = "http://127.0.0.1:48055/live";              // track 3

    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist list;
    private List<Intent> got;
    /**
     * Raised before each startCommand, so every command gets a new start id as it would from the
     * system
     */
    private int startId;
    private boolean failing;    // track 2 cannot be opened, track 3 fails after 100 ms of playing

    @Before
    public void setUp()
    {
        // Runs before listen and buildService, so the receiver and the service's broadcasts share
        // one fresh LocalBroadcastManager
        Rig.reset();
        // Every track lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            // Duration 1000 ms and preparation delay 0, so preparing ends in the same idle of the
            // looper as the PLAY that began it
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // The provider is asked when a data source is set, so failing must be true before the
            // PLAY that opens the live track
            if ( failing && source.equals(DataSource.toDataSource(LIVE)) )
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        // Registered before the service is created, so nothing the service broadcasts is missed
        got = Rig.listen(P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Playlist.Builder builder = new Playlist.Builder(Rig.app());
        builder.key = "Audio405505/playlist_848040_686881_405505";
        builder.id = Audio405505.class.getName();
        builder.mode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        list = builder.fromResources(Rig.app(), R.array.Audio405505_track_files, R.array.Audio405505_track_titles,
                R.array.Audio405505_track_descriptions, R.array.Audio405505_track_types).build();
        // The service works on this same object: the tests read list.state and
        // list.getCurrentIndex() to see its changes
        service.setPlaylist(list);
    }

    @After
    public void tearDown()
    {
        // Each test builds its own service, and this ends it before Rig.reset() drops the
        // broadcast manager
        controller.destroy();
        Rig.reset();
    }

    // Sends an action (PLAY of a track when index >= 0) and returns the states and errors it led to
    private String send(String action, int index)
    {
        got.clear();
        // Example: send("PAUSE", -1) sends P + "audio.action.PAUSE" without a TRACK_INDEX extra
        Intent intent = new Intent(P + "audio.action." + action, null, Rig.app(), AudioService.class);
        if ( index >= 0 )
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs what the command posted; with no preparation delay, "Preparing Playing" arrive
        // together
        shadowOf(Looper.getMainLooper()).idle();
        return events();
    }

    // Lets ms of playing time pass; returns the states and errors meanwhile
    private String play(int ms)
    {
        got.clear();
        // Advances the clock; with one-second tracks, 1100 ms ends one track and prepares and
        // plays the next, but does not end it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return events();
    }

    private String events()
    {
        List<String> events = new ArrayList<>();
        for ( Intent intent : got )
            events.add(intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE") : "ERROR");
        return String.join(" ", events);
    }

    @Test
    public void playPauseResumeStop()
    {
        assertEquals("Preparing Playing", send("PLAY", 0));
        assertTrue(service.isPlaying());
        assertEquals("A4 Tone", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, list.state);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Paused", send("PAUSE", -1));
        // Two seconds pass the one-second track's length, yet nothing is broadcast: a paused track
        // does not reach its end
        assertEquals("", play(2000));
        assertEquals("resumes the paused track", "Playing", send("PLAY", 0));
        // A second PLAY of the playing track changes no state, so nothing is broadcast
        assertEquals("", send("PLAY", 0));
        assertEquals("Stopped", send("STOP", -1));
        assertEquals(AudioService.State.Stopped, list.state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void atATracksEndTheNextPlaysPerRepeatMode()
    {
        // Track 1 ends after 1000 ms and, in sequence, track 2 is prepared and played
        send("PLAY", 1);
        assertEquals("Preparing Playing", play(1100));
        assertEquals(2, list.getCurrentIndex());
        send("PLAY", 3);
        assertEquals("repeat off: the last track ends the list", "Stopped", play(1100));
        assertEquals(3, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 3);
        assertEquals("Preparing Playing", play(1100));
        // With ALL_TRACKS the end of index 3, the last, wraps round to index 0
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        assertEquals("Preparing Playing", play(1100));
        // ONE_TRACK plays the same track again rather than moving on
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Chime", service.getCurrentItem().title);
    }

    @Test
    public void aFailingTrackStopsWithAnErrorAndIsSkippedOnlyWhenReachedByItself()
    {
        failing = true;
        // Setting BAD as the data source throws, so track 2 cannot be opened
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("unreachable"));
        send("PLAY", 1);
        // Track 2, reached by itself, is skipped; track 3 had started playing, so its error stops all
        assertEquals("Stopped ERROR Preparing Playing Stopped ERROR", play(1500));
        assertEquals(3, list.getCurrentIndex());
        // Asked for by index, the unopenable track is not skipped: the list stays on it and the
        // service stays stopped
        assertEquals("Stopped ERROR", send("PLAY", 2));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    // ---- the status page of a live stream and the tags of a track ----

    private StreamInfo info;
    /**
     * Set by both helpers' callbacks; cleared before each task starts so a result from an earlier
     * run isn't read
     */
    private boolean called;

    private StreamInfo status(String url)
    {
        called = false;
        // The task works off the main thread; Rig.until runs the main looper so the callback can
        // be delivered
        new RemoteInfoTask(result ->
        {
            info = result;
            called = true;
        }).execute(url);
        Rig.until(() -> called);
        return info;
    }

    @Test
    public void statusPageGivesItsSevenFieldsElseNull() throws Exception
    {
        // Each stream is served at its 7.html page and the task is given the stream's URL without
        // it; "" as the type makes the gone page answer 404
        HttpServer server = Rig.server("/live/7.html", "text/html", "<html><body>3,1,7,100,5,128,Song, with commas &amp; more</body></html>",
                "/garbage/7.html", "text/html", "<html><body>Server is down</body></html>", "/gone/7.html", "", "");
        int closed;
        // Binding port 0 takes a free port; once the socket is closed, nothing listens on it, so a
        // connection to it is refused
        try ( ServerSocket socket = new ServerSocket(0) )
        {
            closed = socket.getLocalPort();
        }
        try
        {
            StreamInfo info = status(Rig.url(server, "/live"));
            // The first six fields are numbers, read in order: 3,1,7,100,5,128
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.online);
            assertEquals(7, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(5, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            // The title is all that follows the sixth comma, its own commas kept and &amp; decoded
            // to &
            assertEquals("Song, with commas & more", info.getSongTitle());
            // A body with no fields, a 404 and a refused connection each give null
            assertNull(status(Rig.url(server, "/garbage")));
            assertNull(status(Rig.url(server, "/gone")));
            assertNull(status("http://127.0.0.1:" + closed + "/live"));
        }
        finally
        {
            server.stop(0);
        }
    }

    private TrackMetadata tags;
    /**
     * Builds TrackMetadata from the retriever the task was given, then marks the call done
     */
    private final MetadataTask.Callback callback = retriever ->
    {
        tags = TrackMetadata.from(retriever);
        called = true;
    };

    /**
     * Suppresses the unchecked warning from calling execute with a varargs of the generic type T
     */
    @SuppressWarnings("unchecked")
    private <T> TrackMetadata tags(InfoTask<T> task, T source)
    {
        called = false;
        task.execute(source);
        Rig.until(() -> called);
        return tags;
    }

    @Test
    public void tagsOfARemoteOrAssetTrackElseNull() throws Exception
    {
        String good = "http://127.0.0.1:48055/audio/alphabet.wav";
        // Metadata in the shadow retriever is keyed by the source's URL
        ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BAD), new IllegalArgumentException("unreadable"));
        // Assets are told apart by their offset in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + offset);
        // Each asset's start offset inside the package differs, so the transform above gives tone
        // and chime their own keys
        AssetFileDescriptor tone = Rig.app().getAssets().openFd("Audio405505/playlist_848040_686881_405505/tone_a4.wav");
        AssetFileDescriptor chime = Rig.app().getAssets().openFd("Audio405505/playlist_848040_686881_405505/chime.wav");
        ShadowMediaMetadataRetriever.addMetadata("asset:" + tone.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Reading the chime asset throws, which the task must turn into null tags
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset:" + chime.getStartOffset()), new RuntimeException("unreadable"));

        assertEquals("Reader", tags(new MetadataTask(callback), good).artist);
        assertNull(tags(new MetadataTask(callback), BAD));
        assertEquals("2024", tags(new AssetInfoTask(callback), tone).year);
        assertNull(tags(new AssetInfoTask(callback), chime));
    }
}
