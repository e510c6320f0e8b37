/*
 * Holds four tag strings for one track, set once in the constructor and read through public final
 * fields; nulls are stored as given.
 */
package com.dormeria.dj_tiktok_viral_2020;

/**
 * Tags read from a track's file.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
