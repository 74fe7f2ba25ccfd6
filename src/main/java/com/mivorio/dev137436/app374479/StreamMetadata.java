/*
 * A live stream's status as its server's SHOUTcast-style /7.html reports it, one line of seven
 * comma-separated values: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate, song title.
 */
package com.mivorio.dev137436.app374479;

public class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int onlineFlag;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /** Reads the /7.html body; null when it holds no such line. */
    static StreamMetadata parse(String html)
    {
        String line = html.replaceAll("<[^>]*>", "").trim();
        String[] values = line.split(",", 7);
        if (values.length < 7)
            return null;
        try
        {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.onlineFlag = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            metadata.songTitle = values[6].trim();
            return metadata;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
