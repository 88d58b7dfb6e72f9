/*
 * Tests Audio270510_PlaylistManager as it loads, saves, expands and cancels the screen's playlist
 * file. A helper writes a playlist through Playlist.PlaylistFile, tests move the file's timestamp,
 * and load() runs onHandleIntent on the test thread and then reads the status the manager stores.
 * Results are checked through that status, the last broadcast's action suffix, the current
 * playlist and the rows the screen shows.
 */
package com.lanvirel.roosterringtones.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.action.";
    private static final String EXTRA = "com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.";
    private static final String FILENAME = "Audio270510_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; files are aged or moved ahead by multiples of
     * it.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a playlist with one track per title, files named saved_0.wav, saved_1.wav and so on,
     * to the screen's playlist file, and returns that file so a test can change its timestamp.
     */
    private File savePlaylist(String... titles) throws Exception {
        String[] files = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "saved_" + i + ".wav";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio270510/playlist_753725_667721_270510", "Saved");
        Playlist playlist = expander.expand(files, titles, titles, null).getPlaylist();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILENAME, 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        return app.getFileStreamPath(FILENAME);
    }

    private static String rowTitles(Audio270510 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.append(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText()).append(';');
        }
        return titles.toString();
    }

    /**
     * Builds a LOAD intent with file name and maximum age and runs it on a new manager on the test
     * thread, so the status is final when it is read.
     */
    private PlaylistStatus load(String filename, long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Audio270510_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        Robolectric.buildService(Audio270510_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        return Audio270510_PlaylistManager.getStatus(app);
    }

    /**
     * Keeps what follows the last dot of the newest broadcast's action, so an action ending in
     * ".PLAYLIST_LOADED" gives "PLAYLIST_LOADED"; it throws when nothing was broadcast.
     */
    private String lastBroadcast() {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return intents.get(intents.size() - 1).getAction().replaceAll(".*\\.", "");
    }

    @Test
    public void screenShowsTheSavedListAndRebuildsAStaleOne() throws Exception {
        // A fresh file is shown as saved; after it is aged two days, a new screen replaces it with
        // the three titles below, rewrites the file within the last day and stores three tracks.
        savePlaylist("Saved One", "Saved Two");
        Audio270510 activity = Robolectric.buildActivity(Audio270510.class).setup().get();
        RunningServices services = new RunningServices();
        services.runStarted();
        assertEquals("Saved One;Saved Two;", rowTitles(activity));

        File file = savePlaylist("Old One");
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        activity = Robolectric.buildActivity(Audio270510.class).setup().get();
        services.runStarted();
        assertEquals("Morning Crow;Barnyard Call;Double Crow;", rowTitles(activity));
        assertTrue(file.lastModified() > System.currentTimeMillis() - DAY);
        assertEquals(3, new Playlist(readFile(), app).size());
    }

    private Playlist.PlaylistFile readFile() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, FILENAME);
        return file;
    }

    @Test
    public void loadHonoursTheMaximumAgeAndFutureTimestamps() throws Exception {
        File file = savePlaylist("A");
        // With a one-day limit a new file is FRESH; aged two days it is STALE; a maximum age of 0
        // accepts the same old file; a timestamp a day in the future is STALE too.
        assertEquals(PlaylistStatus.FRESH, load(FILENAME, DAY));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals("A", Audio270510_PlaylistManager.getCurrentPlaylist().getTrack(0).title);

        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        assertEquals(PlaylistStatus.STALE, load(FILENAME, DAY));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, load(FILENAME, 0));

        file.setLastModified(System.currentTimeMillis() + DAY);
        assertEquals(PlaylistStatus.STALE, load(FILENAME, DAY));
    }

    @Test
    public void missingFileAndMissingFilenameAreReported() {
        assertEquals(PlaylistStatus.NOT_FOUND, load("none.json", DAY));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        // A null file name ends in ERROR_LOADING with an ERROR broadcast, not NOT_FOUND.
        assertEquals(PlaylistStatus.ERROR_LOADING, load(null, DAY));
        assertEquals("ERROR", lastBroadcast());

        // With no current playlist, SAVE ends in ERROR_SAVING and no file gets written.
        Audio270510_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent(ACTION + "SAVE", null, app, Audio270510_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILENAME);
        Robolectric.buildService(Audio270510_PlaylistManager.class, save).create().get().onHandleIntent(save);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio270510_PlaylistManager.getStatus(app));
        assertTrue(!app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        savePlaylist("A");
        Audio270510_PlaylistManager manager = Robolectric.buildService(Audio270510_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand before any work, and the LOAD and EXPAND handled
        // later on the same instance both end as cancelled.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);

        Intent load = new Intent(ACTION + "LOAD");
        load.putExtra(EXTRA + "FILENAME", FILENAME);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio270510_PlaylistManager.getStatus(app));

        Audio270510_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        manager.onHandleIntent(new Intent(ACTION + "EXPAND"));
        // The expand's status is read from the second-to-last broadcast, not the newest one.
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 2);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
    }
}
