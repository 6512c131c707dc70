package com.mivorio.dev335074.app408184;

/** How podcast episodes are played. */
public enum PlayerType {
    STREAM
}
