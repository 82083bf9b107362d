/*
 * Full-screen camera screen built on JCameraView, where each captured photo and each recorded
 * video is passed back to the view's handleMedia by its file path. onCreate registers the activity
 * with ListenerRegistry and registers a receiver for system-dialog-close broadcasts, and onDestroy
 * removes both. onResume and onPause are forwarded to the camera view. Pressing Home finishes the
 * screen instead of leaving it in the background.
 */
package com.example.eshowmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.cameralibrary.JCameraView;
import com.cameralibrary.listener.ErrorListener;
import com.cameralibrary.listener.JCameraListener;
import com.example.eshowpro.R;

import java.io.File;

public class PreviewActivity extends FragmentActivity {


    JCameraView cameraView;
    HomeKeyReceiver homeKeyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window-level fullscreen flag hides the status bar; onStart adds the immersive flags.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        ListenerRegistry.addActivity(this);
        cameraView = (JCameraView) findViewById(R.id.jcameraview);
        // Recordings go to a "JCamera" folder under external storage, which needs the write
        // permission EshowActivity checks before launching this screen.
        cameraView.setSaveVideoPath(Environment.getExternalStorageDirectory().getPath() + File.separator + "JCamera");
        cameraView.setFeatures(259);
        cameraView.setMediaQuality(1600000);
        //注册广播接收器
        homeKeyReceiver = new HomeKeyReceiver();
        //设置截获系统键位广播
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The receiver registered here is unregistered in onDestroy; both calls must stay paired,
        // or the receiver outlives the activity.
        registerReceiver(homeKeyReceiver, intentFilter);

        // Both callbacks ignore the bitmap and pass only the file path to handleMedia.
        cameraView.setJCameraLisenter(new JCameraListener() {
            @Override
            public void onCaptureSuccess(Bitmap bitmap, String path) {
                cameraView.handleMedia(path);
            }

            @Override
            public void onRecordSuccess(String path, Bitmap firstFrame) {
                cameraView.handleMedia(path);
            }
        });


        // General camera errors are ignored silently; only the audio permission error gives the
        // user a toast.
        cameraView.setErrorLisenter(new ErrorListener() {
            @Override
            public void onError() {

            }

            @Override
            public void onAudioPermissionError() {
                Toast.makeText(PreviewActivity.this, getResources().getString(R.string.set_audio_permission), Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // KitKat is the first level with IMMERSIVE_STICKY. Setting the flags in onStart reapplies
        // them each time the screen becomes visible again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            // Before KitKat only the status bar is hidden; the navigation bar stays visible.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The camera view follows the activity's resume and pause so it is active only while the
        // screen is in the foreground.
        cameraView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //取消广播注册
        unregisterReceiver(homeKeyReceiver);
        ListenerRegistry.removeActivity(PreviewActivity.class);
    }


    /**
     * The close-system-dialogs broadcast is sent for several reasons; only the "homekey" reason
     * finishes the activity, and any other reason is ignored.
     */
    class HomeKeyReceiver extends BroadcastReceiver {
        String reasonKey = "reason";
        String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // TextUtils.equals treats a missing reason (null) as not equal to "homekey", so no
                // finish happens.
                String reason = intent.getStringExtra(reasonKey);
                if (TextUtils.equals(homeKeyValue, reason)) {
                    //按下Home了
                    finish();
                }
            }
        }
    }
}
