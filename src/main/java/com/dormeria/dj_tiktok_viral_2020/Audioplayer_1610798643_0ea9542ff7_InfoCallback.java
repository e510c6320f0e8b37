/*
 * Copies the item's title and URL and the read tags into the player's info fields, rebuilds the
 * info text and swaps dialog 3 for dialog 2; when no tags are read, artist, album and genre become
 * empty strings.
 */
package com.dormeria.dj_tiktok_viral_2020;

final class Audioplayer_1610798643_0ea9542ff7_InfoCallback
implements InfoCallback {
    final Audioplayer_1610798643_0ea9542ff7 player;
    final AudioItem item;

    Audioplayer_1610798643_0ea9542ff7_InfoCallback(Audioplayer_1610798643_0ea9542ff7 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1610798643_0ea9542ff7.endTagRead(this.player);
        this.player.infoTitle = this.item.title;
        // Null means the file has no tags, so the three tag fields are cleared rather than left
        // null or from a previous track.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        // Comment is cleared in both cases, since no tag supplies it.
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        // Called only once all six info fields are set for this item.
        Audioplayer_1610798643_0ea9542ff7.buildInfoText(this.player);
        this.player.trackInfoShown = true;
        Audioplayer_1610798643_0ea9542ff7.removeInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
