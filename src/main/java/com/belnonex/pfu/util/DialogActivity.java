/*
 * Shows an alert with the "message" intent extra and finishes itself when the alert is dismissed,
 * whether by a touch outside, the back key, or a timer that dismisses it after nTime milliseconds.
 */
package com.belnonex.pfu.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * アラートダイアログ用アクティビティ
 */
public class DialogActivity extends AppCompatActivity {
	//アラートダイアログ
    AlertDialog alert = null;

    //表示時間
	Timer timer;
	/**
	 * Milliseconds before the timer dismisses the alert; 8000 means 8 seconds.
	 */
	int nTime = 8000;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		//ダイアログの作成
		AlertDialog.Builder builder = new AlertDialog.Builder(DialogActivity.this);
		builder.setMessage(getIntent().getStringExtra("message"));

		// ダイアログが消されたときの処理
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Cancelling the timer stops its repeating task once the dialog is gone; then the
				// activity closes.
				timer.cancel();
				// この activity を閉じる
				finish();
			}
		});
		alert = builder.create();

		//ダイアログの外側をタッチすると、ダイアログが閉じる
		alert.setCanceledOnTouchOutside(true);
		alert.show();

		//表示時間を超えたら、ダイアログが閉じる
		timer = new Timer("DialogTimer");
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				alert.dismiss();
			}
		};
		// Both the delay and the period are nTime, so the task would repeat every 8 seconds until
		// the dismiss listener cancels the timer.
		timer.schedule(task, nTime, nTime);
	}
}
