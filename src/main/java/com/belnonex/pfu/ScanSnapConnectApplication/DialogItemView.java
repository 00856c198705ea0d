/*
 * Builds one dialog row by inflating the row layout and adding it as its only child, then exposes
 * its label and radio button as a simple checkable item. Its own enabled flag, not the View state,
 * drives isEnabled. setEnabled restyles the row: when on, it restores the saved text color and
 * full opacity; when off, it uses gray text and a radio drawn at alpha 100 of 255, made as a
 * translucent bitmap below API 28 and by view alpha from 28 on.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DialogItemView extends RelativeLayout {

    private TextView textview;
    private RadioButton checkRadio;
    private int nCurtextcolor;
    /**
     * Set before init in every constructor; only the no-label constructor then calls setEnabled,
     * and the others keep the layout's default styling.
     */
    private boolean enabled;

    public DialogItemView(Context context) {
        super(context);
        this.enabled = true;
        init(context);
        this.setEnabled(true);
    }

    public DialogItemView(Context context, CharSequence labelText) {
        super(context);
        this.enabled = true;
        init(context);
        textview.setText(labelText);
        // INVISIBLE rather than GONE, so the hidden button still takes up its space in the row.
        checkRadio.setVisibility(View.INVISIBLE);
    }

    public DialogItemView(Context context, CharSequence labelText, boolean isCheckedEnabled) {
        super(context);
        this.enabled = true;
        init(context);
        textview.setText(labelText);
        checkRadio.setChecked(isCheckedEnabled);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialogitemview, null);
        textview = (TextView) view.findViewById(R.id.dialogitemtextview);
        checkRadio = (RadioButton) view.findViewById(R.id.dialogitemradiobutton);
        addView(view);
        // Read right after inflation so that setEnabled(true) can restore the layout's own color
        // after the text was grayed out.
        nCurtextcolor = textview.getCurrentTextColor();
    }

    /**
     * Requires a BitmapDrawable, or the cast throws. When density is not 1, the bitmap is first
     * scaled by it; for example, a 32x32 image at density 2.0 becomes 64x64. That copy is then
     * painted into an empty ARGB_8888 bitmap of the same size.
     */
    private Drawable convertDrawableToAlpheBitmap(Drawable drawable) {
        // get display information
        final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        final Bitmap bitmap_trans = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // float drawable
        if (metrics.density != 1.0f) {
            final Matrix scale = new Matrix();
            scale.preScale(metrics.density, metrics.density);
            final Bitmap bitmap_scale = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scale, false);
            final Bitmap bitmap_scale_trans = Bitmap.createBitmap(bitmap_scale.getWidth(), bitmap_scale.getHeight(), Bitmap.Config.ARGB_8888);

            return new BitmapDrawable(draw(bitmap_scale_trans, bitmap_scale));
        } else {
            return new BitmapDrawable(draw(bitmap_trans, bitmap));
        }
    }

    private Bitmap draw(Bitmap bitmap_trans, Bitmap bitmap){
        Paint paint = new Paint();
        // 100 of 255 gives about 39% opacity, the same value setEnabled applies as view alpha on
        // API 28 and up.
        paint.setAlpha(100);

        new Canvas(bitmap_trans).drawBitmap(bitmap, 0, 0, paint);
        return bitmap_trans;
    }

    public void setChecked(boolean isCheckedEnabled) {
        checkRadio.setChecked(isCheckedEnabled);
    }

    public boolean isChecked() {
        return checkRadio.isChecked();
    }

    public void setText(CharSequence text) {
        textview.setText(text);
    }

    public CharSequence getText() {
        return textview.getText();
    }

    @Override
    public void setEnabled(boolean enabled) {

        this.enabled = enabled;
        textview.setEnabled(this.enabled);
        this.checkRadio.setEnabled(enabled);
        if(enabled) {
            textview.setTextColor(nCurtextcolor);
            this.checkRadio.setButtonDrawable(android.R.drawable.btn_radio);
            this.checkRadio.setAlpha(1.0f);
            setFocusable(false);
        } else {
            textview.setTextColor(getResources().getColor(R.color.text_gray));
            if (Build.VERSION.SDK_INT < 28) {
                // getCurrent picks the drawable for the current state, and that one is turned into
                // the translucent copy.
                Drawable alphabitmap = convertDrawableToAlpheBitmap(this.checkRadio.getResources().getDrawable(android.R.drawable.btn_radio).getCurrent());
                this.checkRadio.setButtonDrawable(alphabitmap);
            } else {
                this.checkRadio.setButtonDrawable(android.R.drawable.btn_radio);
                this.checkRadio.setAlpha(100.0f / 255.0f);
            }
            setFocusable(true);
        }
    }


    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

}
