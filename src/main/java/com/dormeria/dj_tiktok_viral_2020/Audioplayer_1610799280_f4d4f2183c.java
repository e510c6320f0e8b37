package com.dormeria.dj_tiktok_viral_2020;

public class Audioplayer_1610799280_f4d4f2183c extends Audioplayer_1610798643_0ea9542ff7 {
    String failedFilename;
    String infoFilename;
    String infoDescription;
    boolean showingItemInfo;
}
