/*
 * Robolectric tests, each starting and ending with Rig.reset so no state carries between them. The
 * downloader test runs a local HttpServer and collects FileDownloader's broadcasts through
 * Rig.listen. The cache-service tests never run a real download: they read the started-service
 * queue from Robolectric's shadows and fake FileDownloader's end by broadcasting DOWNLOADED with
 * the request's own extras. The ringtone test starts SetRingtoneService and reads the first
 * broadcast it sends.
 */
package com.beldatro.Saadlamjarredsong;

import static com.beldatro.Saadlamjarredsong.CacheItem.CacheState.DOWNLOADED;
import static com.beldatro.Saadlamjarredsong.CacheItem.CacheState.DOWNLOADING;
import static com.beldatro.Saadlamjarredsong.CacheItem.CacheState.ERROR;
import static com.beldatro.Saadlamjarredsong.CacheItem.CacheState.NONE;
import static com.beldatro.Saadlamjarredsong.CacheItem.CacheState.QUEUED;
import static com.beldatro.Saadlamjarredsong.CacheItem.CacheState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// AudioCacheMap's states, merge and file; the downloader's one answer per request; AudioCacheService's download count
// and foreground; the ringtone copy's refusals and success
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest
{
    /**
     * Prefix for FileDownloader's actions, extras and broadcasts, shared by request, answers and
     * downloaded.
     */
    private static final String D = "com.example.Saadlamjarredsong.";

    @Before
    public void setUp()
    {
        Rig.reset();
        // Set before any service is built so the services' network checks see the test application
        // and the network shadowed by network().
        NetworkUtils.context = Rig.app();
    }

    @After
    public void tearDown()
    {
        Rig.reset();
    }

    @Test
    public void mapReportsRealChangesAndHandsOutSnapshotsAndMergeTakesTheOthersEntries()
    {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> changes = new ArrayList<>();
        // The listener records "key state" for each reported change, so the list shows exactly
        // which calls counted as changes.
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        map.setState("a", QUEUED);
        map.setState("a", QUEUED);
        map.setState("a", DOWNLOADING);
        map.setProgress("a", 5);
        map.setDownloaded("a", true);
        map.setFileName("a", "a.wav");
        // The repeated QUEUED and the progress, downloaded and file-name setters report nothing;
        // only the two real state changes appear.
        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), changes);

        // getItem hands out a snapshot, not the stored entry: the later setState does not reach
        // it, and editing it does not reach the map.
        CacheItem item = map.getItem("a");
        map.setState("a", DOWNLOADED);
        assertEquals(DOWNLOADING, item.state);
        item.state = ERROR;
        item.pinned = false;
        assertEquals(DOWNLOADED, map.getState("a"));
        assertTrue(map.isCached("a"));
        // The path is the directory string plus the file name, so getDirectory already ends with a
        // separator.
        assertEquals(map.getDirectory() + "a.wav", map.getFullPath("a"));
        // An unknown key reads as NONE, not cached and with an empty path, and none of these reads
        // creates an entry.
        assertEquals(NONE, map.getState("b"));
        assertFalse(map.isCached("b"));
        assertEquals("", map.getFullPath("b"));
        assertFalse("reading adds no entry", map.hasItem("b"));

        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("a", ERROR);
        other.setState("c", QUEUED);
        map.setState("d", READY);
        // On merge, a key in both maps takes the other's entry (a becomes ERROR and is no longer
        // cached), a key only here stays (d), and a key only there is added (c).
        map.merge(other);
        assertEquals(ERROR, map.getState("a"));
        assertFalse(map.isCached("a"));
        assertEquals(QUEUED, map.getState("c"));
        assertEquals(READY, map.getState("d"));
        // The merged entry is a copy, so later changes to the other map do not show here.
        other.setState("c", DOWNLOADING);
        assertEquals(QUEUED, map.getState("c"));
    }

    @Test
    public void mapFileRoundTripAndNewFileNames() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState("http://h/a b.wav", DOWNLOADED);
        map.setDownloaded("http://h/a b.wav", true);
        map.setProgress("http://h/a b.wav", 1234);
        map.setFileName("http://h/a b.wav", "a_b.wav");
        map.setState("k", QUEUED);
        AudioCacheMap.write(Rig.app(), "c.dat", map);
        // Each key is one line of tab-separated key, state, downloaded flag, position and file
        // name; unset values are written as false, 0 and empty. The lines are compared as a set
        // because their order is not fixed.
        assertEquals(Set.of("http://h/a b.wav\tDOWNLOADED\ttrue\t1234\ta_b.wav", "k\tQUEUED\tfalse\t0\t"),
                Set.copyOf(Files.readAllLines(new File(Rig.app().getFilesDir(), "c.dat").toPath())));
        AudioCacheMap read = AudioCacheMap.read(Rig.app(), "c.dat");
        CacheItem item = read.getItem("http://h/a b.wav");
        assertEquals(DOWNLOADED, item.state);
        // The downloaded flag written to the file is read back as pinned, and the progress as
        // position.
        assertTrue(item.pinned);
        assertEquals(1234, item.position);
        assertEquals("a_b.wav", item.fileName);
        assertEquals(QUEUED, read.getState("k"));
        // A missing file throws rather than yielding an empty map.
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.read(Rig.app(), "none.dat"));

        File dir = new File(map.getDirectory());
        dir.mkdirs();
        // Only the last path segment counts: it is URL-decoded and its space becomes an
        // underscore.
        assertEquals("a_b.wav", map.makeFileName("http://h/x/a%20b.wav"));
        assertTrue(new File(dir, "a_b.wav").createNewFile());
        // When that name already exists in the directory, a counter goes before the extension, _1
        // and then _2.
        assertEquals("a_b_1.wav", map.makeFileName("http://h/y/a%20b.wav"));
        assertTrue(new File(dir, "a_b_1.wav").createNewFile());
        assertEquals("a_b_2.wav", map.makeFileName("http://h/a%20b.wav"));
        // A URL with no path segment falls back to "audio".
        assertEquals("audio", map.makeFileName("http://h/"));
    }

    // ---- FileDownloader ----

    private ServiceController<FileDownloader> downloader;
    private List<Intent> answers;
    /**
     * Incremented for each request so every startCommand gets a new start id.
     */
    private int startId;

    private void request(String action, String uri, File to)
    {
        // CANCEL requests carry no target path, and every request refuses text/html, which is how
        // the /page download is meant to fail.
        downloader.withIntent(new Intent(D + "FileDownloader.action." + action, null, Rig.app(), FileDownloader.class)
                .putExtra(D + "extra.FROM_URI", uri).putExtra(D + "extra.TO_PATH", to == null ? null : to.getPath())
                .putStringArrayListExtra(D + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html"))))
            .startCommand(0, ++startId);
    }

    // The answers to a request so far (DOWNLOADING, PROGRESS and its one end)
    private List<String> answers(String uri)
    {
        List<String> got = new ArrayList<>();
        // PROGRESS answers are dropped because their number varies, and only the action's suffix
        // is kept.
        for ( Intent answer : answers )
            if ( uri.equals(answer.getStringExtra(D + "extra.FROM_URI")) && !answer.getAction().endsWith("PROGRESS") )
                got.add(answer.getAction().replace(D + "FileDownloader.broadcast.", ""));
        return got;
    }

    @Test
    public void eachDownloadEndsWithOneAnswerAndKeepsNoPartialFile() throws Exception
    {
        // The bytes need not be a valid WAV; the test only compares what was saved with what was
        // served.
        String wav = "RIFF....WAVEfmt data";
        HttpServer server = Rig.server("/a.wav", "audio/wav", wav, "/page", "text/html; charset=utf-8", "<html></html>", "/none", "", "");
        CountDownLatch release = new CountDownLatch(1);
        // A large file sent slowly until the download goes
        server.createContext("/slow", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 16777216 bytes but sends 1000 every 20 ms, about 335 s in all, so this
            // download never ends on its own within the test.
            exchange.sendResponseHeaders(200, 1 << 24);
            try
            {
                // Once the client has gone, a failed write ends the loop; the latch ends it in the
                // finally block.
                while ( !release.await(20, TimeUnit.MILLISECONDS) )
                {
                    exchange.getResponseBody().write(new byte[1000]);
                    exchange.getResponseBody().flush();
                }
            }
            catch ( IOException | InterruptedException e )
            {
                // the download went
            }
            exchange.close();
        });
        answers = Rig.listen(D + "FileDownloader.broadcast.DOWNLOADING", D + "FileDownloader.broadcast.PROGRESS",
                D + "FileDownloader.broadcast.DOWNLOADED", D + "FileDownloader.broadcast.CANCELLED", D + "FileDownloader.broadcast.ERROR");
        downloader = Robolectric.buildService(FileDownloader.class).create();
        File dir = Rig.app().getFilesDir();
        String[] uris = { Rig.url(server, "/a.wav"), Rig.url(server, "/none"), Rig.url(server, "/page"), Rig.url(server, "/a.wav?again"),
                Rig.url(server, "/slow"), Rig.url(server, "/a.wav?queued"), Rig.url(server, "/a.wav?last") };
        // Paired by index with uris; "kept" is made beforehand with content "mine" to test that an
        // existing file is not overwritten.
        File[] files = { new File(dir, "a.wav"), new File(dir, "none"), new File(dir, "page"), new File(dir, "kept"), new File(dir, "slow"),
                new File(dir, "queued"), new File(dir, "last") };
        try
        {
            Files.write(files[3].toPath(), "mine".getBytes(StandardCharsets.UTF_8));
            for ( int i = 0; i < 4; i++ )
                request("DOWNLOAD", uris[i], files[i]);
            // Waiting only for the fourth request's end is enough because the test relies on
            // requests being answered in order.
            Rig.until(() -> answers(uris[3]).size() == 2);
            assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), answers(uris[0]));
            assertEquals(wav, new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
            assertEquals("404", List.of("DOWNLOADING", "ERROR"), answers(uris[1]));
            assertEquals("text/html refused", List.of("DOWNLOADING", "ERROR"), answers(uris[2]));
            assertEquals("an existing file", List.of("DOWNLOADING", "ERROR"), answers(uris[3]));
            // Failed downloads leave no file behind.
            assertFalse(files[1].exists());
            assertFalse(files[2].exists());
            assertEquals("mine", new String(Files.readAllBytes(files[3].toPath()), StandardCharsets.UTF_8));

            // A running and a queued download cancelled; the next one still runs
            for ( int i = 4; i < 7; i++ )
                request("DOWNLOAD", uris[i], files[i]);
            // A PROGRESS answer for /slow shows it is running, and its partial file then exists.
            Rig.until(() -> answers.stream().anyMatch(a -> a.getAction().endsWith("PROGRESS") && uris[4].equals(a.getStringExtra(D + "extra.FROM_URI"))));
            assertTrue(files[4].exists());
            request("CANCEL", uris[5], null);
            // Checked right after the request: a queued download is cancelled at once, with no
            // DOWNLOADING answer first.
            assertEquals(List.of("CANCELLED"), answers(uris[5]));
            request("CANCEL", uris[4], null);
            // The last request still runs after the running one is cancelled; its end shows the
            // queue kept going.
            Rig.until(() -> answers(uris[6]).size() == 2);
            assertEquals(List.of("DOWNLOADING", "CANCELLED"), answers(uris[4]));
            assertFalse("partial file removed", files[4].exists());
            assertEquals(List.of("CANCELLED"), answers(uris[5]));
            assertFalse(files[5].exists());
            assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), answers(uris[6]));
        }
        finally
        {
            // Releases the /slow handler before stopping the server so its thread does not keep
            // writing.
            release.countDown();
            server.stop(0);
        }
    }

    // ---- AudioCacheService ----

    private AudioCacheService cacheService()
    {
        // Created but never started with a command, so the test calls its methods directly.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static boolean foreground()
    {
        // Foreground is judged by whether any notification has been posted.
        return !shadowOf(Rig.app().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty();
    }

    // A cached file for key
    private static void cache(AudioCacheService service, String key) throws Exception
    {
        service.cacheMap.setDownloaded(key, true);
        service.cacheMap.setFileName(key, "cached.wav");
        new File(service.cacheMap.getDirectory()).mkdirs();
        // An empty file at the cached path is enough for the service to treat the key as already
        // cached.
        assertTrue(new File(service.getCachedPath(key)).createNewFile());
    }

    /**
     * Intents of started services collected so far, newest first.
     */
    private final List<Intent> requests = new ArrayList<>();

    // What FileDownloader broadcasts at the end of the last request started for uri
    private void downloaded(String uri)
    {
        // Drains Robolectric's started-service queue, newest first, so findFirst picks the latest
        // request for uri.
        for ( Intent started; ( started = shadowOf(Rig.app()).getNextStartedService() ) != null; )
            requests.add(0, started);
        Intent request = requests.stream().filter(started -> uri.equals(started.getStringExtra(D + "extra.FROM_URI"))).findFirst().get();
        // Sends what FileDownloader would at the end: its DOWNLOADED action carrying the request's
        // extras, FROM_URI among them.
        LocalBroadcastManager.getInstance(Rig.app()).sendBroadcast(new Intent(D + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
        Rig.until(() -> true);
    }

    private static void network(boolean on)
    {
        ConnectivityManager manager = Rig.app().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network, or no active network at all.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void foregroundLastsAsLongAsDownloadsRun() throws Exception
    {
        AudioCacheService service = cacheService();
        String a = "http://127.0.0.1:48055/audio/a.wav", b = "http://127.0.0.1:48055/audio/b.wav", c = "http://127.0.0.1:48055/audio/c.wav";

        // Downloads that cannot start leave no foreground on (already cached, no network, no uri)
        cache(service, c);
        // A cached key needs no download: the call succeeds, marks it READY and starts no
        // foreground.
        assertTrue(service.download(c));
        assertEquals(READY, service.getCacheItem(c).state);
        assertFalse(foreground());
        network(false);
        // Offline, and with an empty uri, download refuses and leaves foreground off.
        assertFalse(service.download(a));
        assertFalse(foreground());
        network(true);
        assertFalse(service.download(""));
        assertFalse(foreground());

        assertTrue(service.download(a));
        assertTrue(foreground());
        assertEquals(QUEUED, service.getCacheItem(a).state);
        // The second call for a queued key succeeds, and since foreground ends after a and b
        // finish, a was counted only once.
        assertTrue("already downloading: counted once", service.download(a));
        assertTrue(service.download(b));
        network(false);
        // A refused download adds nothing to the count, so it cannot hold the foreground on.
        assertFalse(service.download(c + "?new"));
        network(true);
        downloaded(a);
        assertTrue(service.isCached(a));
        assertTrue("b still downloads", foreground());
        downloaded(b);
        assertFalse(foreground());
        // Foreground ends only when the last running download finishes.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysACachedOrDownloadedFile() throws Exception
    {
        AudioCacheService service = cacheService();
        String cached = "http://127.0.0.1:48055/audio/cached.wav", remote = "http://127.0.0.1:48055/audio/new.wav";
        cache(service, cached);
        Intent play = new Intent("play", null, Rig.app(), AudioService.class);
        PendingIntent autoplay = PendingIntent.getService(Rig.app(), 0, play, PendingIntent.FLAG_IMMUTABLE);

        // The third argument asks for autoplay; when it is false a cached file starts nothing.
        assertTrue(service.downloadFile(cached, false, false, autoplay));
        assertNull("no autoplay asked", shadowOf(Rig.app()).getNextStartedService());
        assertTrue(service.downloadFile(cached, false, true, autoplay));
        // A cached file with autoplay fires the PendingIntent at once, starting the play service.
        assertEquals("play", shadowOf(Rig.app()).getNextStartedService().getAction());

        assertTrue(service.downloadFile(remote, false, true, autoplay));
        // peek leaves the FileDownloader start in the queue, so downloaded() can still find the
        // request.
        assertEquals(FileDownloader.class.getName(), shadowOf(Rig.app()).peekNextStartedService().getComponent().getClassName());
        downloaded(remote);
        // A remote file is played only after its DOWNLOADED broadcast arrives.
        assertEquals("play", shadowOf(Rig.app()).getNextStartedService().getAction());
    }

    // ---- SetRingtoneService ----

    private static final String R_ = "com.beldatro.Saadlamjarredsong.SetRingtoneService.";

    private static String setRingtone(AudioItem item, String folder)
    {
        // Listens before the service starts so its single broadcast cannot be missed.
        List<Intent> got = Rig.listen(R_ + "RINGTONE_SET", R_ + "ERROR");
        Intent intent = new Intent(Rig.app(), SetRingtoneService.class).putExtra(R_ + "AUDIO_FOLDER", folder)
                .putExtra(R_ + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if ( item != null )
            intent.putExtra(R_ + "AUDIO_ITEM", item);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        Rig.until(() -> !got.isEmpty());
        // Returns the suffix of the first broadcast, RINGTONE_SET or ERROR.
        return got.get(0).getAction().replace(R_, "");
    }

    @Test
    public void ringtoneIsCopiedAndSetElseRefused()
    {
        // Asset folder that the service joins in front of an asset item's uri.
        String folder = "Audio405505/playlist_848040_686881_405505";
        // With no item, reading its uri throws; the service catches this and answers ERROR.
        assertEquals("ERROR", setRingtone(null, folder));
        assertEquals("ERROR", setRingtone(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), folder));
        // The missing asset fails to open before anything is written, so no default ringtone is
        // set.
        assertNull(Settings.System.getString(Rig.app().getContentResolver(), Settings.System.RINGTONE));

        assertEquals("RINGTONE_SET", setRingtone(new AudioItem("tone_a4.wav", "A4 Tone", "", AudioItem.Type.ASSET), folder));
        String uri = Settings.System.getString(Rig.app().getContentResolver(), Settings.System.RINGTONE);
        // The new default is a MediaStore audio entry, not the asset itself.
        assertTrue(uri, uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(Rig.app().getContentResolver()).getInsertStatements();
        // The latest insert is the one the copy made, flagged as a ringtone.
        assertTrue(inserts.get(inserts.size() - 1).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }
}
