package com.medialibrary.model;

import java.io.Serializable;

/**
 * A music track from MediaStore. duration is in ms; albumId finds the album art.
 */
public class MusicModel implements Serializable {

    private String title;
    private String artist;
    private long duration;
    public long albumId;
    public String path;

    public MusicModel(String title, String artist, long duration, long albumId, String path) {
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.albumId = albumId;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }
}
