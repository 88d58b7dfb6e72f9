/*
 * Drives one MediaPlayer at a time through the states Stopped, Preparing, Playing and Paused for
 * the tracks of a Playlist it is given. Commands arrive through onStartCommand. play() replaces
 * the player, sets its source and prepares it asynchronously; onPrepared then starts playback,
 * onCompletion moves on through the playlist, and onError ends in fail(). Every state change goes
 * through setState(), which copies the state into the playlist and broadcasts it. Track changes
 * and now-playing text have broadcasts of their own.
 */
package com.lanvirel.roosterringtones.sounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The audio screen binds to it to read its state
 * and starts it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Every change is broadcast
 * with category DEFAULT, and the playlist's playerState always equals the service state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync() until onPrepared(), and duration and position are not
     * available during it.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Index played by the START action when autoPlay is set.
     */
    public int startIndex;
    private boolean autoPlay;
    /**
     * Taken from each started intent's PLAYER_TYPE extra and kept when the extra is absent; it is
     * echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private Playlist playlist;
    /**
     * Null while stopped. Each play() releases the old player and makes a new one, and the
     * callbacks check mp == player so that events from a replaced player are dropped.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;

    public String getPlayAction() {
        return "com.lanvirel.roosterringtones.sounds.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.lanvirel.roosterringtones.sounds.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.lanvirel.roosterringtones.sounds.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.lanvirel.roosterringtones.sounds.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.lanvirel.roosterringtones.sounds.audio.action.NEXT";
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A track already loaded keeps playing. The new list only decides what comes after it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes over the current state, so its playerState is right even before
            // the next change.
            playlist.playerState = state;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /**
     * True while the loaded track is read from its uri rather than from the assets.
     */
    public boolean isStreaming() {
        return hasTrack() && (currentItem != null) && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Milliseconds, or -1 while nothing prepared is loaded.
     */
    public int getDuration() {
        // Preparing is excluded because MediaPlayer has no duration or position before it is
        // prepared.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = new Intent("com.lanvirel.roosterringtones.sounds.broadcast.POSITION_CHANGED");
            intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.SEEK_POSITION", position);
            sendAudioBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            // Read before the action is handled, so any state broadcast this command causes
            // carries the new type.
            playerType = intent.getIntExtra("com.lanvirel.roosterringtones.sounds.extra.PLAYER_TYPE", playerType);
            if (action.equals("com.lanvirel.roosterringtones.sounds.audio.action.START")) {
                // START plays only with autoPlay set and a playlist present; otherwise it does
                // nothing.
                if (autoPlay && (playlist != null)) {
                    play(startIndex);
                }
            } else if (action.equals(getPlayAction())) {
                if (playlist != null) {
                    int index = intent.getIntExtra("com.lanvirel.roosterringtones.sounds.extra.TRACK_INDEX", -1);
                    // A missing TRACK_INDEX extra gives -1, so PLAY without an index acts on the
                    // current track.
                    if (!playlist.isValidIndex(index)) {
                        index = playlist.getCurrentIndex();
                    }
                    // The player resumes from its position only when paused on a track whose uri
                    // matches the target's. Anything else reloads from the start, including
                    // Preparing or Playing. For example, PLAY for index 2 while paused on index 0
                    // with a different uri loads index 2 afresh.
                    if (isPaused() && AudioItem.isSameTrack(currentItem, playlist.getTrack(index))) {
                        playlist.setCurrentIndex(index);
                        player.start();
                        setState(PlayerState.Playing);
                    } else {
                        play(index);
                    }
                }
            } else if (action.equals(getPauseAction())) {
                // Only a playing track pauses; PAUSE while Preparing is ignored, and playback
                // still starts once prepared.
                if (isPlaying()) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPreviousAction())) {
                // When goPrevious() or advance() returns false, the service does nothing and the
                // current track keeps its state.
                if ((playlist != null) && playlist.goPrevious()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (action.equals(getNextAction())) {
                if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // After the process is killed, the service is not recreated unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop() frees the player and broadcasts the cleared track and the Stopped state before
        // the service ends.
        if (hasTrack()) {
            stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The repeat mode decides in Playlist.advance: the same track again, the next one, or a stop
     * after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // A false result from advance() ends playback with stop() instead of loading another
            // track.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Loads the track at index and prepares it. onPrepared starts it.
     */
    private void play(int index) {
        // The old player is freed first, so at most one exists at a time, even when the index
        // turns out to be invalid.
        releasePlayer();
        AudioItem item = playlist.getTrack(index);
        if (item == null) {
            stop();
            return;
        }
        // The playlist index moves before loading, so it stays on this track even if the load then
        // fails.
        playlist.setCurrentIndex(index);
        setCurrentItem(item);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder when it has one: folder "audio"
                // and uri "a.mp3" open "audio/a.mp3", while an empty folder opens the uri as it
                // is.
                String path = ((playlist.folder == null) || (playlist.folder.length() == 0)) ?
                        item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // MediaPlayer keeps its own reference once setDataSource returns, so the
                    // descriptor can be closed here. It is closed even when that call throws.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync() starts, so it comes before the Playing
            // sent from onPrepared.
            setState(PlayerState.Preparing);
            sendNowPlayingText(item.title);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | NullPointerException e) {
            fail("Unable to play " + item.uri + ": " + e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the item sends TRACK_CHANGED before the Stopped state and the empty now-playing
        // text.
        setCurrentItem(null);
        setState(PlayerState.Stopped);
        sendNowPlayingText("");
    }

    /**
     * Stopped comes before ERROR, so the screen shows the message rather than clearing the title.
     */
    private void fail(String message) {
        stop();
        Intent intent = new Intent("com.lanvirel.roosterringtones.sounds.broadcast.ERROR");
        intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.ERROR_MESSAGE", message);
        sendAudioBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setCurrentItem(AudioItem item) {
        // Compares references, so playing the same AudioItem object again sends no TRACK_CHANGED.
        if (item != currentItem) {
            currentItem = item;
            sendAudioBroadcast(new Intent("com.lanvirel.roosterringtones.sounds.broadcast.TRACK_CHANGED"));
        }
    }

    private void setState(PlayerState newState) {
        // The broadcast is sent even when the state has not changed.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.lanvirel.roosterringtones.sounds.broadcast.STATE_CHANGED");
        intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.STATE", newState.name());
        intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.PLAYER_TYPE", playerType);
        sendAudioBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent("com.lanvirel.roosterringtones.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.lanvirel.roosterringtones.sounds.extra.NOW_PLAYING_TEXT", text);
        sendAudioBroadcast(intent);
    }

    private void sendAudioBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
