/*
 * Two constants only, so focus is always one of two states.
 */
package com.ixsanor.tahaajmal;

/**
 * Whether AudioService holds the audio focus.
 */
public enum FocusState {
    Unfocused,
    Focused
}
