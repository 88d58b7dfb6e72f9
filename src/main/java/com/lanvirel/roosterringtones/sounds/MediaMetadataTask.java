package com.lanvirel.roosterringtones.sounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a track that is not an asset, executed with its
 * uri: a web address or a local file path.
 */
public class MediaMetadataTask extends TrackLoadTask<String, String[]> {
    private final TrackInfoListener listener;

    public MediaMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
