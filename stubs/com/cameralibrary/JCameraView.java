/*
 * Stand-in for the camera library's view (the library is served by no registry, and the camera is
 * a device). It shows a plain dark area instead of the preview. A tap "takes a photo": a small
 * solid-colour JPEG written under the save path. A long press "records": without the audio
 * permission it reports onAudioPermissionError, else it writes a placeholder video file.
 */
package com.cameralibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Process;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cameralibrary.listener.ErrorListener;
import com.cameralibrary.listener.JCameraListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JCameraView extends FrameLayout {

    private String saveVideoPath;
    private JCameraListener cameraListener;
    private ErrorListener errorListener;

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                record();
                return true;
            }
        });
    }

    public void setSaveVideoPath(String path) {
        saveVideoPath = path;
    }

    /** The stand-in offers both photo and video whatever is set. */
    public void setFeatures(int features) {
    }

    /** The stand-in's files have no real quality to set. */
    public void setMediaQuality(int bitrate) {
    }

    public void setJCameraLisenter(JCameraListener listener) {
        cameraListener = listener;
    }

    public void setErrorLisenter(ErrorListener listener) {
        errorListener = listener;
    }

    /** No camera is opened or released here. */
    public void onResume() {
    }

    public void onPause() {
    }

    /** Hands the file to the media scanner, so that the media library lists it. */
    public void handleMedia(String path) {
        MediaScannerConnection.scanFile(getContext(), new String[]{path}, null, null);
    }

    private void takePhoto() {
        Bitmap photo = frame();
        File file = new File(saveVideoPath, "photo_" + System.currentTimeMillis() + ".jpg");
        if (write(file, photo) && cameraListener != null) {
            cameraListener.onCaptureSuccess(photo, file.getPath());
        }
    }

    private void record() {
        if (getContext().checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            if (errorListener != null) {
                errorListener.onAudioPermissionError();
            }
            return;
        }
        Bitmap firstFrame = frame();
        File file = new File(saveVideoPath, "video_" + System.currentTimeMillis() + ".mp4");
        if (write(file, null) && cameraListener != null) {
            cameraListener.onRecordSuccess(file.getPath(), firstFrame);
        }
    }

    private Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x4C, 0xAF, 0x50));
        return bitmap;
    }

    /** Writes the bitmap as JPEG, or an empty file for null; onError reports a failure. */
    private boolean write(File file, Bitmap bitmap) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return true;
        } catch (IOException e) {
            if (errorListener != null) {
                errorListener.onError();
            }
            return false;
        }
    }
}
