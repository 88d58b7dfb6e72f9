package com.lanvirel.roosterringtones.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored STREAM_TYPE, STREAM when none is stored.
     */
    static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
