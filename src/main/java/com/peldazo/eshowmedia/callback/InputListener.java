package com.peldazo.eshowmedia.callback;

/**
 * Callbacks for the receiver asking for an input code and for the stream starting.
 */
public interface InputListener {
    void onInputCodeRequested();
    void onStreamingStarted();
}
