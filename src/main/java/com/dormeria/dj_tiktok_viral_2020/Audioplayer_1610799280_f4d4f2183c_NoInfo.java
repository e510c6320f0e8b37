/*
 * Fills the player's info fields for an item that has no track info: title, artist, album and
 * comment are blank, while filename and description come from the item. Unlike the info callback,
 * it removes the info dialog before setting the fields, then builds the text and shows dialog 2.
 */
package com.dormeria.dj_tiktok_viral_2020;

    final class Audioplayer_1610799280_f4d4f2183c_NoInfo implements Runnable {
      final Audioplayer_1610799280_f4d4f2183c player;
      final AudioItem item;

       Audioplayer_1610799280_f4d4f2183c_NoInfo(Audioplayer_1610799280_f4d4f2183c player, AudioItem item) {
        this.player = player;
        this.item = item;
      }

      @Override public final void run() {
        this.player.removeDialog(3);

        Audioplayer_1610799280_f4d4f2183c.endTagRead(this.player);

        Audioplayer_1610799280_f4d4f2183c.removeInfoDialog(this.player);

        player.infoFilename = item.filename;

        this.player.infoTitle = "";
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoComment = "";

        this.player.infoDescription = item.description;

        Audioplayer_1610799280_f4d4f2183c.buildInfoText(this.player);
        this.player.showingItemInfo = true;

        this.player.showDialog(2);
      }
    }
