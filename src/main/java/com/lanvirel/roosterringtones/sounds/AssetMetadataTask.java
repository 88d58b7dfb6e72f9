/*
 * Fetches an asset's tags on TrackLoadTask's background thread with a MediaMetadataRetriever. It
 * then hands the resulting array to the listener in onPostExecute, or null when reading failed.
 */
package com.lanvirel.roosterringtones.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title, album, artist and year tags. Executed with the asset's descriptor, which
 * it closes.
 */
public class AssetMetadataTask extends TrackLoadTask<AssetFileDescriptor, String[]> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover only a region of a larger file, so the offset and
            // length bound what the retriever reads.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after success and after failure alike, so the retriever and the descriptor are
            // freed either way.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
