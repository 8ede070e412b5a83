/*
 * Picks the column count of a GridLayoutManager from the RecyclerView's measured width each time
 * the manager is attached to a window. onAttachedToWindow keeps a weak reference to the view and
 * applies computeSpanCount. If the view has no width yet, a one-shot global-layout listener runs
 * the computation again after layout.
 */
package com.veldevel.sara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span count most recently applied through setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count passed to the constructor, the default every count is computed from.
     */
    protected final int initialSpanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; it is reset to an empty reference
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; APIs below Jelly Bean offer
            // only the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Applies the result to whatever layout manager the view has at layout time, cast to
            // GridLayoutManager.
            manager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // The width is 0 before the first layout. The default is returned for now and the listener
        // fixes the count afterwards.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultSpanCount; // can't calculate width at this point
        }
        Context context = recyclerView.getContext();
        int newSpanCount;
        if (ScreenUtils.useAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            // Example: a reference width of 1000 with a default of 2 gives a target column width
            // of 500.
            final int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
            int spanCount = defaultSpanCount;
            // Tries the default count up to the default plus 8, keeping the count whose column
            // width is closest to the target, and stops once the gap grows. Example: width 1600,
            // default 2, target 500 gives gaps 300 (800 wide), 33 (533), then 100 (400), so it
            // returns 3.
            for (int i = 0, minColumnWidthDelta = Integer.MAX_VALUE, prevColumnWidthDelta = Integer.MAX_VALUE;
                    i < 9;
                    i++, prevColumnWidthDelta = minColumnWidthDelta) {
                final int newColumnWidthDelta = Math.abs(width / (defaultSpanCount + i) - targetColumnWidth);
                if (newColumnWidthDelta < minColumnWidthDelta) {
                    spanCount = defaultSpanCount + i;
                    minColumnWidthDelta = newColumnWidthDelta;
                } else if (newColumnWidthDelta > prevColumnWidthDelta){
                    // difference to the target column width started to grow again, stop looping
                    return spanCount;
                }
            }
            newSpanCount = spanCount;
        } else {
            newSpanCount = defaultSpanCount;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Replaced with an empty reference rather than null, so computeSpanCount can still call
        // get and fall back to the default.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrored after the superclass has accepted the value.
        this.spanCount = spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.initialSpanCount = spanCount;
        this.recyclerViewRef = new WeakReference<>(null);
    }

}
