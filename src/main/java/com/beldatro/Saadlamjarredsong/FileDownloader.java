/*
 * A started service that turns each non-cancel intent into a Download and runs them on a single
 * worker thread, so they finish one after another in arrival order. The downloads list is the
 * shared state: onStartCommand adds to it under its lock, run marks its entry started under that
 * same lock, and finish removes it and stops the service with the newest start id once the list is
 * empty. A cancel marks every matching entry; queued ones are finished at once, while the worker
 * notices a running one through its cancelled flag or its disconnected connection. Progress and
 * results go out as local broadcasts.
 */
package com.beldatro.Saadlamjarredsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to exactly TO_PATH, one request at a time in order. A CANCEL request is
 * handled at once for the queued and the running downloads of its FROM_URI. Each accepted request
 * ends with exactly one of DOWNLOADED, CANCELLED or ERROR; every broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME...).
 */
public class FileDownloader extends Service
{
    /**
     * Prefix of every action, broadcast and extra name used here.
     */
    private static final String    PREFIX   = "com.example.Saadlamjarredsong.";
    /**
     * A single worker thread is what makes downloads run strictly one at a time and in order.
     */
    private final ExecutorService  executor = Executors.newSingleThreadExecutor();
    // Queued and running downloads; guards itself and lastStartId
    private final List<Download>   downloads = new ArrayList<>();
    /**
     * Start id of the most recent command; stopSelf with it does nothing if a newer command has
     * arrived since.
     */
    private int                    lastStartId;

    private final class Download implements Runnable
    {
        final Intent               request;
        final String               uri;
        /**
         * Read and written only under the downloads lock; tells a cancel whether the worker has
         * taken this download yet.
         */
        boolean                    started;
        /**
         * Set on the main thread and read by the worker between reads, hence volatile.
         */
        volatile boolean           cancelled;
        /**
         * Published so that a cancel on the main thread can disconnect it and unblock a read in
         * progress.
         */
        volatile HttpURLConnection connection;

        Download(Intent request)
        {
            this.request = request;
            this.uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        }

        @Override
        public void run()
        {
            // Checking membership and setting started under one lock means a cancel either
            // finishes this download before this point or sees it started and leaves the report to
            // this thread, never both.
            synchronized ( downloads )
            {
                // Already cancelled and reported while queued
                if ( !downloads.contains(this) )
                    return;
                started = true;
            }

            File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
            boolean created = false;
            Intent result;
            send(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING"), request);

            try
            {
                // created is still false here, so an existing file that is refused is not deleted
                // below.
                if ( file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) )
                    throw new IOException("File exists: " + file);

                connection = (HttpURLConnection)new URL(uri).openConnection();
                // A cancel arriving before connection was assigned found it null and could not
                // disconnect; this check catches that case.
                if ( cancelled )
                    throw new IOException("Cancelled: " + uri); // cancelled before there was a connection to stop
                if ( request.hasExtra(PREFIX + "extra.ACCEPT_HEADER") )
                    connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));

                if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + uri);

                // The media type without its parameters, e.g. "text/html" of "text/html; charset=utf-8"
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                // A response without a content type becomes "null" through String.valueOf, so it
                // is refused only if that string is listed.
                ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if ( refused != null && refused.contains(type) )
                    throw new IOException("Unacceptable content type " + type + ": " + uri);

                // An unknown length (-1) is sent as 0 TOTAL_BYTES, so receivers never see a
                // negative total.
                long total = Math.max(0, connection.getContentLengthLong());
                long done = 0;
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                // Set before the output stream opens, because opening it creates or truncates the
                // file, which must then be deleted if the download does not complete.
                created = true;

                try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file) )
                {
                    // Ends at end of stream (-1) or, checked before each read, once cancelled.
                    for ( int n; !cancelled && ( n = in.read(buffer) ) > 0; )
                    {
                        out.write(buffer, 0, n);
                        done += n;

                        // Progress at most twice a second
                        if ( System.currentTimeMillis() - lastProgress >= 500 )
                        {
                            // lastProgress starts at 0, so the first chunk sends PROGRESS; after
                            // that, chunks 100 ms and 400 ms later send none and one 600 ms later
                            // sends the next.
                            lastProgress = System.currentTimeMillis();
                            send(new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS")
                                    .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                    .putExtra(PREFIX + "extra.TOTAL_BYTES", total), request);
                        }
                    }
                }

                // A cancel that only set the flag ends the loop normally, so the flag decides here
                // between CANCELLED and DOWNLOADED.
                result = new Intent(PREFIX + "FileDownloader.broadcast." + ( cancelled ? "CANCELLED" : "DOWNLOADED" ));
            }
            catch (Exception e)
            {
                // A cancel that disconnected the connection ends here too
                result = cancelled ? new Intent(PREFIX + "FileDownloader.broadcast.CANCELLED")
                        : new Intent(PREFIX + "FileDownloader.broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString());
            }
            finally
            {
                // Runs on every path, including after a cancel has already disconnected.
                if ( connection != null )
                    connection.disconnect();
            }

            // A partial file is not kept
            if ( created && !result.getAction().endsWith("DOWNLOADED") )
                file.delete();

            // The result goes out before the entry leaves the list, so a cancel arriving meanwhile
            // finds it started and does not report it a second time.
            finish(this, result);
        }
    }

    private void send(Intent broadcast, Intent request)
    {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra onto the broadcast so receivers can match it to its request;
        // a request extra with the same name as one already set replaces it.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // Reports the end of a download and stops the service once nothing is left
    private void finish(Download download, Intent result)
    {
        send(result, download.request);

        synchronized ( downloads )
        {
            downloads.remove(download);

            if ( downloads.isEmpty() )
                stopSelf(lastStartId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        synchronized ( downloads )
        {
            // Recorded for every command, cancels included, so finish stops with the newest id.
            lastStartId = startId;

            if ( ( PREFIX + "FileDownloader.action.CANCEL" ).equals(intent.getAction()) )
            {
                final String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");

                // Iterates over a copy because finish removes entries from downloads; the lock is
                // reentrant, so finish can take it again here.
                for ( Download download : new ArrayList<>(downloads) )
                {
                    if ( Objects.equals(download.uri, uri) )
                    {
                        download.cancelled = true;

                        // A queued download is reported now; a running one stops at once
                        if ( !download.started )
                            finish(download, new Intent(PREFIX + "FileDownloader.broadcast.CANCELLED"));
                        else if ( download.connection != null )
                            download.connection.disconnect();
                    }
                }

                // A cancel that matched nothing, or emptied the queue, must stop the service here,
                // since no worker will call finish for it.
                if ( downloads.isEmpty() )
                    stopSelf(startId);
            }
            else
            {
                Download download = new Download(intent);
                downloads.add(download);
                executor.execute(download);
            }
        }

        // The system does not recreate the service with a null intent after killing it; queued
        // requests are then lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Queued tasks still run, but no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
