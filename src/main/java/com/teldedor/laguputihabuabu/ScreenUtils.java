package com.teldedor.laguputihabuabu;

import android.content.Context;

final class ScreenUtils {

	private ScreenUtils() {
	}

	/** Whether lists fit their column count to the width they get (resource adaptive_columns). */
	static boolean usesAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_columns);
	}

	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
