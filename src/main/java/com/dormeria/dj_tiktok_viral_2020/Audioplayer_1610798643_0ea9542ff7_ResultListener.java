package com.dormeria.dj_tiktok_viral_2020;

/**
 * Forwards a track load result to the outer player; errors only record the file name.
 */
final class Audioplayer_1610798643_0ea9542ff7_ResultListener
implements TrackLoader.ResultListener {
    final Audioplayer_1610798643_0ea9542ff7 player;
    final AudioItem item;

    Audioplayer_1610798643_0ea9542ff7_ResultListener(Audioplayer_1610798643_0ea9542ff7 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1610798643_0ea9542ff7.playLoadedTrack(this.player, this.item, loadResult);
    }

    @Override
    public final void onError(String filename, int code) {
        // Only codes -3 and -1 store the file name; any other code is dropped silently.
        if (code == -3 || code == -1) {
            this.player.failedFilename = filename;
        }
    }
}
