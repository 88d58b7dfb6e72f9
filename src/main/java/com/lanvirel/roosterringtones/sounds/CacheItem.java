package com.lanvirel.roosterringtones.sounds;

/**
 * One entry of the audio cache: where its file goes, whether it is fully downloaded, and its status.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    public boolean completed;
    public String path = "";
    public int progress;

    /**
     * A fresh item for a uri the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
