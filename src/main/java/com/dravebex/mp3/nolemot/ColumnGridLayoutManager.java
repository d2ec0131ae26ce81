/*
 * Adjusts a GridLayoutManager's span count to the RecyclerView's width on large screens, keeping
 * column widths close to what the requested count would give across the whole screen. setSpanCount
 * records the requested count in lastSpanCount. On attach, or after a later layout, the computed
 * count is passed straight to super, so that base count is kept. When the view has no width yet, a
 * one-shot global layout listener repeats the computation after layout.
 */
package com.dravebex.mp3.nolemot;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Base count last requested through setSpanCount; the computed count is never stored here.
     */
    protected int lastSpanCount;
    /**
     * Weak so the manager does not keep a detached view alive. It starts empty, so
     * computeSpanCount returns the base count before attach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    /**
     * Off large screens, or with no view attached, the base count is returned unchanged.
     */
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // A width of 0 means the view is not laid out yet. The listener recomputes after
                // layout, and the base count is used until then.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.isLargeScreen(context)) {
                    int recyclerViewWidth = recyclerView.getWidth();
                    int targetViewWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                    int leastViewWidthDifference = Integer.MAX_VALUE, previousViewWidthDifference = Integer.MAX_VALUE;
                    final int MAX_SPAN_COUNT = spanCount + 9;
                    // Pick the span count whose column width is closest to the target width
                    for (int x=spanCount; x<MAX_SPAN_COUNT; x++) {
                        int viewWidth = recyclerViewWidth / x;
                        int viewWidthDifference = Math.abs(viewWidth - targetViewWidth);
                        if (viewWidthDifference < leastViewWidthDifference) {
                            leastViewWidthDifference = viewWidthDifference;
                            newSpanCount = x;
                        } else if (viewWidthDifference > previousViewWidthDifference) {
                            break;
                        }
                        previousViewWidthDifference = viewWidthDifference;
                    }
                }
            }
        }
        return newSpanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The computed count goes to super, so lastSpanCount keeps the requested base count.
        super.setSpanCount(computeSpanCount(lastSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        lastSpanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = recyclerView;
            // The listener removes itself first so it runs only once; the older method name is
            // used below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(lastSpanCount));
        }
    }
}
