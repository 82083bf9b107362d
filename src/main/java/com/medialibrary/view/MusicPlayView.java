/*
 * A vertical layout built in code with two TextViews, the title larger than the artist. setMusic
 * must come before start, because start reads the stored track's path. start creates and prepares
 * a MediaPlayer, and stop releases it. The volume keys of both player views go through
 * adjustMusicVolume.
 */
package com.medialibrary.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.medialibrary.model.MusicModel;

import java.io.IOException;

/**
 * Plays one music track and shows its title and artist.
 */
public class MusicPlayView extends LinearLayout {

    private final TextView titleText;
    private final TextView artistText;
    private MusicModel music;
    private MediaPlayer player;

    public MusicPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleText = new TextView(context);
        titleText.setTextSize(22);
        artistText = new TextView(context);
        addView(titleText);
        addView(artistText);
    }

    /**
     * position is the track's place in the library's list.
     */
    public void setMusic(MusicModel music, int position) {
        this.music = music;
        titleText.setText(music.getTitle());
        artistText.setText(music.getArtist());
    }

    public void start() {
        player = new MediaPlayer();
        try {
            player.setDataSource(music.path);
            // prepare blocks until the file is ready; if reading fails, the error is logged and
            // the player is left unstarted.
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("MusicPlayView", "cannot play " + music.path, e);
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            // Clearing the field lets stop run again, or before any start, without releasing
            // twice.
            player = null;
        }
    }

    public void adjustVolume(int keyCode) {
        adjustMusicVolume(getContext(), keyCode);
    }

    /**
     * Volume up raises the music volume; any other lowers it.
     */
    static void adjustMusicVolume(Context context, int keyCode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Each call moves the music stream one step, and FLAG_SHOW_UI shows the system volume
        // panel.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, keyCode == KeyEvent.KEYCODE_VOLUME_UP
                ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }
}
