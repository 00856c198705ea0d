/*
 * Shows a single non-cancelable confirmation dialog over a transparent layout and reports the
 * user's choice to the calling activity: OK finishes with result code 3 and Cancel with 4. The
 * dialog is created through the showDialog and onCreateDialog mechanism, keyed by id 1.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

public class TransparentForSettingWizardDialgActivity extends ServiceBindActivity{
	private static final int DIALOG = 1;
	private static final int TRANSPARENT_OK = 3;
	private static final int TRANSPARENT_CANCEL = 4;
	/**
	 * Holds the dialog last built by onCreateDialog.
	 */
	private Dialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mytransparent_for_settingwizard_activity);

		showDialog(DIALOG);
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		switch(id){

		case DIALOG:
			String title = getString(R.string.ix500_connection_title_other);
			String msg   = getString(R.string.ix500_connection_message_other);
			// Because the dialog is not cancelable, the back key cannot dismiss it, so the
			// activity ends only through one of the two buttons, each of which sets a result
			// before finishing.
			return this.dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(getResources().getString(R.string.input_button_ok),
					new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(TRANSPARENT_OK);
					TransparentForSettingWizardDialgActivity.this.finish();
				}
			}
			)
			.setNegativeButton(getResources().getString(R.string.input_button_cancel),
					new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(TRANSPARENT_CANCEL);
					TransparentForSettingWizardDialgActivity.this.finish();
				}
			}
			)
			.create();
		// Any other id yields no dialog.
		default:
			return null;
		}
	}
}
