/*
 * The tags read from an audio file.
 */
package com.mivorio.dev137436.app374479;

public class TrackInfo
{
    public String artist = "";
    public String album = "";
    public String year = "";
}
