/*
 * Declares one callback, startedPlayingReverse, for objects notified of player state.
 */
package de.dorterio.backmusic;

interface PlayerStateListener {
    void startedPlayingReverse();
}
