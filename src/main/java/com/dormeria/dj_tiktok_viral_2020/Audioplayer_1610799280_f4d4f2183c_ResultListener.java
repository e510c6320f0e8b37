/*
 * Passes a finished track load for one item to the player's playLoadedTrack and records certain
 * load errors.
 */
package com.dormeria.dj_tiktok_viral_2020;

    final class Audioplayer_1610799280_f4d4f2183c_ResultListener implements TrackLoader.ResultListener {
      final Audioplayer_1610799280_f4d4f2183c player;
      final AudioItem item;

       Audioplayer_1610799280_f4d4f2183c_ResultListener(Audioplayer_1610799280_f4d4f2183c player, AudioItem item) {
        this.player = player;
        this.item = item;
      }

      @Override public final void onResult(LoadResult loadResult) {
        Audioplayer_1610799280_f4d4f2183c.playLoadedTrack(this.player, item, loadResult);
      }

      @Override public final void onError(String filename, int loadResultCode) {
        // Only codes -3 and -1 store the filename as failedFilename on the player; every other
        // error code is ignored.
        if (loadResultCode == -3 || loadResultCode == -1) {
          this.player.failedFilename = filename;
        }
      }
    }
