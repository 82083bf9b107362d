/*
 * Plays one audio track in a MusicPlayView, using the "musicModel" and "position" extras (position
 * defaults to 0). Playback starts in onStart. onStop stops playback, unregisters the Home receiver
 * registered in onCreate and finishes the activity, so the screen lasts one visible session. A
 * close-system-dialogs broadcast with reason "homekey" finishes this activity and asks
 * ListenerRegistry to finish the media library too. Volume keys go to the player view.
 */
package com.example.eshowmedia.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.peldazo.eshowmedia.manager.ListenerRegistry;
import com.example.eshowpro.R;
import com.medialibrary.model.MusicModel;
import com.medialibrary.view.MusicPlayView;

public class VlcAudioActivity extends Activity {

    private MusicPlayView musicPlayView;
    AudioHomeKeyReceiver homeKeyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw behind the status bar, and keeps the screen on while the track
        // plays.
        setupWindowFlags();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_vlc_audio);

        int position = getIntent().getIntExtra("position", 0);
        // Null if the extra is absent. The cast relies on the sender putting a MusicModel under
        // this key.
        MusicModel musicModel = (MusicModel) getIntent().getSerializableExtra("musicModel");

        musicPlayView = (MusicPlayView) findViewById(R.id.music_play_view);
        musicPlayView.setMusic(musicModel, position);

        homeKeyReceiver = new AudioHomeKeyReceiver();
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // This is registered only once, here. That is enough because onStop finishes the activity,
        // so onStart never runs a second time.
        registerReceiver(homeKeyReceiver, homeFilter);

        ListenerRegistry.addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        musicPlayView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        musicPlayView.stop();
        unregisterReceiver(homeKeyReceiver);
        // Finishing here means leaving the screen ends it instead of keeping it on the back stack.
        finish();
    }

    class AudioHomeKeyReceiver extends BroadcastReceiver {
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
                    // The media library is closed too, so Home leaves the whole browsing flow and
                    // not only the player.
                    ListenerRegistry.finishActivity(MediaLibraryActivity.class);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed by returning true, so the player view sets the volume instead
        // of the system. All other keys get the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                musicPlayView.adjustVolume(keyCode);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                musicPlayView.adjustVolume(keyCode);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    private void setupWindowFlags() {
        // On Lollipop and later, the content is laid out under a transparent status bar. On
        // KitKat, the translucent-status flag is used instead, and older versions are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ListenerRegistry.finishActivity(VlcAudioActivity.class);
    }
}
