/*
 * Tests the track info dialog opened from a row's context menu, and also provides helpers that
 * other tests reuse to start the screen and pick menu entries. For an asset, the metadata comes
 * from Robolectric's retriever shadow. For a live stream, a loopback HttpServer serves the status
 * page and counts its requests. The info fetch runs on a real thread, so the dialog is awaited by
 * idling the main looper and polling. Status-line parsing is also checked on its own.
 */
package com.lanvirel.roosterringtones.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from a row's context menu; a loopback server stands in for a stream's host. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Created only by addLiveStream and stopped in tearDown, so its port is freed after each test
     * that used it.
     */
    private HttpServer server;
    /**
     * Counts requests to the status page, so tests can tell whether a failed query was sent again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    static Audio270510 startScreen() {
        return Robolectric.buildActivity(Audio270510.class).setup().get();
    }

    /** Long-presses the row and picks the context menu entry with the given text. */
    static void pickFromContextMenu(Audio270510 activity, int row, int textId) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Fails unless the long press was handled, which is what opens the context menu dialog.
        assertTrue(list.getChildAt(row).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String text = activity.getString(textId);
        for (int i = 0; i < items.getCount(); i++) {
            // Titles are matched by text, so the entry's position in the menu does not matter; a
            // missing title fails below.
            if (text.contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("No \"" + text + "\" in the context menu");
    }

    /** Idles the main looper until the track info dialog shows; the fetch runs on a real thread. */
    private static Dialog awaitInfoDialog() throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, giving the fetch thread roughly five seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The info dialog is recognised by its title_text view, so the progress dialog
                // shown during the fetch is skipped.
                if (dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                    return dialog;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The track info dialog did not show");
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field reads as null, letting tests assert that a field was left out.
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheFileTagsAndDescription() throws Exception {
        // Every file descriptor maps to the key "asset", so the metadata registered below applies
        // to whichever asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn Call");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Farm Band");
        Audio270510 activity = startScreen();

        pickFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        // While the fetch runs, the latest dialog is the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = awaitInfoDialog();

        assertEquals("Dawn Call", text(info, R.id.title_text));
        assertEquals("Farm Band", text(info, R.id.artist_text));
        // No album was registered, so the album field stays hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals(activity.getResources().getStringArray(R.array.Audio270510_track_descriptions)[0],
                text(info, R.id.description_text));
    }

    @Test
    public void statusLineParsesIntoItsFields() {
        // The first six fields are integers and everything after the sixth comma is the song
        // title, so commas inside the title survive.
        ShoutcastInfo info = ShoutcastInfo.parse("12,1,40,500,9,128,Rooster, Hen & Chicks - Live, Again");
        assertArrayEquals(new int[]{12, 1, 40, 500, 9, 128}, new int[]{info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("Rooster, Hen & Chicks - Live, Again", info.getSongTitle());
        // An empty seventh field gives an empty title rather than a failed parse.
        assertEquals("", ShoutcastInfo.parse("0,0,0,32,0,64,").getSongTitle());
        // Fewer than seven fields gives null.
        assertNull(ShoutcastInfo.parse("12,1,40,500,9"));
        // A non-numeric leading field also gives null.
        assertNull(ShoutcastInfo.parse("twelve,1,40,500,9,128,Song"));
    }

    /** Adds a live stream at the loopback server to the screen's playlist and returns its row. */
    private int addLiveStream(Audio270510 activity, final int status, final String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the stream URI is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The status page path the screen queries; each hit is counted before the reply is sent.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The stream's path is "/;stream" on the server's host and port, and the status page lives
        // at "/7.html" on the same server.
        playlist.tracks.add(new AudioItem("Farm Radio", "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream",
                "Around the clock.", AudioItem.Source.LIVE));
        return playlist.size() - 1;
    }

    /** Picks a context menu entry by its group (the action) and id (the row). */
    static void select(Audio270510 activity, int group, int row) {
        // The item id carries the row and the group id carries the action, matching what
        // onContextItemSelected reads.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private static Dialog showInfo(Audio270510 activity, int row) throws InterruptedException {
        // Earlier dialogs are dismissed so awaitInfoDialog cannot return the previous info dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // Group 6 is the track info action.
        select(activity, 6, row);
        return awaitInfoDialog();
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        Audio270510 activity = startScreen();
        int row = addLiveStream(activity, 200,
                "<html><body>12,1,40,500,9,128,Rooster, Hen & Chicks</body></html>");

        Dialog info = showInfo(activity, row);

        // With a status reply, the title is the stream name, a blank line, then the song title
        // from the status line.
        assertEquals("Farm Radio\n\nRooster, Hen & Chicks", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 500\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Around the clock.", text(info, R.id.description_text));
    }

    @Test
    public void failedStatusQueryShowsThePlainTitleAndIsNotRepeated() throws Exception {
        Audio270510 activity = startScreen();
        int row = addLiveStream(activity, 404, "not here");

        for (int i = 0; i < 2; i++) {
            Dialog info = showInfo(activity, row);
            assertEquals("Farm Radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            // After both views the count is still 1, so the failed query's outcome is kept and the
            // status page is not fetched again.
            assertEquals(1, statusRequests.get());
        }
    }
}
