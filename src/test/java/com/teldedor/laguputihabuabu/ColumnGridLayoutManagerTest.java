/*
 * Checks that ColumnGridLayoutManager starts with the span count it is given. Once its
 * RecyclerView is laid out and a global layout is dispatched, it recomputes the count from the
 * list's width. A later attach keeps that recomputed count.
 */
package com.teldedor.laguputihabuabu;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	@Test
	public void fitsItsColumnsToTheWidthOnceTheListIsMeasured() {
		Context context = RuntimeEnvironment.getApplication();
		RecyclerView list = new RecyclerView(context);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
		list.setLayoutManager(manager);
		manager.onAttachedToWindow(list);
		assertEquals(2, manager.getSpanCount());

		// A 320 pixel wide screen in two columns makes cells of 160; a 640 pixel list fits four of them.
		list.layout(0, 0, 640, 100);
		// The recount runs from the global layout callback, which is dispatched here directly
		// after layout has given the list its width.
		list.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(4, manager.getSpanCount());
		manager.onAttachedToWindow(list);
		assertEquals(4, manager.getSpanCount());
	}
}
