/*
 * Value type for one playable entry that can be passed between components as a Parcelable. For
 * playback, an item is identified by its type, uri and title only; the other tag fields are extra
 * data and do not make two items different.
 */
package com.zalvorio.sitibadriah;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed entry.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String name;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return an item that stands for no track (it is the same track as no real item).
     */
    public static AudioItem none()
    {
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * @return true for files that can be downloaded into the audio cache.
     */
    public boolean isCacheable()
    {
        return type == Type.REMOTE;
    }

    /**
     * @return true when the uri is a web address worth adding to shared text (not an asset name).
     */
    public boolean shouldShareUri()
    {
        // Also false when the type is null.
        return type != null && type != Type.ASSET;
    }

    public boolean isSameTrack(AudioItem item)
    {
        // Example: two REMOTE items with the same uri and title but a different artist are the
        // same track. A null argument never matches.
        return item != null && type == item.type && equal(uri, item.uri) && equal(title, item.title);
    }

    /**
     * Same track test where either item may be null (two nulls are the same).
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // areSame(null, null) is true; areSame(null, x) is false for any non-null x.
        return a == null ? b == null : a.isSameTrack(b);
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // All fields go out as one array of eight strings in a fixed order, with the type as its
        // enum name. createFromParcel reads the same indices back.
        out.writeStringArray(new String[] { uri, title, name, album, artist, year, description, type == null ? null : type.name() });
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String[] s = in.createStringArray();
            // Index 6 holds the description and index 7 the type; a type name that matches no
            // constant makes valueOf throw.
            AudioItem item = new AudioItem(s[0], s[1], s[6], s[7] == null ? null : Type.valueOf(s[7]));
            item.name = s[2];
            item.album = s[3];
            item.artist = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
