package com.mivorio.dev335074.app408184;

/** The tags read from an audio file. */
public class MediaInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
