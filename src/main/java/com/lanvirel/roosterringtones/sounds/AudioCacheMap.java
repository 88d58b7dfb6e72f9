/*
 * Keeps per-uri download and playback state for the audio cache in one HashMap guarded by the
 * map's own lock. Setters go through obtain(), which adds a default CacheItem on first use, while
 * getters only read and fall back to defaults for unknown uris. write() and read() give the binary
 * form that AudioCacheSaver and AudioCacheLoader keep in an app file, and the Parcelable methods
 * carry the same fields through intents. Listener callbacks are made after the lock is released.
 */
package com.lanvirel.roosterringtones.sounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per uri. The setters create a missing item, and each status
 * change is passed to the ItemListener. The methods are synchronized because the screen's refresh
 * task reads and changes the map off the main thread.
 */
public class AudioCacheMap implements PlaybackCallback, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private ItemListener listener;

    /**
     * Not locked itself: callers hold the map's lock, or, as in read() and createFromParcel, work
     * on a map no other thread can see yet.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A stored item is returned itself, so changes to it show in the map. An unknown uri gets
        // a new item that the map does not keep.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanvirel.roosterringtones.sounds/cache/audio").getPath();
    }

    @Override
    public synchronized void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uriString, int progress) {
        obtain(uriString).progress = progress;
    }

    @Override
    public void setStatus(String uriString, int progress, CacheItem.Status status) {
        // Progress and status are set under two separate holds of the lock, so another thread may
        // see the new progress with the old status in between.
        synchronized (this) {
            obtain(uriString).progress = progress;
        }
        setStatus(uriString, status);
    }

    @Override
    public void setStatus(String uriString, CacheItem.Status status) {
        ItemListener current;
        synchronized (this) {
            obtain(uriString).status = status;
            // The listener is read under the lock but called after the lock is released, so its
            // callback does not run while other threads wait on the map.
            current = listener;
        }
        if (current != null) {
            current.onStatusChanged(uriString, status);
        }
    }

    @Override
    public synchronized void setPath(String fromUri, String toPath) {
        obtain(fromUri).path = toPath;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).completed = downloaded;
    }

    @Override
    public synchronized boolean contains(String uriString) {
        return items.containsKey(uriString);
    }

    @Override
    public synchronized boolean isCached(String uriString) {
        CacheItem item = items.get(uriString);
        return item != null && item.completed;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uriString) {
        CacheItem item = items.get(uriString);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getPath(String uriString) {
        CacheItem item = items.get(uriString);
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * The last path segment of the uri with unsafe characters replaced, after the hex hash of the
     * whole uri so that two uris ending alike get different files.
     */
    @Override
    public String getFileName(String uriString) {
        String name = uriString.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uriString.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
    }

    @Override
    public String generatePath(String uriString) {
        return getCacheFolder() + "/" + getFileName(uriString);
    }

    @Override
    public void remove(String uriString, boolean deleteFile) {
        CacheItem item;
        synchronized (this) {
            // Only the removal holds the lock; the file is deleted afterwards.
            item = items.remove(uriString);
        }
        if (deleteFile && item != null && item.path != null && item.path.length() > 0) {
            new File(item.path).delete();
        }
    }

    /**
     * Writes the items for AudioCacheSaver; read() reads them back.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // Each item is written as key, status name, completed flag, path (null written as ""),
        // then progress, and read() must use the same order. writeUTF throws an IOException for a
        // string longer than 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.completed);
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            CacheItem item = map.obtain(in.readUTF());
            // valueOf throws IllegalArgumentException for a status name this enum lacks, and
            // AudioCacheLoader reports that as ERROR.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.completed = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.completed ? 1 : 0);
            // Unlike write(), the path is written as it is here, so a null path stays null after
            // unparceling.
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // Fields are read in the order writeToParcel wrote them, so a change to one side must
            // be made to the other.
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; ++i) {
                CacheItem item = map.obtain(source.readString());
                item.status = CacheItem.Status.valueOf(source.readString());
                item.completed = source.readInt() != 0;
                item.path = source.readString();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
