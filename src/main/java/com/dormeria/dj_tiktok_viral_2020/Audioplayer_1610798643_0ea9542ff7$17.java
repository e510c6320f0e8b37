package com.dormeria.dj_tiktok_viral_2020;

/**
 * Fills the track-info fields from the lookup result and opens dialog 2.
 */
final class Audioplayer_1610798643_0ea9542ff7$17
implements InfoCallback {
    final Audioplayer_1610798643_0ea9542ff7 this$0;
    final AudioItem val$item;

    Audioplayer_1610798643_0ea9542ff7$17(Audioplayer_1610798643_0ea9542ff7 audioplayer_1610798643_0ea9542ff7, AudioItem audioItem) {
        this.this$0 = audioplayer_1610798643_0ea9542ff7;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1610798643_0ea9542ff7.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null result clears artist, album and genre so values from a previous track never show.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1610798643_0ea9542ff7.access$5100(this.this$0);
        // Set before showDialog so the shown state is already true when the dialog is created.
        this.this$0.trackInfoShown = true;
        Audioplayer_1610798643_0ea9542ff7.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
