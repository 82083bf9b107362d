/*
 * Plays one video full screen in a VideoPlayView, using the "videoModel" extra. onCreate hides the
 * system bars, creates the Home receiver and sets up the view. Playback and the receiver's
 * registration start in onStart and end in onStop. Unlike the audio player, onStop does not finish
 * the activity, so it can come back and resume in onStart. Home finishes this activity and the
 * media library, and volume keys go to the player view.
 */
package com.example.eshowmedia.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.example.eshowpro.R;
import com.medialibrary.model.VideoModel;
import com.medialibrary.view.VideoPlayView;

public class VlcVideoActivity extends Activity {

    VideoPlayView videoPlayView;
    VideoHomeKeyReceiver homeKeyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On KitKat and later, immersive sticky mode hides both the status and navigation bars,
        // which reappear briefly after an edge swipe. Older versions hide only the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_vlc_video);

        // Null if the extra is absent. The cast relies on FragmentVideo putting a VideoModel under
        // this key.
        VideoModel videoModel = (VideoModel) getIntent().getSerializableExtra("videoModel");

        videoPlayView = (VideoPlayView) findViewById(R.id.video_play_view);

        videoPlayView.setVideo(videoModel);

        // Created once and reused for every start and stop cycle.
        homeKeyReceiver = new VideoHomeKeyReceiver();

        ListenerRegistry.addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here so that every onStop has a matching registration.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeFilter);
        videoPlayView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback stops before the receiver is unregistered. The activity stays alive, so onStart
        // can register again later.
        videoPlayView.stop();
        unregisterReceiver(homeKeyReceiver);
    }

    class VideoHomeKeyReceiver extends BroadcastReceiver {
        private static final String KEY_REASON = "reason";
        private static final String VALUE_HOMEKEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // 获取广播携带的附加参数，根据参数获取对应的广播事件
                String reason = intent.getStringExtra(KEY_REASON);
                if (TextUtils.equals(reason, VALUE_HOMEKEY)) {
                    //该事件为点击HOME键时触发
                    finish();
                    // Closing the media library as well makes Home leave the whole flow, not only
                    // this player.
                    ListenerRegistry.finishActivity(MediaLibraryActivity.class);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed by returning true, so the player view sets the volume. All
        // other keys get the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                videoPlayView.adjustVolume(keyCode);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                videoPlayView.adjustVolume(keyCode);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ListenerRegistry.finishActivity(VlcVideoActivity.class);
    }
}
