package com.medialibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.medialibrary.model.VideoModel;

/**
 * Plays one video file, filling the view.
 */
public class VideoPlayView extends VideoView {

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideo(VideoModel video) {
        setVideoPath(video.path);
    }

    public void stop() {
        stopPlayback();
    }

    public void adjustVolume(int keyCode) {
        MusicPlayView.adjustMusicVolume(getContext(), keyCode);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // VideoView keeps the video's aspect ratio; this view takes all the room it is given.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
