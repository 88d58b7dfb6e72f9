/*
 * Drives the audio cache end to end under Robolectric: a loopback HttpServer serves a short audio
 * body and an HTML page, the screen or the test asks AudioCacheService for a download, save or
 * load, and services.runStarted() is called after each request before anything is asserted. Checks
 * read the cache's status, path and file on disk together with the broadcasts recorded by the
 * shadow Application. The tests cover download and delete from the screen's context menu, a repeat
 * request for a cached file, refusal of an HTML answer, and a saved cache that loads back while a
 * late load for another file is ignored.
 */
package com.lanvirel.roosterringtones.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The audio cache: AudioCacheService with its downloader, saver and loader, fed a track from an
 * HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Body served at /crow.wav; a downloaded file must match it byte for byte.
     */
    private static final byte[] CLIP = "RIFF clip bytes".getBytes();
    /**
     * Prefixes for actions and broadcasts; the tests append a suffix such as SAVE_CACHE or
     * DOWNLOADED to build the full action string.
     */
    private static final String ACTION = "com.lanvirel.roosterringtones.sounds.AudioCache.action.";
    private static final String BROADCAST = "com.lanvirel.roosterringtones.sounds.AudioCache.broadcast.";
    private static final String FROM_URI = "com.lanvirel.roosterringtones.sounds.extra.FROM_URI";

    private Application app;
    private HttpServer server;
    private String base;
    private RunningServices services;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free loopback port, which is read back into base once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/crow.wav", "audio/wav", CLIP);
        // An HTML answer under a .wav path; the second test expects the cache to refuse it by its
        // content type, with "text/html" in the error message.
        serve("/page.wav", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The screen's services when it is built first, else services of their own. */
    private void startServices() {
        services = new RunningServices();
        cacheService = services.cache;
        services.runStarted();
    }

    private void serve(String path, String type, byte[] body) {
        // Each context answers every request with status 200, the given Content-Type and the whole
        // body, its length declared before the body is written.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks all recorded broadcasts and keeps overwriting found, so it returns the newest match,
     * or null when no broadcast had that action.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Builds a fake menu item whose item id is the position and passes it to the activity's
     * context-menu handler; the tests assert on the returned value.
     */
    private boolean selectFromContextMenu(Audio270510 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    @Test
    public void theScreenDownloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
        Audio270510 activity = Robolectric.buildActivity(Audio270510.class).setup().get();
        startServices();
        // The screen's connection loaded its cache file; it does not exist yet, so it loads empty.
        assertEquals("Audio270510_cache.dat", cacheService.loadedFilename);

        AudioItem track = services.audio.getPlaylist().getTrack(0);
        track.uri = base + "/crow.wav";
        // The track is pointed at the loopback server and marked as a download before the menu
        // action, so the fetch reads /crow.wav.
        track.source = AudioItem.Source.DOWNLOAD;
        // Group 12 at position 0 is the menu action that the assertions below show ends with the
        // track downloaded into the cache.
        assertTrue(selectFromContextMenu(activity, 12, 0));
        services.runStarted();

        // getPath must give the same path that generatePath derives from the uri, and that file
        // must hold exactly CLIP.
        String path = cacheService.getPath(track.uri);
        assertEquals(cacheService.generatePath(track.uri), path);
        assertArrayEquals(CLIP, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cacheService.getStatus(track.uri));
        assertTrue(cacheService.isCached(track.uri));
        Intent downloaded = lastBroadcast(BROADCAST + "DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(track.uri, downloaded.getStringExtra(FROM_URI));
        assertEquals(path, downloaded.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.TO_PATH"));

        // Group 19 at position 0 is the action that leads to the DELETED broadcast awaited below.
        assertTrue(selectFromContextMenu(activity, 19, 0));
        // Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper between
        // sleeps so queued main-thread work can run; the assertion after the loop fails if DELETED
        // never arrives.
        for (int i = 0; i < 500 && lastBroadcast(BROADCAST + "DELETED") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(lastBroadcast(BROADCAST + "DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cacheService.isCached(track.uri));
        assertEquals(CacheItem.Status.READY, cacheService.getStatus(track.uri));
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndAnHtmlAnswerIsRefused() {
        startServices();
        String uri = base + "/crow.wav";
        // The first download is run through so the uri is already cached when the same request
        // comes again.
        assertTrue(cacheService.download(uri, false, false));
        services.runStarted();
        assertTrue(cacheService.isCached(uri));

        // A repeat request for a cached uri still returns true, but starts no service and only
        // broadcasts ALREADY_IN_CACHE; the true passed as third argument comes back as the
        // AUTOPLAY extra.
        assertTrue(cacheService.download(uri, false, true));
        assertNull(shadowOf(app).getNextStartedService());
        Intent already = lastBroadcast(BROADCAST + "ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(uri, already.getStringExtra(FROM_URI));
        assertTrue(already.getBooleanExtra("com.lanvirel.roosterringtones.sounds.extra.AUTOPLAY", false));
        assertEquals(CacheItem.Status.READY, cacheService.getStatus(uri));

        String page = base + "/page.wav";
        // download accepts the request; the refusal shows only after the started work has run, as
        // ERROR status, no cached entry, no file at its path and an ERROR broadcast naming the
        // uri.
        assertTrue(cacheService.download(page, false, false));
        services.runStarted();
        assertEquals(CacheItem.Status.ERROR, cacheService.getStatus(page));
        assertFalse(cacheService.isCached(page));
        assertFalse(new File(cacheService.getPath(page)).exists());
        Intent error = lastBroadcast(BROADCAST + "ERROR");
        assertEquals(page, error.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.FILE"));
        assertTrue(error.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aSavedCacheLoadsBackAndALateLoadForAnotherFileIsIgnored() {
        startServices();
        String uri = base + "/crow.wav";
        cacheService.download(uri, false, false);
        services.runStarted();
        // A QUEUED entry with progress 40 is added so the save has to carry the status and
        // progress of an unfinished item, not only finished downloads.
        cacheService.setStatus(base + "/queued.wav", 40, CacheItem.Status.QUEUED);
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra("com.lanvirel.roosterringtones.sounds.extra.FILENAME", "saved.dat");
        // onStartCommand is called directly with a SAVE_CACHE intent whose FILENAME extra names
        // saved.dat.
        cacheService.onStartCommand(save, 0, 1);
        services.runStarted();
        assertNotNull(lastBroadcast(BROADCAST + "SAVED"));

        // A second service instance reads saved.dat back; the checks compare it entry by entry
        // with the instance that wrote it.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.loadCache("saved.dat");
        services.runStarted();
        assertEquals("saved.dat", loaded.loadedFilename);
        assertTrue(loaded.isCached(uri));
        assertEquals(cacheService.getPath(uri), loaded.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus(base + "/queued.wav"));
        assertEquals(40, loaded.getItem(base + "/queued.wav").progress);

        // A load of saved.dat superseded by one of other.dat: the older result comes last.
        AudioCacheService later = Robolectric.buildService(AudioCacheService.class).create().get();
        later.loadCache("saved.dat");
        // Takes the started intent for the saved.dat load before the second load is asked for, so
        // it can be run by hand after other.dat has been loaded.
        Intent first = shadowOf(app).getNextStartedService();
        later.loadCache("other.dat");
        services.runStarted();
        assertEquals("other.dat", later.loadedFilename);
        // Runs the older saved.dat load only now and idles so its result can reach the service;
        // loadedFilename staying other.dat and the uri staying absent show the late result was
        // dropped.
        Robolectric.buildService(AudioCacheLoader.class, first).create().get().onHandleIntent(first);
        idle();
        assertEquals("other.dat", later.loadedFilename);
        assertFalse(later.contains(uri));
    }
}
