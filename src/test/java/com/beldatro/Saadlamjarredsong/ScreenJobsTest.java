/*
 * Runs every user job once for each screen class: the parameterized runner makes one instance per
 * row of screens(). Each row names an activity, its expected title, its track titles in list order
 * and the context-menu group that sets its sound. Before each test, start() launches a shared
 * ContentServer over a copied content folder if none is running, and boot() clears the app's
 * static state and opens the screen through Phone. Tests drive the screen with Phone's text
 * commands through run(). They then check views, the activity's playlist field, the player's
 * state, system settings and files in the app's files dir. serveFeed rewrites the served feed, so
 * every test that changes it restores the "Episode 2" feed in a finally block.
 */
package com.beldatro.Saadlamjarredsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldatro.Saadlamjarredsong.device.ContentServer;
import com.beldatro.Saadlamjarredsong.device.Phone;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The jobs of each screen, done as a user does them on the device stand-in (stubs/device) and checked on the app's
// own state: the screen's views, the player service, the settings and files the app writes. The screens are
// separate code, so each job runs on each of them. Rows 0 and 1 are asset tracks, row 2 a remote file, row 3 the
// live stream; the lists of 405514 and 405519 end with the podcast feed's episodes.
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Phone.Dialogs.class)
public class ScreenJobsTest
{
    // The content server serves a copy of stubs/content, so a test can change the podcast feed
    private static final File    CONTENT = new File("target/jobs-content");
    /**
     * ContentServer reads a file on every request, so rewriting or deleting this one changes what
     * the next refresh gets without restarting the server.
     */
    private static final File    FEED = new File(CONTENT, "feed.xml");
    /**
     * Indexed by sound - 1: group 1 is RINGTONE, 2 NOTIFICATION_SOUND and 3 ALARM_ALERT, the same
     * order as the toast wording in liveStreamIsNoSound.
     */
    private static final String[] SOUNDS = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
    /**
     * Shared by all tests of one screen; null means start() must copy the content and start a new
     * server.
     */
    private static ContentServer server;

