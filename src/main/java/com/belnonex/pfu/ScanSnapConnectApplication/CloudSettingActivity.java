/*
 * Lets the user pick one of three cloud services in CLOUD_TYPES and log in to it, then sends them
 * on to MainActivity. A click in onClick sets m_strOptCloudType and calls doLoginAuthentication.
 * If the service uses an authentication activity, that activity is started with an encoded request
 * code and the login is finished by doAuthorization in the next onResume. Otherwise
 * doAuthorization runs at once; the callback variant is used for CLOUD_TYPES[2]. Each
 * doAuthorization shows a progress dialog, logs in and prepares sync on a worker thread, and its
 * dismiss listener either saves the new cloud setting and shows the success dialog or resets the
 * setting to "Do not sync". The chosen type, the pending-authentication flag and the dialog state
 * are kept across recreation, both in the Bundle and in a retained MyStoreData object.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.cloudapi.CloudUser;
import com.belnonex.pfu.cloudapi.googledrive.GoogleLoginActivity;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;

/**
 * Handles clicks for all three login rows through onClick. curContext, customizedActionBar,
 * forbitScreenRotate, allowScreenRotate and m_managerDlg are not declared here and are reached
 * through ServiceBindActivity.
 */
public class CloudSettingActivity extends ServiceBindActivity implements View.OnClickListener {

	// Authentication request code: high word = request kind, low word = cloud type index
	static final int REQUEST_HIMASK = 65535;
	/**
	 * Added to a cloud type index in doLoginAuthentication and found again in onActivityResult by
	 * masking. Example: index 2 gives 65538; 65538 & -65536 = 65536, which matches this value, and
	 * 65538 & 65535 = 2, which maps back to CLOUD_TYPES[2].
	 */
	static final int REQUEST_HIWORD_AUTHENTICATION = 65536;
	/**
	 * In two's complement, -65536 has only the upper 16 bits set, so ANDing with it keeps the
	 * request-kind part of a request code and drops the cloud index.
	 */
	static final int REQUEST_LOMASK = -65536;
	private static final String Tag = "CloudSettingActivity";
	/**
	 * The order of this array sets the indexes used in request codes and by
	 * CloudTypeToCloudTypeIdx. Index 0 is also the fallback for unknown names and the API restored
	 * after a failed login, so reordering it changes both.
	 */
	final static String [] CLOUD_TYPES = {"Dropbox" , "GoogleDrive", "OneDrive"};
	/**
	 * Set to true by the worker threads after a successful login and set to false by the "No"
	 * button of the stop-sync dialog. It is static and is also carried through MyStoreData across
	 * configuration changes.
	 */
	public static boolean m_bCloudTypeChange = false;
	private CloudAPIManager m_cloudApiManager;
	private CloudPreferenceInfo m_cloudPreferenceInfo;
	private LinearLayout m_dropbox_layout;
	private LinearLayout m_goole_layout;
	private LinearLayout m_onedrive_layout;
	/**
	 * The type that is actually connected. It starts from the stored preference, becomes
	 * m_strOptCloudType after a successful login, and becomes "Do not sync" after a failed one.
	 */
	private String m_strConnectCloudType;
	/**
	 * The type chosen by the last click. It is saved in both the Bundle and MyStoreData so that
	 * onActivityResult and onResume can still compare against it after the activity is recreated.
	 */
	private String m_strOptCloudType;
	/**
	 * Shared by the UI thread and the worker threads. Each path sets it to null after dismissing
	 * it, so a later path does not dismiss the same dialog again.
	 */
	private ProgressDialog m_progDailog;
	public boolean bFirstRefresh;
	private ListView m_cloudOptListView;
	public static int mainListType;
	/**
	 * True while an external authentication activity is pending. onResume finishes the login once
	 * and then clears it. It is saved under the key "m_useAuthenticate".
	 */
	private boolean m_isDispSwitchedAuthenticate = false;
    /**
     * Whether this dialog is showing is saved in onSaveInstanceState; onCreate shows it again if
     * it was, and onDestroy dismisses it.
     */
    private AlertDialog loginSuccessDlg;

    private AlertDialog uploadOrLatterDia;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// This runs before super.onCreate. If the static init flag is false, it is read back from
		// the saved "init" value, and logging is set up again when that value is true.
		if (!SplashActivity.m_isInitial) {
			SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
			if(SplashActivity.m_isInitial) {
				MyLog.setContext(this);
				MyLog.initLogArray();
				MyLog.d(Tag, "MyLog init over!!!!!!");
			}
		}

		super.onCreate(savedInstanceState);
		
		// While still not initialized, setup stops here: there is no layout and no listeners, and
		// all fields other than those already set stay null.
		if (!SplashActivity.m_isInitial){
			MyLog.addLog(Tag, "SplashActivity.m_isInitial",false);
			return;
		}


