/*
 * Reads the track grid's layout settings: whether adaptive columns are on, and the column width in
 * pixels.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Screen settings for the track grid.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        // Defaults to true when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }

    static int getColumnWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_width);
    }
}
