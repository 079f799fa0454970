package com.valdelio.lgurossaoflnmp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Written only through setSpanCount, so it always holds the span count last applied.
	 */
	protected int columns;
	/**
	 * The count asked for in the constructor: the minimum that each computation starts from.
	 */
	protected final int requestedColumns;
	protected WeakReference<RecyclerView> recyclerRef;
	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		requestedColumns = columns;
        recyclerRef = new WeakReference<>(null);
	}

    /**
     * Recomputes the span count once, after the first layout pass gives the view a width.
     */
    protected final class SpanCountUpdater implements
        ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

    	@Override
    	@SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
    		// removeOnGlobalLayoutListener exists only from API 16 on. Older releases need the
    		// deprecated name.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    			// The listener removes itself first, so it fires only once. Otherwise the
    			// setSpanCount below would run again on every layout.
    			recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	    }
    		((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
    				ColumnGridLayoutManager.this.computeSpanCount(requestedColumns));
    	}
    }
	
	/**
	 * Computes the number of columns to use. Tries the counts from the requested number up to
	 * the requested number plus 8 and picks the one whose column width comes closest to the
	 * preferred column width divided by the requested number of columns. If the view has no
	 * width yet, the computation is repeated after the next layout pass.
	 * @param columns Requested number of columns (min)
	 * @return The chosen number of columns, or the requested number if no computation was possible.
	 */
	protected final int computeSpanCount(final int columns) {
        RecyclerView recyclerView = recyclerRef.get();
		final int minColumns = columns;
		// The bound is exclusive, so the loop tries nine counts: columns to columns + 8.
		final int maxColumns = minColumns + 9;
		if (recyclerView != null) {
			if (recyclerView.getWidth() == 0) {
				// Each call made while the width is still 0 adds another listener. For now the
				// requested count is returned unchanged.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountUpdater(recyclerView));
			} else {
                Context context = recyclerView.getContext();
                int viewWidth = recyclerView.getWidth();
				if (LayoutUtils.hasColumnWidth(context)) {
					// columns must be at least 1 here, or the division throws ArithmeticException.
					int maxColumnWidth = LayoutUtils.getColumnWidth(context) / minColumns;
					int minDiff = Integer.MAX_VALUE;
                    int lastDiff = Integer.MAX_VALUE;
					int diff, bestColumns;
					bestColumns = minColumns;
					for (int screenColumns = minColumns;
						screenColumns < maxColumns;
						screenColumns++) {				
						// Example: width 1080 and target 300 (600 / 2). Two columns give 540 (diff
						// 240), three give 360 (60), four give 270 (30) and five give 216 (84).
						// Since 84 is greater than 30 the loop stops, and 4 is chosen.
						diff = Math.abs(viewWidth / screenColumns - maxColumnWidth);
						if (diff < minDiff) {
							minDiff = diff;
							bestColumns = screenColumns;
                        } else if (diff > lastDiff)
                            break;
                        lastDiff = diff;
                    }
					return bestColumns;
				}

    		}

        }
		return minColumns;
	}
	
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<>(recyclerView);
        // Each attach starts from the requested count, not from the count chosen last time.
        setSpanCount(computeSpanCount(requestedColumns));
    }
    
    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Once detached, computeSpanCount returns the requested count without measuring.
        this.recyclerRef = new WeakReference<>(null);
    }    
    
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columns = spanCount;
    }
}
