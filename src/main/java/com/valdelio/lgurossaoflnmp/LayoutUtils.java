package com.valdelio.lgurossaoflnmp;

import android.content.Context;

/**
 * Layout measures that the app's resources set.
 */
public final class LayoutUtils {
	private LayoutUtils() {
	}

	/**
	 * @return the preferred column width in pixels, from the dimen resource column_width.
	 */
	public static int getColumnWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.column_width);
	}

	public static boolean hasColumnWidth(Context context) {
		return getColumnWidth(context) > 0;
	}
}
