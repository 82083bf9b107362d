/*
 * Stand-in for the camera library's error callback (the library is served by no registry).
 */
package com.cameralibrary.listener;

public interface ErrorListener {
    void onError();

    void onAudioPermissionError();
}
