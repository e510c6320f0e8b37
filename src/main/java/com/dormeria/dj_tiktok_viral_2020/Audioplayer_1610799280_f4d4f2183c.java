/*
 * Fills the base player's hooks for this variant. Playlist storage, loading and the action prefix
 * all go through its own playlist manager class, and each load result, info result, no-info case
 * or failure gets a small helper bound to this player and, where given, the item. Those helpers
 * write infoFilename, infoDescription and showingItemInfo directly before showing dialog 2.
 * infoFields then pairs a string resource with the current value of each field for the info text.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.content.Intent;

/**
 * The player with its own playlist manager and the file name and description among its info
 * fields.
 */
public class Audioplayer_1610799280_f4d4f2183c extends Audioplayer_1610798643_0ea9542ff7 {
    String infoFilename;
    String infoDescription;
    boolean showingItemInfo;

    @Override
    protected String playlistFilename() {
        // File name that createLoadIntent hands to the playlist manager, so this variant keeps its
        // playlist in its own file.
        return "playlist_f4d4f2183c";
    }

    @Override
    protected Class<?> playlistManager() {
        return Audioplayer_1610799280_f4d4f2183c_PlaylistManager.class;
    }

    @Override
    protected String actionPrefix() {
        return Audioplayer_1610799280_f4d4f2183c_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent() {
        return Audioplayer_1610799280_f4d4f2183c_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    protected Playlist getPlaylist() {
        return Audioplayer_1610799280_f4d4f2183c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1610799280_f4d4f2183c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLoader.ResultListener resultListener(AudioItem item) {
        return new Audioplayer_1610799280_f4d4f2183c_ResultListener(this, item);
    }

    @Override
    protected InfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1610799280_f4d4f2183c_InfoCallback(this, item);
    }

    @Override
    protected Runnable noInfo(AudioItem item) {
        return new Audioplayer_1610799280_f4d4f2183c_NoInfo(this, item);
    }

    @Override
    protected Runnable infoFailed() {
        return new Audioplayer_1610799280_f4d4f2183c_InfoFailed(this);
    }

    @Override
    protected Object[] infoFields() {
        // Flat array that alternates a label resource id with its value, six pairs in all,
        // starting with the file name; genre and URL are not included.
        return new Object[] {
            R.string.info_file_name, infoFilename,
            R.string.info_title, infoTitle,
            R.string.info_artist, infoArtist,
            R.string.info_album, infoAlbum,
            R.string.info_comment, infoComment,
            R.string.info_description, infoDescription,
        };
    }

    @Override
    protected boolean isInfoShown() {
        // Backed by showingItemInfo, which the InfoCallback and NoInfo helpers set to true just
        // before showDialog(2).
        return showingItemInfo;
    }

    @Override
    protected void setInfoShown(boolean shown) {
        showingItemInfo = shown;
    }
}
