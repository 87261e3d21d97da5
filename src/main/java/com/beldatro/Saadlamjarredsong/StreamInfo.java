package com.beldatro.Saadlamjarredsong;

/**
 * Status of a Shoutcast/Icecast stream server, read from its status page. The server sends seven
 * comma-separated fields: current listeners, status (1 online), peak, max, unique listeners,
 * bitrate and the song title (which may itself contain commas).
 */
public class StreamInfo
{
    /**
     * All counts 0 and an empty title.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int    online;
    public int    currentListeners;
    public int    uniqueListeners;
    public int    peakListeners;
    public int    maxListeners;
    public int    bitrate;
    private String songTitle = "";

    // Shared "no info" value; callers compare it by reference
    public static StreamInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    // Parses the status line; throws on a malformed one
    static StreamInfo parse(String line)
    {
        // The limit of 7 keeps commas in the title: "3,1,9,100,2,128,A, B" gives "A, B". Fewer
        // fields throw ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String[] fields = line.split(",", 7);
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        // Not trimmed, unlike the numbers.
        info.songTitle = fields[6];
        return info;
    }
}