		// Tablet auto rotate support, Keypad dock support
		if (! OSUtils.IsChromeOS()) {
			// Only screens that are not xlarge, and not on ChromeOS, are locked to portrait. An
			// IllegalStateException from the lock is logged and onCreate carries on.
			if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
 				!= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				try {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				catch(IllegalStateException e) {
					MyLog.d(Tag,"setRequestedOrientation() IllegalStateException");
				}
			}
		}
		
		m_cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
		// Round-tripping through the index normalizes the stored type. Any name not in CLOUD_TYPES
		// becomes index 0. For example, "Do not sync" maps to 0, which maps back to
		// CLOUD_TYPES[0].
		m_strConnectCloudType = CloudTypeIdxToCloudType(CloudTypeToCloudTypeIdx(m_cloudPreferenceInfo.getCloudType()));
		
		setContentView(R.layout.cloudsettingactivity);
		customizedActionBar(R.string.setting_services, R.drawable.icon1, R.drawable.return_unpressed, true, new BackBtnListener());
		m_dropbox_layout = (LinearLayout) findViewById(R.id.guide_two_dropbox_login);
		m_goole_layout = (LinearLayout) findViewById(R.id.guide_two_goole_login);
		m_onedrive_layout = (LinearLayout) findViewById(R.id.guide_two_onedrive_login);
		m_dropbox_layout.setOnClickListener(this);
		m_goole_layout.setOnClickListener(this);
		m_onedrive_layout.setOnClickListener(this);
		
		// The manager is obtained before the dialogs are restored and before restoreData, because
		// the buttons of those dialogs call into it.
		m_cloudApiManager = CloudAPIManager.getInstance(this);
		// 如果旋转屏幕后，要恢复对话框状态
		if (savedInstanceState != null && savedInstanceState.getBoolean("loginSuccessDlg_isShow")) {
            showLoginSuccessDlg();
        }
        // 如果旋转屏幕后，要恢复对话框状态
        if (savedInstanceState != null && savedInstanceState.getBoolean("uploadOrLatterDia_isShow")) {
            showUploadOrLatterDia();
        }


