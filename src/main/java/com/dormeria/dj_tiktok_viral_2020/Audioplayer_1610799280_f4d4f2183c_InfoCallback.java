/*
 * Handles the track info delivered for one AudioItem: it removes dialog 3, ends the tag read,
 * copies the item's filename and description and the track's title, artist and album into the
 * player's info fields, then builds the info text and shows dialog 2.
 */
package com.dormeria.dj_tiktok_viral_2020;

    final class Audioplayer_1610799280_f4d4f2183c_InfoCallback implements InfoCallback {
      final Audioplayer_1610799280_f4d4f2183c player;
      final AudioItem item;

       Audioplayer_1610799280_f4d4f2183c_InfoCallback(Audioplayer_1610799280_f4d4f2183c player, AudioItem item) {
        this.player = player;
        this.item = item;
      }

      @Override public final void onInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);

        Audioplayer_1610799280_f4d4f2183c.endTagRead(this.player);

        player.infoFilename = item.filename;

        // A null TrackInfo blanks title, artist and album; the comment is blanked in either case.
        if (trackInfo != null) {
          this.player.infoTitle = trackInfo.title;
          this.player.infoArtist = trackInfo.artist;
          this.player.infoAlbum = trackInfo.album;
        } else {
          this.player.infoTitle = "";
          this.player.infoArtist = "";
          this.player.infoAlbum = "";
        }
        this.player.infoComment = "";

        this.player.infoDescription = item.description;

        Audioplayer_1610799280_f4d4f2183c.buildInfoText(this.player);
        this.player.showingItemInfo = true;

        Audioplayer_1610799280_f4d4f2183c.removeInfoDialog(this.player);

        this.player.showDialog(2);
      }
    }
