/*
 * One-value enum; PodcastPreferences.getPlayerType turns a stored name back into it with valueOf.
 */
package com.ixsanor.tahaajmal;

/**
 * How the player gets its audio; remote tracks are streamed.
 */
public enum PlayerType {
    STREAM
}
