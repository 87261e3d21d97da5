package com.beldatro.Saadlamjarredsong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

// What the rule tests share: the app, its local broadcasts, waiting for its threads, a small web server
final class Rig
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    // Before and after each test: a fresh LocalBroadcastManager, so the receivers of other tests' services hear
    // nothing, and no cache of other tests' downloads
    static void reset()
    {
        // Clearing this field makes getInstance build a new manager on its next call, so every
        // receiver registered before is dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Clears the data sources Robolectric's media player shadows have recorded, so an
        // exception set for one URI cannot carry over to the next test.
        DataSource.reset();
    }

    // Records the local broadcasts of the given actions
    static List<Intent> listen(String... actions)
    {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for ( String action : actions )
            filter.addAction(action);
        // An intent that carries a category matches only a filter listing that category, so
        // broadcasts sent with CATEGORY_DEFAULT would be missed without it; intents with no
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    // Runs the main looper while the app's threads work, until done holds (10 s at most)
    static void until(BooleanSupplier done)
    {
        for ( long end = System.currentTimeMillis() + 10000; ; )
        {
            // Broadcasts and callbacks posted from background threads reach the main looper and
            // run only when it idles, so it idles before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if ( done.getAsBoolean() )
                return;
            // Checked after done, so a condition that comes true just at the deadline still
            // passes.
            if ( System.currentTimeMillis() > end )
                fail("timed out");
            try
            {
                Thread.sleep(5);
            }
            catch ( InterruptedException e )
            {
                // An interrupted wait fails the test instead of spinning on.
                throw new AssertionError(e);
            }
        }
    }

    // A web server on a free port; each path answers with its content type and body ("" type: 404)
    static HttpServer server(String... pathTypeBody) throws IOException
    {
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange gets its own thread, so one slow handler does not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        // Arguments come in threes; a trailing pair or single throws
        // ArrayIndexOutOfBoundsException.
        for ( int i = 0; i < pathTypeBody.length; i += 3 )
        {
            String type = pathTypeBody[i + 1];
            byte[] body = pathTypeBody[i + 2].getBytes("UTF-8");
            server.createContext(pathTypeBody[i], exchange ->
            {
                exchange.getResponseHeaders().set("Content-Type", type.isEmpty() ? "text/plain" : type);
                // HttpServer treats a length of 0 as chunked, so an empty body is sent chunked
                // with no bytes.
                exchange.sendResponseHeaders(type.isEmpty() ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    static String url(HttpServer server, String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
