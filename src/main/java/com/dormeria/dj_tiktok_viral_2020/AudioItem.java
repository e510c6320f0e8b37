package com.dormeria.dj_tiktok_viral_2020;

/**
 * One track of a playlist. url is the playlist's file entry as given; filename is its last path
 * segment.
 */
public class AudioItem {
    public final String url;
    public final String filename;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.filename = url.substring(url.lastIndexOf('/') + 1);
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
