/*
 * Widens a grid's span count so each column comes close to the preferred width from
 * ScreenUtils.getColumnWidth, but only when ScreenUtils.useAdaptiveColumns allows it. The count is
 * computed on attach from the count given to the constructor; if the RecyclerView has not been
 * measured yet, a one-shot global layout listener recomputes it once a width exists. The view is
 * held weakly and dropped on detach.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; while empty, computeSpanCount
     * returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * The span count given to the constructor. Each computation starts from it, so attaching again
     * does not raise an already raised span.
     */
    protected final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;
        RecyclerView rv = recyclerView.get();

        if (rv != null) {
            // A width of 0 means the view is not laid out yet, so the input is returned now and
            // the listener sets the real count later.
            if (rv.getWidth() == 0) {
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
            } else {
                Context context = rv.getContext();

                if (ScreenUtils.useAdaptiveColumns(context)) {
                    int parentWidth = rv.getWidth();
                    // The preferred child width is the column width split over the requested span;
                    // for a 1080-pixel view, a column width of 600 and span 2, the target is 300,
                    // and spans 2, 3 and 4 give 540, 360 and 270 with gaps 240, 60 and 30.
                    int childWidth = ScreenUtils.getColumnWidth(context) / result;
                    int minWidthDiff = Integer.MAX_VALUE;
                    int prevWidthDiff = minWidthDiff;

                    // Try up to nine larger span counts and keep the one whose column width is closest to the preferred one
                    for (int i = 0; i < 9; i++) {
                        int testSpanCount = i + spanCount;
                        int testChildWidth = parentWidth / testSpanCount;
                        int testWidthDiff = Math.abs(testChildWidth - childWidth);

                        if (testWidthDiff < minWidthDiff) {
                            result = testSpanCount;
                            minWidthDiff = testWidthDiff;
                        } else if (testWidthDiff > prevWidthDiff) {
                            break;
                        }

                        prevWidthDiff = testWidthDiff;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Stored before computing, because computeSpanCount reads the view from this reference.
        recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so the recompute runs only once, then sets the
            // span on the view's current layout manager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(requestedSpanCount));
        }

    }

}
