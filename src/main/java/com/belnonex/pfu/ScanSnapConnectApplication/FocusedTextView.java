/*
 * A single-line TextView whose marquee scrolls without end: it always reports itself focused, so
 * marquee ellipsizing acts as if the view had focus.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class FocusedTextView extends TextView {

	public FocusedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        init();
	}

	public FocusedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

        init();
	}

	public FocusedTextView(Context context) {
		super(context);

        init();
	}

	/**
	 * Repeat limit -1 loops the marquee forever, and single-line mode keeps the text on one
	 * scrolling line.
	 */
	private void init() {

		// 文字数制限を無視して常に横スクロール スクロール回数は-1で無限
		setMarqueeRepeatLimit(-1);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	@Override
	public boolean isFocused() {
		// 常にフォーカスがあることにする。
		// android.R.attr#isFocused の説明から
		// True if the view is currently focused，

		return true;
	}
}
