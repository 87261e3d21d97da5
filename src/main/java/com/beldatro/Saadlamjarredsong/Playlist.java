/*
 * Holds a named track list, a current index and shuffle and repeat settings, and moves the current
 * index along either the list order or a shuffled list of indexes made on first use. Builder makes
 * a playlist from a screen's parallel resource arrays. PlaylistExpander makes one on a worker
 * thread by replacing each feed track with the episodes parsed from its RSS XML, polling a
 * volatile cancel flag between steps. PlaylistFile saves and loads a playlist as one JSON object
 * in app-private storage, and its volatile state field doubles as the cancel signal for both.
 */
package com.beldatro.Saadlamjarredsong;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a cursor (the current track) that moves along the play order.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only kind of advance; next takes it but moves one step whatever its value.
     */
    public enum AdvanceType { MANUAL }

    public enum ExpandMode { AUTOMATIC }

    public String             id;
    public String             name;
    public String             folder;           // asset sub-folder: an asset track opens as folder + "/" + uri
    public String             author;
    public String             description;
    public String             imageUrl;
    public String             genre;
    public ShuffleMode        mode       = ShuffleMode.SEQUENTIAL;
    public RepeatMode         repeatMode = RepeatMode.OFF;
    public AudioService.State state      = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; move then starts at the first track of the play order.
     */
    private int                   currentIndex = -1;
    /**
     * Each list index appears once; stays null until shuffle runs.
     */
    private List<Integer>         order;        // shuffled play order (list indexes), made by shuffle()

    private Playlist(String id, String name)
    {
        this.id = id;
        // A new playlist's asset folder is its name; fromJson overwrites folder afterwards.
        this.name = folder = name;
    }

    // Called before a reloaded list is synced with the service; there is nothing to prepare
    public static void prepare()
    {
    }

    // True when any track is a feed, which only the playlist manager can expand
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        // The loop bound comes from the files array, so types must have at least as many entries
        // as files.
        int count = resources.getStringArray(filesRes).length;

        for ( int i = 0; i < count; i++ )
        {
            if ( AudioItem.Type.of(types[i]) == AudioItem.Type.FEED )
                return true;
        }
        return false;
    }

    // Tracks from the screens' four parallel arrays
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        List<AudioItem> tracks = new ArrayList<>();

        // files drives the count, so titles, descriptions and types must each be at least as long.
        for ( int i = 0; i < files.length; i++ )
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
        return tracks;
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri)
    {
        for ( int i = 0; i < items.size(); i++ )
        {
            // Objects.equals lets a null uri match a track whose uri is null.
            if ( Objects.equals(uri, items.get(i).uri) )
                return i;
        }
        return -1;
    }

    // Cache key of a track
    public String getUrl(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // No range check: an invalid index makes getCurrentItem return null and move restart at
        // the first track.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public void next(AdvanceType type)
    {
        // Every advance moves one step along the play order.
        move(1);
    }

    public void previous()
    {
        move(-1);
    }

    // New random play order; the current track leads it, so all the others follow it
    public void shuffle()
    {
        order = new ArrayList<>();
        for ( int i = 0; i < items.size(); i++ )
            order.add(i);
        Collections.shuffle(order);

        // The cast matters: remove(Integer) removes the value, whereas remove(int) would remove by
        // position. With current 2 and a shuffled [3, 2, 0, 1] the order becomes [2, 3, 0, 1];
        // with no current track (-1) nothing is removed and the order stays fully random.
        if ( order.remove((Integer) currentIndex) )
            order.add(0, currentIndex);
    }

    // Same logical playlist, whatever the instance
    public boolean isSamePlaylist(Playlist other)
    {
        // Matches by id only, so two playlists with null ids count as the same one.
        return other != null && Objects.equals(id, other.id);
    }

    // The very same instance: a reloaded copy, whatever its tracks, has its own current track
    public boolean isSameAs(Playlist other)
    {
        return other == this;
    }

    // Same tracks in the same play order
    public boolean hasSameOrder(Playlist other)
    {
        // Compares position by position in each list's own play order, so it may call shuffle on
        // either playlist that is in SHUFFLE mode and has no order yet.
        if ( other.size() != size() )
            return false;

        for ( int k = 0; k < size(); k++ )
        {
            if ( !AudioItem.isSameTrack(getItem(trackAt(k)), other.getItem(other.trackAt(k))) )
                return false;
        }
        return true;
    }

    // The shuffled order while shuffling (made on first use), else null for the list order
    private List<Integer> playOrder()
    {
        // Shuffling here lets a SHUFFLE mode set by the builder or from JSON work without an
        // explicit shuffle call; switching back to SEQUENTIAL keeps the stored order for when
        // shuffle mode returns.
        if ( mode == ShuffleMode.SHUFFLE && order == null )
            shuffle();
        return mode == ShuffleMode.SHUFFLE ? order : null;
    }

    // List index of the track at a position of the play order
    private int trackAt(int position)
    {
        List<Integer> order = playOrder();
        return order == null ? position : order.get(position);
    }

    // Moves the cursor along the play order; past either end it wraps round unless repeat is off.
    // Without a current track it goes to the first one.
    private void move(int step)
    {
        int count = items.size();
        // Position 0 is used when there is no valid current track, so the step goes to trackAt(0),
        // which is the first shuffled track when shuffling.
        int position = 0;

        if ( isValidIndex(currentIndex) )
        {
            List<Integer> order = playOrder();
            // While shuffling, the current track's place in the order comes first: with order [2,
            // 0, 1] and current 0 the position is 1, so next goes to position 2, which is track 1.
            position = ( order == null ? currentIndex : order.indexOf(currentIndex) ) + step;

            if ( position < 0 || position >= count )
            {
                if ( repeatMode == RepeatMode.OFF )
                    return;
                // With 3 tracks, position -1 becomes (-1 + 3) % 3 = 2 and position 3 becomes 0;
                // ONE_TRACK wraps the same way as ALL_TRACKS here.
                position = ( position + count ) % count;
            }
        }

        // An empty list keeps its current index unchanged, and trackAt is never asked for a
        // position in an empty shuffled order.
        if ( count > 0 )
            currentIndex = trackAt(position);
    }

    /**
     * Builds a screen's playlist from its resource arrays, or the empty template for the manager's EXPAND.
     */
    public static class Builder
    {
        public String      key;                 // the playlist's name and its asset folder
        public String      id;
        public ExpandMode  expandMode;
        public ShuffleMode mode;
        public RepeatMode  repeatMode;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * The context is not used.
         */
        public Builder(Context context)
        {
        }

        public Builder fromResources(Context context, int files, int titles, int descriptions, int types)
        {
            Resources resources = context.getResources();
            // Appends, so calling fromResources twice joins both sets of tracks.
            tracks.addAll(tracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types)));
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(id, key);
            // mode and repeatMode are copied as they are, null included, replacing the playlist's
            // defaults.
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Builds a playlist on the manager's worker thread: each feed track is fetched and replaced by its
     * episodes. cancel() may come from the main thread.
     */
    public static class PlaylistExpander
    {
        public String author;
        public String description;
        public String imageUrl;
        public String genre;

        private final Playlist          playlist;
        private final List<AudioItem>   tracks = new ArrayList<>();
        /**
         * started, finished and cancelled are volatile because build runs on the worker thread
         * while other threads poll them.
         */
        private volatile boolean        started;
        private volatile boolean        finished;
        private volatile boolean        cancelled;

        public PlaylistExpander(String id, String name)
        {
            playlist = new Playlist(id, name);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            tracks.addAll(tracks(files, titles, descriptions, types));
            return this;
        }

        public boolean isPending()
        {
            // Stays true after a cancel until build is called.
            return !started;
        }

        public boolean isRunning()
        {
            return started && !finished;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public void cancel()
        {
            // The worker stops at its next step (feed or parser event)
            cancelled = true;
        }

        // The expanded playlist, or null when a feed fails or the work is cancelled
        public Playlist build()
        {
            // Set first, so isPending turns false as soon as the worker begins.
            started = true;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.genre = genre;

            try
            {
                for ( AudioItem track : tracks )
                {
                    // Checked before each track; a feed already being fetched stops at its next
                    // parser event instead.
                    if ( cancelled )
                        break;

                    if ( track.type == AudioItem.Type.FEED )
                        playlist.items.addAll(fetchFeed(track.uri));
                    else
                        playlist.items.add(track);
                }
            }
            catch ( IOException | XmlPullParserException e )
            {
                e.printStackTrace();
                // One failing feed makes the whole result null; the finally still sets finished.
                return null;
            }
            finally
            {
                finished = true;
            }
            // A cancel arriving after the loop but before this line also gives null.
            return cancelled ? null : playlist;
        }

        // The episodes of an RSS 2.0 feed: each <item>'s enclosure url, title and description
        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException
        {
            List<AudioItem> episodes = new ArrayList<>();
            // openConnection does not connect; getInputStream below connects and throws
            // IOException for an HTTP error response.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            try ( InputStream in = connection.getInputStream() )
            {
                XmlPullParser parser = Xml.newPullParser();
                // Prefixed tags (such as itunes:title) then keep their prefix and are not taken for RSS tags
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;

                // Checked for each event, so a cancel stops mid-feed; the partial episodes then
                // come back, but build returns null for them.
                for ( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next() )
                {
                    // getName is null for text events, so only tag events match below.
                    String tag = parser.getName();

                    // Tags before the first item, such as the channel's own title, are ignored
                    // because episode is null then.
                    if ( event == XmlPullParser.START_TAG && "item".equals(tag) )
                        episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                    else if ( episode != null && event == XmlPullParser.END_TAG && "item".equals(tag) )
                    {
                        // An item without an enclosure url is dropped.
                        if ( episode.uri != null )
                            episodes.add(episode);
                        episode = null;
                    }
                    else if ( episode != null && event == XmlPullParser.START_TAG )
                    {
                        if ( "title".equals(tag) )
                            episode.title = parser.nextText();
                        else if ( "description".equals(tag) )
                            episode.description = parser.nextText();
                        else if ( "enclosure".equals(tag) )
                            episode.uri = parser.getAttributeValue(null, "url");
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * A playlist saved as JSON in the app's files. Setting state to CANCELLED from another thread stops
     * the work.
     */
    public static class PlaylistFile
    {
        public enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that CANCELLED set from another thread is seen by the loops in load and
         * save.
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        public long                       lastModifiedMillis;  // when the file was saved
        private Playlist                  playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isLoading()
        {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving()
        {
            return state == PlaylistFileState.SAVING;
        }

        public boolean hasFailed()
        {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileState.CANCELLED;
        }

        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        // A missing file throws FileNotFoundException; unreadable contents throw IOException and end in FAILED
        public void load(Context context, String filename) throws IOException
        {
            state = PlaylistFileState.LOADING;

            try ( InputStream in = context.openFileInput(filename) )
            {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The state is checked before each chunk, so a cancel stops reading and the steps
                // after it leave CANCELLED in place.
                for ( int count; isLoading() && ( count = in.read(buffer) ) > 0; )
                    data.write(buffer, 0, count);

                if ( isLoading() )
                {
                    // UTF-8 matches the encoding save writes with.
                    playlist = fromJson(new JSONObject(data.toString("UTF-8")));
                    state = PlaylistFileState.LOADED;
                }
            }
            catch ( JSONException | IllegalArgumentException e )
            {
                // JSON errors and unknown enum names (valueOf throws IllegalArgumentException)
                // become IOException; the finally then sets FAILED.
                throw new IOException(e);
            }
            finally
            {
                // Still LOADING here means an exception escaped, the missing-file case included,
                // so the state becomes FAILED; LOADED and CANCELLED are left as they are.
                if ( isLoading() )
                    state = PlaylistFileState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = PlaylistFileState.SAVING;

            try
            {
                // Stamped before serializing so that the saved JSON carries this time.
                lastModifiedMillis = System.currentTimeMillis();
                byte[] data = toJson().toString().getBytes(StandardCharsets.UTF_8);
                // Opening the file empties it, so a cancelled save stops before
                if ( !isSaving() )
                    throw new InterruptedIOException("cancelled");

                // MODE_PRIVATE replaces any existing file of that name.
                try ( OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE) )
                {
                    out.write(data);
                }
                // Once the write has finished, SAVED replaces a cancel that arrived during it.
                state = PlaylistFileState.SAVED;
            }
            catch ( JSONException e )
            {
                throw new IOException(e);
            }
            finally
            {
                // After the cancelled throw the state is CANCELLED and stays so; any other
                // failure, still SAVING, turns into FAILED.
                if ( isSaving() )
                    state = PlaylistFileState.FAILED;
            }
        }

        private JSONObject toJson() throws JSONException
        {
            JSONArray tracks = new JSONArray();
            for ( AudioItem item : playlist.items )
            {
                // JSONObject.put with a null value removes the key, so null fields are absent from
                // the file and optString reads them back as null.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album).put("artist", item.artist)
                        .put("year", item.year).put("type", item.type.name()));
            }

            // Needs a playlist: the no-argument constructor leaves it null until a load succeeds.
            return new JSONObject().put("lastModifiedMillis", lastModifiedMillis).put("id", playlist.id)
                    .put("name", playlist.name).put("folder", playlist.folder).put("author", playlist.author)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("genre", playlist.genre).put("mode", playlist.mode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("tracks", tracks);
        }

        private Playlist fromJson(JSONObject json) throws JSONException
        {
            // getLong, getString and getInt make these keys required; optString marks the optional
            // ones.
            lastModifiedMillis = json.getLong("lastModifiedMillis");
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
            playlist.folder = json.optString("folder", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.genre = json.optString("genre", null);
            playlist.mode = ShuffleMode.valueOf(json.getString("mode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Restored as stored, without checking it against the track count.
            playlist.currentIndex = json.getInt("currentIndex");

            JSONArray tracks = json.getJSONArray("tracks");
            for ( int i = 0; i < tracks.length(); i++ )
            {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
