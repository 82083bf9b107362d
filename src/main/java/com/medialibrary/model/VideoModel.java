package com.medialibrary.model;

import java.io.Serializable;

/**
 * A video from MediaStore. duration is in ms, size in bytes.
 */
public class VideoModel implements Serializable {

    public String title;
    public long duration;
    public long size;
    public int width;
    public int height;
    public String path;
}
