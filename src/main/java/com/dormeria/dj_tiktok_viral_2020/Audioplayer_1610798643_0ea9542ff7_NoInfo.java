/*
 * Gives the same result as the info callback given null tags, but as a Runnable taking no tags,
 * and it removes the info dialog before the fields are set rather than after.
 */
package com.dormeria.dj_tiktok_viral_2020;

final class Audioplayer_1610798643_0ea9542ff7_NoInfo
implements Runnable {
    final Audioplayer_1610798643_0ea9542ff7 player;
    final AudioItem item;

    Audioplayer_1610798643_0ea9542ff7_NoInfo(Audioplayer_1610798643_0ea9542ff7 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1610798643_0ea9542ff7.endTagRead(this.player);
        Audioplayer_1610798643_0ea9542ff7.removeInfoDialog(this.player);
        // Only title and URL come from the item; the other four info fields are cleared.
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        Audioplayer_1610798643_0ea9542ff7.buildInfoText(this.player);
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
