/*
 * Dialog built from a fixed layout that shows a warning icon and the init_failed_data_path string.
 * The back key does nothing, and its single button only calls the InitFailedDialogCallback given
 * through setCallback.
 */
package com.belnonex.pfu.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.pfu.ScanSnapConnectApplication.R;

public class InitFailedDialog extends Dialog {
	InitFailedDialogCallback mCallback;

	public InitFailedDialog(Context context) {
		super(context);
		setContentView(R.layout.show_initfailed_alert);
		// Both constructors set the content view before this, which findViewById needs to find the
		// layout's views.
		initView(context);
	}

	public InitFailedDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.show_initfailed_alert);
		initView(context);
	}

	public void setCallback(InitFailedDialogCallback callback){
		mCallback = callback;
	}

	private void initView(Context context) {
		ImageView img = findViewById(R.id.id_show_dialog_img);
		TextView subtextView = findViewById(R.id.id_show_dialog_subtext_title);
		Button btn = findViewById(R.id.btn_next);

		img.setImageDrawable(context.getResources().getDrawable(R.drawable.icn_state_warning));
		subtextView.setText(context.getResources().getString(R.string.init_failed_data_path));

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// mCallback stays null until setCallback runs, so the callback must be set before
				// the button can be pressed.
				mCallback.callback();
			}
		});
	}

	/**
	 * The empty override means the back key neither dismisses the dialog nor reaches the default
	 * handling.
	 */
	@Override
	public void onBackPressed() {
	}
}
