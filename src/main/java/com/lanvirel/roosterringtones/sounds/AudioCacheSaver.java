/*
 * Persists an AudioCacheMap on the IntentService worker thread, one intent at a time. The map is
 * written to filename.tmp and renamed over the target only after the stream is closed. This way
 * the target holds either its earlier contents or a complete new map. The result broadcast goes
 * only to this app's package and carries FILENAME, which may be null.
 */
package com.lanvirel.roosterringtones.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given as extra AUDIO_CACHE to the app file named by extra FILENAME,
 * through a temporary file renamed once complete, then broadcasts SAVED or ERROR to this app.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.lanvirel.roosterringtones.sounds.extra.AUDIO_CACHE");
        String action = "com.lanvirel.roosterringtones.sounds.AudioCacheSaver.broadcast.ERROR";
        // A missing or empty filename, or no map, skips writing and leaves ERROR as the action.
        if (filename != null && filename.length() > 0 && map != null) {
            final String tempName = filename + ".tmp";
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE)));
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                // SAVED is sent only when the rename succeeds; otherwise the action stays ERROR.
                if (getFileStreamPath(tempName).renameTo(getFileStreamPath(filename))) {
                    action = "com.lanvirel.roosterringtones.sounds.AudioCacheSaver.broadcast.SAVED";
                }
            } catch (IOException | IllegalArgumentException e) {
                // Only the temporary file is removed; the target file is left as it was.
                deleteFile(tempName);
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
