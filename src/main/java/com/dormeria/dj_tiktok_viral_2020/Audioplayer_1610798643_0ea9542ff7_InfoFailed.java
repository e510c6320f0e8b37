/*
 * Runnable bound to one player: running it removes dialog 3 and shows the unable-to-get-track-info
 * message, without changing any info field or opening dialog 2.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1610798643_0ea9542ff7_InfoFailed
implements Runnable {
    final Audioplayer_1610798643_0ea9542ff7 player;

    Audioplayer_1610798643_0ea9542ff7_InfoFailed(Audioplayer_1610798643_0ea9542ff7 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // The player itself serves as the toast's Context.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
