package com.britezo.luckydoll.mi.utils;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp to whole pixels at the display's density, rounded.
	 */
	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
