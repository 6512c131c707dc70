package com.mivorio.dev335074.app408184;

/**
 * Listener figures of a Shoutcast stream, from its stats page. empty() is the one instance that
 * stands for "no stats", and is compared by identity.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    /** 1 while the stream's source is up. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The song playing, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
