package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PasswordEdit extends EditText {

	public PasswordEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Touches only take focus and show the soft keyboard (which types into the focused view only);
        // returning true without calling super skips the default cursor and selection handling.
        requestFocus();
        InputMethodManager manager=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(PasswordEdit.this, 0);
		return true;
	}

}
