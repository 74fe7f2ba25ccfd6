/*
 * One playable entry of a playlist: its texts, where it comes from (a live stream, an asset under
 * the playlist's folder, or a remote file) and what may be done with it.
 */
package com.mivorio.dev137436.app374479;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioItem implements Parcelable
{
    /** Where an item's url points; the track-type vocabulary of the *_track_types arrays. */
    public enum SourceType
    {
        LIVE_STREAM("stream"),
        ASSET("asset"),
        REMOTE("remote"),
        /** A podcast feed whose items become the playlist's entries. */
        FEED("feed");

        final String token;

        SourceType(String token)
        {
            this.token = token;
        }

        public boolean isLive()
        {
            return this == LIVE_STREAM;
        }

        static SourceType fromToken(String token)
        {
            for (SourceType type : values())
            {
                if (type.token.equalsIgnoreCase(token))
                    return type;
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.REMOTE);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url;
    public String description;
    public String imageUrl = "";
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public SourceType source;

    public AudioItem(String title, String url, String description, SourceType source)
    {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return source == SourceType.ASSET;
    }

    /** Whether the url names a file on this device, which plays without the cache. */
    public boolean isLocalFile()
    {
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    public boolean isShareable()
    {
        return source != SourceType.ASSET;
    }

    public boolean isDownloadable()
    {
        return source == SourceType.REMOTE;
    }

    public boolean isSameAs(AudioItem other)
    {
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeStringArray(new String[]{title, artist, album, year, url, description, imageUrl, source.name()});
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String[] fields = in.createStringArray();
            AudioItem item = new AudioItem(fields[0], fields[4], fields[5], SourceType.valueOf(fields[7]));
            item.artist = fields[1];
            item.album = fields[2];
            item.year = fields[3];
            item.imageUrl = fields[6];
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
