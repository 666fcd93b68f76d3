/*
 * getInstance always returns the one instance built at class initialisation, and the private
 * constructor stops other code making more.
 */
package com.ixsanor.tahaajmal;

/**
 * Application-wide download singleton, created on the main thread when the app starts.
 */
final class DownloadController {
    private static final DownloadController INSTANCE = new DownloadController();

    private DownloadController() {
    }

    static DownloadController getInstance() {
        return INSTANCE;
    }
}