    // The screen, its title, its tracks and the sound type (context menu group 1-3) it sets
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each row runs every test once, and {0}, the class's simple name, names the run. The
        // constructor splits track lists on ", ", so a title must not contain that pair.
        return Arrays.asList(new Object[][] {
                { "Audio405505", "Tones", "A4 Tone, Chime, Sweep, Live Channel", 1 },
                { "Audio405514", "Spoken Word", "Welcome, Counting, Alphabet, Live Channel, Episode 1, Episode 2", 2 },
                { "Audio405519", "Chords", "C Major, G Major, A Minor, Live Channel, Episode 1, Episode 2", 3 } });
    }

    private final Class<? extends Activity>        screen;
    private final String                           title;
    private final List<String>                     tracks;
    private final int                              sound;
    /**
     * The application of the current Robolectric sandbox, used here for resource ids, settings,
     * started intents and the files dir.
     */
    private final Application                      app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every boot(). Tests also set its activity field themselves when they open or
     * recreate a screen outside Phone.
     */
    private Phone                                  phone;
    /**
     * Set only by open(); quit() tears it down unless the test already did.
     */
    private ActivityController<? extends Activity> own;

    public ScreenJobsTest(String screen, String title, String tracks, int sound) throws ClassNotFoundException
    {
        // Resolved from the simple name within this test's package. A row naming no class throws
        // ClassNotFoundException, and a class that is not an Activity makes asSubclass throw
        // ClassCastException.
        this.screen = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        this.title = title;
        // Example: "A4 Tone, Chime, Sweep, Live Channel" gives four titles, and index 3 is the
        // live stream.
        this.tracks = Arrays.asList(tracks.split(", "));
        this.sound = sound;
    }

    // The parameterized runner runs @AfterClass in each screen's sandbox (and once outside): the server starts with a screen's first test
    @AfterClass
    public static void unserve()
    {
        if ( server != null )
            server.stop();
        // Nulling it lets the next screen's first start() copy the content again and bind a new
        // server to the same fixed port.
        server = null;
    }

    @Before
    public void start() throws Exception
    {
        // Only the first test of a screen finds no server; the copied content and the server then
        // serve the rest of that screen's tests.
        if ( server == null )
        {
            // Only audio and live are copied. feed.xml is written by serveFeed instead.
            for ( String name : new String[] { "audio", "live" } )
            {
                // Files.copy does not create missing parent folders, so mkdirs must come first.
                // REPLACE_EXISTING lets a later screen overwrite the copy left by an earlier one.
                new File(CONTENT, name).mkdirs();
                // Phone.CONTENT must hold both folders: listFiles gives null for a missing one,
                // and the loop then throws.
                for ( File file : new File(Phone.CONTENT, name).listFiles() )
                    Files.copy(file.toPath(), new File(CONTENT, name + "/" + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            serveFeed("Episode 2");
            // 32 is the station's maximum listener count, which trackInfoOfALiveStream expects to
            // see as "Maximum listeners: 32".
            server = new ContentServer(CONTENT, 32);
            server.start();
        }
        boot();
    }

    // The app starts in a fresh process: none of its statics live on (the sandbox keeps them from test to test)
    private void boot() throws Exception
    {
        // With the singleton cleared, the next getInstance builds a new manager, so receivers
        // registered by earlier tests' screens get no more broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without this reset, a test would start with the list an earlier test loaded or played
        // into a manager's currentPlaylist.
        for ( Class<?> manager : new Class<?>[] { Audio405505_PlaylistManager.class, Audio405514_PlaylistManager.class, Audio405519_PlaylistManager.class } )
            ReflectionHelpers.setStaticField(manager, "currentPlaylist", null);
        // Reset like the managers, so the download state seen after boot() cannot be an in-memory
        // leftover from before.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        phone = Phone.start(screen);
    }

    @After
    public void quit()
    {
        // nextWhileAnotherListPlays destroys its own activity, so only one that is still alive is
        // taken through pause, stop and destroy here.
        if ( own != null && !own.get().isDestroyed() )
            own.pause().stop().destroy();
        phone.quit();
    }

    /**
     * Commands run in order, and the first one that throws stops the rest.
     */
    private void run(String... commands) throws Exception
    {
        for ( String command : commands )
            phone.run(command);
    }

    // Opens a screen as another app or the player's notification does, with the track to play (-1: none)
    private void open(Class<? extends Activity> screen, int autoPlay) throws Exception
    {
        // setup() takes the activity through create, start, resume and visible. The AutoPlayTrack
        // extra carries the track index, or -1 for none.
        own = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("AutoPlayTrack", autoPlay)).setup();
        // view(), list() and the screen checks all read phone.activity, so it must point at the
        // newly opened activity.
        phone.activity = own.get();
        phone.wait(300);
    }

    private int id(String name)
    {
        // getIdentifier gives 0 when no id of that name exists in the app's package.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View view(String id)
    {
        return phone.activity.findViewById(id(id));
    }

    private String text(String id)
    {
        return ( (TextView) view(id) ).getText().toString();
    }

    private ViewGroup rows()
    {
        // The rows sit in the first child of the recycler in list order, so child i is the row of
        // track i.
        return (ViewGroup) ( (ViewGroup) view("recycler") ).getChildAt(0);
    }

    private String row(int index, String id)
    {
        return ( (TextView) rows().getChildAt(index).findViewById(id(id)) ).getText().toString();
    }

    private Playlist list()
    {
        // Reads the activity's private playlist field by reflection; a screen class without that
        // field fails here.
        return ReflectionHelpers.getField(phone.activity, "playlist");
    }

    private void assertShown(String... expected)
    {
        // Phone.show gives what is on screen as text. Each expected piece may occur anywhere in
        // it, and the failure message prints the whole text.
        String screen = phone.show();
        for ( String text : expected )
            assertTrue("'" + text + "' not in:\n" + screen, screen.contains(text));
    }

    private void assertTracks()
    {
        // The row count is compared first, so extra or missing rows fail before any title is
        // compared.
        assertEquals(tracks.size(), rows().getChildCount());
        for ( int i = 0; i < tracks.size(); i++ )
            assertEquals(tracks.get(i), row(i, "row_title"));
    }

    // The player plays (or pauses) the track, and the screen shows it so
    private void assertPlaying(int track, AudioService.State state)
    {
        // Checks both the player (current item and state) and the screen (title view, and the
        // row's state text, which is the state's toString).
        assertEquals(tracks.get(track), phone.audio().getCurrentItem().title);
        assertEquals(state, phone.audio().getState());
        assertEquals(tracks.get(track), text("track_title"));
        assertEquals(state.toString(), row(track, "row_state"));
    }

    // Serves stubs/content's feed with its last episode titled lastEpisode, or no feed (null)
    private static void serveFeed(String lastEpisode) throws IOException
    {
        // Always starts from the untouched original, whose last episode is titled Episode 2.
        // replace changes every occurrence of that text.
        String feed = new String(Files.readAllBytes(new File(Phone.CONTENT, "feed.xml").toPath()));
        // With the file deleted, the server's serve() answers the feed request with 404.
        if ( lastEpisode == null )
            FEED.delete();
        else
            Files.write(FEED.toPath(), feed.replace("Episode 2", lastEpisode).getBytes());
    }

    private File cached(String uri)
    {
        // The cached name is the URI's last path segment. A URI without a slash keeps its whole
        // text, since lastIndexOf then gives -1 and substring starts at 0.
        return new File(app.getFilesDir(), "audio/" + uri.substring(uri.lastIndexOf('/') + 1));
    }

    private String cacheFile() throws IOException
    {
        File file = new File(app.getFilesDir(), "audio_cache.dat");
        // A missing cache file reads as "", so a contains check on it fails instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void opensWithTitleTracksAndThemedControls()
    {
        assertEquals(title, phone.activity.getTitle().toString());
        assertTracks();
        // Volume keys on this screen must control STREAM_MUSIC.
        assertEquals(AudioManager.STREAM_MUSIC, phone.activity.getVolumeControlStream());
        // The theme's accent colour must reach both the title text and the play button's SRC_IN
        // filter, and the ad container must stay empty.
        int accent = ThemeResolver.getAccentColor(phone.activity);
        assertEquals(accent, ( (TextView) view("track_title") ).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), ( (ImageView) view("play") ).getColorFilter());
        assertEquals(0, ( (ViewGroup) view("contentAdLayout") ).getChildCount());
    }

    @Test
    public void longPressShowsTheRowsMenu() throws Exception
    {
        // For an idle remote track the menu holds these ten picks. Their numbers are the ones
        // later "pick" commands use, for example 19 appears only after a download.
        run("hold 2");
        assertShown("context menu: " + tracks.get(2), "pick 6: Track info", "pick 1: Set as ringtone", "pick 2: Set as notification sound",
                "pick 3: Set as alarm sound", "pick 4: Share", "pick 11: Download and play", "pick 12: Download", "pick 14: Play", "pick 15: Play now");
    }

    @Test
    public void playPauseAndFollowPlayback() throws Exception
    {
        // 1100 ms of play shows as 0:01, and the total shows whatever TimeFormat makes of the
        // player's duration.
        run("tap play", "wait 1100");
        assertPlaying(0, AudioService.State.Playing);
        assertEquals("0:01", text("time_current"));
        assertEquals(TimeFormat.format(phone.audio().getDuration()), text("time_total"));
        assertEquals(View.VISIBLE, view("pause").getVisibility());
        run("tap pause", "wait 1000");
        assertPlaying(0, AudioService.State.Paused);
        assertEquals(View.VISIBLE, view("play").getVisibility());
        assertNotEquals(View.VISIBLE, view("pause").getVisibility());
        // While paused, the current time blinks: its visibility must change within 500 ms.
        int blink = view("time_current").getVisibility();
        run("wait 500");
        assertNotEquals(blink, view("time_current").getVisibility());
    }

    @Test
    public void tapOnRowPlaysIt() throws Exception
    {
        // Row 3 is the live stream, so this also covers playing an endless stream.
        run("row 3", "wait 300");
        assertPlaying(3, AudioService.State.Playing);
    }

    @Test
    public void stopFromMenu() throws Exception
    {
        run("tap play", "menu stop");
        assertEquals(AudioService.State.Stopped, phone.audio().getState());
        // Stopping is shown on row 0, the track the play button started.
        assertEquals(AudioService.State.Stopped.toString(), row(0, "row_state"));
    }

    @Test
    public void nextAndPrevious() throws Exception
    {
        // Sequential order: next from 0 goes to 1 and then 2, and prev goes back to 1.
        run("tap play", "tap next");
        assertPlaying(1, AudioService.State.Playing);
        run("tap next");
        assertPlaying(2, AudioService.State.Playing);
        run("tap prev");
        assertPlaying(1, AudioService.State.Playing);
    }

    // While the player plays another screen's list, next moves only this list's cursor
    @Test
    public void nextWhileAnotherListPlays() throws Exception
    {
        run("back");
        // Opens Audio405519 if this is Audio405505, else Audio405505, with no autoplay. It then
        // plays that screen's row 1 and destroys it, so only the player keeps that list.
        open(screen == Audio405505.class ? Audio405519.class : Audio405505.class, -1);
        run("row 1");
        own.pause().stop().destroy();
        AudioItem playing = phone.audio().getCurrentItem();
        run("return", "tap next");
        // After next, this list's cursor is at 0 while the other screen's item keeps playing
        // unchanged.
        assertEquals(0, list().getCurrentIndex());
        assertEquals(playing, phone.audio().getCurrentItem());
        assertEquals(AudioService.State.Playing, phone.audio().getState());
    }

    @Test
    public void seekBarSeeks() throws Exception
    {
        run("tap play", "tap pause", "seek 50");
        // A seek to 50 must land within 100 ms of half the duration, and the time label follows
        // the new position.
        assertEquals(phone.audio().getDuration() / 2, phone.audio().getPosition(), 100);
        assertEquals(TimeFormat.format(phone.audio().getPosition()), text("time_current"));
    }

    @Test
    public void shuffleFromButtonAndMenuPersists() throws Exception
    {
        ImageView indicator = (ImageView) view("indicator_shuffle");
        // The indicator's colour filter is what tells on from off.
        Object off = indicator.getColorFilter();
        run("tap indicator_shuffle");
        assertShown("toast: Shuffle is on");
        assertNotEquals(off, indicator.getColorFilter());
        // Shuffle must survive leaving and returning, and the player uses it on the next play. The
        // menu can switch it off again.
        run("back", "return", "tap play");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, phone.audio().getPlaylistMode());
        run("menu shuffle_mode_off");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, phone.audio().getPlaylistMode());
    }

    @Test
    public void repeatOneReplaysTheTrack() throws Exception
    {
        run("tap indicator_repeat");
        assertShown("toast: Repeating the current track");
        run("tap play");
        // Waiting half a second past the track's length, for example 2500 ms for a 2000 ms track,
        // must find the same track playing again.
        run("wait " + ( phone.audio().getDuration() + 500 ));
        assertPlaying(0, AudioService.State.Playing);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, phone.audio().getRepeatMode());
        run("menu repeat_mode_all");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, phone.audio().getRepeatMode());
    }

    // An unreachable feed leaves the list as it was; a reachable one brings its new episodes. The playing row stays current.
    @Test
    public void refreshExpandsTheFeedWithSpinner() throws Exception
    {
        MenuItem refresh = shadowOf(phone.activity).getOptionsMenu().findItem(R.id.refresh);
        // Only screens whose list ends with feed episodes have a refresh item. On the others it
        // must be absent, and the test ends there.
        if ( !tracks.contains("Episode 1") )
        {
            assertNull(refresh);
            return;
        }
        // Episode 1 (row 4) plays first, so the final check shows the playing row stays current
        // after the list changes.
        run("row 4");
        // With the feed gone, the refresh shows its spinner as an action view, clears it within
        // 300 ms and leaves all titles as they were.
        serveFeed(null);
        try
        {
            phone.activity.onOptionsItemSelected(refresh);
            assertNotNull(refresh.getActionView());
            run("wait 300");
            assertNull(refresh.getActionView());
            assertTracks();
            // The feed's last episode now reads Episode 3, which must replace Episode 2 as row 5.
            serveFeed("Episode 3");
            phone.activity.onOptionsItemSelected(refresh);
            assertNotNull(refresh.getActionView());
            run("wait 300");
            assertNull(refresh.getActionView());
            assertEquals("Episode 3", row(5, "row_title"));
            assertPlaying(4, AudioService.State.Playing);
        }
        finally
        {
            // Restores the feed other tests expect, even when an assertion above fails.
            serveFeed("Episode 2");
        }
    }

    // The list and its scroll row stay when the screen goes to the background; the app's next start loads the saved list
    @Test
    public void keepsListAndScrollRowWhenLeaving() throws Exception
    {
        // Scrolls row 1 to the top; that scroll position must survive leave and return and also a
        // full restart.
        view("recycler").scrollTo(0, rows().getChildAt(1).getTop());
        run("leave", "return");
        assertTracks();
        // The feed changes before the restart, yet the restarted app must still show the saved
        // list with Episode 2.
        serveFeed("Episode 3");
        try
        {
            // quit() and boot() clear all statics, so whatever the new screen shows must come from
            // what the app saved.
            phone.quit();
            boot();
        }
        finally
        {
            serveFeed("Episode 2");
        }
        assertTracks();
        assertEquals(rows().getChildAt(1).getTop(), view("recycler").getScrollY());
    }

    @Test
    public void shareWhatIsPlaying() throws Exception
    {
        run("row 2", "menu share");
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to ", the title and the item's URI of the track playing
        // from row 2.
        assertEquals("Listening to " + tracks.get(2) + " " + list().getItem(2).uri, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOneTrack() throws Exception
    {
        run("hold 1", "pick 4");
        // Sharing one held row opens a SEND intent for that row's title even though nothing plays.
        assertShown("opened: android.intent.action.SEND TEXT=Listening to " + tracks.get(1));
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception
    {
        run("hold 0", "pick 6", "wait 300");
        // An asset's info shows its title and an Artist line, and no stream fields.
        assertShown("dialog:\nTrack info\n" + tracks.get(0) + "\nArtist\n");
        assertFalse(phone.show().contains("Stream"));
    }

    @Test
    public void trackInfoOfARemoteFile() throws Exception
    {
        run("hold 2", "pick 6", "wait 300");
        assertShown("dialog:\nTrack info\n" + tracks.get(2) + "\nArtist\n");
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception
    {
        run("hold 3", "pick 6", "wait 300");
        // The live stream's dialog shows values from the station's status page. Listeners is
        // matched only up to its label, since the count depends on open connections.
        assertShown("dialog:\nTrack info\n" + tracks.get(3) + "\n\nEndless Arpeggio\nStream\nStream is online\nListeners: ", "Maximum listeners: 32\nBitrate: 128 kbps");
    }

    @Test
    public void trackInfoSurvivesRecreation() throws Exception
    {
        // Turned while the asset's info is fetched (held till then) and the list reloads
        List<Runnable> fetches = new ArrayList<>();
        // Async tasks are queued instead of run, so the info fetch is still pending when the
        // activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        run("hold 0", "pick 6");
        // Phone keeps its ActivityController in a private field named screen. recreate() destroys
        // the activity and builds a new one from its saved state.
        ActivityController<? extends Activity> controller = ReflectionHelpers.getField(phone, "screen");
        controller.recreate();
        // The executor is restored before the held tasks run, so any task they start runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        fetches.forEach(Runnable::run);
        // phone must point at the new instance, or the checks would read the destroyed one.
        phone.activity = controller.get();
        phone.wait(300);
        assertShown("dialog:\nTrack info\n" + tracks.get(0) + "\n");
        // Turned while it shows
        run("ok", "hold 0", "pick 6", "wait 300");
        controller.recreate();
        phone.activity = controller.get();
        phone.wait(300);
        // The dialog shown after recreation must be owned by the new activity and still show the
        // title and artist.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(phone.activity, dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        assertEquals(tracks.get(0), ( (TextView) dialog.findViewById(id("title_text")) ).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(id("artist_text")).getVisibility());
    }

    @Test
    public void setAsSoundWhenAllowed() throws Exception
    {
        run("hold 0", "pick " + sound, "ok", "allow", "allow", "wait 300");
        String uri = Settings.System.getString(app.getContentResolver(), SOUNDS[sound - 1]);
        assertTrue(uri, uri.startsWith("content://media/"));
    }

    // Storage refused: nothing is set
    @Test
    public void setAsSoundDenied() throws Exception
    {
        run("hold 0", "pick " + sound, "ok", "allow", "deny", "wait 300");
        assertNull(Settings.System.getString(app.getContentResolver(), SOUNDS[sound - 1]));
    }

    @Test
    public void liveStreamIsNoSound() throws Exception
    {
        run("hold 3", "pick " + sound, "ok", "allow", "allow");
        // For example, group 2 must give "notification sound" in the toast, and nothing is stored.
        assertShown("toast: A live stream cannot be set as the " + new String[] { "ringtone", "notification sound", "alarm sound" }[sound - 1]);
        assertNull(Settings.System.getString(app.getContentResolver(), SOUNDS[sound - 1]));
    }

    @Test
    public void goToCurrentTrackToast() throws Exception
    {
        run("menu goto_current_track");
        // At start nothing has played yet, so there is no current track to go to.
        assertShown("toast: There is no current track");
    }

    @Test
    public void autoPlaysTheLaunchTrack() throws Exception
    {
        run("back");
        // AutoPlayTrack 1 must start track 1 without any tap.
        open(screen, 1);
        assertPlaying(1, AudioService.State.Playing);
    }

    @Test
    public void adoptsTheServicesListOnOpening() throws Exception
    {
        // After back and return, the new screen takes up the list the player still holds and shows
        // row 1 playing.
        run("row 1", "back", "return");
        assertPlaying(1, AudioService.State.Playing);
    }

    @Test
    public void backLeavesAndUpOpensTheParent() throws Exception
    {
        // Back destroys the screen. Up then starts the parent, which is Audio405514 for
        // Audio405505 and Audio405505 for the other two, and finishes this screen.
        run("back");
        assertTrue(phone.activity.isDestroyed());
        run("return", "menu home");
        Intent parent = shadowOf(app).getNextStartedActivity();
        assertEquals(( screen == Audio405505.class ? Audio405514.class : Audio405505.class ).getName(), parent.getComponent().getClassName());
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void unplayableTrackShowsTheError() throws Exception
    {
        // ShadowMediaPlayer fails row 2's data source with this IOException, so playing it ends
        // Stopped and the title view shows the exception's toString.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list().getItem(2).uri), new IOException("unreachable"));
        run("row 2", "wait 300");
        assertEquals(AudioService.State.Stopped, phone.audio().getState());
        assertEquals("java.io.IOException: unreachable", text("track_title"));
    }

    @Test
    public void contextMenuPlayPauseStop() throws Exception
    {
        // On the held row, pick 15 plays now, 16 pauses, 14 resumes and 17 stops.
        run("hold 1", "pick 15");
        assertPlaying(1, AudioService.State.Playing);
        run("hold 1", "pick 16");
        assertPlaying(1, AudioService.State.Paused);
        run("hold 1", "pick 14");
        assertPlaying(1, AudioService.State.Playing);
        run("hold 1", "pick 17");
        assertEquals(AudioService.State.Stopped, phone.audio().getState());
    }

    @Test
    public void rewindsTheCurrentTrack() throws Exception
    {
        // After 1200 ms of play, pick 18 on the playing row brings the position back under 100 ms.
        run("tap play", "wait 1200", "hold 0", "pick 18");
        assertTrue(phone.audio().getPosition() < 100);
    }

    // The file lands in the cache and audio_cache.dat, and the app's next start still has it
    @Test
    public void downloadsIntoTheCache() throws Exception
    {
        String uri = list().getItem(2).uri;
        run("hold 2", "pick 12");
        // A notification must show while the download runs.
        assertShown("notification: Downloading");
        run("wait 300");
        assertTrue(cached(uri).isFile());
        // audio_cache.dat holds tab-separated fields per URI; after a download they begin with the
        // URI, DOWNLOADED and true.
        assertTrue(cacheFile(), cacheFile().contains(uri + "\tDOWNLOADED\ttrue\t"));
        phone.quit();
        // After a restart the menu offers Delete (19), so the download state must come from what
        // was saved.
        boot();
        run("hold 2");
        assertShown("pick 19: Delete downloaded file");
    }

    @Test
    public void downloadsAndPlays() throws Exception
    {
        run("hold 2", "pick 11", "wait 300");
        assertPlaying(2, AudioService.State.Playing);
        // Download-and-play must play the cached file rather than stream it.
        assertFalse(phone.audio().isStreaming());
        assertTrue(cached(list().getItem(2).uri).isFile());
    }

    @Test
    public void deletesTheCachedFile() throws Exception
    {
        String uri = list().getItem(2).uri;
        // Downloads, then deletes with pick 19: the file must be gone, and the menu must offer
        // Download again.
        run("hold 2", "pick 12", "wait 300", "hold 2", "pick 19", "wait 300");
        assertFalse(cached(uri).exists());
        run("hold 2");
        assertShown("pick 12: Download");
    }

    @Test
    public void cancelsADownload() throws Exception
    {
        String uri = list().getItem(2).uri;
        // The server holds the file back until the download is cancelled
        HttpServer http = ReflectionHelpers.getField(server, "server");
        // asked tells the test the request has reached the server; cancelled releases the handler,
        // which then closes without sending a response.
        CountDownLatch asked = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        http.createContext(URI.create(uri).getPath(), exchange ->
        {
            asked.countDown();
            try
            {
                // Waits at most 5 seconds, so a cancel that never comes cannot hold the server
                // thread forever.
                cancelled.await(5, TimeUnit.SECONDS);
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        try
        {
            run("hold 2", "pick 12");
            // Cancel (pick 13) is sent only after the request is in flight, so it hits a running
            // download.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            run("hold 2", "pick 13");
        }
        finally
        {
            // In finally, so the handler is released and the path goes back to serve() even when a
            // step fails.
            cancelled.countDown();
            http.removeContext(URI.create(uri).getPath());
        }
        run("wait 300");
        assertFalse(cached(uri).exists());
        // The cancelled download must leave no file and be recorded as CANCELLED with false.
        assertTrue(cacheFile(), cacheFile().contains(uri + "\tCANCELLED\tfalse\t"));
    }
}
