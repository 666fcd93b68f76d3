/*
 * Only SEEK_TO is declared, so it is the one action that depends on the source.
 */
package com.ixsanor.tahaajmal;

/**
 * Player operations that depend on the source; a live stream cannot seek.
 */
public enum PlaybackAction {
    SEEK_TO
}
