package com.dormeria.dj_tiktok_viral_2020;

/**
 * Forwards a track load result to the outer player; errors only record a message.
 */
final class Audioplayer_1610798643_0ea9542ff7$16
implements TrackLoader.ResultListener {
    final Audioplayer_1610798643_0ea9542ff7 this$0;
    final AudioItem val$item;

    Audioplayer_1610798643_0ea9542ff7$16(Audioplayer_1610798643_0ea9542ff7 audioplayer_1610798643_0ea9542ff7, AudioItem audioItem) {
        this.this$0 = audioplayer_1610798643_0ea9542ff7;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1610798643_0ea9542ff7.access$3300(this.this$0, this.val$item, loadResult);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 store the message; any other code is dropped silently.
        if (n == -3 || n == -1) {
            this.this$0.lastErrorMessage = string;
        }
    }
}
