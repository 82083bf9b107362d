/*
 * Stand-in for the camera library's capture callback (the library is served by no registry).
 */
package com.cameralibrary.listener;

import android.graphics.Bitmap;

public interface JCameraListener {
    void onCaptureSuccess(Bitmap bitmap, String path);

    void onRecordSuccess(String path, Bitmap firstFrame);
}
