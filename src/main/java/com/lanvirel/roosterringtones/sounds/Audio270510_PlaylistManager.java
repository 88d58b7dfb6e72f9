/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports each step through broadcasts and through a status name kept in private shared
 * preferences. Loading reads a file and keeps it only if its modification time is within a maximum
 * age, expanding rebuilds the current playlist from four string-array resources, and saving writes
 * it to app-private storage. The static currentPlaylist carries results between requests, so
 * EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it sets volatile flags that
 * the worker checks after loading and after expanding.
 */
package com.lanvirel.roosterringtones.sounds;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270510_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled. It is volatile because the main thread writes it and the worker
     * thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError sends its name, and
     * onDestroy reads it to avoid cancelling a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel the
     * running expansion or file operation from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Static, so it outlives a single service instance and is shared with other code in the
     * process. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    public Audio270510_PlaylistManager() {
        super("Audio270510_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the read succeeds, is not cancelled and is fresh. A maxAgeMillisecs of
     * zero or less turns the age check off. With the default 86,400,000 ms, a file modified 25
     * hours ago gives an age of 90,000,000, so the status becomes STALE and null is returned. A
     * modification time in the future gives a negative age and also counts as stale. On a
     * cancelled or FAILED read the status is left unchanged, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        try {
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);
            if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                long age = now - playlistFile.lastModified;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value, so it reflects the last setStatus of any instance, even one
        // that has already stopped. The stored string is always an enum name written by setStatus,
        // so valueOf can parse it back.
        SharedPreferences sp = context.getSharedPreferences("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * file object is marked RUNNING so that a CANCEL can mark it CANCELLED. An IOException marks
     * it FAILED and is rethrown to the outer catch. The finally block flushes and then closes the
     * stream even when writing fails, and the nested finally makes sure close runs if flush
     * throws. SAVED and its broadcast follow only when write, flush and close all succeed.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
            DataOutputStream dos = null;
            try {
                try {
                    // MODE_PRIVATE replaces any existing file of that name in the app's files
                    // directory.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(dos);
                    playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
                } catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw e;
                } finally {
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated before the preferences. commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save the status in the shared preferences for persistence.
        SharedPreferences sp = getSharedPreferences("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the name of the current status, so callers must call setStatus first for the broadcast
     * to say which failure happened. The filename and playlist id extras are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it stays true until some
     * instance sets a different status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish while the service is destroyed. Only a file
        // operation that is still PENDING or RUNNING is marked cancelled, whereas an expansion is
        // aborted in every status.
        if (status != PlaylistStatus.SAVING) {
            // Cancel any unfinished file operation.
            if (playlistFile != null
                    && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                    || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // Abort an expansion that is still pending or running.
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, in the order the
     * intents arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancellation sources turns the result into
                    // CANCELLED_LOADING, even when a playlist was read. Only a load that was not
                    // cancelled publishes currentPlaylist.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point the status is whatever loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled or
                            // failed read.
                            broadcast.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if ("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // The id is captured before playlist is reassigned, so error broadcasts can
                    // still name the playlist when expansion returns null.
                    String playlistId = playlist.id;
                    int fileSpecsResId = intent.getIntExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing filename (null) passes this
                    // check, and savePlaylist then reports ERROR_SAVING after the expansion has
                    // already been published.
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String[] filenames = resources.getStringArray(fileSpecsResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // These properties of the current playlist are passed to the expander
                            // before the expansion starts.
                            expander.source = playlist.source;
                            expander.locale = playlist.locale;
                            expander.category = playlist.category;
                            expander.options = playlist.options;

                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // Cancellation is checked before the result, so a cancel that arrives during
                    // expansion wins even when expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The broadcast goes out before any save, so receivers can see
                        // PLAYLIST_EXPANDED while the status is still about to move through
                        // SAVING.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast);
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded yet, savePlaylist gets null and
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier intent is still being handled. Unlike onDestroy, it marks the file operation
        // cancelled even during a save.
        if (intent != null && "com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            // Abort a running expansion before stopping the service.
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy. The intent handled at that moment keeps
            // running and only sees the cancellation through the flags set above.
            stopSelf();
        }

        // CANCEL is still passed on and queued, and it does nothing when it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
