/*
 * Tests AudioCacheService under Robolectric against a local HTTP server whose reply body is the
 * request path. setUp starts the server, starts and binds the service through AudioCacheHost, and
 * records the short name of each AudioCache broadcast in order. Each test calls the service, then
 * host.settle() delivers the service starts that call queued and runs the main looper, so work
 * that finishes inside settle is seen only after it. Assertions compare the broadcast list, item
 * state and files on disk.
 */
package com.lormerel.manalbadre;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioCacheHost host = new AudioCacheHost();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port; the real port is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // A .html path gets status 200 but type text/html, while a path with no known
                // ending gets 404, so each refusal case in downloadRefusesHtmlAndMissingFiles
                // fails for one reason.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, 0);
                // The body is the path itself, so a stored file holding "/a.mp3" shows it came
                // from that request.
                exchange.getResponseBody().write(path.getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = host.start();
        host.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The common prefix is stripped so assertions can list short names such as
                // "SAVED".
                broadcasts.add(intent.getAction().replace("com.lormerel.manalbadre.AudioCache.broadcast.", ""));
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void startMakesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName());
        // A START sent to the already running service is expected to return START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(
                new Intent("com.lormerel.manalbadre.AudioCache.action.START"), 0, 99));
    }

    @Test
    public void downloadStoresTheFileAndAutoplays() throws Exception {
        final List<CacheItem.CacheItemStatus> heard = new ArrayList<>();
        service.setStatusListener(new AudioCacheCallbacks.StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheItemStatus status) {
                heard.add(status);
            }
        });
        String url = base + "a.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Nothing runs until settle: the returned true only says the request was accepted.
        assertTrue(service.startDownload(url, false, true, autoplay));
        host.settle();
        File file = new File(service.getItemPath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals("/a.mp3", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(service.isItemCached(url));
        // The listener hears each distinct status once, in the order the download goes through
        // them.
        assertEquals(Arrays.asList(CacheItem.CacheItemStatus.QUEUED, CacheItem.CacheItemStatus.DOWNLOADING,
                CacheItem.CacheItemStatus.DOWNLOADED), heard);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcasts);
        // Local broadcasts do not reach the application's shadow record, so its first recorded
        // broadcast is the autoplay PendingIntent firing.
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        service.downloadItem(base + "a.mp3");
        host.settle();
        // Clearing after the first download leaves only the broadcasts of the repeat request.
        broadcasts.clear();
        assertTrue(service.downloadItem(base + "a.mp3"));
        host.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadRefusesHtmlAndMissingFiles() throws Exception {
        for (String url : new String[] {base + "login.html", base + "missing"}) {
            broadcasts.clear();
            service.downloadItem(url);
            // The last broadcast, not the whole list, is checked, since earlier status changes can
            // differ between the two URLs.
            host.settle();
            assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "a.mp3";
        service.downloadItem(url);
        host.settle();
        String path = service.getItemPath(url);
        host.send("com.lormerel.manalbadre.AudioCache.action.DELETE", "com.lormerel.manalbadre.extra.FROM_URI", url);
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(url).status);
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
        // Deleting an item that is no longer cached is expected to return false.
        assertFalse(service.deleteItem(url));
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheEntryDeleteListener() {
            @Override
            public void onEntryDeleted(String fileName, String filePath, boolean succeeded) {
                deleted.add(fileName + " " + succeeded);
            }
        });
        File[] files = new File[3];
        for (int i = 0; i < 3; ++i) {
            files[i] = File.createTempFile("item", ".mp3");
            map.setPath("u" + i, files[i].getPath());
            // Reading u0 each round keeps it most recently used. Traced with size 2: after i=1 the
            // order is u1, u0; adding u2 makes three items, so u1, the eldest, is evicted and its
            // file deleted, giving "u1 true".
            map.getCacheItem("u0");
        }
        assertEquals(Arrays.asList("u1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.hasItem("u0") && !map.hasItem("u1"));
    }

    @Test
    public void saveThenLoadBackIntoTheCurrentMap() throws Exception {
        service.setItemRetained("k", true);
        service.setItemState("k", CacheItem.CacheItemStatus.DOWNLOADED);
        host.send("com.lormerel.manalbadre.AudioCache.action.SAVE_CACHE", "com.lormerel.manalbadre.extra.FILENAME", "saved");
        // Unregistering "saved" makes the switch read the map back from the file instead of
        // reusing the map held in memory.
        AudioCacheService.registerCacheMap("saved", null);
        service.switchCacheMap("saved", false);
        // The load is only queued at this point, so the saved item is not yet present.
        assertFalse(service.hasItem("k"));
        service.setItemState("gathered", CacheItem.CacheItemStatus.QUEUED);
        host.settle();
        // Both items present shows the loaded map was merged with items set while the load waited.
        // Each setItemState gives one STATUS_CHANGE, in order around SAVED and LOADED.
        assertTrue(service.isItemCached("k") && service.hasItem("gathered"));
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED", "STATUS_CHANGE", "LOADED"), broadcasts);
    }

    @Test
    public void loadOfAMissingFileEndsInError() throws Exception {
        host.send("com.lormerel.manalbadre.AudioCache.action.LOAD_CACHE", "com.lormerel.manalbadre.extra.FILENAME", "missing");
        // A missing file is expected to give a single ERROR broadcast.
        assertEquals(Arrays.asList("ERROR"), broadcasts);
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        service.switchCacheMap("first", false);
        host.settle();
        String url = base + "a.mp3";
        service.downloadItem(url);
        // Switching before settle means the download finishes while "second" is current, so its
        // result has to be written into the file of "first".
        service.switchCacheMap("second", false);
        host.settle();
        // A map of size 1 is enough to read back the single downloaded item.
        AudioCacheMap first = new AudioCacheMap(1, null);
        first.readFrom(context.openFileInput("first"));
        assertTrue(first.isCached(url) && new File(first.getPath(url)).exists());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, first.getCacheItem(url).status);
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), broadcasts.subList(broadcasts.size() - 2, broadcasts.size()));
    }
}
