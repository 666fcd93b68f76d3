/*
 * Runs the cache service against a loopback HTTP server whose paths return an audio body, an HTML
 * page, a slow two-part body or a 404. Commands go straight to onStartCommand. The worker intents
 * the service starts (downloader, saver, loader) are taken from the shadow application in start
 * order and run through TestSupport. A registered receiver collects every cache broadcast, and
 * assertions compare broadcast names, per-uri status sequences, the service's queries and the
 * files on disk. AsyncTasks run inline, so only their main-thread callbacks wait for idle().
 */
package com.ixsanor.tahaajmal;

import static com.ixsanor.tahaajmal.TestSupport.app;
import static com.ixsanor.tahaajmal.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.ixsanor.tahaajmal.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService with its downloader, saver and loader, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a suffix; they
     * must equal the service's strings exactly.
     */
    private static final String PREFIX = "com.ixsanor.tahaajmal.AudioCache.";
    private static final String EXTRA = "com.ixsanor.tahaajmal.extra.";
    /**
     * The body of a good track; downloads are compared byte for byte against it.
     */
    private static final byte[] SONG = "ID3 some mp3 bytes".getBytes(StandardCharsets.US_ASCII);

    /**
     * Accept headers as the server saw them. The server's handler threads write them, so the list
     * is copy-on-write.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Filled by the receiver on the main looper, so it only changes while the test idles.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * slowStarted tells the test that the first half of /slow.mp3 has been sent; slowRelease holds
     * back the second half until the test has cancelled.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    /**
     * Incremented for every command, so each onStartCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted before the service is created at the end of this
        // method.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread; results posted to the main looper still wait
        // for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR", "SAVED",
                "LOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application and not exported, so only in-app broadcasts arrive.
        app().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releasing the latch lets a still-blocked /slow.mp3 handler finish before the server
        // stops.
        slowRelease.countDown();
        server.stop(0);
        // Restores Robolectric's usual AsyncTask executor for later tests.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String uri = base + "/song.mp3";
        send(service, "DOWNLOAD", EXTRA + "FROM_URI", uri);
        // The uri is QUEUED at once, and the FileDownloader the service started runs only when the
        // test runs it.
        assertEquals(CacheState.QUEUED, service.getStatus(uri));
        TestSupport.runIntentService(started(FileDownloader.class));

        assertEquals(List.of("audio/*"), accepts);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events());
        // This uri's status broadcasts go QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(service.getItem(uri).completed);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        File file = new File(service.getPath(uri));
        // The stored file sits directly in the audio cache directory.
        assertEquals(new File(service.getAudioCacheDir()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aStoredFileIsAlreadyInTheCache() throws Exception {
        String uri = download("/song.mp3");
        received.clear();
        // A second DOWNLOAD of a stored file is answered from the cache. The test expects
        // ALREADY_IN_CACHE with the stored path, status READY, no new downloader and no second
        // request to the server.
        send(service, "DOWNLOAD", EXTRA + "FROM_URI", uri);
        assertEquals(List.of("ALREADY_IN_CACHE"), events());
        assertEquals(service.getPath(uri), received.get(received.size() - 1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(1, accepts.size());
    }

    @Test
    public void anHtmlPageOrA404EndsInError() throws Exception {
        // /page.mp3 returns 200 with text/html and /missing.mp3 returns 404. Both must fail the
        // same way and leave neither the final nor the temporary file.
        for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            received.clear();
            String uri = download(path);
            assertEquals(path, List.of("DOWNLOADING", "ERROR"), events());
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isStored(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(new File(service.getTempPath(uri)).exists());
            Intent error = received.get(received.size() - 1);
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            // Only the message prefix is fixed; what follows depends on the cause.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unable to download " + uri + ": "));
        }
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        send(service, "DOWNLOAD", EXTRA + "FROM_URI", uri);
        Intent download = started(FileDownloader.class);
        // The downloader is driven by hand. onStartCommand with start id 1 starts the download
        // away from the test thread, and the download then blocks inside the server handler.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Delivers the DOWNLOADING status that the download posted to the main looper.
        idle();
        assertEquals(CacheState.DOWNLOADING, service.getStatus(uri));

        // cancelDownload starts another FileDownloader intent. Passing it to the running
        // downloader as start id 2 delivers the cancel while the first download is still blocked.
        service.cancelDownload(uri);
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // The rest of the body is released only after the cancel is delivered, so the cancel is in
        // place before the transfer can finish.
        slowRelease.countDown();
        // Polls for up to 10 seconds, idling each time so the results the download posts reach the
        // service.
        long deadline = System.currentTimeMillis() + 10000;
        while (service.getStatus(uri) == CacheState.DOWNLOADING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle();
        }
        downloader.onDestroy();

        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertFalse(service.isStored(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void cancelDownloadStopsADownloadStillInTheQueue() throws Exception {
        String uri = base + "/song.mp3";
        send(service, "DOWNLOAD", EXTRA + "FROM_URI", uri);
        Intent download = started(FileDownloader.class);
        service.cancelDownload(uri);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The cancel reaches the downloader while the download still waits in its queue.
        downloader.onStartCommand(started(FileDownloader.class), 0, 1);
        // The queued download is then handled on the test thread. It must end CANCELLED without
        // reaching the server, as the empty accepts list shows.
        downloader.onHandleIntent(download);
        idle();
        downloader.onDestroy();

        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertTrue(accepts.isEmpty());
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrBroadcastsTheError() throws Exception {
        String uri = download("/song.mp3");
        File file = new File(service.getPath(uri));
        received.clear();
        // DELETE removes the file, resets the item to READY and not completed, and sends a single
        // DELETED broadcast.
        send(service, "DELETE", EXTRA + "FROM_URI", uri);
        assertFalse(file.exists());
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertFalse(service.getItem(uri).completed);
        assertEquals(List.of("DELETED"), events());

        download("/song.mp3");
        // Replacing the file with a non-empty directory makes the delete fail. The service must
        // then broadcast ERROR with the path and still treat the uri as stored.
        assertTrue(file.delete() && file.mkdir() && new File(file, "child").createNewFile());
        received.clear();
        send(service, "DELETE", EXTRA + "FROM_URI", uri);
        assertEquals(List.of("ERROR"), events());
        Intent error = received.get(received.size() - 1);
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete " + file.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStored(uri));
    }

    @Test
    public void saveWritesTheIndexAndANewServiceLoadsIt() throws Exception {
        String uri = download("/song.mp3");
        received.clear();
        // An empty filename is sent, and the index is expected in the files directory as
        // com.ixsanor.tahaajmal_cache.dat.
        send(service, "SAVE_CACHE", EXTRA + "FILENAME", "");
        TestSupport.runIntentService(started(AudioCacheSaver.class));
        File index = new File(app().getFilesDir(), "com.ixsanor.tahaajmal_cache.dat");
        assertEquals(List.of(uri), indexUris(index));
        assertEquals(List.of("SAVED"), events());

        // A second service instance starts empty and must rebuild the item from the saved index,
        // down to the same file path.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        received.clear();
        send(next, "LOAD_CACHE", EXTRA + "FILENAME", "com.ixsanor.tahaajmal_cache.dat");
        TestSupport.runIntentService(started(AudioCacheLoader.class));
        assertEquals(List.of("LOADED"), events());
        assertTrue(next.hasItem(uri));
        assertTrue(next.isStored(uri));
        assertEquals(service.getPath(uri), next.getPath(uri));

        received.clear();
        // A file that is not a JSON index must produce ERROR and leave the items already loaded in
        // place.
        Files.write(new File(app().getFilesDir(), "other.dat").toPath(), SONG);
        send(next, "LOAD_CACHE", EXTRA + "FILENAME", "other.dat");
        TestSupport.runIntentService(started(AudioCacheLoader.class));
        assertEquals(List.of("ERROR"), events());
        assertTrue(next.hasItem(uri));
    }

    @Test
    public void aFirstRunKeepsItsRequestedIndexForTheNextStart() throws Exception {
        // The loader is started even though no index has been saved under this name yet. After a
        // download, onDestroy starts the saver, and a new service asking for the same name must
        // find the track stored.
        service.requestCache("Audio94107_cache.dat");
        TestSupport.runIntentService(started(AudioCacheLoader.class));
        String uri = download("/song.mp3");
        service.onDestroy();
        TestSupport.runIntentService(started(AudioCacheSaver.class));

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.requestCache("Audio94107_cache.dat");
        TestSupport.runIntentService(started(AudioCacheLoader.class));
        assertTrue(next.isStored(uri));
    }

    @Test
    public void requestCacheSavesTheLoadedFileBeforeLoadingTheNextOne() throws Exception {
        // a.dat is saved empty and b.dat holds the downloaded song, giving two indexes to switch
        // between.
        save("a.dat");
        String song = download("/song.mp3");
        save("b.dat");
        service.requestCache("a.dat");
        TestSupport.runIntentService(started(AudioCacheLoader.class));
        // Loading a.dat replaces the items, so the song is no longer known.
        assertFalse(service.hasItem(song));
        // An item added after loading a.dat must be written back to a.dat when the service
        // switches away.
        service.setStatus("other", CacheState.READY);
        List<String> heard = new ArrayList<>();
        service.setListener((uri, state) -> heard.add(uri + " " + state));

        // Switching to b.dat first starts only the saver for a.dat. The loader is started only
        // after that save has run, which is why no other service is queued yet.
        service.requestCache("b.dat");
        Intent save = started(AudioCacheSaver.class);
        assertEquals("a.dat", save.getStringExtra(EXTRA + "FILENAME"));
        assertNull(shadowOf(app()).getNextStartedService());
        TestSupport.runIntentService(save);
        assertEquals(List.of("other"), indexUris(new File(app().getFilesDir(), "a.dat")));
        Intent load = started(AudioCacheLoader.class);
        assertEquals("b.dat", load.getStringExtra(EXTRA + "FILENAME"));
        TestSupport.runIntentService(load);
        assertTrue(service.isStored(song));
        // Once b.dat loads, the song is back and the item added under a.dat is not carried over.
        assertFalse(service.hasItem("other"));

        received.clear();
        // A status change both broadcasts STATUS_CHANGE and calls the listener with the uri and
        // the state.
        service.setStatus(song, CacheState.PLAYING);
        idle();
        assertEquals(List.of("PLAYING"), statuses(song));
        assertEquals(List.of(song + " PLAYING"), heard);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // A missing Accept header is recorded as "null" by String.valueOf.
        accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/song.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SONG.length);
                out.write(SONG);
            } else if (path.equals("/page.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // A length of 0 sends a chunked body of unknown size.
                exchange.sendResponseHeaders(200, 0);
                out.write("<html>not here</html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                // One copy is sent and flushed, then the test is signalled. The handler waits up
                // to 10 seconds for release before sending the second copy.
                out.write(SONG);
                out.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(SONG);
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds an explicit intent for the prefixed action with one string extra and calls
     * onStartCommand with the next start id. It then idles so the resulting broadcasts are
     * received.
     */
    private void send(AudioCacheService target, String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app(), AudioCacheService.class);
        intent.putExtra(extra, value);
        target.onStartCommand(intent, 0, ++startId);
        idle();
    }

    /**
     * Requests the path, runs the FileDownloader the service started, and returns the full uri.
     */
    private String download(String path) throws Exception {
        String uri = base + path;
        send(service, "DOWNLOAD", EXTRA + "FROM_URI", uri);
        TestSupport.runIntentService(started(FileDownloader.class));
        return uri;
    }

    private void save(String filename) throws Exception {
        send(service, "SAVE_CACHE", EXTRA + "FILENAME", filename);
        TestSupport.runIntentService(started(AudioCacheSaver.class));
    }

    private Intent started(Class<?> type) {
        // Services must be taken in the order they were started. This throws if none is pending
        // and fails if the next one is of another class.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Reads the uri of each entry in the index's items array, in order.
     */
    private static List<String> indexUris(File index) throws Exception {
        JSONArray items = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("items");
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            uris.add(items.getJSONObject(i).getString("uri"));
        }
        return uris;
    }

    /** The AudioCache broadcasts received, other than status changes, by their last name part. */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // The name is the action minus the broadcast prefix, so PREFIX +
            // "broadcast.DOWNLOADED" gives DOWNLOADED.
            String name = intent.getAction().substring((PREFIX + "broadcast.").length());
            if (!name.equals("STATUS_CHANGE")) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Collects the STATUS extra of the STATUS_CHANGE broadcasts whose FILE extra equals uri, in
     * arrival order.
     */
    private List<String> statuses(String uri) {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                names.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return names;
    }
}
