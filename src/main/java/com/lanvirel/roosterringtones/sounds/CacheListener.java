package com.lanvirel.roosterringtones.sounds;

/**
 * The screen's name for an ItemListener of the audio cache.
 */
public interface CacheListener extends ItemListener {
}
