package com.dormeria.dj_tiktok_viral_2020;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1610798643_0ea9542ff7$19
implements Runnable {
    final Audioplayer_1610798643_0ea9542ff7 this$0;

    Audioplayer_1610798643_0ea9542ff7$19(Audioplayer_1610798643_0ea9542ff7 audioplayer_1610798643_0ea9542ff7) {
        this.this$0 = audioplayer_1610798643_0ea9542ff7;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
