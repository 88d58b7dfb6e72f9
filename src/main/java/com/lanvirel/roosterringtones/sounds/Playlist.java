package com.lanvirel.roosterringtones.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of a sound screen with the cursor and the play modes. Two playlists with the same id
 * are the same list (isSameAs), while equals stays Object's identity.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    private static Random random = new Random();

    public String id;
    public String name;
    public String className;
    public String folder;
    public String source;
    public String locale;
    public String category;
    public String options;
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that a file read by PlaylistFile.read holds.
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            className = json.optString("className", null);
            folder = json.optString("folder", null);
            source = json.optString("source", null);
            locale = json.optString("locale", null);
            category = json.optString("category", null);
            options = json.optString("options", null);
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            JSONArray items = json.getJSONArray("tracks");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem track = new AudioItem(item.optString("title", null), item.optString("uri", null),
                        item.optString("description", null), AudioItem.Source.fromType(item.optString("source", null)));
                track.artist = item.optString("artist", null);
                track.album = item.optString("album", null);
                track.year = item.optString("year", null);
                tracks.add(track);
            }
            setCurrentIndex(json.optInt("currentIndex", 0));
            if (!isValidIndex(currentIndex)) {
                currentIndex = tracks.isEmpty() ? -1 : 0;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * Starts a new random sequence for the shuffles that follow.
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * True when the calling screen's file, its simple class name plus "_playlist.json", is among
     * the app's files.
     */
    public static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < tracks.size());
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public String getUri(int index) {
        AudioItem track = getTrack(index);
        return (track != null) ? track.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Builds a new random play order over all tracks.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * The order tracks play in: the shuffle order in shuffle mode, else the list order.
     */
    private ArrayList<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if ((shuffleOrder == null) || (shuffleOrder.size() != tracks.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last.
     */
    public boolean goPrevious() {
        ArrayList<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        currentIndex = order.get((position <= 0) ? order.size() - 1 : position - 1);
        return true;
    }

    /**
     * Moves to the next track in play order. A manual step and ALL_TRACKS wrap from the last to
     * the first; at a track's end ONE_TRACK stays on it and OFF stops after the last, returning
     * false with the index unchanged.
     */
    public boolean advance(AdvanceReason reason) {
        ArrayList<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.OFF)) {
            return false;
        }
        currentIndex = order.get(0);
        return true;
    }

    /**
     * Builds playlists from the four resource arrays of a screen: file, title, description and
     * source type of each track.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            DEFAULT, PENDING, RUNNING, FINISHED, CANCELLED
        }

        public String id;
        public String name;
        public String className;
        public String folder;
        public String source;
        public String locale;
        public String category;
        public String options;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpanderState initialState = ExpanderState.PENDING;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private ArrayList<AudioItem> tracks = new ArrayList<>();
        private Playlist playlist;

        public PlaylistExpander(Context context) {
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Reads the arrays into tracks, stopping early once cancelled. A missing title, description
         * or type leaves that field empty or takes the default source.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = initialState;
            readTracks(files, titles, descriptions, types);
        }

        private void readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = new ArrayList<>();
            for (int i = 0; (files != null) && (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(element(titles, i), files[i], element(descriptions, i),
                        AudioItem.Source.fromType(element(types, i))));
            }
        }

        private static String element(String[] values, int i) {
            return ((values != null) && (i < values.length)) ? values[i] : "";
        }

        public Playlist build() {
            Playlist res = new Playlist();
            res.id = id;
            res.name = name;
            res.className = className;
            res.folder = folder;
            res.source = source;
            res.locale = locale;
            res.category = category;
            res.options = options;
            res.updateMode = updateMode;
            res.shuffleMode = shuffleMode;
            res.repeatMode = repeatMode;
            res.tracks = new ArrayList<>(tracks);
            res.currentIndex = res.tracks.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                res.shuffle();
            }
            return res;
        }

        /**
         * Builds the playlist from the arrays; getPlaylist() gives it, or null when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            readTracks(files, titles, descriptions, types);
            if (!isCancelled()) {
                playlist = build();
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        public Playlist getPlaylist() {
            return isCancelled() ? null : playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile FileState state = FileState.PENDING;
        /**
         * Modification time of the file read, in milliseconds since the epoch.
         */
        public long lastModified;
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("className", playlist.className);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source);
                json.put("locale", playlist.locale);
                json.put("category", playlist.category);
                json.put("options", playlist.options);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("title", track.title);
                    item.put("uri", track.uri);
                    item.put("description", track.description);
                    item.put("artist", track.artist);
                    item.put("album", track.album);
                    item.put("year", track.year);
                    item.put("source", track.source.name());
                    items.put(item);
                }
                json.put("tracks", items);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app's private file of that name. A missing file throws FileNotFoundException,
         * one that is not a playlist IOException.
         */
        public void read(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                    bytes.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    state = FileState.FINISHED;
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
