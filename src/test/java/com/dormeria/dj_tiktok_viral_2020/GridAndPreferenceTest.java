/*
 * Robolectric tests of ColumnGridLayoutManager's column count under the adaptive_columns
 * preference and of CustomCheckboxPreference's title binding. spanFor1080 sets the preference,
 * lays out a RecyclerView 1080 px wide with a starting span of 2, returns the span the manager
 * settled on, and keeps the view in recyclerView for reattaching.
 */
package com.dormeria.dj_tiktok_viral_2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridAndPreferenceTest {

    private RecyclerView recyclerView;

    private int spanFor1080(boolean adaptive) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", adaptive).commit();
        recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1080, 400));
        // Runs the pending layout pass on the main looper, so the span count reflects the 1080 px
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void adaptiveColumnsRaiseTheSpanAsTheCommentSays() {
        // column_width 600 with span 2 aims at 300 px columns: 1080 / 4 = 270 is closest.
        assertEquals(4, spanFor1080(true));
        // Attached again, as when the list comes back to its screen, it keeps four columns.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Detached and reattached at the same size; after the new layout pass the span must still
        // be 4.
        parent.removeView(recyclerView);
        parent.addView(recyclerView, new ViewGroup.LayoutParams(1080, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void spanStaysWithAdaptiveColumnsOff() {
        // With the preference off, the starting span of 2 is kept at 1080 px.
        assertEquals(2, spanFor1080(false));
    }

    @Test
    public void checkboxTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        // The preference finds the title by android.R.id.title, so the row needs that id and
        // starts single-line.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        // createInstanceForTests wraps the bare row, so onBindViewHolder runs without a list.
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }
}
