package com.dormeria.dj_tiktok_viral_2020;

/**
 * Fallback path with no track metadata: only the title and URL are filled, and every other field
 * is cleared before dialog 2 opens.
 */
final class Audioplayer_1610798643_0ea9542ff7$18
implements Runnable {
    final Audioplayer_1610798643_0ea9542ff7 this$0;
    final AudioItem val$item;

    Audioplayer_1610798643_0ea9542ff7$18(Audioplayer_1610798643_0ea9542ff7 audioplayer_1610798643_0ea9542ff7, AudioItem audioItem) {
        this.this$0 = audioplayer_1610798643_0ea9542ff7;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1610798643_0ea9542ff7.access$5300(this.this$0);
        Audioplayer_1610798643_0ea9542ff7.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audioplayer_1610798643_0ea9542ff7.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
