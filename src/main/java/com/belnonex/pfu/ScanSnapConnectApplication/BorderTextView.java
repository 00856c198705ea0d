/*
 * Text view that draws a one-pixel white rectangle just inside its bounds, on top of its normal
 * text.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BorderTextView extends TextView {

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p = new Paint();
		p.setColor(Color.WHITE);
		
		// The lines end at width-1 and height-1 so the right and bottom edges fall on the last
		// visible pixel instead of outside the view.
		canvas.drawLine(0, 0, this.getWidth() - 1, 0, p);
		canvas.drawLine(0, 0, 0, this.getHeight() - 1, p);
		canvas.drawLine(this.getWidth() - 1, 0, this.getWidth() - 1,
				this.getHeight() - 1, p);
		canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1,
				this.getHeight() - 1, p);

	}
}
