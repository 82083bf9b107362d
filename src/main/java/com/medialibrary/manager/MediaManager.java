/*
 * Loads the video and music lists from MediaStore on one background thread and posts each finished
 * list to the main thread through a Handler. init must run first: the loaders read the stored
 * context on the worker thread. With a single-thread executor, loads run one at a time in the
 * order they were requested. Each load delivers a new list, which is empty when the query gives no
 * cursor or no rows.
 */
package com.medialibrary.manager;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.medialibrary.callback.LoadCallback;
import com.medialibrary.model.MusicModel;
import com.medialibrary.model.VideoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the phone's videos and music from MediaStore off the main thread and delivers each list
 * on the main thread.
 */
public class MediaManager {

    private static MediaManager instance;
    /**
     * Application context, null until init; a load started before init throws on the worker thread
     * when it calls getContentResolver.
     */
    private Context context;
    /**
     * One thread, so a second load waits until the first has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so onLoaded runs on the main thread whichever thread started the
     * load.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void loadVideo(final LoadCallback<List<VideoModel>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<VideoModel> videos = new ArrayList<>();
                // The column order fixes the indexes read below: 0 title, 1 duration, 2 size, 3
                // width, 4 height, 5 path.
                String[] projection = {MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.WIDTH,
                        MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DATA};
                Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Video.Media.DEFAULT_SORT_ORDER);
                // When there is no cursor, the empty list is still delivered, so the callback
                // always runs.
                if (cursor != null) {
                    // Closed on every path: a leaked cursor ends the process (MainApplication).
                    try {
                        while (cursor.moveToNext()) {
                            VideoModel video = new VideoModel();
                            video.title = cursor.getString(0);
                            video.duration = cursor.getLong(1);
                            video.size = cursor.getLong(2);
                            video.width = cursor.getInt(3);
                            video.height = cursor.getInt(4);
                            video.path = cursor.getString(5);
                            videos.add(video);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                deliver(callback, videos);
            }
        });
    }

    public void loadAudio(final LoadCallback<List<MusicModel>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<MusicModel> tracks = new ArrayList<>();
                String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATA};
                // The selection IS_MUSIC != "0" drops audio that is not flagged as music.
                Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"},
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            // The constructor arguments follow the projection order: title,
                            // artist, duration, album id, path.
                            tracks.add(new MusicModel(cursor.getString(0), cursor.getString(1),
                                    cursor.getLong(2), cursor.getLong(3), cursor.getString(4)));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                deliver(callback, tracks);
            }
        });
    }

    /**
     * Each load builds its own list and stops touching it after this post, so the main thread
     * receives it whole.
     */
    private <T> void deliver(final LoadCallback<T> callback, final T result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(result);
            }
        });
    }
}
