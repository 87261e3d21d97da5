// Stand-in for the web servers the app's remote tracks come from: a podcast host (the audio files under
// /audio/ and the RSS feed /feed.xml, data in stubs/content/) and a Shoutcast-like internet radio station:
// /live streams the WAV file of stubs/content/live/ endlessly at its own pace (a WAV header, then its PCM
// data looped), and /live/7.html is the station's status page computed from its state
// (current listeners,1 online / 0 off the air,peak,max,unique listeners,bitrate in kbps,song title).
package com.beldatro.Saadlamjarredsong.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class ContentServer
{
    public static final int    PORT = 48055;
    public static final String URL  = "http://127.0.0.1:" + PORT;

    private final File        root;
    private final int         maxListeners;
    private final Set<String> addresses = new HashSet<>();
    private HttpServer        server;
    private int               listeners;
    private int               peak;

    public ContentServer(File root, int maxListeners)
    {
        this.root = root;
        this.maxListeners = maxListeners;
    }

    public synchronized void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(task ->
        {
            Thread thread = new Thread(task, "content-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop()
    {
        if ( server != null )
            server.stop(0);
        server = null;
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        System.out.println("server: " + exchange.getRequestMethod() + " " + path);
        File file = new File(root, path);
        try
        {
            // The fields follow the order of a SHOUTcast v1 7.html page. Here every value comes
            // from this server's own counters and the WAV file, and the title falls back to the
            // file name without .wav.
            if ( path.equals("/live/7.html") )
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            else if ( path.equals("/live") && liveFile() != null )
                stream(exchange, liveFile());
            else if ( !path.contains("..") && file.isFile() )
                send(exchange, 200, path.endsWith(".wav") ? "audio/wav" : path.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream",
                        Files.readAllBytes(file.toPath()));
            else
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    // The station's one file: the first WAV in stubs/content/live/
    private File liveFile()
    {
        File[] files = new File(root, "live").listFiles((dir, name) -> name.endsWith(".wav"));
        if ( files == null || files.length == 0 )
            return null;
        Arrays.sort(files);
        return files[0];
    }

    // current,status,peak,max,unique,bitrate,title
    private String status() throws IOException
    {
        File live = liveFile();
        int kbps = 0;
        String title = "";
        if ( live != null )
        {
            byte[] wav = Files.readAllBytes(live.toPath());
            AudioFormat format = audio(wav).getFormat();
            kbps = Math.round(format.getFrameRate() * format.getFrameSize() * 8 / 1000);
            title = tags(wav).getOrDefault("INAM", live.getName().replaceFirst("\\.wav$", ""));
        }
        synchronized ( this )
        {
            return "<html><body>" + listeners + "," + ( live != null ? 1 : 0 ) + "," + peak + "," + maxListeners + "," + addresses.size() + "," + kbps + ","
                    + title + "</body></html>";
        }
    }

    // Sends a WAV header of unknown length, then the file's PCM data over and over in real time, until the listener leaves
    private void stream(HttpExchange exchange, File live) throws IOException
    {
        byte[] wav = Files.readAllBytes(live.toPath());
        AudioInputStream audio = audio(wav);
        AudioFormat format = audio.getFormat();
        byte[] pcm = audio.readAllBytes();
        synchronized ( this )
        {
            if ( listeners >= maxListeners )
            {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            peak = Math.max(peak, ++listeners);
            addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Unlike a SHOUTcast station, which answers with ICY headers and sends compressed
            // audio, this sends a plain HTTP 200 with no icy fields. The song title therefore
            // reaches a client only through the status page.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int frame = format.getFrameSize(), rate = Math.round(format.getFrameRate());
            out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(-1)
                    .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) format.getChannels())
                    .putInt(rate).putInt(rate * frame).putShort((short) frame).putShort((short) format.getSampleSizeInBits())
                    .put("data".getBytes()).putInt(-1).array());
            int piece = Math.max(frame, rate / 10 * frame);
            for ( int at = 0, count; ; at = ( at + count ) % pcm.length )
            {
                out.write(pcm, at, count = Math.min(piece, pcm.length - at));
                out.flush();
                Thread.sleep(100);
            }
        }
        catch ( IOException | InterruptedException e )
        {
            // the listener left
        }
        finally
        {
            synchronized ( this )
            {
                listeners--;
            }
        }
    }

    static AudioInputStream audio(byte[] wav) throws IOException
    {
        try
        {
            return AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        }
        catch ( javax.sound.sampled.UnsupportedAudioFileException e )
        {
            throw new IOException(e);
        }
    }

    // Length in ms of a WAV file's audio, -1 when unknown
    static int durationMs(byte[] wav) throws IOException
    {
        AudioInputStream audio = audio(wav);
        return audio.getFrameLength() < 0 ? -1 : (int) ( audio.getFrameLength() * 1000L / audio.getFormat().getFrameRate() );
    }

    // The RIFF INFO tags of a WAV file (INAM title, IART artist, IPRD album, ICRD date)
    static Map<String, String> tags(byte[] wav)
    {
        Map<String, String> tags = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        for ( int at = 12, size; at + 8 <= wav.length && ( size = buffer.getInt(at + 4) ) >= 0; )
        {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            if ( id.equals("LIST") )
            {
                at += 12;
                continue;
            }
            if ( id.charAt(0) == 'I' && at + 8 + size <= wav.length )
                tags.put(id, new String(wav, at + 8, size, StandardCharsets.UTF_8).replace("\0", "").trim());
            at += 8 + size + ( size & 1 );
        }
        return tags;
    }
}
