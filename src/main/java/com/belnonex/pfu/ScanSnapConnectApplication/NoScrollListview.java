/*
 * A ListView measured to its full content height.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

class NoScrollListview extends ListView {

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size that fits beside a measure spec's two mode bits, sent as AT_MOST, makes
		// the list measure all rows.
		int customHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, customHeightMeasureSpec);
	}

	public NoScrollListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
