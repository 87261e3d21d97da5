/*
 * Checks Playlist's order, identity and building rules directly, then drives each of three
 * PlaylistManager services through LOAD, SAVE, EXPAND and CANCEL requests. The Manager helper
 * reaches each service's static getActionPrefix, getStatus, getCurrentPlaylist, setCurrentPlaylist
 * and createLoadIntent by reflection, so one loop covers all three classes without a shared type.
 * Requests go as start intents, and answers come back as local broadcasts recorded through
 * Rig.listen. The current playlist is static state, which tearDown clears for every manager so
 * that no test carries it into the next. Playlist files live in the app's files directory.
 */
package com.beldatro.Saadlamjarredsong;

import static com.beldatro.Saadlamjarredsong.Playlist.AdvanceType.MANUAL;
import static com.beldatro.Saadlamjarredsong.Playlist.RepeatMode.OFF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.beldatro.Saadlamjarredsong.device.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The playlist's play order, identity and resources; the playlist file and the three managers' statuses
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
    /**
     * Extras share this one prefix in all managers, while actions and broadcasts use each
     * manager's own prefix
     */
    private static final String X = "com.beldatro.Saadlamjarredsong.PlaylistManager.extra.";
    /**
     * The indexes of the five tracks list() builds, for checking that an order holds each exactly
     * once
     */
    private static final Set<Integer> ALL = Set.of(0, 1, 2, 3, 4);
    /**
     * The three manager services every manager test runs against in turn
     */
    private static final List<Class<? extends Service>> MANAGERS = List.of(Audio405505_PlaylistManager.class,
            Audio405514_PlaylistManager.class, Audio405519_PlaylistManager.class);

    @Before
    public void setUp()
    {
        Rig.reset();
    }

    @After
    public void tearDown()
    {
        Rig.reset();
        for ( Class<? extends Service> type : MANAGERS )
            ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist", ClassParameter.from(Playlist.class, null));
    }

    // The five tracks of screen 19 (14's with other = true), with screen 19's key and id
    private static Playlist list(boolean other)
    {
        Playlist.Builder builder = new Playlist.Builder(Rig.app());
        builder.key = "Audio405519/playlist_848040_686881_405519";
        builder.id = Audio405519.class.getName();
        builder.mode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = OFF;
        return other ? builder.fromResources(Rig.app(), R.array.Audio405514_track_files, R.array.Audio405514_track_titles,
                R.array.Audio405514_track_descriptions, R.array.Audio405514_track_types).build()
            : builder.fromResources(Rig.app(), R.array.Audio405519_track_files, R.array.Audio405519_track_titles,
                R.array.Audio405519_track_descriptions, R.array.Audio405519_track_types).build();
    }

    @Test
    public void sequentialOrderStopsAtTheEndsWithRepeatOffElseWrapsRound()
    {
        // The same walk runs for every repeat mode; only the two steps past the ends differ
        for ( Playlist.RepeatMode repeat : Playlist.RepeatMode.values() )
        {
            Playlist list = list(false);
            list.repeatMode = repeat;
            list.previous();
            assertEquals("no current track: previous goes to the first", 0, list.getCurrentIndex());
            for ( int i = 1; i < 5; i++ )
            {
                list.next(MANUAL);
                assertEquals(i, list.getCurrentIndex());
            }
            list.next(MANUAL);
            // After stepping 0 to 4, next() with OFF stays on 4; any other mode wraps round to 0
            assertEquals(repeat.name(), repeat == OFF ? 4 : 0, list.getCurrentIndex());
            list.setCurrentIndex(0);
            list.previous();
            // From 0, previous() with OFF stays on 0; any other mode wraps round to 4
            assertEquals(repeat.name(), repeat == OFF ? 0 : 4, list.getCurrentIndex());
        }
        // A list with no tracks: next() and previous() leave the index at -1
        Playlist empty = new Playlist.Builder(Rig.app()).build();
        empty.next(MANUAL);
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne()
    {
        for ( Playlist.RepeatMode repeat : Playlist.RepeatMode.values() )
        {
            Playlist list = list(false);
            list.repeatMode = repeat;
            list.mode = Playlist.ShuffleMode.SHUFFLE;
            list.setCurrentIndex(3);
            // With track 3 current, the shuffled order begins at 3, so the recorded order starts
            // with it
            list.shuffle();
            List<Integer> order = new ArrayList<>(List.of(3));
            for ( int i = 1; i < 5; i++ )
            {
                list.next(MANUAL);
                order.add(list.getCurrentIndex());
            }
            // Five steps giving all five indexes means every track came once
            assertEquals(ALL, new HashSet<>(order));
            list.next(MANUAL);
            // Past the fifth track, OFF stays on it; any other mode goes back to the order's
            // first, track 3
            assertEquals(repeat.name(), repeat == OFF ? order.get(4) : 3, list.getCurrentIndex());
            // Walking back from the fifth track, previous() must retrace the recorded order step
            // by step
            list.setCurrentIndex(order.get(4));
            for ( int i = 3; i >= 0; i-- )
            {
                list.previous();
                assertEquals(order.get(i), (Integer) list.getCurrentIndex());
            }
            list.previous();
            // Before the first track, OFF stays on track 3; any other mode goes to the order's
            // last
            assertEquals(repeat.name(), repeat == OFF ? 3 : order.get(4), list.getCurrentIndex());
        }

        // Shuffling without shuffle(): the order is made on first use and still holds every track once
        Playlist list = list(false);
        list.mode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // With no current track, the first next() already picks a track from the order
        for ( int i = 0; i < 5; i++ )
        {
            list.next(MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(ALL, played);
    }

    @Test
    public void sameListSameTracksAndSameOrder()
    {
        Playlist list = list(false);
        Playlist shuffled = list(false);
        shuffled.mode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.setCurrentIndex(4);
        shuffled.shuffle();
        assertTrue(list.isSamePlaylist(shuffled));
        assertTrue(list.isSameAs(list));
        assertFalse("a copy takes the service's current track over", list.isSameAs(shuffled));
        assertFalse("track 4 plays first", list.hasSameOrder(shuffled));
        assertFalse(shuffled.hasSameOrder(list));
        // Back in SEQUENTIAL the two lists compare as the same order again, though a shuffle was
        // made
        shuffled.mode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(list.hasSameOrder(shuffled));

        Playlist otherTracks = list(true);
        // Other tracks under the same key and id still count as the same playlist, while another
        // id does not; the tracks don't decide it
        assertTrue(list.isSamePlaylist(otherTracks));
        assertFalse(list.hasSameOrder(otherTracks));
        otherTracks = list(false);
        otherTracks.id = Audio405514.class.getName();
        assertFalse(list.isSamePlaylist(otherTracks));
        assertFalse(list.isSamePlaylist(null));
    }

    @Test
    public void builtFromTheScreensResources()
    {
        Playlist list = list(false);
        assertEquals(5, list.size());
        // folder takes the builder's key
        assertEquals("Audio405519/playlist_848040_686881_405519", list.folder);
        assertEquals("chord_c.wav", list.getItem(0).uri);
        assertEquals("C Major", list.getItem(0).title);
        // A bare file name is an asset of the playlist's folder; an http address (item 2) can be
        // cached
        assertTrue(list.getItem(0).isAsset());
        assertTrue(list.getItem(2).isCacheable());
        assertTrue(list.getItem(3).type.isLiveStream());
        assertEquals(AudioItem.Type.FEED, list.getItem(4).type);
        assertEquals(2, list.indexOfUri("http://127.0.0.1:48055/audio/chord_am.wav"));
        // indexOfUri matches the whole uri: the file name alone finds nothing
        assertEquals(-1, list.indexOfUri("chord_am.wav"));

        assertFalse(Playlist.isExpandable(Rig.app(), R.array.Audio405505_track_types, R.array.Audio405505_track_files));
        // Screen 05's types and files cannot be expanded, screen 14's can
        assertTrue(Playlist.isExpandable(Rig.app(), R.array.Audio405514_track_types, R.array.Audio405514_track_files));
    }

    // ---- the managers: LOAD / SAVE / EXPAND / CANCEL and their statuses, for each of the three ----

    private static class Manager
    {
        final Class<? extends Service> type;
        final String                   prefix;
        final ServiceController<?>     service;
        final List<Intent>             got;
        /**
         * Raised before each startCommand, as with a start from the system
         */
        int                            startId;

        Manager(Class<? extends Service> type)
        {
            this.type = type;
            // Each manager has its own prefix for actions and broadcasts, found through its static
            // getActionPrefix
            prefix = ReflectionHelpers.callStaticMethod(type, "getActionPrefix");
            service = Robolectric.buildService(type).create();
            // Records every answer a manager sends: loaded, not loaded, saved, expanded and error
            got = Rig.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                    prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
        }

        Intent intent(String action, String filename)
        {
            // FILENAME is set even when null, as for CANCEL
            return new Intent(prefix + "action." + action, null, Rig.app(), type).putExtra(X + "FILENAME", filename);
        }

        void start(Intent intent)
        {
            service.withIntent(intent).startCommand(0, ++startId);
        }

        // Starts a request and returns its answers (count broadcasts)
        List<Intent> run(Intent intent, int count)
        {
            // Counts from the number already recorded, so answers to earlier requests are not
            // taken again
            int before = got.size();
            start(intent);
            Rig.until(() -> got.size() >= before + count);
            return got.subList(before, got.size());
        }

        // The one answer to a request: its action (without the prefix) and STATUS
        String answer(Intent intent)
        {
            Intent answer = run(intent, 1).get(0);
            String status = answer.getStringExtra(X + "STATUS");
            // Example: PLAYLIST_NOT_LOADED with STATUS STALE gives "PLAYLIST_NOT_LOADED STALE";
            // with no STATUS, only the action's name
            return answer.getAction().replace(prefix + "broadcast.", "") + ( status == null ? "" : " " + status );
        }

        PlaylistStatus status()
        {
            // The parameter type must be ContextWrapper, as getStatus declares it, for the
            // reflective call to find the method
            return ReflectionHelpers.callStaticMethod(type, "getStatus", ClassParameter.from(ContextWrapper.class, Rig.app()));
        }

        Playlist current()
        {
            return ReflectionHelpers.callStaticMethod(type, "getCurrentPlaylist");
        }

        void setCurrent(Playlist list)
        {
            ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist", ClassParameter.from(Playlist.class, list));
        }
    }

    private static File file(String name)
    {
        // The directory where the managers save and load playlist files by name
        return new File(Rig.app().getFilesDir(), name);
    }

    // Sets the saved time of a playlist file
    private static void dateFile(String name, long millis) throws Exception
    {
        // Rewrites the saved time inside the JSON, so age checks go by that field and not by the
        // file's own times
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8));
        Files.write(file(name).toPath(), json.put("lastModifiedMillis", millis).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void savedListLoadsFreshWithinItsMaxAgeElseStale() throws Exception
    {
        // One day in milliseconds
        long day = 24 * 3600 * 1000L;
        for ( Class<? extends Service> type : MANAGERS )
        {
            Manager manager = new Manager(type);
            Playlist list = list(false);
            list.mode = Playlist.ShuffleMode.SHUFFLE;
            list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            list.setCurrentIndex(2);
            // SAVE writes the manager's current playlist, so it is set first
            manager.setCurrent(list);
            assertEquals("PLAYLIST_SAVED", manager.answer(manager.intent("SAVE", "p.json")));
            assertEquals(PlaylistStatus.SAVED, manager.status());

            // Cleared so that only LOAD can put a playlist back
            manager.setCurrent(null);
            // The file was just saved, so it is well inside a 60000 ms max age: FRESH
            Intent load = manager.intent("LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L);
            Intent loaded = manager.run(load, 1).get(0);
            assertEquals(manager.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals(list.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, manager.status());
            Playlist read = manager.current();
            assertEquals(list.size(), read.size());
            for ( int i = 0; i < list.size(); i++ )
                assertTrue(AudioItem.isSameTrack(list.getItem(i), read.getItem(i)));
            assertEquals(list.folder, read.folder);
            // The current index, shuffle mode and repeat mode survive the save and load
            assertEquals(2, read.getCurrentIndex());
            assertSame(Playlist.ShuffleMode.SHUFFLE, read.mode);
            assertSame(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

            // Without a max age a file older than a day is stale; one dated in the future is stale too
            dateFile("p.json", System.currentTimeMillis() - 2 * day);
            // Two days old with no max age given: not loaded, STALE
            assertEquals("PLAYLIST_NOT_LOADED STALE", manager.answer(manager.intent("LOAD", "p.json")));
            assertEquals(PlaylistStatus.STALE, manager.status());
            // The same two-day-old file loads when the max age is three days
            assertEquals("PLAYLIST_LOADED", manager.answer(manager.intent("LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 3 * day)));
            dateFile("p.json", System.currentTimeMillis() + 3600000);
            // Dated an hour ahead, the file is stale even under the 60000 ms max age of load
            assertEquals("PLAYLIST_NOT_LOADED STALE", manager.answer(load));
            // createLoadIntent (download and play) takes a file of any age
            assertEquals("PLAYLIST_LOADED", manager.answer(ReflectionHelpers.callStaticMethod(type, "createLoadIntent",
                    ClassParameter.from(Context.class, Rig.app()), ClassParameter.from(String.class, "p.json"))));
            assertEquals(PlaylistStatus.FRESH, manager.status());
        }
    }

    @Test
    public void missingOrUnreadableFilesAndNamesAreReported() throws Exception
    {
        // A cut-off JSON array, so the file is found but cannot be read
        Files.write(file("bad.json").toPath(), "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        for ( Class<? extends Service> type : MANAGERS )
        {
            Manager manager = new Manager(type);
            Playlist before = list(false);
            manager.setCurrent(before);
            // A missing file gives NOT_FOUND, an unreadable one ERROR_LOADING; neither replaces
            // the current playlist
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", manager.answer(manager.intent("LOAD", "none.json")));
            assertEquals(PlaylistStatus.NOT_FOUND, manager.status());
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", manager.answer(manager.intent("LOAD", "bad.json")));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status());
            assertSame(before, manager.current());
            // An empty file name is answered with an ERROR broadcast, not PLAYLIST_NOT_LOADED
            assertEquals("ERROR ERROR_LOADING", manager.answer(manager.intent("LOAD", "")));

            manager.setCurrent(null);
            // With no current playlist, SAVE fails with ERROR_SAVING and writes no file
            assertEquals("ERROR ERROR_SAVING", manager.answer(manager.intent("SAVE", "p.json")));
            assertEquals(PlaylistStatus.ERROR_SAVING, manager.status());
            assertFalse(file("p.json").exists());
        }
    }

    @Test
    public void aLoadStoppedWhileItReadsEndsCancelled() throws Exception
    {
        Playlist list = list(false);
        // A valid playlist file's bytes, written into the pipe later so that the stopped load had
        // something it could read
        new Playlist.PlaylistFile(list).save(Rig.app(), "p.json");
        byte[] json = Files.readAllBytes(file("p.json").toPath());
        for ( Class<? extends Service> type : MANAGERS )
        {
            // Stopped by a CANCEL, or by the system (the screen stops the service): onDestroy
            for ( boolean byCancel : new boolean[] { true, false } )
            {
                Manager manager = new Manager(type);
                manager.setCurrent(null);
                // A pipe holds the read until the stop came
                File pipe = file("slow.json");
                // mkfifo fails if the name exists, so any pipe from the last round is removed
                // first
                pipe.delete();
                // Needs the mkfifo command; exit code 0 means the pipe was made
                assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
                int before = manager.got.size();
                manager.start(manager.intent("LOAD", "slow.json"));
                // Opening a pipe for reading blocks until a writer opens it, so a thread in
                // PlaylistFile.load shows the read has begun and is held
                Rig.until(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack -> List.of(stack).stream()
                        .anyMatch(frame -> frame.getClassName().endsWith("PlaylistFile") && frame.getMethodName().equals("load"))));
                if ( byCancel )
                    manager.start(manager.intent("CANCEL", null));
                else
                    manager.service.destroy();
                // Opening the pipe for writing releases the blocked reader, so the load can finish
                // after the stop
                try ( FileOutputStream out = new FileOutputStream(pipe) )
                {
                    out.write(json);
                }
                catch ( IOException e )
                {
                    // the stopped load read nothing
                }
                Rig.until(() -> manager.got.size() > before);
                Intent answer = manager.got.get(before);
                // Even though the whole file may then be read, the answer is ERROR with
                // CANCELLED_LOADING and no playlist is set
                assertEquals(manager.prefix + "broadcast.ERROR", answer.getAction());
                assertEquals("CANCELLED_LOADING", answer.getStringExtra(X + "STATUS"));
                assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status());
                assertNull(manager.current());
            }
        }
    }

    @Test
    public void expandFetchesTheFeedAndSavesElseReportsTheError() throws Exception
    {
        // Serves the feed and tracks the expansion fetches from files under stubs/content
        ContentServer server = new ContentServer(new File("stubs/content"), 2);
        try
        {
            server.start();
        }
        catch ( BindException e )
        {
            server = null;    // a device on this machine serves the same content
        }
        try
        {
            for ( Class<? extends Service> type : MANAGERS )
            {
                Manager manager = new Manager(type);
                Playlist.Builder builder = new Playlist.Builder(Rig.app());
                builder.key = "Audio405514/playlist_848040_686881_405514";
                builder.id = Audio405514.class.getName();
                // The template has screen 14's key and id but no tracks; EXPAND takes the track
                // resources from the extras
                Playlist template = builder.build();
                manager.setCurrent(template);
                Intent expand = manager.intent("EXPAND", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(X + "FILES_RES_ID", R.array.Audio405514_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio405514_track_titles)
                        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio405514_track_descriptions)
                        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio405514_track_types);
                // Two answers come back: PLAYLIST_EXPANDED, then PLAYLIST_SAVED because
                // SAVE_AFTER_EXPANDING is set
                List<Intent> answers = manager.run(expand, 2);
                assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", answers.get(0).getAction());
                assertEquals(template.id, answers.get(0).getStringExtra(X + "PLAYLIST_ID"));
                assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", answers.get(1).getAction());
                assertEquals(PlaylistStatus.SAVED, manager.status());
                Playlist expanded = manager.current();
                // The expanded list has six tracks: it starts with the asset file and ends with
                // the feed's episode, whose http address makes it cacheable
                assertEquals(6, expanded.size());
                assertEquals(template.folder, expanded.folder);
                assertEquals("welcome.wav", expanded.getItem(0).uri);
                AudioItem episode = expanded.getItem(5);
                assertEquals("http://127.0.0.1:48055/audio/episode_2.wav", episode.uri);
                assertEquals("Episode 2", episode.title);
                assertEquals("The podcast says goodbye.", episode.description);
                assertTrue(episode.isCacheable());
                assertTrue(file("e.json").exists());
                // A feed that cannot be fetched (the titles as addresses: the feed's is no URL) fails the whole expansion
                manager.setCurrent(template);
                assertEquals("ERROR ERROR_EXPANDING", manager.answer(expand.putExtra(X + "FILES_RES_ID", R.array.Audio405514_track_titles)));
                assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status());
                // A failed expansion leaves the template as the current playlist
                assertSame(template, manager.current());
            }
        }
        finally
        {
            // Null when binding failed, in which case this test did not start the server
            if ( server != null )
                server.stop();
        }
    }
}
