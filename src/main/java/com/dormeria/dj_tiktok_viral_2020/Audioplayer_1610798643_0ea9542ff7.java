package com.dormeria.dj_tiktok_viral_2020;

import android.app.Activity;

public class Audioplayer_1610798643_0ea9542ff7 extends Activity {
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoShown;

    static void access$3300(Audioplayer_1610798643_0ea9542ff7 player, AudioItem item, LoadResult loadResult) {
    }

    static void access$5100(Audioplayer_1610798643_0ea9542ff7 player) {
    }

    static void access$5300(Audioplayer_1610798643_0ea9542ff7 player) {
    }

    static void access$5500(Audioplayer_1610798643_0ea9542ff7 player) {
    }
}
