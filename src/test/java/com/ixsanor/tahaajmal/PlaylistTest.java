/*
 * Checks the Playlist rules the players rest on. These cover which track follows the current one
 * under each repeat mode, a shuffle order that visits each track once, and a save and load round
 * trip through PlaylistLoader that keeps every field. The last test shows how a "playlist" entry
 * expands when the playlist is built. Tracks come from the tracks helper or from
 * PlaylistBuilder.addTracks. Remote entries are served by a local HttpServer on a free port.
 */
package com.ixsanor.tahaajmal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsanor.tahaajmal.Playlist.AdvanceReason;
import com.ixsanor.tahaajmal.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The rules the players rest on: what follows a track, shuffle order, the playlist file, and
 * expanding playlist entries.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every track is an asset whose file name serves as its uri, title and description. The repeat
     * mode goes on the builder before build.
     */
    private static Playlist tracks(int count, RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List").addTracks(files, files, files, types);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void whatFollowsATrackDependsOnTheRepeatMode() {
        // With OFF, next from the last track returns false and leaves the index at 2, and previous
        // from index 0 returns false.
        Playlist off = tracks(3, RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        // With ONE_TRACK, a completed track repeats at index 1, while a manual next still moves on
        // to 2.
        Playlist one = tracks(3, RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // With ALL_TRACKS, the list wraps both ways: next goes from 2 to 0, and previous goes from
        // 0 back to 2.
        Playlist all = tracks(3, RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks(6, RepeatMode.OFF);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // Shuffle starts from the current track at index 3. Each next returns an index not yet
        // played, until next returns false under OFF, for six tracks in all.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(AdvanceReason.COMPLETED)) {
            assertTrue("played once", played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        // Shuffle changes only the play order; get(0) still returns the first track added.
        assertEquals("the list keeps its order", "track0.mp3", playlist.get(0).uri);
    }

    @Test
    public void thePlaylistFileKeepsEveryField() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[]{"a.mp3", "http://host/b.mp3", "http://host/live"}, new String[]{"A", "B", "C"},
                new String[]{"dA", "dB", "dC"}, new String[]{"asset", "file", "stream"});
        builder.description = "description";
        builder.artist = "artist";
        builder.album = "album";
        builder.artworkUrl = "http://host/art.png";
        builder.category = "category";
        builder.author = "author";
        builder.version = "2";
        builder.assetFolder = "music";
        builder.ownerClassName = Audio94107.class.getName();
        builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        Playlist saved = builder.build();
        saved.setCurrentIndex(1);
        // Per-track tags set after build are stored with that track.
        saved.get(1).artist = "Artist B";
        saved.get(1).album = "Album B";
        saved.get(1).year = "1999";
        // A saving loader writes test.json, and a separate empty loader reads it back and builds
        // the playlist from it.
        new Playlist.PlaylistLoader(saved).save(TestSupport.app(), "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(TestSupport.app(), "test.json");
        Playlist loaded = loader.toPlaylist(TestSupport.app());
        assertTrue(loaded.matches(saved));
        // AUTOMATIC is the load mode the loaded playlist reports, though this builder never set
        // one; the current index 1 also survives the round trip.
        assertEquals(Arrays.asList("description", "artist", "album", "http://host/art.png", "category", "author", "2", "music",
                        Audio94107.class.getName(), "SHUFFLE", "ALL_TRACKS", "AUTOMATIC", "1"),
                Arrays.asList(loaded.description, loaded.artist, loaded.album, loaded.artworkUrl, loaded.category, loaded.author,
                        loaded.version, loaded.assetFolder, loaded.ownerClassName, loaded.playlistMode.name(),
                        loaded.repeatMode.name(), loaded.loadMode.name(), String.valueOf(loaded.getCurrentIndex())));
        AudioItem track = loaded.get(1);
        // The "file" entry with an http uri comes back as REMOTE_FILE.
        assertEquals(Arrays.asList("B", "http://host/b.mp3", "dB", "Artist B", "Album B", "1999", "REMOTE_FILE"),
                Arrays.asList(track.title, track.uri, track.description, track.artist, track.album, track.year, track.type.name()));
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.get(2).type);
    }

    @Test
    public void anM3uEntryExpandsIntoFilesAndStreams() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Two EXTINF entries: a 120-second song file and a -1 radio stream.
            byte[] body = "#EXTM3U\n#EXTINF:120,Remote Song\nhttp://host/song.mp3\n#EXTINF:-1,Radio\nhttp://host:8000/live\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            // build fetches the "playlist" entry from the server and replaces it with the entries
            // it lists.
            Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                    new String[]{"intro.mp3", base + "/list.m3u"}, new String[]{"Intro", "List"},
                    new String[]{"d1", "d2"}, new String[]{"asset", "playlist"}).build();
            // The two entries become three tracks: the intro plus the two tracks from the list.
            assertEquals(3, playlist.size());
            assertEquals("Remote Song", playlist.get(1).title);
            assertEquals(AudioItem.TrackType.REMOTE_FILE, playlist.get(1).type);
            // Titles come from the EXTINF lines, while the description is the one the playlist
            // entry had.
            assertEquals("d2", playlist.get(1).description);
            assertEquals("Radio", playlist.get(2).title);
            assertEquals(AudioItem.TrackType.LIVE_STREAM, playlist.get(2).type);
        } finally {
            server.stop(0);
        }
    }
}
