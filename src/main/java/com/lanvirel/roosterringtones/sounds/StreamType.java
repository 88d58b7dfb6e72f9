package com.lanvirel.roosterringtones.sounds;

/**
 * How remote sounds are played; stored by name in the preferences.
 */
public enum StreamType {
    STREAM
}