		// This reads the object retained by onRetainCustomNonConfigurationInstance and may show
		// the stop-sync dialog again.
		restoreData();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		// The chosen type and the pending flag are saved so that a recreated activity can still
		// finish an authentication that started before recreation.
		MyLog.addLog(Tag,"onSaveInstanceState begin", false);
		outState.putString("m_strOptCloudType", m_strOptCloudType);
		outState.putBoolean("m_useAuthenticate", m_isDispSwitchedAuthenticate);
		// 退出时保存对话框状态
		if (loginSuccessDlg != null && loginSuccessDlg.isShowing()) {
            outState.putBoolean("loginSuccessDlg_isShow",true);
        } else {
            outState.putBoolean("loginSuccessDlg_isShow",false);
        }
        if (uploadOrLatterDia!=null && uploadOrLatterDia.isShowing()) {
            outState.putBoolean("uploadOrLatterDia_isShow", true);
        } else {
            outState.putBoolean("uploadOrLatterDia_isShow", false);
        }
        MyLog.addLog(Tag,"onSaveInstanceState end", false);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState){
		MyLog.addLog(Tag,"onRestoreInstanceState begin", false);
		// Android calls this after onCreate and before onResume, so these values are in place when
		// onResume checks the pending flag. They replace anything restoreData set.
		m_strOptCloudType = inState.getString("m_strOptCloudType");
		m_isDispSwitchedAuthenticate = inState.getBoolean("m_useAuthenticate");
		MyLog.addLog(Tag,"onRestoreInstanceState end", false);
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.addLog(Tag,"onActivityResult begin", false);
		
        // The upper 16 bits say whether this is an authentication request; the lower 16 bits below
        // hold the cloud index.
        int hiWordRequestCode = requestCode & REQUEST_LOMASK;
        
        if (hiWordRequestCode == REQUEST_HIWORD_AUTHENTICATION) {
        	int hiWordCloudTypeIdx = requestCode & REQUEST_HIMASK;
        	String authenticateCloudType = CloudTypeIdxToCloudType(hiWordCloudTypeIdx);
        	
        	// The result reaches the manager only if the decoded type equals the type chosen last.
        	// Any other code falls through to the "unknown" log line. Exceptions from the manager
        	// are logged and not thrown further.
        	if (authenticateCloudType.equals(m_strOptCloudType)) {
            	try {
					m_cloudApiManager.onAuthenticationActivityResult(resultCode, data);
				} catch (Exception e) {
					MyLog.addLog(Tag, "onAuthenticationActivityResult Exception" + e, false);
				}
        		MyLog.addLog(Tag,"onActivityResult end with thisRequestCode == REQUEST_HIWORD_AUTHENTICATION", false);
        		return;
        	}
        }
		MyLog.addLog(Tag,new StringBuilder("unknown called onActivityResult")
				.append("(requestCode=").append(requestCode)
				.append(",resultCode=").append(resultCode)
				.append(",data<=").append((data == null) ? "null" :data.toString())
				.append(")").toString(), false);
	}


	
	@Override
	protected void onResume() {
		super.onResume();
		
		MyLog.addLog(Tag,"onResume begin", false);
		
		// The dialogs and startManiactivity start activities through this static context, so it
		// has to point at the current instance.
		curContext = this;
		
       updateUI();
        
        // Runs after returning from an authentication activity. For CLOUD_TYPES[1], the result is
        // taken from GoogleLoginActivity.authResult and not from onActivityResult. The login is
        // then finished through onLoginResume and doAuthorization, and the flag is cleared so this
        // happens only once.
        if (m_isDispSwitchedAuthenticate) {
        	if(m_strOptCloudType.equals(CLOUD_TYPES[1])) {
         		getActivityResult();
            }
			m_cloudApiManager.onLoginResume();
        	doAuthorization();
        	m_isDispSwitchedAuthenticate = false;
        }

        MyLog.addLog(Tag,"onResume begin", false);
	}
    
	public void getActivityResult() {
    	Intent intentData = GoogleLoginActivity.authResult;
    	// Returns without doing anything unless a result exists and its "authfinish" extra is
    	// true. The result code falls back to RESULT_CANCELED when the extra is missing.
    	if(intentData == null || intentData.getBooleanExtra("authfinish", false) != true) {
    		return;
    	}
    	int resultCode = intentData.getIntExtra("resultCode", Activity.RESULT_CANCELED);
    	try {
			m_cloudApiManager.onAuthenticationActivityResult(resultCode, intentData);
		} catch (Exception e) {
			MyLog.addLog(Tag, "getActivityResult Exception" + e, false);
		}
	}
	
	@Override
	protected void updateUI(){
		MyLog.addLog("ServiceBindActivity"," ---------> cloudseting activity : update UI",false);
		super.updateUI();
	}
	
	private void doLoginAuthentication(){		
		MyLog.addLog(Tag,"doLoginAuthentication begin", false);
		
		// This is set before the early return below, so it is set even when no new login happens.
		m_cloudApiManager.m_bFirstTimeSyncAfterLogin = true;
		
		// If the chosen type is already connected and its token still counts as logged in, nothing
		// else is done. Otherwise the current session is logged out before the API is switched.
		if(m_strConnectCloudType.equals(m_strOptCloudType) && m_cloudApiManager.isLogin(m_cloudPreferenceInfo.getCloudToken())){
			MyLog.addLog(Tag,"doLoginAuthentication end with m_strConnectCloudType.equals(m_strOptCloudType", false);
			return;
		} else {
			m_cloudApiManager.Logout();
		}
		m_cloudApiManager.switchCloudApi(this, m_strOptCloudType);
		
		if (m_cloudApiManager.UseAuthentication() == true) {
			MyLog.addLog(Tag,"doLoginAuthentication UseAuthentication == true", false);
			Intent intent = m_cloudApiManager.AuthenticationActivity();
			if (intent != null) {
				// Example: CLOUD_TYPES[1] has index 1, so the request code is 65537.
				int reqCode = CloudTypeToCloudTypeIdx(m_strOptCloudType);
				reqCode += REQUEST_HIWORD_AUTHENTICATION;
				startActivityForResult(intent, reqCode);
			}
			// This makes the next onResume finish the login with doAuthorization after the
			// authentication activity returns.
			m_isDispSwitchedAuthenticate = true;
		} else {
			MyLog.addLog(Tag,"doLoginAuthentication doAuthorization()", false);
			// For CLOUD_TYPES[2], login completes through a callback. The success path continues
			// on a new thread because getSharePath and the retry sleeps block.
			if(m_strOptCloudType.equals(CLOUD_TYPES[2])){
				doAuthorization(new ICallback<Void>() {
					@Override
					public void success(Void aVoid) {

						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									m_cloudApiManager.getSharePath();
								} catch (CloudException cloudException) {
									// Recording the exception before dismissing makes the dismiss
									// listener take the reset path. The return skips the sync
									// setup.
									mAuthorizingException =  cloudException;
									MyLog.e(Tag, "doAuthorization CloudException ", cloudException);
									MyLog.addLog(Tag, "doAuthorization m_progDailog != null", false);
									if (m_progDailog != null) {
										MyLog.addLog(Tag, "doAuthorization 「お待ちください」メッセージを閉じる前", false);
										m_progDailog.dismiss();
										m_progDailog = null;
									}
									return;
								}

								MyLog.addLog(Tag, "doAuthorization m_cloudApiManager.getSharePath()後", false);

								// Sync is started, the trace list reset and the type saved only
								// when the token counts as logged in. If not, the dialog is simply
								// dismissed and the listener saves nothing.
								if(m_cloudApiManager.isLogin(m_cloudPreferenceInfo.getCloudToken())){
									MyLog.addLog(Tag, "doAuthorization m_cloudApiManager.isLogin()後", false);
									m_cloudApiManager.startSyncLoop();

									// The trace list is reset to a single root entry named
									// "ScanSnap" at folder level 0, pointing at the local data
									// path and the remote root path.
									FileManager.mTraceList.clear();
									BaseFileInfo mRootFolderInfo= new FolderFileInfo();
									mRootFolderInfo.setStrName("ScanSnap");
									mRootFolderInfo.setFolderLevel(0);
									mRootFolderInfo.setFileType(4);
									mRootFolderInfo.setStrFullPathName(PreferenceInfo.getInstance().getDataPath());
									mRootFolderInfo.setRemotePath(m_cloudPreferenceInfo.getStrRemoteRootPath());
									FileManager.mTraceList.add(mRootFolderInfo);
									MyLog.addLog(Tag, "doAuthorization ログイン成功", false);
									CloudPreferenceInfo.getInstance().setCloudType(m_strOptCloudType);
									m_bCloudTypeChange = true;
									// User info is tried up to three times, one second apart; the
									// stored email is left unchanged if all three tries return
									// null. Every null result is followed by a sleep, so three
									// failures take about three seconds.
									for (int i = 0; i < 3; i++) {
										CloudUser user = CloudAPIManager.getUserInfo();
										if (user != null) {
											CloudPreferenceInfo.m_strUserEmail = user.getUserName();
											break;
										} else {
											MyLog.addLog(Tag, "getUserInfo is null", false);
										}
										try {
											Thread.sleep(1000);
										} catch (Throwable e) {
											e.printStackTrace();
											MyLog.addLog(Tag, "An error occurred during the execution of the thread ： "+e, false);
											Log.d(Tag, "Thread Exception" + e);
										}
									}
								}

								MyLog.addLog(Tag, "doAuthorization m_progDailog != null", false);
								// Dismissing here fires the listener registered in
								// doAuthorization(ICallback). With mAuthorizingException still
								// null, that listener checks the login and shows the success
								// dialog.
								if (m_progDailog != null) {
									MyLog.addLog(Tag, "doAuthorization 「お待ちください」メッセージを閉じる前", false);
									m_progDailog.dismiss();
									m_progDailog = null;
								}
								m_isDispSwitchedAuthenticate = false;

								allowScreenRotate();

								MyLog.addLog(Tag, "doAuthorization finally end", false);
							}
						};
						thread.start();
					}

					@Override
					public void failure(ClientException e) {
						// The listener reads the error code from this exception, so it has to be
						// set before the dialog is dismissed below.
						mAuthorizingException = (CloudException)e.getCause();
						MyLog.addLog(Tag, "doAuthorization m_progDailog != null", false);
						if (m_progDailog != null) {
							MyLog.addLog(Tag, "doAuthorization 「お待ちください」メッセージを閉じる前", false);
							m_progDailog.dismiss();
							m_progDailog = null;
						}
						m_isDispSwitchedAuthenticate = false;

						allowScreenRotate();

						MyLog.addLog(Tag, "doAuthorization finally end", false);
					}
				});
			}else{
				doAuthorization();
			}

		}
		MyLog.addLog(Tag,"doLoginAuthentication end", false);
	}
	
	/**
	 * Written by the worker threads and the callback, and read by the dismiss listeners: null
	 * means success. It is cleared at the start of each doAuthorization.
	 */
	CloudException mAuthorizingException;
	
	private void doAuthorization() {
		MyLog.addLog(Tag,"doAuthorization begin", false);
		
		// Clearing this first keeps an error from an earlier attempt from sending this attempt
		// down the reset path.
		mAuthorizingException = null;
		String progMessage = getResources().getString(R.string.environment_settings_db_update_progress);
		MyLog.addLog(Tag, "doAuthorization 「お待ちください」メッセージ表示前", false);
		m_progDailog = ProgressDialog.show(this, "", progMessage, true);
		final Thread thread = new Thread() {
			public void run() {
				try {
					MyLog.addLog(Tag, "doAuthorization ", false);
					// Rotation is locked for the whole login and unlocked in the finally block, so
					// every outcome releases it.
					forbitScreenRotate();
					// Login() is skipped when the current API is "Dropbox"; the share path is
					// fetched for every API.
					if(!m_cloudApiManager.currentAPIEquals("Dropbox")) {

						MyLog.addLog(Tag, "doAuthorization m_cloudApiManager.Login()前", false);
						m_cloudApiManager.Login();
						MyLog.addLog(Tag, "doAuthorization m_cloudApiManager.Login()後", false);
					}
					m_cloudApiManager.getSharePath();
					MyLog.addLog(Tag, "doAuthorization m_cloudApiManager.getSharePath()後", false);
				    if(m_cloudApiManager.isLogin(m_cloudPreferenceInfo.getCloudToken())){
				    	MyLog.addLog(Tag, "doAuthorization m_cloudApiManager.isLogin()後", false);
				    	m_cloudApiManager.startSyncLoop();

						FileManager.mTraceList.clear();
						BaseFileInfo mRootFolderInfo= new FolderFileInfo();
						mRootFolderInfo.setStrName("ScanSnap");
						mRootFolderInfo.setFolderLevel(0);
						mRootFolderInfo.setFileType(4);
						mRootFolderInfo.setStrFullPathName(PreferenceInfo.getInstance().getDataPath());
						mRootFolderInfo.setRemotePath(m_cloudPreferenceInfo.getStrRemoteRootPath());
						FileManager.mTraceList.add(mRootFolderInfo);
						MyLog.addLog(Tag, "doAuthorization ログイン成功", false);
				    	CloudPreferenceInfo.getInstance().setCloudType(m_strOptCloudType);
						m_bCloudTypeChange = true;
						for (int i = 0; i < 3; i++) {
							CloudUser user = CloudAPIManager.getUserInfo();
							if (user != null) {
								CloudPreferenceInfo.m_strUserEmail = user.getUserName();
								break;
							} else {
								MyLog.addLog(Tag, "getUserInfo is null", false);
							}

							try {
								Thread.sleep(1000);
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog(Tag, "An error occurred during the execution of the thread ： "+e, false);
								Log.d(Tag, "Thread Exception" + e);
							}
						}
					}

				} catch (CloudException cloudException) {
					mAuthorizingException = cloudException;
					MyLog.e(Tag, "doAuthorization CloudException ", cloudException);
				} finally {
					MyLog.addLog(Tag, "doAuthorization m_progDailog != null", false);
					if (m_progDailog != null) {
						MyLog.addLog(Tag, "doAuthorization 「お待ちください」メッセージを閉じる前", false);
						m_progDailog.dismiss();
						m_progDailog = null;
					}
					m_isDispSwitchedAuthenticate = false;

					allowScreenRotate();
					
					MyLog.addLog(Tag,"doAuthorization finally end", false);
				}
			}
		};
		
		// The listener is attached before thread.start(), so even a very quick dismiss from the
		// worker still reaches it.
		m_progDailog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				MyLog.addLog(Tag,"doAuthorization OnDismissListener onDismiss begin", false);

				// Success needs both no exception and a token that counts as logged in. With no
				// exception but no login, nothing is saved and no dialog is shown.
				if (mAuthorizingException == null) {
					MyLog.addLog(Tag,"doAuthorization OnDismissListener onDismiss mAuthorizingException == null", false);
					if(m_cloudApiManager.isLogin(m_cloudPreferenceInfo.getCloudToken())){
				        m_strConnectCloudType = m_strOptCloudType;
						m_cloudPreferenceInfo.setCloudType(m_strConnectCloudType);
						m_cloudPreferenceInfo.saveCloudSetting(CloudSettingActivity.this);
						updateUI();
						showLoginSuccessDlg();
						return;
					}
				} else {
					// After a failure, the stored setting is cleared to "Do not sync" with an
					// empty token, remote path and email. The API is switched back to
					// CLOUD_TYPES[0] before the setting is saved.
					m_strConnectCloudType = "Do not sync";
					m_cloudPreferenceInfo.setCloudToken("");
					m_cloudPreferenceInfo.setCloudType(m_strConnectCloudType);
					m_cloudPreferenceInfo.setStrRemoteRootPath("");
					m_cloudPreferenceInfo.setUserEmail("");
					m_cloudApiManager.switchCloudApi(CloudSettingActivity.this, CLOUD_TYPES[0]);
					m_cloudPreferenceInfo.saveCloudSetting(CloudSettingActivity.this);
					
					CloudException.CloudError errCode = mAuthorizingException.getErrorCode();
					MyLog.addLog(Tag, "doAuthorization OnDismissListener onDismiss mAuthorizingException != null errCode:" + errCode, false);
					switch(errCode) {
					case NETWORK_ERROR:
					case CLOUD_AUTHENTICATION_ERROR:
						break;
					case CLOUD_UNAVAILABLE_ERROR:
					case CLOUD_DATA_READ_ERROR:
					case CLOUD_DATA_CONVERT_ERROR:
					case INTERNAL_ERROR:
					case USER_CANCEL:
					case XML_WRITE_ERROR:
					case FILE_WRITE_ERROR:
					case FILE_NOT_FOUND:
					case ENCRYPTED_PDF:
					case CLOUD_DATA_NOT_EXIST:
					case DECRYPT_ERROR:
					case EXCEEDED_MAX_SIZE:
					case MAX_VALUE:
					case UNSUPPORT_FORMAT:
					default:
						break;
					}
				}
			}
		});
		thread.start();
		
		MyLog.addLog(Tag,"doAuthorization end", false);
	}

	/**
	 * In this variant the worker thread only starts the login. The dialog is dismissed by the
	 * callback's success or failure methods, or when the login throws.
	 */
	private void doAuthorization(ICallback<Void> ICallback) {
		MyLog.addLog(Tag,"doAuthorization begin", false);

		// The dialog and the dismiss listener below behave as in doAuthorization(); only how the
		// login finishes differs.
		mAuthorizingException = null;
		String progMessage = getResources().getString(R.string.environment_settings_db_update_progress);
		MyLog.addLog(Tag, "doAuthorization 「お待ちください」メッセージ表示前", false);
		m_progDailog = ProgressDialog.show(this, "", progMessage, true);
		final Thread thread = new Thread() {
			public void run() {
				try {
					MyLog.addLog(Tag, "doAuthorization ", false);
					forbitScreenRotate();

					MyLog.addLog(Tag, "doAuthorization m_cloudApiManager.Login()前", false);
					// This call only starts the login; the result arrives later through the
					// callback's success or failure method.
					m_cloudApiManager.Login(ICallback);
					MyLog.addLog(Tag, "doAuthorization m_cloudApiManager.Login()後", false);

				} catch (CloudException cloudException) {
					mAuthorizingException = cloudException;
					MyLog.e(Tag, "doAuthorization CloudException ", cloudException);
					// On the UI thread, as the callback's failure method, which may close it too.
					runOnUiThread(new Runnable() {
						public void run() {
							if (m_progDailog != null) {
								MyLog.addLog(Tag, "doAuthorization 「お待ちください」メッセージを閉じる前", false);
								m_progDailog.dismiss();
								m_progDailog = null;
							}
							m_isDispSwitchedAuthenticate = false;

							allowScreenRotate();
						}
					});
				}
			}
		};

		m_progDailog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				MyLog.addLog(Tag,"doAuthorization OnDismissListener onDismiss begin", false);

				if (mAuthorizingException == null) {
					MyLog.addLog(Tag,"doAuthorization OnDismissListener onDismiss mAuthorizingException == null", false);
					if(m_cloudApiManager.isLogin(m_cloudPreferenceInfo.getCloudToken())){
						m_strConnectCloudType = m_strOptCloudType;
						m_cloudPreferenceInfo.setCloudType(m_strConnectCloudType);
						m_cloudPreferenceInfo.saveCloudSetting(CloudSettingActivity.this);
						updateUI();
						showLoginSuccessDlg();
						return;
					}
				} else {
					m_strConnectCloudType = "Do not sync";
					m_cloudPreferenceInfo.setCloudToken("");
					m_cloudPreferenceInfo.setCloudType(m_strConnectCloudType);
					m_cloudPreferenceInfo.setStrRemoteRootPath("");
					m_cloudPreferenceInfo.setUserEmail("");
					m_cloudApiManager.switchCloudApi(CloudSettingActivity.this, CLOUD_TYPES[0]);
					m_cloudPreferenceInfo.saveCloudSetting(CloudSettingActivity.this);

					CloudException.CloudError errCode = mAuthorizingException.getErrorCode();
					MyLog.addLog(Tag, "doAuthorization OnDismissListener onDismiss mAuthorizingException != null errCode:" + errCode, false);
					switch(errCode) {
						case NETWORK_ERROR:
						case CLOUD_AUTHENTICATION_ERROR:
							break;
						case CLOUD_UNAVAILABLE_ERROR:
						case CLOUD_DATA_READ_ERROR:
						case CLOUD_DATA_CONVERT_ERROR:
						case INTERNAL_ERROR:
						case USER_CANCEL:
						case XML_WRITE_ERROR:
						case FILE_WRITE_ERROR:
						case FILE_NOT_FOUND:
						case ENCRYPTED_PDF:
						case CLOUD_DATA_NOT_EXIST:
						case DECRYPT_ERROR:
						case EXCEEDED_MAX_SIZE:
						case MAX_VALUE:
						case UNSUPPORT_FORMAT:
						default:
							break;
					}
				}
			}
		});
		thread.start();

		MyLog.addLog(Tag,"doAuthorization end", false);
	}
	
	/**
	 * The dialog cannot be cancelled, so the user has to press OK. If FileManager already has file
	 * info, the upload-or-later choice is shown next; otherwise MainActivity is brought to the top
	 * and this activity finishes.
	 */
	private void showLoginSuccessDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = getResources().getString(R.string.msg_sync_login_success_title);
		builder.setTitle(title);
		String txt = getResources().getString(R.string.msg_sync_login_success_txt);
		builder.setMessage(txt);
		
		builder.setCancelable(false);
		
		String ok = getResources().getString(R.string.input_button_ok);
		builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

		        FileManager fMgr = FileManager.getInstance(curContext);
				if (fMgr.isExsitFileInfo() == true) {				
					showUploadOrLatterDia();
				} else {
	               Intent intent = new Intent(curContext, MainActivity.class);
	               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	               curContext.startActivity(intent);
				    finish();	
				}
			}
		});
        
		loginSuccessDlg= builder.create();
        loginSuccessDlg.show();
	}
	
	private void showUploadOrLatterDia() {
		// The positive ("later") button passes false. The negative button passes true and also
		// sets the first-refresh preference.
		uploadOrLatterDia = new AlertDialog.Builder(curContext).setCancelable(false)
				.setTitle(R.string.msg_sync_login_choiceupload_title)
				.setMessage(R.string.msg_sync_login_choiceupload_message)
				.setPositiveButton(R.string.msg_sync_login_choiceupload_message_later,new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Boolean bool = false;
				startManiactivity(bool);
			}
		}).setNegativeButton(R.string.firmupdate_confirm_start, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Boolean bool = true;
				startManiactivity(bool);
				PreferenceManager pManager = PreferenceManager.getInstance(curContext);
				pManager.setFirstRefresh(true);
			}
		}).create();
        uploadOrLatterDia.show();
    }

	private void startManiactivity(Boolean doMergerArgs){
		// commit() writes the "doMerger" flag synchronously before MainActivity is started, so the
		// value is already stored when that activity starts.
		SharedPreferences doMerger = getSharedPreferences("doMerger",Context.MODE_APPEND);
		doMerger.edit().putBoolean("doMerger", doMergerArgs).commit();
		Intent maniintent = new Intent(CloudSettingActivity.curContext,MainActivity.class);
        maniintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        CloudSettingActivity.curContext.startActivity(maniintent);
        finish();
	}

	/**
	 * Linear search over CLOUD_TYPES. Unknown names, and null (equals(null) is false), give 0. For
	 * example, "OneDrive" gives 2.
	 */
	private int CloudTypeToCloudTypeIdx(String strCloudType) {
		MyLog.addLog(Tag,"CloudTypeToCloudTypeIdx begin", false);
		for (int i = 0; i < CLOUD_TYPES.length; i++) {
			if (CLOUD_TYPES[i].equals(strCloudType)) {
				return i;
			}
		}
		MyLog.addLog(Tag,"CloudTypeToCloudTypeIdx end", false);
		return 0;
	}
	
	/**
	 * Out-of-range indexes such as -1 or 3 give "Do not sync" rather than throwing.
	 */
	private String CloudTypeIdxToCloudType(int idxType) {
		MyLog.addLog(Tag,"CloudTypeIdxToCloudType begin", false);
		if ((idxType >= 0) && (idxType < CLOUD_TYPES.length)) {
			return CLOUD_TYPES[idxType];
		} else {
			MyLog.addLog(Tag,"CloudTypeIdxToCloudType end", false);
			return "Do not sync";
		}
	}

	/**
	 * Kept in MyStoreData so that a dialog showing during a configuration change can be shown
	 * again by restoreData.
	 */
	private static final String DLG_ID_STOP_SYNC = "dlg_id_stop_sync";
	private static final String DLG_ID_USER_ACTION = "dlg_id_user_action";
	private AlertDialog m_stopSyncDlg;
	private AlertDialog m_userActionDlg;

	private void doShowStopSyncDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.txt_cloud_sync_doing);
		builder.setPositiveButton(R.string.scan_stop_delete_button_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// "Yes" always stops the sync loop, but it logs out and refreshes the UI
						// only when the chosen type is "Do not sync".
						m_cloudApiManager.stopSyncLoop();
						if(m_strOptCloudType.equals("Do not sync") ){
							m_cloudApiManager.Logout();
							updateUI();
						}
					}
				});
		builder.setNegativeButton(R.string.scan_stop_delete_button_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_bCloudTypeChange = false;
						MyLog.addLog(Tag, "onClick end ", false);
					}
				});
		m_stopSyncDlg = builder.create();
		m_stopSyncDlg.show();
	}
	
	private void restoreData() {
		// This returns the object built by onRetainCustomNonConfigurationInstance of the previous
		// instance, or null on a first creation.
		MyStoreData storeData = (MyStoreData)getLastCustomNonConfigurationInstance();
		
		if (storeData != null) {
			String dlgID = storeData.m_strDlgID;
			m_strOptCloudType = storeData.m_strOptCloudType;
			m_bCloudTypeChange = storeData.m_bCloudTypeChange;
			
			if (dlgID != null) {
				if (dlgID.equals(DLG_ID_STOP_SYNC)) {
					doShowStopSyncDlg();
				} else if (dlgID.equals(DLG_ID_USER_ACTION)) {
				}
			}
		}
	}
	
	/**
	 * Carries the chosen type, the change flag and an open-dialog ID over a configuration change,
	 * along with the inherited managerDlg.
	 */
	private class MyStoreData extends StoreData {
		public String  m_strDlgID = null;
		public String m_strOptCloudType = null;
		public boolean m_bCloudTypeChange = false;

		private MyStoreData() {

		}
	}
	
	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		MyStoreData storeData = new MyStoreData();
		
		storeData.managerDlg = m_managerDlg;
		storeData.m_strOptCloudType = m_strOptCloudType;
		storeData.m_bCloudTypeChange = m_bCloudTypeChange;
		// If both dialogs are showing, the user-action ID wins because it is assigned last.
		if ((m_stopSyncDlg != null) && (m_stopSyncDlg.isShowing()))
			storeData.m_strDlgID = DLG_ID_STOP_SYNC;
		if ((m_userActionDlg != null) && (m_userActionDlg.isShowing()))
			storeData.m_strDlgID = DLG_ID_USER_ACTION;
		
		return storeData;
	}

	/**
	 * A one-second click guard. onClick clears it on the UI thread and TimeThread sets it again
	 * from another thread, which is why it is volatile.
	 */
	private volatile boolean clickFlag = true;
	private synchronized void setClickFlag(){
		clickFlag = false;
	}

	@Override
	public void onClick(View v) {

		// Clicks that arrive while the flag is false are ignored. The flag is cleared even when
		// there is no network, and it is re-armed after one second in every case.
		if (clickFlag) {
			setClickFlag();

			if(m_cloudApiManager != null) {
				if (!CloudAPIManager.isNetworkAvailable(this)) {
					MyToast.showMyToastOrDialog(this, getString(R.string.msg_sync_network_connect_failed), 5000);
				} else {
					// The view ID picks the type. An ID not listed here leaves the previous choice
					// unchanged.
					switch (v.getId()) {
						case R.id.guide_two_dropbox_login:
							m_strOptCloudType = CLOUD_TYPES[0];
							break;
						case R.id.guide_two_goole_login:
							m_strOptCloudType = CLOUD_TYPES[1];
							break;
						case R.id.guide_two_onedrive_login:
							m_strOptCloudType = CLOUD_TYPES[2];
							break;
					}
					MyLog.addLog(Tag, "onClick m_strOptCloudType == " + m_strOptCloudType, false);

					// An IllegalStateException shows the login-failed message; any other exception
					// is only logged.
					try {
						doLoginAuthentication();
					} catch (IllegalStateException e) {
						MyToast.showMyToastOrDialog(curContext, getResources().getString(R.string.msg_sync_login_failed), 5000);

						MyLog.e(Tag, "Login failed! ", e);
						e.printStackTrace();
					} catch (Exception e) {
						MyLog.e(Tag, "Login failed! ", e);
						e.printStackTrace();
					}
				}
			}

			// Re-enable clicks after one second
			new TimeThread().start();
		}

	}

	@Override
	protected void onDestroy() {
		// Showing dialogs are dismissed so that their windows are not left attached to a destroyed
		// activity; their state was already saved in onSaveInstanceState.
		super.onDestroy();
		// 退出时关闭对话框
		if (loginSuccessDlg!=null && loginSuccessDlg.isShowing()) {
            loginSuccessDlg.dismiss();
        }
        if (uploadOrLatterDia!=null && uploadOrLatterDia.isShowing()) {
            uploadOrLatterDia.dismiss();
        }
	}

	/**
	 * Sleeps 1000 ms and then allows clicks again. If the sleep throws, the stack trace is printed
	 * and the flag is not reset.
	 */
	private class TimeThread extends Thread {
		@Override
		public void run() {
			try {
				sleep(1000);
				CloudSettingActivity.this.clickFlag = true;
			} catch (Exception e) {
				e.printStackTrace();
			}


		}
	}
}
