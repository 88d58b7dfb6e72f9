package com.lanvirel.roosterringtones.sounds;

/**
 * Told of each status change of an audio cache item.
 */
public interface ItemListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
