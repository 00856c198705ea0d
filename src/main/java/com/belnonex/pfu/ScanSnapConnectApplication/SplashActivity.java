/*
 * Decides what the app shows at launch and records in the "environment_setting" preferences
 * whether this is a fresh install. onCreate branches on the static m_isInitial flag and on the
 * intent's data URI. A URI containing "datamigration" opens HomeDataMigrationActivity for a
 * result. Any other URI goes to CarrySettingControl, which opens the scan screen or relaunches the
 * app. With no URI, the next stop is UsePromiseActivity, the setting wizard or MainActivity,
 * possibly after a setup dialog. Each hand-off is posted with a 500 ms delay; onResume, onStop and
 * onActivityResult update the shared static flags, and onActivityResult passes results back to the
 * caller and finishes.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.SetupDialog;
import com.belnonex.pfu.util.SetupDialogCallback;

import java.io.File;
import java.util.List;

public class SplashActivity extends Activity {
	/**
	 * Delay in milliseconds that every posted hand-off in onCreate waits before starting the next
	 * screen.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 500;
	/**
	 * Hidden in onCreate and made visible in onActivityResult at the moment View01 is hidden, so
	 * the two views swap once a started screen returns.
	 */
	private LinearLayout m_leavelLayout;
	private static String Tag = "SplashActivity";
	/**
	 * Request code for ScannerReadingProActivity; onActivityResult treats every request code other
	 * than REQUEST_CODE_DATA_MIGRATION as this scan path.
	 */
	public static final int REQUESTCODE = 0x00;
	/**
	 * Returned to the caller when CarrySettingControl reports a failed callback; 2 differs from
	 * Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_ERROR = 2;

	/**
	 * Read from the launch extras and copied into the next screen's bundle only when the launch
	 * counts as external.
	 */
	private String strScannerName = null;
	/**
	 * Set from the EXTERNAP_APP_CALL extra, or forced true when any non-migration URI arrives;
	 * cleared once forwarded, and onStop uses it to decide whether to drop carry settings.
	 */
	private boolean m_bIsExteralAppStart = false;
	/**
	 * Static, so every instance in the process shares it: the first onResume sets it, and while it
	 * is true a new instance's onCreate takes the already-running branch; onStop, URI parse
	 * failure and the relaunch path clear it.
	 */
	public static boolean m_isInitial = false;
	/**
	 * Static; set when a migration URI arrives while m_isInitial is true, so that onResume does
	 * not finish that instance; onActivityResult clears it.
	 */
	public static boolean m_isDataMigrationMode=false;
	public static final String EXTERNAP_APP_CALL = "external_app_call";
	public static final String SCANNER_NAME = "scanner_name";

	/**
	 * Kept in a field so onStop can tell whether the setup dialog is still on screen.
	 */
	private SetupDialog m_notCompletedDialog = null;
    /**
     * Request code for HomeDataMigrationActivity; onActivityResult matches it to forward the
     * migration result unchanged.
     */
    private int REQUEST_CODE_DATA_MIGRATION=100; 
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The URI drives every branch below; it is final so the delayed runnables can read it
	    // after onCreate returns.
	    Intent intent=getIntent();
        final Uri uridata=intent.getData();
		// MyLog gets its context and buffer before the first addLog call in this method.
		MyLog.setContext(this);
		MyLog.initLogArray();
		// Delete leftover data migration zip files in the background.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread so listing and deleting files does not hold up the main
				// thread during launch.
				deleteZipFile();
			}
		}).start();

		// Stays false when the preferences object is missing; when true, migration requests are
		// refused with ERROR_CODE_DATA_MIGRATIONING.
		boolean isDataMigrationNotCompleted = false;

		//check app first install.
		SharedPreferences environmentSetting = getApplicationContext().getSharedPreferences("environment_setting", MODE_PRIVATE);
		if (environmentSetting != null) {
			isDataMigrationNotCompleted = environmentSetting.getBoolean("data_migration_not_completed", false);

			// 0 means no version has been recorded yet. On a fresh install the version is stored
			// once: SDK_INT on R or newer, otherwise the Q constant. For example, API 33 stores 33
			// and API 28 stores 29.
			int dataMigraitonDbVersion = environmentSetting.getInt("data_migration_db_version", 0);

			if (dataMigraitonDbVersion == 0) {
				// is_app_first_install is rewritten on every launch in both branches; the version
				// key is written only while it is still 0 and the install is fresh.
				boolean isAppFirstInstall = isFirstInstall(this);
				if (isAppFirstInstall) {
					SharedPreferences.Editor editor = environmentSetting.edit();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						editor.putInt("data_migration_db_version", Build.VERSION.SDK_INT);
					} else {
						editor.putInt("data_migration_db_version", Build.VERSION_CODES.Q);
					}

					editor.putBoolean("is_app_first_install", true);
					// commit writes synchronously, so the values are stored before any later code
					// reads them.
					editor.commit();

					Log.d("FirstInstall", "this app is firstInall.");
				} else {
					SharedPreferences.Editor editor = environmentSetting.edit();
					editor.putBoolean("is_app_first_install", false);
					editor.commit();
					Log.d("FirstInstall", "this app is not firstInall.");
				}
			} else {
				boolean isAppFirstInstall = isFirstInstall(this);
				if (isAppFirstInstall) {
					SharedPreferences.Editor editor = environmentSetting.edit();
					editor.putBoolean("is_app_first_install", true);
					editor.commit();
					Log.d("FirstInstall", "this app is firstInall.");
				} else {
					SharedPreferences.Editor editor = environmentSetting.edit();
					editor.putBoolean("is_app_first_install", false);
					editor.commit();
					Log.d("FirstInstall", "this app is not firstInall.");
				}
			}

		}
		// True means an earlier instance already reached onResume and nothing has cleared the flag
		// since.
		if (m_isInitial) {
            // A migration request against a running app is refused if the earlier migration is
            // unfinished. Otherwise it marks migration mode and falls through to the normal setup
            // path below.
            if(uridata != null && uridata.toString().contains("datamigration")){
                if (isDataMigrationNotCompleted) {
                    // super.onCreate must run before finish and return, because an Activity that
                    // skips it fails with SuperNotCalledException.
                    super.onCreate(savedInstanceState);
                    Intent Intent=new Intent();
                    Bundle extras=new Bundle();
                    extras.putInt("error_code",HomeDataMigrationActivity.ERROR_CODE_DATA_MIGRATIONING);
                    Intent.putExtras(extras);
                    setResult(Activity.RESULT_CANCELED, Intent);
                    finish();
                    return;
                } else {
                    m_isDataMigrationMode=true;
                }
            }else{
                // Any other launch while running shows the err_msg_ssca_running toast only if a
                // URI came with it. If the intent only brought the task to front, the instance
                // finishes at once. Otherwise it gets a transparent theme and no content view, and
                // onResume finishes it after 200 ms because m_isInitial is still true.
                MyLog.addLog(Tag, "Check SSCA not exit completely , Don not start!", false);
                if (uridata != null) {
                    String notExist = this.getResources().getString(R.string.err_msg_ssca_running);
                    MyToast.showMyToast(this, notExist, 5000);
                }

                super.onCreate(savedInstanceState);
                if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                    finish();
                    return;
                }
                this.setTheme(R.style.Transparent);
                return;
            }
		}

		// The theme must be set before super.onCreate and setContentView for it to apply to this
		// window.
		this.setTheme(android.R.style.Theme);
		super.onCreate(savedInstanceState);

		// Drops carry settings left from an earlier external call before this launch parses a new
		// URI.
		CarrySettingControl.clearCarrySetting();

		// Portrait is locked only off Chrome OS and only on screens smaller than xlarge. An
		// IllegalStateException from the request is logged so the launch continues.
		if (!OSUtils.IsChromeOS()) {
			// Start lock orientation only when Non Chrome OS
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				try {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				catch (IllegalStateException e) {
					MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
				}
			}
		}
		// requestWindowFeature has to come before setContentView; Android rejects it once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.splash);
		OSUtils.getScreenReverseCode(this);

		m_leavelLayout = (LinearLayout) findViewById(R.id.leaveView);
		m_leavelLayout.setVisibility(View.GONE);

		// Extras are read on every route; a URI in the non-migration branch then overrides
		// m_bIsExteralAppStart to true.
		Bundle mBundle = intent.getExtras();
		strScannerName = null;
		if(mBundle!=null){
			strScannerName = mBundle.getString(SplashActivity.SCANNER_NAME);
			m_bIsExteralAppStart = mBundle.getBoolean(SplashActivity.EXTERNAP_APP_CALL);
		}

		// Three routes follow: a migration URI, any other URI, or no URI.
		if(uridata!=null){
            if(uridata.toString().contains("datamigration")){
                // Same refusal as in the already-running branch, for when this is the first
                // instance.
                if (isDataMigrationNotCompleted) {
                    Intent Intent=new Intent();
                    Bundle extras=new Bundle();
                    extras.putInt("error_code",HomeDataMigrationActivity.ERROR_CODE_DATA_MIGRATIONING);
                    Intent.putExtras(extras);
                    setResult(Activity.RESULT_CANCELED, Intent);
                    finish();
                    return;
                }
                // Preferences must load before any next screen opens; on failure the init_failed
                // toast shows and the activity finishes.
                PreferenceManager premanId = PreferenceManager.getInstance(this);
                if (!premanId.initPreference(this.getApplicationContext())) {
                    CharSequence text = getText(R.string.init_failed);
                    MyToast.showMyToast(this, text, 5000);
                    finish();
                    return;
                }
                Handler x = new Handler();
                x.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            Intent mainIntent = new Intent(SplashActivity.this,
                                    HomeDataMigrationActivity.class);
                            mainIntent.setData(uridata);
                            // package_name is the URI text after its last '/'; for
                            // "a/b/datamigration/pkg" that is "pkg". With no '/' lastIndexOf gives
                            // -1, so the whole string is passed.
                            mainIntent.putExtra("package_name",uridata.toString().substring(uridata.toString().lastIndexOf("/")+1));
                            // Started for a result and without finishing, so onActivityResult can
                            // hand the migration outcome back to whoever launched this activity.
                            startActivityForResult(mainIntent,REQUEST_CODE_DATA_MIGRATION);
                            overridePendingTransition(0, 0);
                        } catch (Throwable localThrowable) {
                            localThrowable.printStackTrace();
                            MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+localThrowable, false);
                        }
                    }
                }, SPLASH_DISPLAY_LENGHT);
            }else {
                Log.d("de", "Got URL from external app");
                MyLog.addLog(Tag, "Got URL from external app", false);
                // Any other URI counts as an external call, so onStop may clear carry settings
                // when the app goes to background.
                m_bIsExteralAppStart = true;

                PreferenceManager premanId = PreferenceManager.getInstance(this);
                if (!premanId.initPreference(this.getApplicationContext())) {
                    CharSequence text = getText(R.string.init_failed);
                    MyToast.showMyToast(this, text, 5000);
                    finish();
                    return;
                }

                FileManager fileID = FileManager.getInstance(this);
                Log.i(Tag, "isAccept------------------" + fileID.getUsePromise());
                // When getUsePromise() is false, the URI is passed unchanged to UsePromiseActivity
                // and the splash finishes; otherwise the URI is parsed here.
                if (!fileID.getUsePromise()) {
                    Handler x = new Handler();
                    x.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                Intent mainIntent = new Intent(SplashActivity.this,
                                        UsePromiseActivity.class);
                                mainIntent.setData(uridata);
                                Bundle mainBundle = new Bundle();
                                mainIntent.putExtras(mainBundle);
                                startActivity(mainIntent);
                                overridePendingTransition(0, 0);
                                SplashActivity.this.finish();
                            } catch (Throwable localThrowable) {
                                localThrowable.printStackTrace();
                                MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+localThrowable, false);
                            }
                        }
                    }, SPLASH_DISPLAY_LENGHT);
                } else {
                    Handler x = new Handler();

                    x.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                CarrySettingControl mCarrySetting = CarrySettingControl
                                        .getInstance(SplashActivity.this);
                                // A false return from loadScanSnapCarrySettings takes the error
                                // path. On success temp files are cleared, then getSSCAStartStatus
                                // picks the route: 1 opens ScannerReadingProActivity, 0 relaunches
                                // the app through its launch intent.
                                if (mCarrySetting.loadScanSnapCarrySettings(SplashActivity.this, uridata)) {
                                    FileManager pMan = FileManager
                                            .getInstance(SplashActivity.this);
                                    pMan.clearTempFile(SplashActivity.this);
                                    if (mCarrySetting.getSSCAStartStatus() == 1) {
                                        Log.d("de", "[Scan] is not null , show Scan Reading Activity");
                                        MyLog.addLog(Tag, "[Scan] is not null , show Scan Reading Activity", false);
                                        Intent mainIntent = new Intent(SplashActivity.this,
                                                ScannerReadingProActivity.class);
                                        // Out modes 5 and 6 start the scan screen for a result,
                                        // keeping the splash alive so onActivityResult can return
                                        // CarrySettingControl's callback intent; other modes start
                                        // it and finish.
                                        if (mCarrySetting.getOutMode() == 6 || mCarrySetting.getOutMode() == 5) {
                                            MyLog.addLog(Tag, "OutMode is 5 or 6", false);
                                            startActivityForResult(mainIntent, REQUESTCODE);
                                        }else {
                                            MyLog.addLog(Tag, "OutMode is not 5 or 6", false);
                                            startActivity(mainIntent);
                                            SplashActivity.this.finish();
                                        }
                                        overridePendingTransition(0, 0);
                                    } else if (mCarrySetting.getSSCAStartStatus() == 0) {
                                        Log.d("de", "[Scan] is null , show Main Activity " + getBaseContext().getPackageName());
                                        MyLog.addLog(Tag, "[Scan] is null , show Main Activity", false);

                                        // Cleared before the relaunch so a new SplashActivity, if
                                        // that is the launch target, does not take the
                                        // already-running branch in onCreate.
                                        m_isInitial = false;
                                        SplashActivity.this.finish();

                                        Intent launchIntent = getBaseContext().getPackageManager()
                                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                        Bundle mainBundle = new Bundle();
                                        mainBundle.putBoolean(EXTERNAP_APP_CALL, true);
                                        // The scanner name is forwarded only when it is non-null
                                        // and non-empty. FLAG_ACTIVITY_CLEAR_TOP removes
                                        // activities above an existing instance of the launch
                                        // target.
                                        if(mCarrySetting.getScannerName()!=null&&!mCarrySetting.getScannerName().equals("")){
                                            mainBundle.putString(SCANNER_NAME, mCarrySetting.getScannerName());
                                        }
                                        launchIntent.putExtras(mainBundle);
                                        launchIntent
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(launchIntent);
                                    }
                                } else {
                                    // On a parse failure, API 31 and newer show a dialog whose OK
                                    // button finishes the activity; older versions show a toast
                                    // and finish at once.
                                    m_isInitial = false;
                                    if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                                        String textContent = getResources().getString(
                                                R.string.err_msg_url_parse);
                                        final MyAlertDialogFragment mAlertFragment = MyAlertDialogFragment
                                                .getInstance(
                                                        textContent,
                                                        SplashActivity.this
                                                                .getResources()
                                                                .getString(
                                                                        R.string.input_button_ok));
                                        mAlertFragment
                                                .OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                                                    @Override
                                                    public void onOkClicked() {
                                                        SplashActivity.this.finish();
                                                    }
                                                });
                                        mAlertFragment.show(getFragmentManager(),
                                                "alert_dialog");
                                    }else {
                                        String notExist = SplashActivity.this
                                                .getResources().getString(
                                                        R.string.err_msg_url_parse);
                                        MyToast.showMyToast(SplashActivity.this,
                                                notExist, 5000);
                                        SplashActivity.this.finish();
                                    }
                                }
                            } catch (Throwable localThrowable) {
                                localThrowable.printStackTrace();
                                MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+localThrowable, false);
                            }
                        }
                    }, SPLASH_DISPLAY_LENGHT);
                }
            }
		} else {
			// No URI: the normal start.
			MyLog.addLog(Tag, "Not got URL , start as usually , show Main Activity", false);
			final PreferenceManager preMan = PreferenceManager
					.getInstance(this);
			if (!preMan.initPreference(this.getApplicationContext())) {
				CharSequence text = getText(R.string.init_failed);
				MyToast.showMyToast(this, text, 5000);
				finish();
				return;
			}
			
			FileManager fileID=FileManager.getInstance(this);
	    	// When getInstallCover() is true, the stored acceptance is reset, so
	    	// UsePromiseActivity is shown again.
	    	if(preMan.getInstallCover())
	    	{
	    		fileID.setUsePromise(false);
	    	}
			
	    	if (!fileID.getUsePromise()) {
	    		Handler x = new Handler();
				x.postDelayed(new Runnable() {
					public void run() {
						try {
							Intent mainIntent = new Intent(SplashActivity.this,
									UsePromiseActivity.class);
							Bundle mainBundle = new Bundle();
	    					// The external-call flag and scanner name are forwarded once, then the
	    					// flag is cleared so onStop no longer clears carry settings.
	    					if(m_bIsExteralAppStart){
				                mainBundle.putBoolean(EXTERNAP_APP_CALL, true);
								if(strScannerName!=null){
					                mainBundle.putString(SCANNER_NAME, strScannerName);	
								}
				                m_bIsExteralAppStart = false;
	    					}
							mainIntent.putExtras(mainBundle);
							startActivity(mainIntent);
							overridePendingTransition(0, 0);
							SplashActivity.this.finish();
						} catch (Throwable localThrowable) {
							localThrowable.printStackTrace();
							MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+localThrowable, false);
						}
					}
				}, SPLASH_DISPLAY_LENGHT);
			} else {				
	    		// An unfinished setup shows a dialog first. Its callback clears the flag both in
	    		// memory and in "setup_not_completed", then routes exactly as the no-dialog branch
	    		// below.
	    		if(preMan.getInfo().getSetupNotCompleted()){
	    			m_notCompletedDialog = new SetupDialog(this,R.style.CustomDialog);
					m_notCompletedDialog.setCallback(new SetupDialogCallback () {
						@Override
						public void callback() {
							m_notCompletedDialog.dismiss();
							preMan.getInfo().setSetupNotCompleted(false);

							SharedPreferences environmentSetting = getApplicationContext().getSharedPreferences("environment_setting", MODE_PRIVATE);
							if (environmentSetting != null) {
								SharedPreferences.Editor editor = environmentSetting.edit();
								editor.putBoolean("setup_not_completed", false);
								editor.commit();
							}
							// getAppStartFirstTime() == 1 loads the ScanSnap settings files and
							// opens SettingWizardActivity with the autoConnect preference; any
							// other value opens MainActivity.
							if (preMan.getInfo().getAppStartFirstTime() == 1) {	
								Handler x = new Handler();
								x.postDelayed(new Runnable() {
									public void run() {
										try {
											// do the general files read and create.
											ScanSnapSettingManager settingMgr = ScanSnapSettingManager
													.getInstance(SplashActivity.this);
											settingMgr.loadScanSnapSettings(SplashActivity.this);
											Intent mainIntent = new Intent(SplashActivity.this,
													SettingWizardActivity.class);
											Bundle mainBundle = new Bundle();
											if(m_bIsExteralAppStart){
								                mainBundle.putBoolean(EXTERNAP_APP_CALL, true);
												if(strScannerName!=null){
									                mainBundle.putString(SCANNER_NAME, strScannerName);									
												}
								                m_bIsExteralAppStart = false;
											}
											mainBundle.putBoolean("autoConnect",
													PreferenceManager.getInstance(SplashActivity.this)
															.getInfo().getAutoConnect());
											mainIntent.putExtras(mainBundle);
											startActivity(mainIntent);
											overridePendingTransition(0, 0);
											SplashActivity.this.finish();
										} catch (Throwable localThrowable) {
											localThrowable.printStackTrace();
											MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+localThrowable, false);
										}
									}
								}, SPLASH_DISPLAY_LENGHT);
							} else {
								Handler x = new Handler();
								x.postDelayed(new Runnable() {
									public void run() {
										try {
											Intent mainIntent = new Intent(SplashActivity.this,
													MainActivity.class);
											Bundle mainBundle = new Bundle();
											if(m_bIsExteralAppStart){
								                mainBundle.putBoolean(EXTERNAP_APP_CALL, true);
												if(strScannerName!=null){
									                mainBundle.putString(SCANNER_NAME, strScannerName);	
												}
								                m_bIsExteralAppStart = false;
											}
											mainIntent.putExtras(mainBundle);
											startActivity(mainIntent);
											overridePendingTransition(0, 0);
											SplashActivity.this.finish();
										} catch (Throwable localThrowable) {
											localThrowable.printStackTrace();
											MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+localThrowable, false);
										}
									}
								}, SPLASH_DISPLAY_LENGHT);
							}

						}
					});
	    			// Outside touches do not close the dialog, and back presses are ignored, so
	    			// only the callback moves on.
	    			m_notCompletedDialog.setCanceledOnTouchOutside(false);
	    			m_notCompletedDialog.show();
	    			
				}else{		
	    		// Same choice as in the dialog callback: value 1 opens the setting wizard, any
	    		// other value opens MainActivity.
	    		if (preMan.getInfo().getAppStartFirstTime() == 1) {
					Handler x = new Handler();
					x.postDelayed(new Runnable() {
						public void run() {
							try {
								// do the general files read and create.
								ScanSnapSettingManager settingMgr = ScanSnapSettingManager
										.getInstance(SplashActivity.this);
								settingMgr.loadScanSnapSettings(SplashActivity.this);
								Intent mainIntent = new Intent(SplashActivity.this,
										SettingWizardActivity.class);
								Bundle mainBundle = new Bundle();
								if(m_bIsExteralAppStart){
					                mainBundle.putBoolean(EXTERNAP_APP_CALL, true);
									if(strScannerName!=null){
						                mainBundle.putString(SCANNER_NAME, strScannerName);	
									}
					                m_bIsExteralAppStart = false;
								}
								mainBundle.putBoolean("autoConnect",
										PreferenceManager.getInstance(SplashActivity.this)
												.getInfo().getAutoConnect());
								mainIntent.putExtras(mainBundle);
								startActivity(mainIntent);
								overridePendingTransition(0, 0);
								SplashActivity.this.finish();
							} catch (Throwable localThrowable) {
								localThrowable.printStackTrace();
								MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+localThrowable, false);
							}
						}
					}, SPLASH_DISPLAY_LENGHT);
				} else {
					Handler x = new Handler();
					x.postDelayed(new Runnable() {
						public void run() {
							try {
								Intent mainIntent = new Intent(SplashActivity.this,
										MainActivity.class);
								Bundle mainBundle = new Bundle();
								if(m_bIsExteralAppStart){
					                mainBundle.putBoolean(EXTERNAP_APP_CALL, true);
									if(strScannerName!=null){
						                mainBundle.putString(SCANNER_NAME, strScannerName);	
									}
					                m_bIsExteralAppStart = false;
								}
								mainIntent.putExtras(mainBundle);
								startActivity(mainIntent);
								overridePendingTransition(0, 0);
								SplashActivity.this.finish();
							} catch (Throwable localThrowable) {
								localThrowable.printStackTrace();
								MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+localThrowable, false);
							}
						}
					}, SPLASH_DISPLAY_LENGHT);
				}
			}
			}
			// View01 is shown only on the no-URI route; onActivityResult hides it again.
			findViewById(R.id.View01).setVisibility(View.VISIBLE);
		}
		
	}//end oncreat

	/**
	 * On API levels below KITKAT_WATCH (20), returns true when the top running task belongs to
	 * another package. On newer levels it finds the process named after this package and returns
	 * true unless its importance is FOREGROUND or VISIBLE. A null process list also counts as
	 * background; if no process matches, the result is false.
	 */
	public static boolean isApplicationSentToBackground(final Context context) {
		int API_LEVEL = OSUtils.getAPILevel();
		MyLog.addLog(Tag,"isApplicationSentToBackground API Level is "+API_LEVEL,false);
		if (API_LEVEL < Build.VERSION_CODES.KITKAT_WATCH) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Up to 10 tasks are requested but only the first, the top one, is checked; an empty
			// list gives false.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
			if (!tasks.isEmpty()) {
				ComponentName topActivity = tasks.get(0).topActivity;
				if (!topActivity.getPackageName().equals(context.getPackageName())) {
					return true;
				}
			}
			return false;
		} else {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			String packageName = context.getPackageName();
			MyLog.addLog(Tag,"isApplicationSentToBackground package got is "+packageName,false);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
			if (appProcesses == null) {
				MyLog.addLog(Tag,"isApplicationSentToBackground appProcesses got is null",false);
				return true;
			}

			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				MyLog.addLog(Tag,"isApplicationSentToBackground running process size is "+appProcess.processName,false);
				if (appProcess.processName.equals(packageName)) {
					MyLog.addLog(Tag,"isApplicationSentToBackground : Check SSCA ",false);
					if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							&& appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
						MyLog.addLog(Tag,"isApplicationSentToBackground : Check send background ",false);
						return true;
					} else {
						MyLog.addLog(Tag,"isApplicationSentToBackground : Check Not background ",false);
						// Stops at the first process matching the package name.
						break;
					}

				}
			}
			MyLog.addLog(Tag,"isApplicationSentToBackground : Check Forward ",false);
			return false;
		}
	}

	/**
	 * Whatever the request, View01 is hidden, the leave view is shown, a result is set where one
	 * is available, and the activity finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.addLog(Tag, "onActivityResult---Begin ", false);
        findViewById(R.id.View01).setVisibility(View.GONE);
        m_leavelLayout.setVisibility(View.VISIBLE);
        if (requestCode==REQUEST_CODE_DATA_MIGRATION) {
            MyLog.addLog(Tag, "onActivityResult: REQUEST_CODE_DATA_MIGRATION", false);
			// The migration result goes to the caller unchanged. In migration mode, m_isInitial is
			// set true and migration mode cleared, so later launches take the already-running
			// branch again.
			setResult(resultCode, data);
            if (m_isDataMigrationMode) {
                m_isInitial = true;
                m_isDataMigrationMode = false;
                MyLog.addLog(Tag,"onActivityResult : if m_isDataMigrationMode is true then set m_isInitial to true "+ this, false);
            }
        }else{
		// The scan path returns CarrySettingControl's callback intent with RESULT_OK or
		// RESULT_ERROR, depending on getCallbackResult. Without a callback intent no result is
		// set, so the caller gets the default RESULT_CANCELED.
		CarrySettingControl mCarrySetting = CarrySettingControl
				.getInstance(this);
		Intent callbackIntent = mCarrySetting.getCallBackIntent();
		if (callbackIntent !=null) {
			MyLog.addLog(Tag, "onActivityResult: intent is not null ", false);
			int callbackState;
			if(mCarrySetting.getCallbackResult()){
				MyLog.addLog(Tag, "onActivityResult:RESULT_OK", false);
				callbackState = RESULT_OK;
			}else{
				MyLog.addLog(Tag, "onActivityResult:RESULT_ERROR", false);
				callbackState = RESULT_ERROR;
			}
			setResult(callbackState, callbackIntent);
		}
        }
		MyLog.addLog(Tag, "onActivityResult---Over ", false);
		finish();
	}

	@Override
	protected void onStart() {
		MyLog.addLog(Tag, "onStart : " + this, false);
		super.onStart();
	}
	
	/**
	 * The first resume sets m_isInitial. A later resume with the flag already true finishes the
	 * instance after 200 ms unless migration mode is on. This covers the second instance left by
	 * onCreate and this instance returning from a started screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MyLog.addLog(Tag, "onResume : " + this, false);
		if (m_isInitial) {
			Handler mHander = new Handler();
			mHander.postDelayed(new Runnable() {
				public void run() {
					try {
						if(!m_isDataMigrationMode) {
							MyLog.addLog(Tag, "onResume : check isInitial is true ; finish " + this, false);
							SplashActivity.this.finish();
						}else{
							MyLog.addLog(Tag, "onResume : check m_isDataMigrationMode is true ; do not finish " + this, false);
						}
					} catch (Throwable localThrowable) {
						localThrowable.printStackTrace();
						MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+localThrowable, false);
					}
				}
			}, 200);
		} else {
			MyLog.addLog(Tag, "onResume : set m_isInitial to true " + this, false);
			m_isInitial = true;
		}
	}

	/**
	 * When the app went to background after an external launch, carry settings are cleared and
	 * both flags reset. If it went to background while the setup dialog is showing, m_isInitial is
	 * cleared so the next launch runs onCreate in full.
	 */
	@Override
	protected void onStop() {
		MyLog.addLog(Tag, "onStop: " + this, false);
		super.onStop();
		boolean isAppSentBG = isApplicationSentToBackground(this);
		MyLog.addLog(Tag, "Is app sent to background " + isAppSentBG, false);
		if (isAppSentBG && m_bIsExteralAppStart) {
			MyLog.addLog(Tag, "Clear " + Tag, false);
			CarrySettingControl.clearCarrySetting();
			m_isInitial = false;
			m_bIsExteralAppStart = false;
		}
		if (isAppSentBG && (m_notCompletedDialog != null) && m_notCompletedDialog.isShowing()) {
			m_isInitial = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLog.addLog(Tag, "onDestroy : " + this, false);
	}

	/**
	 * The empty body keeps the default back handling, which would finish the activity, from
	 * running.
	 */
	@Override
	public void onBackPressed() {
		// set back button not work.
	}

	/**
	 * Fresh means firstInstallTime equals lastUpdateTime, that is, the package has not been
	 * updated since install. If both lookups fail, both are 0 and the result is also true.
	 */
	private boolean isFirstInstall( Context context){
		boolean is_first_install = false;
		long firstInstall = getPackageFirstInstallTime(context);
		long lastUpdateInstall = getPackageLastUpdateTime(context);

		if(firstInstall ==lastUpdateInstall){
			is_first_install = true;
		}
		return is_first_install;
	}

	/**
	 * Returns 0 when the package lookup throws.
	 */
	private long getPackageFirstInstallTime(Context context){
		String pkgName = context.getPackageName();

		long firstInstallTime =0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
			firstInstallTime = info.firstInstallTime;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return firstInstallTime;
	}

	/**
	 * Returns 0 when the package lookup throws, matching getPackageFirstInstallTime.
	 */
	private long getPackageLastUpdateTime(Context context){
		String pkgName = context.getPackageName();

		long lastUpdateTime =0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
			lastUpdateTime = info.lastUpdateTime;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastUpdateTime;
	}

	/**
	 *  Deletes data migration zip files left in the data path.
	 */

	private void deleteZipFile(){
		MyLog.addLog(Tag,"deleteZipFile( )  begin", false);
		String mDataPath = PreferenceManager.getInstance(this).getInfo().getDataPath();
		// A null listing, for a missing path or one that is not a directory, skips the loop. Names
		// are matched in lower case, so "DataMigration_1.ZIP" is deleted.
		File datapathFile=new File(mDataPath);
		File[] listfile=datapathFile.listFiles();
		if(listfile!=null){
			for(File file:datapathFile.listFiles()){
				if(file.getName().toLowerCase().contains("datamigration") && file.getName().toLowerCase().endsWith(".zip")){
					file.delete();
					MyLog.addLog(Tag,"If zip file is exist, the zip file must to delete it." + file.getAbsolutePath(), false);
				}
			}
		}
		MyLog.addLog(Tag,"deleteZipFile( )  end", false);
	}

}
