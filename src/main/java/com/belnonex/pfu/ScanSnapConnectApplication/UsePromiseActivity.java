/*
 * Shows a terms-of-use page in a WebView with agree and disagree buttons, and asks for storage or
 * image permission at start. Agreeing records acceptance, then after a 500 ms delay takes one of
 * four paths: when the launching Intent carried a data URI, it loads carry settings from it and
 * opens the scanner reading screen or relaunches the app; when setup is flagged as not completed,
 * it shows a setup dialog first; on a first start it opens the setting wizard; otherwise it opens
 * the main screen. onCreate stores the Intent's URI and extras in fields that the agree handler
 * reads later. Disagreeing, pressing back, or refusing a requested permission calls ActivityTask's
 * exit and then kills the process.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.SetupDialog;
import com.belnonex.pfu.util.SetupDialogCallback;

public class UsePromiseActivity extends BaseActivity {
	public static final String Tag = "UsePromiseActivity";
	private WebView m_WebView;
	private Button m_btn_agree;
	private Button m_btn_disagree;
	private PreferenceManager preMan;
	/**
	 * Holds the launching Intent's extras and may be null; the wizard paths create it when needed
	 * and add an autoConnect flag before forwarding it.
	 */
	private Bundle mBundle = null;
	/**
	 * Kept in a field so its own callback can dismiss it.
	 */
	private SetupDialog m_notCompletedDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_promise);
		customizedActionBar(R.string.msg_use_promise_title, R.drawable.icon1);
		mContext = getApplicationContext();
		mFileManager = FileManager.getInstance(this);
		this.preMan = PreferenceManager.getInstance(this);
		// Whether this is null decides the first branch of the agree handler, so it must be set
		// before initData registers that handler.
		uridata = getIntent().getData();
		mBundle = getIntent().getExtras();
		// Must run before initData, which uses the WebView and buttons that initView looks up.
		initView();
		initData();

		// check storage permission
		checkStoragePermission();
	}

	/**
	 * Function Name:initView
	 * Register resources.
	 */
	private void initView() {
		this.m_WebView = (WebView) findViewById(R.id.up_webview);
		this.m_btn_agree = (Button) findViewById(R.id.up_btn_agree);
		this.m_btn_disagree = (Button) findViewById(R.id.up_btn_disagree);
	}

	/**
	 * Function Name:initData
	 * Register click events to certain resources.
	 */
	private void initData() {
		WebSettings settings = m_WebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);

        m_WebView.setHorizontalScrollBarEnabled(false);
        m_WebView.loadUrl(getString(R.string.use_promise_link));

		this.m_btn_agree.setOnClickListener(new View.OnClickListener() {
			/**
			 * Function Name:OnClick
			 * Click agreed button.
			 */
			@Override
			public void onClick(View v) {
				// Acceptance is recorded in both places before any branch runs, so every path
				// below leaves it set, including the ones that later fail.
				mFileManager.setUsePromise(true);
				preMan.getInfo().setUsePromise(true);
				if (uridata != null) {
					// The Handler is created on the UI thread, so the Runnable runs there after
					// SPLASH_DISPLAY_LENGHT (500 ms).
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(UsePromiseActivity.this);
								// A false return means the URI could not be loaded as settings,
								// which leads to the error branch below.
								if (carrySettingControl.loadScanSnapCarrySettings(UsePromiseActivity.this, uridata)) {
									FileManager mfileManage = FileManager.getInstance(UsePromiseActivity.this);
									mfileManage.clearTempFile(UsePromiseActivity.this);
									// Status 1 opens the scanner reading screen and 0 relaunches
									// the app; any other value starts nothing and leaves this
									// screen open.
									if (carrySettingControl.getSSCAStartStatus() == 1) {
										Log.d("de", "[Scan] is not null , show Scan Reading Activity");
										MyLog.addLog(Tag,"[Scan] is not null , show Scan Reading Activity", false);
										
										Intent intent = new Intent(UsePromiseActivity.this, ScannerReadingProActivity.class);
										// For out modes 5 and 6 the screen is started for a result
										// and this activity is not finished, so it stays under it;
										// other modes finish this one.
										if (carrySettingControl.getOutMode() == 6 || carrySettingControl.getOutMode() == 5) {
											MyLog.addLog(Tag,"OutMode is 5 or 6", false);
											startActivityForResult(intent, 0);
										} else {
											MyLog.addLog(Tag,"OutMode is not 5 or 6", false);
											startActivity(intent);
											finish();
										}
										// Passing 0 for both animations switches off the
										// transition.
										overridePendingTransition(0, 0);
									} else if (carrySettingControl.getSSCAStartStatus() == 0) {
										Log.d("de", "[Scan] is null , show Main Activity " + getBaseContext().getPackageName());
										MyLog.addLog(Tag,"[Scan] is null , show Main Activity", false);
										// Cleared before relaunching the app's own launch Intent
										// with CLEAR_TOP and external_app_call set to true.
										SplashActivity.m_isInitial = false;
										finish();
										Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
												getBaseContext().getPackageName());
										Bundle mBundle = new Bundle();
										mBundle.putBoolean("external_app_call", true);

										// The scanner name is passed on only when it is neither
										// null nor empty.
										if (carrySettingControl.getScannerName() != null && !carrySettingControl.getScannerName().equals("")) {
											mBundle.putString("scanner_name", carrySettingControl.getScannerName());
										}
										launchIntent.putExtras(mBundle);
										launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(launchIntent);
									}
								} else {
									SplashActivity.m_isInitial = false;
									// On API 31 and above, a dialog fragment shows the parse error
									// and finishes on OK; older versions show a 5000 ms toast and
									// finish at once.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
										MyAlertDialogFragment alertDialogFragment = MyAlertDialogFragment.getInstance(
												getResources().getString(R.string.err_msg_url_parse),
												getResources().getString(R.string.input_button_ok));
										alertDialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
											@Override
											public void onOkClicked() {
												finish();
											}
										});
										alertDialogFragment.show(getFragmentManager(), "alert_dialog");
									} else {
										MyToast.showMyToast(UsePromiseActivity.this, getResources().getString(R.string.err_msg_url_parse), 5000);
										finish();
									}
								}
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog(Tag,"An error occurred during the execution of the thread ： " + e, false);
							}
						}
					}, SPLASH_DISPLAY_LENGHT);
				} else if (preMan.getInfo().getSetupNotCompleted()) {
					m_notCompletedDialog = new SetupDialog(UsePromiseActivity.this, R.style.CustomDialog);
					m_notCompletedDialog.setCallback(new SetupDialogCallback() {
						@Override
						public void callback() {
							m_notCompletedDialog.dismiss();
							// The flag is cleared in memory and in the "environment_setting"
							// preferences; commit writes it synchronously before the delayed
							// navigation is posted.
							preMan.getInfo().setSetupNotCompleted(false);
							SharedPreferences pref = getApplicationContext().getSharedPreferences(
									"environment_setting", MODE_PRIVATE);
							if (pref != null) {
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean("setup_not_completed", false);
								editor.commit();
							}

							// A value of 1 sends the user to the setting wizard, like the outer
							// first-start branch; any other value goes to the main screen.
							if(preMan.getInfo().getAppStartFirstTime() == 1) {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										try {
											ScanSnapSettingManager.getInstance(UsePromiseActivity.this)
																  .loadScanSnapSettings(UsePromiseActivity.this);
		
											Intent i = new Intent(UsePromiseActivity.this, SettingWizardActivity.class);
											
											// This local shadows the preMan field inside this
											// Runnable only.
											PreferenceInfo preMan = PreferenceManager.getInstance(UsePromiseActivity.this).getInfo();
											if (mBundle == null) {
												mBundle = new Bundle();
											}
											mBundle.putBoolean("autoConnect", preMan.getAutoConnect());
											i.putExtras(mBundle);

											startActivity(i);
											overridePendingTransition(0, 0);
											finish();
										} catch (Throwable e) {
											e.printStackTrace();
											MyLog.addLog(Tag,"An error occurred during the execution of the thread ： " + e, false);
										}
									}
								}, SPLASH_DISPLAY_LENGHT);
							} else {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										try {
		
											// Starts the main screen and passes on the launching
											// extras only when there were some.
											Intent i = new Intent(mContext, MainActivity.class);
											
											Bundle bundle = new Bundle();
		
											if (mBundle != null) {
												i.putExtras(mBundle);
											}
		
											startActivity(i);
											overridePendingTransition(0, 0);
											finish();
		
										} catch (Throwable e) {
											e.printStackTrace();
											MyLog.addLog(Tag,"An error occurred during the execution of the thread ： " + e, false);
										}
									}
								}, SPLASH_DISPLAY_LENGHT);
							}
						}
					});
					// With outside touches ignored, the callback becomes the usual way past this
					// dialog.
					m_notCompletedDialog.setCanceledOnTouchOutside(false);
					m_notCompletedDialog.show();
				} else if(preMan.getInfo().getAppStartFirstTime() == 1) {
					// First start with no URI and no pending setup: load ScanSnap settings, then
					// open the wizard with autoConnect taken from the preferences.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								ScanSnapSettingManager.getInstance(UsePromiseActivity.this).loadScanSnapSettings(UsePromiseActivity.this);
								Intent i = new Intent(UsePromiseActivity.this, SettingWizardActivity.class);
								PreferenceInfo preMan = PreferenceManager.getInstance(UsePromiseActivity.this).getInfo();
								if (mBundle == null) {
									mBundle = new Bundle();
								}
								mBundle.putBoolean("autoConnect", preMan.getAutoConnect());
								i.putExtras(mBundle);
								startActivity(i);
								overridePendingTransition(0, 0);
								finish();
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog(Tag,"An error occurred during the execution of the thread ： " + e, false);
							}
						}
					}, SPLASH_DISPLAY_LENGHT);
				} else {
					// The default path forwards the original extras to the main screen and
					// finishes this one.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								Intent i = new Intent(mContext, MainActivity.class);
								Bundle bundle = new Bundle();
								if (mBundle != null) {
									i.putExtras(mBundle);
								}
								startActivity(i);
								overridePendingTransition(0, 0);
								finish();
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog(Tag,"An error occurred during the execution of the thread ： " + e, false);
							}
						}
					}, SPLASH_DISPLAY_LENGHT);
				}
			}
		});

		this.m_btn_disagree.setOnClickListener(new View.OnClickListener() {
			/**
			 * Function Name:OnClick
			 * Click disagreed button to exit the app.
			 */
			@Override
			public void onClick(View v) {
				// Disagreeing does not record any answer; it ends the app outright.
				ActivityTask.getInstance().exit();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * Function Name:onBackPressed
	 * On clicking back button, finish the app.
	 */
	@Override
	public void onBackPressed() {
		// Back does the same as disagree, so no path leaves this screen without an answer except
		// ending the app.
		ActivityTask.getInstance().exit();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Delay in milliseconds used by every delayed navigation in the agree handler.
	 */
	public static final int SPLASH_DISPLAY_LENGHT = 500;
	private Context mContext;
	private FileManager mFileManager;
	private Uri uridata;
	
	/**
	 * On API 23 to 32 it checks WRITE_EXTERNAL_STORAGE; on every other level it checks
	 * READ_MEDIA_IMAGES. Either way, a non-cancelable dialog explains the need and its OK button
	 * sends the request with code 100.
	 */
	private void checkStoragePermission() {
		// If run Android 6.x up to 12, and no permission granted
		if (OSUtils.getAPILevel() >= 23 && OSUtils.getAPILevel()<33) {
			// Check if user didn't grant permission
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// User didn't grant permission, ask for it
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.msg_permission_storage));
				builder.setCancelable(false);
				builder.setPositiveButton(
						getResources().getString(R.string.input_button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}else if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
			// User didn't grant permission, ask for it
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.msg_permission_storage));
			builder.setCancelable(false);
			builder.setPositiveButton(
					getResources().getString(R.string.input_button_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES},100);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// Above API 29, a granted write but missing read permission triggers a direct request with
		// code 101. For example, on API 30 with write granted and read denied, it requests
		// READ_EXTERNAL_STORAGE without showing a dialog.
		if(OSUtils.getAPILevel() > 29) {
			int readExternalStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writeExternalStoragePermission == PackageManager.PERMISSION_GRANTED && readExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked; if it is refused the app exits through onBackPressed,
		// while an empty result array, as from a cancelled request, leaves the screen open.
		if (requestCode == 100 || requestCode == 101) {
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				onBackPressed();
			}
		}
	}
}
