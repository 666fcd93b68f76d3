/*
 * Runs a JDK HttpServer on a loopback port that serves /7.html with a status code and body the
 * test can set. It then points the Station screen's stream row at that server and asks for track
 * info through the row's context menu. AsyncTask work is held in lookups instead of running, and
 * requestTrackInfo runs it one task at a time, idling after each, so the result is posted and the
 * dialog shown. The requests counter shows how often the app actually fetched the status page.
 */
package com.ixsanor.tahaajmal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info of the Station screen's live stream, read from the SHOUTCAST status page of the
 * stream's host (a local server here).
 */
@RunWith(RobolectricTestRunner.class)
public class StationTrackInfoTest {
    /**
     * Index of the live stream in Audio94107's expanded playlist, the third row, "Local Station
     * Live".
     */
    private static final int STREAM_ROW = 2;

    private final List<Runnable> lookups = new ArrayList<>();
    private HttpServer server;
    private int status = 200;
    private String page;
    private int requests;
    private Activity activity;
    private AudioItem stream;

    @Before
    public void openStation() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // status and page are read when each request arrives, so a test can change them
            // between requests.
            requests++;
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // AsyncTasks are added to lookups and not run until requestTrackInfo runs them.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        activity = TestSupport.open(Audio94107.class).get();
        stream = TestSupport.item(activity, STREAM_ROW);
        // The app reads the status page from the host and port of the stream's URI, so this change
        // sends its lookups to the local server.
        stream.uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Restores Robolectric's own AsyncTask executor, so later tests do not queue into a stale
        // list.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void aLiveStreamShowsTheSongAndTheStationFigures() {
        // The figures come in this order: current listeners, status, peak, maximum, unique,
        // bitrate, then the title. The title may contain commas: "Song A, Part 2" stays whole, and
        // 3, 5, 32, 2 and 128 fill the lines below.
        page = "<html><body>3,1,5,32,2,128,Song A, Part 2</body></html>";
        Dialog dialog = requestTrackInfo();
        assertEquals("Local Station Live\n\nSong A, Part 2", TrackInfoTest.text(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 128 kbps",
                TrackInfoTest.text(dialog, R.id.shoutcast_text));
        // The tag fields stay hidden for a stream.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void aStreamWhosePageIsNotAStatusPageIsNotQueriedAgain() {
        // An HTTP error may pass, so the stream is asked again.
        status = 404;
        page = "missing";
        requestTrackInfo();
        status = 200;
        page = "<html><body>no figures</body></html>";
        // The 200 page without figures is the second fetch, and after it only the stream's title
        // shows.
        Dialog dialog = requestTrackInfo();
        assertEquals(2, requests);
        assertEquals(stream.title, TrackInfoTest.text(dialog, R.id.title_text));

        // The third request never reaches the server: the count stays at 2, and the plain title
        // and description show with no figures.
        dialog = requestTrackInfo();
        assertEquals(2, requests);
        assertEquals(stream.title, TrackInfoTest.text(dialog, R.id.title_text));
        assertEquals(stream.description, TrackInfoTest.text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private Dialog requestTrackInfo() {
        // Group 6 is the row's track-info entry in the context menu.
        TestSupport.selectContextMenuItem(activity, STREAM_ROW, 6);
        // The loop runs until the queue is empty, so a task queued while another one runs is run
        // too.
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
            TestSupport.idle();
        }
        TestSupport.idle();
        return ShadowDialog.getLatestDialog();
    }
}
