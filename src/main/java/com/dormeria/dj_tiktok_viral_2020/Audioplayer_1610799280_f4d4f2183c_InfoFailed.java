/*
 * Reacts to a failed track-info request by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text, using the player as its context.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.widget.Toast;

    final class Audioplayer_1610799280_f4d4f2183c_InfoFailed implements Runnable {
      final Audioplayer_1610799280_f4d4f2183c player;

       Audioplayer_1610799280_f4d4f2183c_InfoFailed(Audioplayer_1610799280_f4d4f2183c player) {
        this.player = player;
      }

      @Override public final void run() {
        this.player.removeDialog(3);

        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
