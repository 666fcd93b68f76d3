package com.ixsanor.tahaajmal;

/**
 * Application-wide download singleton, created on the main thread when the app starts.
 */
final class DownloadController {
    static final class Holder {
        static final DownloadController INSTANCE = new DownloadController();
    }

    private DownloadController() {
    }
}
