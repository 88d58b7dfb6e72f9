/*
 * Drives the sound screen Audio270510 and the AudioService taken from services.audio under
 * Robolectric: rows and buttons are clicked on the real views, services.runStarted() follows each
 * click, and the shadow main looper's clock is moved forward to let clips finish. Each test checks
 * that the service, the Playlist it hands out and the views agree on state, current index, shown
 * title and which of play or pause is visible. Repeat modes, a fixed shuffle order and two kinds
 * of playback error are traced over several track ends.
 */
package com.lanvirel.roosterringtones.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Playback from the sound screen through its bound AudioService, with the shadow MediaPlayer
 * giving every clip a length of DURATION ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * Every clip lasts 3000 ms, so moving the clock by a multiple of it ends that many tracks.
     */
    private static final int DURATION = 3000;

    private Application app;
    private RunningServices services;
    private AudioService service;
    private Audio270510 activity;
    private Playlist playlist;
    private String[] titles;

    @Before
    public void setUp() {
        // Set before the activity is built; the provider ignores its source argument and gives
        // every clip DURATION ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Audio270510.class).setup().get();
        services = new RunningServices();
        service = services.audio;
        // Runs pending main-looper work before the playlist is read from the service.
        idle();
        playlist = service.getPlaylist();
        // Expected titles, compared by index with the title the screen shows for the track
        // playing.
        titles = activity.getResources().getStringArray(R.array.Audio270510_track_titles);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the row view at that position, which has to be laid out as a child of the
     * RecyclerView.
     */
    private void tapRow(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.getChildAt(position).performClick();
        services.runStarted();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        services.runStarted();
    }

    /**
     * Moves the main looper's clock by DURATION × tracks ms; trackEnds(2) moves 6000 ms, enough
     * for two 3000 ms clips to finish one after the other.
     */
    private void trackEnds(int tracks) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) DURATION * tracks));
    }

    private String shownTitle() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Checks four views of the same fact: the service's state, the playlist's index, the item the
     * service holds and the playlist's own copy of the player state.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(playlist.getTrack(index), service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void tappingARowPlaysThatSoundAndTheScreenShowsIt() {
        tapRow(1);

        assertPlaying(1);
        assertEquals(titles[1], shownTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(DURATION, service.getDuration());
    }

    @Test
    public void pauseAndPlayResumeTheSameTrack() {
        tapRow(0);
        // One second of playback passes before the pause, so the paused position is past the
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        int position = service.getPosition();

        click(R.id.play);
        assertPlaying(0);
        // Resuming must not go back, so the position is at least where the pause left it.
        assertTrue(service.getPosition() >= position);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theRepeatButtonCyclesTheStoredModeAndATrackEndFollowsIt() {
        // The chosen repeat mode is read back from this preferences file under REPEAT_MODE, stored
        // by enum name.
        SharedPreferences preferences = app.getSharedPreferences(
                "com.lanvirel.roosterringtones.sounds.AudioActivity", 0);
        // Trace from track 2: ONE_TRACK replays 2; ALL_TRACKS wraps from 2 to 0; OFF then moves 0
        // to 1, and two more ends move 1 to 2 and stop there, with play visible and the no_track
        // text shown.
        tapRow(2);

        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertMenuChecks(R.id.repeat_mode_single);
        trackEnds(1);
        assertPlaying(2);

        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertMenuChecks(R.id.repeat_mode_all);
        trackEnds(1);
        assertPlaying(0);
        assertEquals(titles[0], shownTitle());

        click(R.id.indicator_repeat);
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        assertMenuChecks(R.id.repeat_mode_off);
        trackEnds(1);
        assertPlaying(1);
        trackEnds(2);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(activity.getString(R.string.no_track), shownTitle());
    }

    /**
     * onPrepareOptionsMenu runs before the check so the items' checked state follows the mode just
     * stored.
     */
    private void assertMenuChecks(int itemId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(itemId).isChecked());
    }

    @Test
    public void prevAndNextFollowTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Shuffle is turned on first and the order then set to 0, 2, 1, which fixes the sequence:
        // next goes 0 to 2 to 1 and wraps to 0, and prev from 0 wraps back to 1.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        tapRow(0);

        click(R.id.next);
        assertPlaying(2);
        assertEquals(titles[2], shownTitle());
        click(R.id.next);
        assertPlaying(1);
        click(R.id.next);
        assertPlaying(0);
        click(R.id.prev);
        assertPlaying(1);
    }

    @Test
    public void aTrackThatCannotBeOpenedOrPlayedBecomesAnErrorAndStops() {
        // A uri the player cannot open makes the first failure happen when playback starts.
        playlist.getTrack(1).uri = "missing.wav";
        tapRow(1);
        assertStoppedWithError();

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The second failure comes during playback: an error scheduled 500 ms in, which
        // trackEnds(1) passes.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        // Earlier broadcasts are cleared so the check below finds the ERROR from this failure and
        // not the first one.
        shadowOf(app).clearBroadcastIntents();
        tapRow(0);
        trackEnds(1);
        assertStoppedWithError();
    }

    /**
     * Takes the last ERROR broadcast, which must carry CATEGORY_DEFAULT, and expects its message
     * shown in place of the track title with the play button visible again.
     */
    private void assertStoppedWithError() {
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        Intent error = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.lanvirel.roosterringtones.sounds.broadcast.ERROR".equals(intent.getAction())) {
                error = intent;
            }
        }
        assertNotNull(error);
        assertTrue(error.hasCategory(Intent.CATEGORY_DEFAULT));
        String message = error.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.ERROR_MESSAGE");
        assertEquals(message, shownTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }
}
