package com.peldazo.eshowmedia.callback;

/**
 * Callbacks for the receiver's player notifications.
 */
public interface PlayerListener {
    void onPlayStarted();
    void onPlayChanged();
    void onPlayStopped();
}
