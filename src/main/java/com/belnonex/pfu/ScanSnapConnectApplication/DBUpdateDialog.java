/*
 * Preference dialog with OK and Cancel buttons. OK starts RefreshProgressView with operationtype 1
 * in its extras, and Cancel does nothing beyond the dialog's own dismissal.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DBUpdateDialog extends DialogPreference implements
		DialogInterface.OnClickListener {
	private Context mContext = null;

	public DBUpdateDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The constructor's context is kept so the click handler can start the activity from it.
		mContext = context;
		setPositiveButtonText(R.string.input_button_ok);
		setNegativeButtonText(R.string.input_button_cancel);
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("operationtype", 1);
			intent.putExtras(bundle);
			intent.setClass(mContext, RefreshProgressView.class);
			mContext.startActivity(intent);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}
}
