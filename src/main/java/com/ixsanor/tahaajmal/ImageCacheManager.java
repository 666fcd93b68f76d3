/*
 * getInstance always returns the one instance built at class initialisation, and the private
 * constructor stops other code making more.
 */
package com.ixsanor.tahaajmal;

/**
 * Application-wide image cache singleton, created on the main thread when the app starts.
 */
final class ImageCacheManager {
    private static final ImageCacheManager INSTANCE = new ImageCacheManager();

    private ImageCacheManager() {
    }

    static ImageCacheManager getInstance() {
        return INSTANCE;
    }
}
