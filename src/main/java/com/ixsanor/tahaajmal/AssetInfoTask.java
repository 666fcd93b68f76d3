/*
 * Takes one AssetFileDescriptor and reads its tags with a MediaMetadataRetriever through
 * RemoteInfoTask.readTags. In onPostExecute it hands the result to the callback, or null if any
 * read failed.
 */
package com.ixsanor.tahaajmal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and try-with-resources closes it whether or not the
        // read succeeds. The offset and length select the track's bytes inside the packed asset
        // file.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteInfoTask.readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            RemoteInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
