/*
 * Builds the status page URL from the stream URL's protocol, host and port, reads the whole page
 * on a background thread and hands its text to ResolvedTrack.parse. Any failure is stored in
 * errorCode, which onPostExecute reports first. It then always passes a track, either the parsed
 * one or ResolvedTrack.empty(), so callers get onTrackResolved even after onTrackError.
 */
package com.ixsanor.tahaajmal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTCAST status page (/7.html) of a live stream's host. A failure is reported with
 * the stream URL and a code, and the track then resolves empty, so the info dialog still opens.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ResolvedTrack> {

    interface TrackCallback {
        void onTrackResolved(ResolvedTrack resolvedTrack);

        void onTrackError(String url, int code);
    }

    /**
     * The host could not be reached or read.
     */
    static final int ERROR_CONNECTION = -1;
    /**
     * The host answered with an HTTP error.
     */
    static final int ERROR_HTTP = -2;
    /**
     * The page is not a status page.
     */
    static final int ERROR_FORMAT = -3;

    private final TrackCallback callback;
    private String url;
    /**
     * Zero means no error; the error constants are all negative, so none of them can be mistaken
     * for it.
     */
    private int errorCode;

    MetadataFetchTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResolvedTrack doInBackground(String... urls) {
        // execute must be given the stream URL as its first argument, and it is kept for the error
        // callback.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTCAST servers give the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                // A cancel ends the read early instead of draining the rest of the page.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    page.write(buffer, 0, count);
                }
            }
            // ISO-8859-1 maps each byte to one character, so any byte sequence decodes without
            // error.
            ResolvedTrack track = ResolvedTrack.parse(page.toString("ISO-8859-1"));
            if (track == null) {
                errorCode = ERROR_FORMAT;
            }
            return track;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack track) {
        if (errorCode != 0) {
            callback.onTrackError(url, errorCode);
        }
        callback.onTrackResolved(track != null ? track : ResolvedTrack.empty());
    }
}
