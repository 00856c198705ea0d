/*
 * Shows a modal message dialog with a single confirm button whose text and message come from the
 * arguments bundle filled by the factory method. The host registers a callback through
 * OnDialogButtonOKClick; pressing the button runs that callback and then dismisses the dialog.
 */
package com.belnonex.pfu.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MyAlertDialogFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";
	private static final String ARG_BTN_POSITIVE = "btn_positive";
	
	public static final int BTN_TYPE_OK = 1;
	
	private OnDialogOKClickListener mOKListener = null;
	
	/**
	 * Both strings go into the fragment arguments rather than fields, and onCreateDialog reads
	 * them back from there.
	 */
	public static MyAlertDialogFragment getInstance(String msg, String btn_name){
		MyAlertDialogFragment dialog = new MyAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, msg);
		args.putString(ARG_BTN_POSITIVE, btn_name);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(getArguments().getString(ARG_MESSAGE));
		builder.setPositiveButton(getArguments().getString(ARG_BTN_POSITIVE), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The click calls the listener with no null check, so a listener must be
				// registered before the button can be pressed.
				mOKListener.onOkClicked();
				dismiss();
			}
		});
		
		AlertDialog dlg = builder.create();
		
		// キャンセル防止
		dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        
		return dlg;
	}
	
	public void OnDialogButtonOKClick(OnDialogOKClickListener listener){
		mOKListener = listener;
	}
	

    public interface OnDialogOKClickListener {
        public void onOkClicked();
    }
	
	

}
