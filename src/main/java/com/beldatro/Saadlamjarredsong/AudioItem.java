package com.beldatro.Saadlamjarredsong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
    /**
     * Track types; the codes in the screens' track_types arrays are these names in lower case.
     */
    public enum Type
    {
        ASSET, REMOTE, LIVE, FEED;

        public static Type of(String code)
        {
            // ROOT keeps the upper-casing independent of the device language; an unknown code
            // throws IllegalArgumentException and null throws NullPointerException
            return valueOf(code.toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream()
        {
            return this == LIVE;
        }
    }

    public String uri;          // stream or file URL, or the asset file name; also the cache key
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type   type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // A placeholder that is the same track as nothing
    public static AudioItem empty()
    {
        return new AudioItem(null, null, null, null);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same track; an item with a null uri matches only itself, so two
        // empty() items differ
        return a == b || ( a != null && a.isSameAs(b) );
    }

    public boolean isSameAs(AudioItem other)
    {
        return other != null && uri != null && uri.equals(other.uri);
    }

    // Bundled in the assets under the playlist's folder
    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    // A remote file that can be downloaded to the cache
    public boolean isCacheable()
    {
        return type == Type.REMOTE;
    }

    public boolean isNetwork()
    {
        return uri != null && ( uri.startsWith("http://") || uri.startsWith("https://") );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // type must be set: a null type throws here
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The reads follow the write order: uri, title, description, then album, artist, year,
            // type; Java evaluates the arguments left to right
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
