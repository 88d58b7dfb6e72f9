package com.lanvirel.roosterringtones.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch what the track info dialog shows. The screen keeps the
 * running one in loadTask and cancels it with cancel(true); a cancelled task calls no listener.
 */
public abstract class TrackLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface TrackInfoListener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year from a retriever whose data source is set; the caller
     * releases it. A missing tag is an empty string.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String tag = retriever.extractMetadata(keys[i]);
            tags[i] = (tag != null) ? tag.trim() : "";
        }
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread, and not at all once the task is cancelled.
     */
    static void deliver(TrackInfoListener listener, String[] tags) {
        if (listener != null) {
            if (tags == null) {
                tags = new String[]{"", "", "", ""};
            }
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
