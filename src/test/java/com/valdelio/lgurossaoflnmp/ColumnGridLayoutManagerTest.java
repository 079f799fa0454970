/*
 * Checks the span count of ColumnGridLayoutManager on a RecyclerView placed 1080 px wide in a
 * FrameLayout. attachedRecyclerView sets up the activity and the view but runs no layout. Idling
 * the main looper runs the pending layout. The two tests differ in whether the manager is set
 * before or after the view has its width.
 */
package com.valdelio.lgurossaoflnmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Span counts of a RecyclerView 1080 px wide, two columns asked for and a column_width of 600
 * (300 a column): 540, 360, 270 and 216 px wide columns are tried and four columns win.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	private RecyclerView attachedRecyclerView(ColumnGridLayoutManager layoutManager) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		if (layoutManager != null)
			recyclerView.setLayoutManager(layoutManager);
		FrameLayout root = new FrameLayout(activity);
		// The fixed 1080 px width is what the column widths in the class comment are worked from.
		root.addView(recyclerView, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(root);
		return recyclerView;
	}

	@Test
	public void aLaidOutRecyclerViewGetsTheColumnsClosestToThePreferredWidth() {
		RecyclerView recyclerView = attachedRecyclerView(null);
		// Running the layout first means the view already has its width when the manager is set.
		shadowOf(Looper.getMainLooper()).idle();
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
		recyclerView.setLayoutManager(layoutManager);
		// Four columns right after setLayoutManager, with no further idle, so the count is chosen
		// from the width the view already has.
		assertEquals(4, layoutManager.getSpanCount());

		// Detached and attached again, it starts once more from the two columns asked for.
		ViewGroup root = (ViewGroup) recyclerView.getParent();
		root.removeView(recyclerView);
		// Re-added at the same width; after the next layout the count must come back to 4.
		root.addView(recyclerView, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, layoutManager.getSpanCount());
	}

	@Test
	public void aRecyclerViewWithoutWidthKeepsTheRequestedCountUntilItsFirstLayout() {
		Activity context = Robolectric.buildActivity(Activity.class).get();
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 2);
		attachedRecyclerView(layoutManager);
		// No layout has run yet, so the two requested columns are still in force.
		assertEquals(2, layoutManager.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, layoutManager.getSpanCount());
	}
}
