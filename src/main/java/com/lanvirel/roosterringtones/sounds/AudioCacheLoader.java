package com.lanvirel.roosterringtones.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app file named by extra FILENAME, as AudioCacheSaver wrote it,
 * and broadcasts it to this app as LOADED with extra AUDIO_CACHE. A missing file loads as an empty
 * map; an unreadable one gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FILENAME");
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                map = null;
            }
        }
        Intent broadcast = new Intent(map != null
                ? "com.lanvirel.roosterringtones.sounds.AudioCacheLoader.broadcast.LOADED"
                : "com.lanvirel.roosterringtones.sounds.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.FILENAME", filename);
        if (map != null) {
            broadcast.putExtra("com.lanvirel.roosterringtones.sounds.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }
}
