/*
 * The only instance is built when the class is initialized, and the private constructor prevents
 * any other.
 */
package com.ixsanor.tahaajmal;

/**
 * Application-wide player singleton, created on the main thread when the app starts.
 */
final class AudioPlayerManager {
    private static final AudioPlayerManager INSTANCE = new AudioPlayerManager();

    private AudioPlayerManager() {
    }

    static AudioPlayerManager getInstance() {
        return INSTANCE;
    }
}
