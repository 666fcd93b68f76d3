package com.ixsanor.tahaajmal;

/**
 * Application-wide player singleton, created on the main thread when the app starts.
 */
final class AudioPlayerManager {
    static final class Holder {
        static final AudioPlayerManager INSTANCE = new AudioPlayerManager();
    }

    private AudioPlayerManager() {
    }
}
