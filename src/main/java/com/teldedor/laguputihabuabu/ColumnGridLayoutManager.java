package com.teldedor.laguputihabuabu;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adapts its span count to the RecyclerView's measured width. The span count is kept in columns
 * through the setSpanCount override.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Held weakly so the layout manager does not keep a detached view alive. It is cleared on
	 * detach, after which computeSpanCount returns the default.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int columns;
	/** The count given at construction, from which every adaptive count starts. */
	private final int defaultColumns;

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);//number of columns as default
		this.defaultColumns = columns;
	}

	/**
	 * Expects defaultSpanCount above 0, since it is used as a divisor.
	 */
	protected final int computeSpanCount(int defaultSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return defaultSpanCount;
		}
		// Width 0 means no measurement yet. The listener calls this again after layout.
		if (recyclerView.getWidth() == 0) {
			//recyclerView has not been measured yet
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
			return defaultSpanCount;
		}
		//width of recyclerView has been determined
		Context context = recyclerView.getContext();
		// Picks the count in [default, default+8] whose cell width on the RecyclerView is closest
		// to the screen width divided by the default. On a tie the smaller count stays. Example:
		// screen 1080 and default 2 give a target of 540. On a 2160 wide view, 2 gives 1080, 3
		// gives 720, 4 gives 540 and 5 gives 432; 5 is further off, so 4 is returned.
		if (ScreenUtils.usesAdaptiveColumns(context)) {
			//try different span counts using defaultSpanCount as the starting value which is not necessarily 2
			int testedSpanCounts = 9; //try 9 different span counts within range [defaultSpanCount..defaultSpanCount+8]
			int actualSpanCount = defaultSpanCount;
			int recyclerViewWidth = recyclerView.getWidth();
			int actualCellWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
			int actualWidthDeviation = Integer.MAX_VALUE;
			int minCellWidthDeviation = Integer.MAX_VALUE;
			for (int spanCountOffset = 0; spanCountOffset < testedSpanCounts; spanCountOffset++) {
				int spanCount = defaultSpanCount + spanCountOffset;
				int possibleCellWidth = recyclerViewWidth / spanCount;
				actualWidthDeviation = Math.abs(possibleCellWidth - actualCellWidth);
				if (actualWidthDeviation < minCellWidthDeviation) {
					minCellWidthDeviation = actualWidthDeviation;
					actualSpanCount = spanCount;
				}
				else if (actualWidthDeviation > minCellWidthDeviation) {
					//deviation grows again, the best span count has been found
					return actualSpanCount;
				}
			}
			return actualSpanCount;
		}
		else {
			return defaultSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);
		// Starts from the default count, not from the last count set.
		setSpanCount(computeSpanCount(defaultColumns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.columns = spanCount;
	}

	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public final void onGlobalLayout() {
			// Removes itself first so each registration fires only once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanCount(computeSpanCount(defaultColumns));
		}
	}
}
