/*
 * Runs the first-run setup flow that finds a scanner over Wi-Fi, asks for its key when needed, and
 * hands off to the main, settings or connection-list screen. A single root layout holds a shared
 * title bar plus one swappable sub-screen; most transitions inflate a new sub-screen, set
 * m_NextView, m_ID and m_LayoutID, rebuild the root, rewire buttons with setButtonClickListener
 * and refresh the bar with setTitle. Button presses first run isWifiConnected, then
 * ConnectScannerAsync to search for scanners and optionally check the key through the bound
 * service. The async results in onPostExecute choose the next screen. The screen state is saved in
 * onSaveInstanceState and restored in onCreate.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *		セットアップウィザード
 */
public class SettingWizardActivity extends ServiceBindActivity implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * When false, isWifiConnected.onPostExecute skips its own screen change on failure.
	 * onActivityResult clears it so that it can report a missing network with a toast instead.
	 */
	private boolean	m_showUi			= true;

	/**
	 * Holds the layout resource of the current sub-screen and is saved across recreation. Zero
	 * means the wizard has not left its first screen, and setTitle handles that case on its own.
	 */
	private int		m_LayoutID			= 0;				// 表示中の画面ID
	/**
	 * Holds the root view id of the current sub-screen, which is used to find the group whose
	 * buttons are wired. When it is zero, onCreate uses wizard_start_main instead.
	 */
	private int		m_ID				= 0;				// 表示ID
	/**
	 * Holds the sub-screen currently attached under the title bar. Its root id drives
	 * onBackPressed, onResume, backGround and setTitle.
	 */
	private View	m_NextView			= null;				// 次画面
	/**
	 * Holds the title bar found inside wizard_main. Every transition re-adds this same view first,
	 * so the skip button and title it holds survive screen swaps.
	 */
	private View	m_TitleView			= null;				// 中間タイトル
	/**
	 * Holds the key text. It is kept in sync by the text watcher and by backGround, and is
	 * overwritten by every ConnectScannerAsync constructor. A plain search passes null, which
	 * clears it.
	 */
	private String	m_SSPass			= "";				// 認証キー文字列
	/**
	 * Counts failures. It is bumped both by a failed key check and by a missing Wi-Fi network
	 * during a key check, and the failure that makes it equal 3 jumps to the connection list.
	 */
	private int		m_SSKeyErrorCount	= 0;				// 認証キーエラー連続回数
	private LinearLayout	m_OLayout;
	/**
	 * Cached by changeAutoConnect and read by saveAutoConnect, so changeAutoConnect must run
	 * before saveAutoConnect.
	 */
	private PreferenceInfo	m_preInfo	= null;
	private PreferenceManager preMan;
	
	/**
	 * Set once the wizard hands off to another screen. A recreated activity with this flag only
	 * re-checks storage permission, and backGround ignores events after it is set.
	 */
	private boolean	m_FinFlg			= false;			// 画面遷移フラグ
	/**
	 * When true, the wizard was opened from settings. It then returns a "result" extra with
	 * setResult and finishes, instead of starting the next activity itself.
	 */
	private boolean	m_SettingFlg		= false;			// 設定からの起動フラグ
	private boolean	m_AutoConnect		= false;			// 自動起動設定（メイン画面から）
	/**
	 * Holds the launch extras, which are forwarded unchanged to MainActivity in showMainActivity.
	 */
	private Bundle	m_Extras			= null;
	/**
	 * Holds the host name of the single matching scanner. It is shown in the key and confirm
	 * screens and is saved across recreation.
	 */
	private String	m_ScanSnapName		= null;
	
	/**
	 * Holds the id of the last view passed to onClick. onResume uses it to keep the start buttons
	 * disabled after the transparent dialog was opened.
	 */
	private int m_ClickID = 0;
	/**
	 * Holds the blocking progress dialog shown while isWifiConnected runs. It is dismissed and
	 * nulled in that task's onPostExecute.
	 */
	private ProgressDialog m_Progress;

	private Dialog m_ErrDlg;
	private Dialog m_InfoDlg;
	private Dialog m_NewVersionInfoDlg;
	private Dialog m_WifiOffDlg;

	private RelativeLayout m_wifiSetingRa = null;
	/**
	 * Holds the product filter for the scan, where "|" separates alternatives. For example,
	 * "ix1500|ix1600" accepts either model. Branches test contains("ix100") to choose between the
	 * key screens and the confirm/not-found screens.
	 */
	private String selectScannerInfo = "ix100";

	/**
	 * A static flag that both cancel paths in onActivityResult clear before leaving the wizard.
	 */
	public static boolean m_bAutoConnect = true;
	
	/**
	 * A static flag that a fresh onCreate resets and a successful key check sets, so other screens
	 * can read the outcome after this activity finishes.
	 */
	public static boolean m_bConnectCompleted = false;

	private static final String				TAG	= "SettingWizardActivity";

	private static final int SETTING_WIZARD = 2;
	private static final int SETTING_WIZARD_EX = 1;
	/**
	 * The request code for MapleSettingWizardActivity, whose result onActivityResult handles.
	 */
	private static final int SETTING_WIZARD_SETUP = 5;

	/** THEME_TRANSPARENT ダイアログ 戻りコード. */
	private static final int TRANSPARENT_OK = 3;

	/** THEME_TRANSPARENT ダイアログ 戻りコード. */
	private static final int TRANSPARENT_CANCEL = 4;

	/** THEME_TRANSPARENT ダイアログ 起動コード. */
	private static final int _START_TRANSPARENT = 3;

	/** アクティビティの指定ポインターID無効時の値 */
	private static final int INVALID_POINTER_ID = -1;

	/** アクティビティの指定ポインターID. */
	private static int mActivePointerId = INVALID_POINTER_ID;

	/** SSKey連続不正回数累積MAX. */
	private static final int SSKEY_ERROR_OVER = 3;

	/**
	 * The request codes passed by checkLocationPermission and matched in
	 * onRequestPermissionsResult.
	 */
	public static final int REQUEST_CODE_ACCESS_COURSE_LOCATION = 201;
	public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 401;
	public static final int SCREENLAYOUT_SIZE_XLARGE = 4;

	/**
	 * The values placed in the "result" extra when the wizard, opened from settings, reports which
	 * screen the caller should show.
	 */
	private final int MAIN = 0;
	private final int SETTING = 1;
	private final int CONNECTION_LIST = 2;

	/**
	 * Set while a connection started from the keyboard Done action is pending, so a second Done
	 * press does nothing. It is cleared in onPostExecute, on cancellation, on a failed Wi-Fi check
	 * and when the key screen resumes.
	 */
	private boolean m_DoneFlg = false;
	/**
	 * Set once the service's end-of-wizard call has run. showMainActivity then waits 2000 ms
	 * before starting MainActivity, and the flag is saved across recreation.
	 */
	private boolean m_WizardEndAutoConnectFlg = false;
	private boolean m_MoveDRCFlg = false;

	/**
	 * Holds the last Wi-Fi check task. Callers block on its get() for the result.
	 */
	private isWifiConnected m_ProgressAsync = null;

	/**
	 * Holds the screen-off receiver registered on the application context in onCreate. It is kept
	 * so that onDestroy can unregister it.
	 */
	private BroadcastReceiver m_ScreenOffReceiver = null;

	/**
	 * Holds the running scan/connect task. backGround cancels it, and onPause checks it before
	 * dismissing the wait dialog.
	 */
	public ConnectScannerAsync m_ConnectThread = null;

	/**
	 * Both result constants are 1. GUIDANCE_CONNECT_RESULT_OK is compared with passResult[0] and
	 * GUIDANCE_CONNECT_RESULT_IS_DRC with passResult[1] in ConnectScannerAsync.onPostExecute.
	 */
	public static final int GUIDANCE_CONNECT_RESULT_OK = 1;		//ガイダンス接続成功
	public static final int GUIDANCE_CONNECT_RESULT_IS_DRC  = 1;   // DRCアクセス
	public static final int GUIDANCE_CONNECT_RESULT_ARRAY_LENGTH  = 2;   // ガイダンス結果格納のデータ数
	/**
	 * Multiplied by 1000 where it is used, so the success toast lasts 5000 ms.
	 */
	public static final int GUIDANCE_CONNECT_OK_TOAST_SEC  = 5;		//ガイダンス接続成功トースト時間
	/**
	 * Selects the detailed variant of a guidance screen. It changes the text setTitle fills in and
	 * where onBackPressed returns to, and it is saved across recreation.
	 */
	private boolean m_bDetailViewShow = false;
	private static final int MSG_UPDATE_UI = 501;
	/**
	 * Restores the start screen after the location or Wi-Fi-off alert is closed. It runs on the
	 * main thread through a message, not directly from the dialog click.
	 */
	final Handler updateUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_UI) {
				m_ID = R.id.wizard_start;
				// onClick disabled the maple button when it was tapped. It is re-enabled here so
				// the user can try again after the alert.
				TextView btn2 = (TextView)m_NextView.findViewById(R.id.wizard_start_maple_button);
				btn2.setEnabled(true);
				ImageView btn2Img = (ImageView)m_NextView.findViewById(R.id.img_wizard_start_maple_button);
				btn2Img.setEnabled(true);
				// Rebuilds the root in the same order as every other transition: the title bar
				// first, then the sub-screen, then button wiring and title.
				m_OLayout.removeAllViews();
				m_OLayout.addView(m_TitleView);
				m_NextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				m_OLayout.addView(m_NextView);
				ViewGroup vg = (ViewGroup)SettingWizardActivity.this.findViewById(m_ID);
				setButtonClickListener(vg);
				setTitle();
			}
		}
	};

	/**
	 * Acts only on screen-off broadcasts. The screen-on test is redundant once the action must
	 * equal SCREEN_OFF.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && !action.equals(Intent.ACTION_SCREEN_ON) && action.equals(Intent.ACTION_SCREEN_OFF)) {
				backGround();
			}
		}
	};

	/**
	 * 画面を表示する.
	 * 
	 * @param state 保存している状態
	 */
	@Override
	public void onCreate(Bundle state) {
		
		// Must come before super.onCreate and setContentView, because window features cannot be
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(state);
		
		// Screen-off is treated like leaving the app: backGround cancels the scan and restores the
		// buttons. The receiver is on the application context and is released in onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				backGround();
			}
		};
		
		getApplicationContext().registerReceiver(mReceiver, filter);
		m_ScreenOffReceiver = mReceiver;
		
		Intent intent = getIntent();
		if (intent != null) {
			m_SettingFlg = intent.getBooleanExtra("settingFlg", false);
			m_AutoConnect = intent.getBooleanExtra("autoConnect", false);
			m_Extras = intent.getExtras();
		}
		
		// Restores the flags that survive recreation.
		if(state != null) {
			m_FinFlg = state.getBoolean("finFlg");
			m_WizardEndAutoConnectFlg = state.getBoolean("wizardEndAutoConnect");
			// Values from the launch intent win. The saved settingFlg and autoConnect apply only
			// when the intent did not set settingFlg.
			if (!m_SettingFlg) {
				m_SettingFlg = state.getBoolean("settingFlg");
				m_AutoConnect = state.getBoolean("autoConnect");
			}

			m_bDetailViewShow = state.getBoolean("DetailViewShow");
		} else {
			// A fresh start, as opposed to a recreation, clears the shared completion flag.
			m_bConnectCompleted = false;
		}
		
		// The wizard already handed off before recreation, so no layout is built and only the
		// storage permission is re-checked.
		if (m_FinFlg) {
			this.checkStoragePermission();
			return;
		}
		
		// Phones are locked to portrait. Chrome OS devices and extra-large screens keep free
		// rotation.
		if ((!OSUtils.IsChromeOS()) && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			try {
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			} catch ( IllegalStateException e ) {
				MyLog.d( TAG, "setRequestedOrientation() " + "IllegalStateException" );
			}
		}
		setContentView(R.layout.wizard_main);
		m_OLayout = (LinearLayout)findViewById(R.id.wizard_main_layout);

		// Auto-connect is switched off while the wizard runs, and the PreferenceInfo is cached for
		// saveAutoConnect. showMainActivity later restores m_AutoConnect.
		changeAutoConnect(false);
		
		// Restores the sub-screen that was showing, the key text, the error count and the scanner
		// name.
		if(state != null) {
			// onPause以後の復帰の場合
			m_LayoutID = state.getInt("layout_iD");
			m_ID = state.getInt("iD");
			m_SSPass = state.getString("ssPass");
			m_SSKeyErrorCount = state.getInt("ssKeyErrorCount");
			m_ScanSnapName = state.getString("ssName");
		}

		// A layout id of 0 means a fresh start, so the first start screen is shown.
		if(m_LayoutID == 0) {
			m_NextView = getLayoutInflater().inflate(R.layout.wizard_start, null);
		} else {
			m_NextView = getLayoutInflater().inflate(m_LayoutID, null);
		}

		m_NextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		m_OLayout.addView(m_NextView);
		
		// The title bar comes from wizard_main itself, not from the sub-screen, so it is found
		// only after setContentView.
		m_TitleView = m_OLayout.findViewById(R.id.wizard_title);
		
		setTitle();
		
		ViewGroup vt = (ViewGroup)findViewById(R.id.wizard_title);
		setButtonClickListener(vt);
		
		preMan = PreferenceManager.getInstance(SettingWizardActivity.this);
		ViewGroup vg;
		// On a fresh start, the start screen's own group is wired. Otherwise the group for the
		// restored m_ID is wired.
		if(m_ID == 0) {
			vg = (ViewGroup)findViewById(R.id.wizard_start_main);
		} else {
			vg = (ViewGroup)findViewById(m_ID);

			// A restored key screen needs its text watcher, its Done handler and the saved key
			// re-attached, and the scanner name re-shown.
			if (m_ID == R.id.wizard_verifi_sskey) {
				// onPause以後の復帰の場合
				setEditText();
				String sub = String.format(getResources().getString(R.string.wizard_scansnap_name), m_ScanSnapName);
				TextView nameView = (TextView)(m_NextView.findViewById(R.id.scansnap_name));
				nameView.setText(sub);

			}
		}
		setButtonClickListener(vg);
		
		// Restores the "not found" wording on a detailed guidance screen.
		if (m_bDetailViewShow) {

			MyLog.addLog(TAG, "onCreate -> m_bDetailViewShow is true ", false);
			TextView tv = (TextView) m_NextView.findViewById(R.id.drc_guidance);
			String strMes = this.getResources().getString(R.string.wizard_scansnap_not_found);

			if (tv != null)
				tv.setText(strMes);
		}

		// On the PC-connect guidance screen, the Wi-Fi settings block is hidden unless the system
		// language is Japanese.
		if (m_LayoutID == R.layout.wizard_sub_connect_pc_guidance)
			{
			MyLog.addLog(TAG, "onCreate -> Check is wizard_sub_connect_pc_guidance", false);
			if (OSUtils.OSIsJPLanguage(this) == false) {
				MyLog.addLog(TAG, "onCreate -> Check is JP", false);
				if(m_NextView != null) {
					MyLog.addLog(TAG, "onCreate -> Check is JP -> Gone!", false);
					m_wifiSetingRa = (RelativeLayout) m_NextView.findViewById(R.id.wi_fi_setting);
					if (m_wifiSetingRa != null)
						m_wifiSetingRa.setVisibility(View.GONE);
					}
				}
			}

		SharedPreferences settings = getApplicationContext().getSharedPreferences("environment_setting", 0);

		// 新バージョン情報ダイアログの表示状態
		int newVersionInfo = 2;
		// The stored value 2 is the default and means undecided, 1 means the info dialog is not
		// shown, and 0 means it is shown.
		if (settings != null)
			newVersionInfo = settings.getInt("new_version_info_2_8_21" , 2);
		
		// The info dialog logic runs only when the wizard was not opened from settings.
		if (m_SettingFlg == false)
			{
			// The first decision is stored. If the last scanner type contains "ix500", the value
			// becomes 1 and the dialog is skipped. Otherwise it becomes 0 and the dialog is shown.
			if (newVersionInfo == 2) {
				String lastScannerType = null;
				if (settings != null) 
					lastScannerType = settings.getString("last_scanner_type", null);
				// ix500の最終接続機種か判定
				if( lastScannerType != null && lastScannerType.contains("ix500"))
				{
					if (settings != null) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("new_version_info_2_8_21" , 1);
						editor.commit();
						newVersionInfo = 1;
					}
				}
				else
				{
					if (settings != null)
					{
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("new_version_info_2_8_21" , 0);
						editor.commit();
						newVersionInfo = 0;
					}
				}
			}

			// The dialog is built from a custom layout. Both of its buttons store 1 when "don't
			// show" is ticked, then dismiss the dialog.
			if (newVersionInfo != 1)
				{
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingWizardActivity.this);
						final SharedPreferences mSetting = settings;
						LayoutInflater inflater = getLayoutInflater();
						View V = inflater.inflate(R.layout.new_version_info_dialog,(ViewGroup)findViewById(R.id.dialog));
						Button okBtn = (Button)V.findViewById(R.id.btn_close);
						Button moreBtn = (Button)V.findViewById(R.id.btn_more);
						final CheckBox chkDontShow = (CheckBox)V.findViewById(R.id.new_version_info_dialog_checkBox);

						// OK dismisses the dialog and only then asks for storage permission, so
						// the two dialogs never overlap.
						okBtn.setOnClickListener(new View.OnClickListener() {
	                        @Override
							public void onClick(View view) {
	        	    			if(chkDontShow.isChecked() && mSetting != null) {
		        	    			SharedPreferences.Editor editor = mSetting.edit();
			        	    		editor.putInt("new_version_info_2_8_21" , 1);
			        	    		editor.commit();
		        	    		}
								m_NewVersionInfoDlg.dismiss();

								// 起動時の許諾確認
								checkStoragePermission();
	                        }
	                    });

						// "More" opens the link from resources with ACTION_VIEW and does not run
						// the storage permission check.
						moreBtn.setOnClickListener(new View.OnClickListener() {
	                        @Override
							public void onClick(View view) {
	        	    			if(chkDontShow.isChecked() && mSetting != null) {
	        	    				SharedPreferences.Editor editor = mSetting.edit();
		        	    			editor.putInt("new_version_info_2_8_21" , 1);
		        	    			editor.commit();
	        	    			}
								m_NewVersionInfoDlg.dismiss();
								Uri uri = Uri.parse(getString(R.string.new_version_info_Link).toString());
								   Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
								   startActivity(intent);
							}
						});

						// 文字サイズに合わせてアイコンの上余白を調整
						TextView tv = (TextView)V.findViewById(R.id.dialog_content_05_1);
						ImageView img1 = (ImageView)V.findViewById(R.id.dialog_content_05_1_icon);
						ImageView img2 = (ImageView)V.findViewById(R.id.dialog_content_05_2_icon);
						float size = tv.getTextSize();
						// The top padding of both icons follows the text size. For text above 50
						// px it is half the size, so 60 px gives 30. Otherwise it is 10.
						int pad = 10;
						if (size > 50)
							{
							pad = (int)((double)size * 0.5);
							}
						int pl = img1.getPaddingLeft();
						int pr = img1.getPaddingRight();
						int pb = img1.getPaddingBottom();
						img1.setPadding(pl , pad , pr , pb);

						pl = img2.getPaddingLeft();
						pr = img2.getPaddingRight();
						pb = img2.getPaddingBottom();
						img2.setPadding(pl , pad , pr , pb);


						builder.setView(V);
						// Not cancelable, so the dialog can only close through its buttons.
						builder.setCancelable(false);
			    		m_NewVersionInfoDlg = builder.create();
						if (m_NewVersionInfoDlg.getWindow() != null)
							m_NewVersionInfoDlg.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
						m_NewVersionInfoDlg.show();
					}
				// This second key is always set to true once the info block has run.
				if (settings != null) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("new_version_info_2_8_21__2" , true);
					editor.commit();
				}
				// Returning here means that, when the value is 1 and no dialog appears, the
				// storage check at the end of onCreate is not reached on this path.
				return;
		}
		
		// 起動時の許諾確認
		checkStoragePermission();
	}
	
	/** button回し　*/
	public final void setButtonClickListener(ViewGroup vg)
	{
		
		// An m_ID whose group is absent from the current hierarchy yields null, which is ignored
		// here.
		if(vg == null) {
			return;
		}
		
		Button nxtBtn;
		TextView nxtText;
		ImageView nxtImg; 
		
		// Walks the whole view tree depth-first, descending into every ViewGroup.
		int cnt = vg.getChildCount();
		for (int i = 0; i < cnt; i++)
		{
			View v = vg.getChildAt(i);
			if(v instanceof ViewGroup)
			{
				//グループを発見したので再帰します
				setButtonClickListener((ViewGroup)v);
			}
			else if (v.getClass().getName().equals("androidx.appcompat.widget.AppCompatButton"))
			{
				nxtBtn = (Button)v;
				nxtBtn.setOnTouchListener(this);
			}
			else if(v.getId() == R.id.wizard_start_skip_button) {
				nxtText = (TextView)v;
				nxtText.setOnTouchListener(this);
			}
			else if(v.getId() == R.id.img_wizard_start_button || v.getId() == R.id.img_wizard_start_maple_button || v.getId() == R.id.img_wizard_start_norn_button || v.getId() == R.id.img_wizard_start_other_button || v.getId() == R.id.wizard_button_start) {
				nxtImg = (ImageView)v;
				nxtImg.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public boolean onTouch( View view, MotionEvent event ) {
		// A click fires only when the pointer that went down is the one lifted. That pointer id is
		// static, so it is shared across instances.
		int activePointerIndex = 0;
		switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				// Remembers the first finger's id at press time.
				mActivePointerId = event.getPointerId( 0 );
				break;
			// For a secondary pointer going up, the index is extracted from the action bits and
			// control falls through to the ACTION_UP check.
			case MotionEvent.ACTION_POINTER_UP:
				activePointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			case MotionEvent.ACTION_UP:
				// A match clears the remembered id, so one press produces at most one click.
				if( mActivePointerId == event.getPointerId( activePointerIndex ) ) {
					mActivePointerId = INVALID_POINTER_ID;
					onClick( view );
					return true;
				}
				break;
			default:
			}
		// Returning false lets the view keep its normal touch handling, for example the pressed
		// state.
		return false;
	}
	
	/**
	 * 各種ボタンのリスナ.
	 * 
	 * @param v 選択されたビュー
	 */
	@Override
	public void onClick(View v)
	{
		// Each tap disables the view to block double taps, and the screens re-enable buttons on
		// resume or rebuild. The key text field is exempt because it is tapped repeatedly while
		// typing.
		if (v.getId() != R.id.wizard_sskey_text && v.isEnabled() == false) {
			return;
		} else if (v.getId() != R.id.wizard_sskey_text) {
			v.setEnabled( false );
		}
		
		// Kept for onResume, which keeps the start buttons disabled after the transparent dialog.
		m_ClickID = v.getId();
		switch (v.getId())
		{
			// Buttons that start a scanner search: the Wi-Fi check first, then a search-only
			// ConnectScannerAsync.
			case R.id.wizard_drc_guidance_continue_button:
			case R.id.wizard_connect_pc_retry_button:
			case R.id.id_btn_not_found_norn_retry:
			case R.id.img_wizard_start_button:
			case R.id.wizard_start_button:
			case R.id.wizard_start_norn_button:
			case R.id.img_wizard_start_norn_button:
			{

				// The ix100 text button and the norn buttons set the product filter. The other ids
				// in this group keep the filter already chosen.
				if(v.getId() == R.id.wizard_start_button) {
					selectScannerInfo = "ix100";
				} else if(v.getId() == R.id.wizard_start_norn_button || v.getId() == R.id.img_wizard_start_norn_button) {
					selectScannerInfo = "ix1500|ix1600";
				}
				
				boolean ret;
				// Only the DRC guidance continue button runs the check in guidance mode, which
				// changes the not-found text on failure.
				if(v.getId() == R.id.wizard_drc_guidance_continue_button) {
					m_ProgressAsync = new isWifiConnected(getApplicationContext(), false, true);
				} else {
					m_ProgressAsync = new isWifiConnected(getApplicationContext(), false, false);

				}
				// get() waits for doInBackground's result, so the branch below runs before this
				// task's onPostExecute does its own screen change.
				m_ProgressAsync.execute();
				
				try {
					ret = m_ProgressAsync.get().booleanValue();
				} catch(Exception e) {
					e.printStackTrace();
					ret = false;
				}
				// There is no Wi-Fi, so the skip link is hidden. onPostExecute then switches to
				// the guidance or not-found screen.
				if(!ret) {
					TextView textView = (TextView)m_TitleView.findViewById(R.id.wizard_start_skip_button);
					textView.setVisibility(View.INVISIBLE);
				} else {
					// Rotation is locked while searching, and onPostExecute unlocks it. A null key
					// also clears m_SSPass through the constructor.
					forbitScreenRotate();
					m_ConnectThread = new ConnectScannerAsync(false, null);
					m_ConnectThread.execute();
					m_serviceBinder.dismissWaitDlg();
					
					return;
				}
			}
			break;
			// The skip and cancel buttons stop the service's auto-connect thread and mark it
			// stopped. The flag later makes showMainActivity wait 2000 ms.
			case R.id.id_btn_not_found_norn_later:
			case R.id.wizard_cancel_button:
			case R.id.wizard_connect_pc_cancel_button:
			case R.id.wizard_start_skip_button:
			{
				if (m_serviceBinder != null) {
					m_serviceBinder.WizardEndAutoConnectThread();
					m_WizardEndAutoConnectFlg = true;
					preMan.getInfo().setShowProgressInMain(false);
				}
			}
			// Returns without rebuilding the layout. The screen change comes from the service
			// through onMessageHandle.
			return;
			// Shows the DRC guidance with the "not found" wording. The flag selects the
			// back-navigation target in onBackPressed.
			case R.id.wizard_search_err_showme_button:
			{
				//DRC接続のガイダンス
				m_bDetailViewShow = true;
				m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_drc_guidance, null);
				m_ID = R.id.wizard_drc_guidance;
				m_LayoutID = R.layout.wizard_sub_drc_guidance;	
				TextView tv = (TextView) m_NextView.findViewById(R.id.drc_guidance);
				String strMes = this.getResources().getString(R.string.wizard_scansnap_not_found);
				tv.setText(strMes);
			}
			break;
			// Opens help with the search-error link. The break leaves m_NextView unchanged, so the
			// rebuild below re-adds the same sub-screen.
			case R.id.wizard_search_err_tb_wifi_tool_button:
			{
				Intent intent = new Intent(this, HelpActivity.class);
				intent.putExtra("search_err_link", getResources().getString(R.string.search_err_link));
				startActivity(intent);
			}
            break;
			case R.id.wizard_retry_button:
			case R.id.wizard_sskey_text:
			{

				// Tapping the key field hides the continue button, except on Chrome OS. The
				// keyboard's Done action in setEditText makes it visible again.
				if(v.getId() == R.id.wizard_sskey_text) {
					 if (!OSUtils.IsChromeOS()) {
							Button nextBtn = (Button)m_NextView.findViewById(R.id.wizard_ssid_continue_button);
							if (nextBtn.getVisibility() == View.VISIBLE) {
								nextBtn.setVisibility(View.INVISIBLE);
							}
					 }
					return;
				} else {
					// Retry after a failed key returns to the key entry screen for ix100 or to the
					// confirm screen for other models, showing the same scanner name.
					if (selectScannerInfo.contains("ix100")) {
						m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_verifi_sskey, null);
						setEditText();
						m_ID = R.id.wizard_verifi_sskey;
						m_LayoutID = R.layout.wizard_sub_verifi_sskey;
					} else {
						m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_norn_connect_confirm, null);
						m_ID = R.id.id_llayout_wizard_sub_norn_connect_confirm;
						m_LayoutID = R.layout.wizard_sub_norn_connect_confirm;
                    }
					String sub = String.format(getResources().getString(R.string.wizard_scansnap_name), m_ScanSnapName);
					TextView nameView = (TextView)(m_NextView.findViewById(R.id.scansnap_name));
					nameView.setText(sub);
				}

			}
			break;
			// Starts the key check: the keyboard is hidden, the Wi-Fi check runs in key mode, and
			// a search-plus-connect task is started.
			case R.id.wizard_ssid_continue_button:
			case R.id.id_btn_wizard_sub_norn_connect_confirm:
			{
				boolean ret;
				
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
				
				// In key mode, a missing network counts as a key failure in
				// isWifiConnected.onPostExecute.
				m_ProgressAsync = new isWifiConnected(getApplicationContext(), true, false);
				m_ProgressAsync.execute();
				try
				{
					ret = m_ProgressAsync.get().booleanValue();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					ret = false;
				}
				if(ret) {
					
					// Only ix100 uses a typed key. Other models connect with an empty string.
					String pass = "";
					
					if (selectScannerInfo.contains("ix100")) {
						EditText text = (EditText)m_NextView.findViewById(R.id.wizard_sskey_text);
						pass = text.getText().toString();
				    }
					
					forbitScreenRotate();
					m_ConnectThread = new ConnectScannerAsync(true, pass);
					m_ConnectThread.execute();
					m_serviceBinder.dismissWaitDlg();
					
					return;
				}
			}
			break;
			// Both buttons open the access-point guide. The detail flag decides the title, text
			// and back target.
			case R.id.id_btn_wizard_not_found_norn_accesspoint:
				m_bDetailViewShow = true;
				m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_norn_guide_accesspoint, null);
				m_ID = R.id.id_llayout_norn_guide_accesspoint;
				m_LayoutID = R.layout.wizard_sub_norn_guide_accesspoint;	
				break;
			case R.id.id_btn_wizard_norn_confirm_method:
				m_bDetailViewShow = false;
				m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_norn_guide_accesspoint, null);
				m_ID = R.id.id_llayout_norn_guide_accesspoint;
				m_LayoutID = R.layout.wizard_sub_norn_guide_accesspoint;	
				break;
			// The first "start" shows the model selection screen. On the first run a permission
			// explanation dialog appears on top of it.
			case R.id.wizard_button_start:
			{
				m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_start, null);
				m_ID = R.id.wizard_start;
				m_LayoutID = R.layout.wizard_sub_start;

				// The value 1 means the first run. The OK button persists 0 both in PreferenceInfo
				// and in SharedPreferences, then asks for location permission.
				int ret = preMan.getInfo().getWizardStartFirstTime();
				
				if(ret == 1) {
					//ユーザからの許諾を求める
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingWizardActivity.this);
					LayoutInflater inflater = getLayoutInflater();
					View V = inflater.inflate(R.layout.wizard_show_info,(ViewGroup)findViewById(R.id.dialog));
					
					ImageView img  = (ImageView)V.findViewById(R.id.id_show_dialog_img);
					TextView title = (TextView)V.findViewById(R.id.id_show_dialog_title);
					TextView info =  (TextView)V.findViewById(R.id.id_show_dialog_subtext_title);
					TextView info_sub =  (TextView)V.findViewById(R.id.id_show_dialog_subtext);
					Button okBtn = (Button)V.findViewById(R.id.btn_next);

					img.setImageDrawable(getResources().getDrawable(R.drawable.icn_priviledge_location));
					title.setText(getResources().getString(R.string.msg_permission_title));
					info.setText(getResources().getString(R.string.msg_permission_info));
					info_sub.setText(getResources().getString(R.string.msg_permission_info_subtext));
					
					okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
						public void onClick(View view) {
							m_InfoDlg.dismiss();
		    	    		
							preMan.getInfo().setWizardStartFirstTime(0);

							SharedPreferences settings = getApplicationContext().getSharedPreferences("environment_setting", 0);
							
							if (settings != null) {
								SharedPreferences.Editor editor = settings.edit();
								editor.putInt("wizard_start_first_time" , 0);
								editor.commit();	
							}
							checkLocationPermission(); 
                        }
                    });

					builder.setView(V);
					builder.setCancelable(false);
			    	m_InfoDlg = builder.create();
					m_InfoDlg.show();
				}
			}
				break;
			case R.id.wizard_showme_1_button:
				m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_showme_1, null);
				m_ID = R.id.wizard_showme_1;
				m_LayoutID = R.layout.wizard_sub_showme_1;
				break;
			case R.id.wizard_showme_2_button:
				m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_showme_2, null);
				m_ID = R.id.wizard_showme_2;
				m_LayoutID = R.layout.wizard_sub_showme_2;
				break;
				
			// Maple setup needs location, and this block decides whether location is usable before
			// searching.
			case R.id.img_wizard_start_maple_button:
			case R.id.wizard_start_maple_button:
				LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
				boolean isNetWorkProviderEnable = true;

				// On Chrome OS and on API 28 the secure LOCATION_MODE setting is read, and any
				// mode other than off counts as enabled. If the setting is missing, the mode stays
				// 0, which is off.
				if (OSUtils.IsChromeOS() || (Build.VERSION.SDK_INT == 28)) {
					isNetWorkProviderEnable = false;
						int locationMode = 0;
							try {
								locationMode = Settings.Secure.getInt(curContext.getContentResolver(),Settings.Secure.LOCATION_MODE);
							} catch(Settings.SettingNotFoundException e) {
								e.printStackTrace();
							}
							if (locationMode==Settings.Secure.LOCATION_MODE_SENSORS_ONLY
							|| locationMode==Settings.Secure.LOCATION_MODE_BATTERY_SAVING
							|| locationMode==Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
							isNetWorkProviderEnable = true;
							}
						// Even with location on, coarse permission is required on this path.
						if (isNetWorkProviderEnable) {
						int permission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
						if (permission != PackageManager.PERMISSION_GRANTED) {
							isNetWorkProviderEnable=false;
						}
				   }
				} else if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					if (Build.VERSION.SDK_INT >= 29) {
						int permission1 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
						if (permission1 != PackageManager.PERMISSION_GRANTED) {
							isNetWorkProviderEnable=false;
						}
					} else {
					if (Build.VERSION.SDK_INT >= 23) {
						int permission2 = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
						if (permission2 != PackageManager.PERMISSION_GRANTED) {
							isNetWorkProviderEnable=false;
						}
					}
					}
				} else {
					isNetWorkProviderEnable=false;
				}

					// If location is unusable, an alert is shown. Its button restores the start
					// screen through updateUIHandler.
					if (!isNetWorkProviderEnable) {
						showLocationAlert();
						break;
					}
					// API 29+ searches directly. API 23–28 re-checks coarse permission. Below 23
					// no search is started.
					if (Build.VERSION.SDK_INT >= 29){
						showMapleSettingWizardActivity();
					} else {
						if (Build.VERSION.SDK_INT >= 23) {
							int permission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
							if (permission != PackageManager.PERMISSION_GRANTED) {
								showLocationAlert();
								break;
							}
							showMapleSettingWizardActivity();
						}
					}
					break;
			// Opens the transparent dialog. Its result code is handled in onActivityResult.
			case R.id.img_wizard_start_other_button:
			case R.id.wizard_start_other_button:
				Intent activityIntent = new Intent(SettingWizardActivity.this, TransparentForSettingWizardDialgActivity.class);
				startActivityForResult(activityIntent, _START_TRANSPARENT);
				break;

			default:
				break;
		}
		//画面遷移
		m_OLayout.removeAllViews();
		m_OLayout.addView(m_TitleView);
		m_NextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		m_OLayout.addView(m_NextView);
		
		ViewGroup vg = (ViewGroup)SettingWizardActivity.this.findViewById(m_ID);
		setButtonClickListener(vg);

		setTitle();
	}
	
	/**
	 * Message 300 from the service hands off to the main screen. The message is still passed to
	 * the base class afterwards.
	 */
	@Override
	protected boolean onMessageHandle(Message msg) {
		switch (msg.what) {
		case 300:	// 自動接続終了
			showMainActivity();
			break;
		}
		return super.onMessageHandle(msg);
	}

	/**
	 * Steps back through the wizard's own screens. It never finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		
		if(m_NextView == null) {
			return;
		}
		
		int id = m_NextView.getId();
		// Back is ignored on the first start screen and on both failure screens, so the user must
		// use their buttons.
		if (id == R.id.wizard_start_main || id == R.id.wizard_sskey_ng || id == R.id.id_llayout_wizard_not_connect_norn) {
			return;
		}
		
		m_OLayout.removeAllViews();
		switch(id) {
			// The detailed access-point guide returns to "not found" and the plain guide returns
			// to the confirm screen. Either way the detail flag is cleared.
			case R.id.id_llayout_norn_guide_accesspoint:
				if (m_bDetailViewShow) {
					m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_not_found_norn, null);
					m_ID = R.id.id_wizard_not_found_norn;
					m_LayoutID = R.layout.wizard_sub_not_found_norn;
					m_bDetailViewShow = false;
					break;
				}
				else {
					m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_norn_connect_confirm, null);
					m_ID = R.id.id_llayout_wizard_sub_norn_connect_confirm;
					m_LayoutID = R.layout.wizard_sub_norn_connect_confirm;
					break;
				}
			// The detailed DRC guidance returns to PC-connect guidance. The non-detailed case
			// falls through to the start-screen reset below.
			case R.id.wizard_drc_guidance:
				if (m_bDetailViewShow) {
					m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_connect_pc_guidance, null);
					m_ID = R.id.wizard_connect_pc_guidance;
					m_LayoutID = R.layout.wizard_sub_connect_pc_guidance;
					m_bDetailViewShow = false;
					
					 if(OSUtils.OSIsJPLanguage(this) == false) {
						 MyLog.addLog(TAG, "onCreate -> Check is JP", false);
						 if(m_NextView != null) {
						 	MyLog.addLog(TAG, "onCreate -> Check is JP -> Gone!", false);
						 	m_wifiSetingRa = (RelativeLayout) m_NextView.findViewById(R.id.wi_fi_setting);
						 	if (m_wifiSetingRa != null)
						 	m_wifiSetingRa.setVisibility(View.GONE);
						 }
					 }
					 break;
				}
			// These screens reset to the model selection screen. The typed key is dropped, and the
			// skip link and buttons that earlier taps disabled are re-shown and re-enabled.
			case R.id.id_llayout_wizard_sub_norn_connect_confirm:
			case R.id.id_wizard_not_found_norn:
			case R.id.wizard_connect_pc_guidance:
			case R.id.wizard_verifi_sskey:
				m_SSPass = null;
				m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_start, null);
				m_ID = R.id.wizard_start;
				m_LayoutID = R.layout.wizard_sub_start;
				
				TextView txView;
				txView = (TextView)m_TitleView.findViewById(R.id.wizard_start_skip_button);
				txView.setVisibility(View.VISIBLE);
				LinearLayout linearLayout = (LinearLayout)m_TitleView.findViewById(R.id.wizard_start_skip_layout);
				linearLayout.setVisibility(View.VISIBLE);
				txView.setEnabled(true);

				txView = (TextView)m_NextView.findViewById(R.id.wizard_start_other_button);
				txView.setEnabled(true);

				txView = (TextView)m_NextView.findViewById(R.id.wizard_start_button);
				txView.setEnabled(true);
				
				txView = (TextView)m_NextView.findViewById(R.id.wizard_start_maple_button);
				txView.setEnabled(true);
				break;
			// The direct-connect guide pages go back to the DRC guidance.
			case R.id.wizard_showme_1:
			case R.id.wizard_showme_2:
				m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_drc_guidance, null);
				m_ID = R.id.wizard_drc_guidance;
				m_LayoutID = R.layout.wizard_sub_drc_guidance;
				break;
			// The model selection screen goes back to the first start screen.
			case R.id.wizard_start:
				m_NextView = getLayoutInflater().inflate(R.layout.wizard_start, null);
				m_ID = R.id.wizard_start_main;
				m_LayoutID = R.layout.wizard_start;
				break;
			default:
				break;
		}

		m_OLayout.addView(m_TitleView);
		m_NextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		m_OLayout.addView(m_NextView);

		ViewGroup vg = (ViewGroup)SettingWizardActivity.this.findViewById(m_ID);
		setButtonClickListener(vg);
		
		setTitle();
	}
	
	/**
	 * 認証キー入力画面の操作可否を切り替える.
	 * 
	 * @param enable 制御
	 */
	public void setSSKeyScreenEnable(boolean enable)
	{
		// This acts only while the key entry layout is current, so calls from other screens have
		// no effect.
		if (m_LayoutID == R.layout.wizard_sub_verifi_sskey)
		{
			Button button = (Button)findViewById(R.id.wizard_ssid_continue_button);
			EditText editText = (EditText)findViewById(R.id.wizard_sskey_text);

			if (enable)
			{
				// 有効
				button.setEnabled(true);
				button.setBackgroundResource(R.drawable.wizard_button_selector);
				editText.setVisibility(View.VISIBLE);
			}
			else
			{
				// 無効
				button.setEnabled(false);
				button.setBackgroundResource(R.color.wizard_button_desabled);
				editText.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Points the shared context used by the wait dialog and the toasts at this activity.
		curContext = this;

		if (m_NextView == null) {
			return;
		}
		
		// Re-enables the buttons that onClick disabled when leaving, according to which sub-screen
		// is showing.
		switch(m_NextView.getId()) {
			case R.id.id_wizard_not_found_norn:
				Button norn_error_cont = (Button)m_NextView.findViewById(R.id.id_btn_not_found_norn_later);
				norn_error_cont.setEnabled(true);
				norn_error_cont = (Button)m_NextView.findViewById(R.id.id_btn_not_found_norn_retry);
				norn_error_cont.setEnabled(true);
				break;	
			case R.id.id_llayout_wizard_sub_norn_connect_confirm:
				Button norn_pc_cont = (Button)m_NextView.findViewById(R.id.id_btn_wizard_sub_norn_connect_confirm);
	    		norn_pc_cont.setEnabled(true);
				break;
			case R.id.id_llayout_wizard_not_connect_norn:
			case R.id.wizard_sskey_ng:
	    		Button ok_cont = (Button)m_NextView.findViewById(R.id.wizard_cancel_button);
	    		ok_cont.setEnabled(true);
	    		ok_cont = (Button)m_NextView.findViewById(R.id.wizard_retry_button);
	    		ok_cont.setEnabled(true);
	    		break;
	    		
	    	// A search that failed and left this screen also had rotation locked, so it is
	    	// unlocked here.
	    	case R.id.wizard_connect_pc_guidance:
	    	{
				allowScreenRotate();
	    		
	    		Button btn = (Button)m_NextView.findViewById(R.id.wizard_connect_pc_retry_button);
	    		btn.setEnabled(true);
	    		btn = (Button)m_NextView.findViewById(R.id.wizard_connect_pc_cancel_button);
	    		btn.setEnabled(true);
	    		btn = (Button)m_NextView.findViewById(R.id.wizard_search_err_tb_wifi_tool_button);
	    		btn.setEnabled(true);
	    	}
	    	break;
	    	
			case R.id.wizard_drc_guidance:
			{
		    	allowScreenRotate();
		    	Button btn = (Button)m_NextView.findViewById(R.id.wizard_drc_guidance_continue_button);
	    		btn.setEnabled(true);
			}
	    		break;

			// If the transparent dialog was the last thing tapped, all start buttons stay disabled
			// while its result is pending. Otherwise they are all re-enabled.
			case R.id.wizard_start:
				allowScreenRotate();

				if (m_ClickID == R.id.wizard_start_other_button || m_ClickID == R.id.img_wizard_start_other_button) {
					TextView txView;
					txView = (TextView)m_TitleView.findViewById(R.id.wizard_start_skip_button);
					txView.setEnabled(false);

					txView = (TextView)m_NextView.findViewById(R.id.wizard_start_other_button);
					txView.setEnabled(false);
					ImageView imgView = (ImageView)m_NextView.findViewById(R.id.img_wizard_start_other_button);
					imgView.setEnabled(false);

					txView = (TextView)m_NextView.findViewById(R.id.wizard_start_button);
					txView.setEnabled(false);

					imgView = (ImageView)m_NextView.findViewById(R.id.img_wizard_start_button);
					imgView.setEnabled(false);

					txView = (TextView)m_NextView.findViewById(R.id.wizard_start_norn_button);
					txView.setEnabled(false);

					imgView = (ImageView)m_NextView.findViewById(R.id.img_wizard_start_norn_button);
					imgView.setEnabled(false);

					txView = (TextView)m_NextView.findViewById(R.id.wizard_start_maple_button);
					txView.setEnabled(false);

					imgView = (ImageView)m_NextView.findViewById(R.id.img_wizard_start_maple_button);
					imgView.setEnabled(false);
				}
				else {
					TextView txView;
					txView = (TextView) m_TitleView.findViewById(R.id.wizard_start_skip_button);
					txView.setEnabled(true);

					txView = (TextView) m_NextView.findViewById(R.id.wizard_start_other_button);
					txView.setEnabled(true);

					ImageView imgView = (ImageView) m_NextView.findViewById(R.id.img_wizard_start_other_button);
					imgView.setEnabled(true);

					txView = (TextView) m_NextView.findViewById(R.id.wizard_start_button);
					txView.setEnabled(true);

					imgView = (ImageView) m_NextView.findViewById(R.id.img_wizard_start_button);
					imgView.setEnabled(true);

					txView = (TextView) m_NextView.findViewById(R.id.wizard_start_norn_button);
					txView.setEnabled(true);

					imgView = (ImageView) m_NextView.findViewById(R.id.img_wizard_start_norn_button);
					imgView.setEnabled(true);

					txView = (TextView) m_NextView.findViewById(R.id.wizard_start_maple_button);
					txView.setEnabled(true);

					imgView = (ImageView) m_NextView.findViewById(R.id.img_wizard_start_maple_button);
					imgView.setEnabled(true);
				}
	    		break;
			// The key screen clears the Done guard and sets the continue button's state from the
			// saved key. An empty or null key disables it.
			case R.id.wizard_verifi_sskey:
			{
				m_DoneFlg = false;
				allowScreenRotate();
				Button next_cont = (Button)m_NextView.findViewById(R.id.wizard_ssid_continue_button);

				if (m_SSPass == null || m_SSPass.equals(""))
				{
					next_cont.setEnabled(false);
					next_cont.setBackgroundResource(R.color.wizard_button_desabled);
				}
				else
				{
					next_cont.setEnabled(true);
					next_cont.setBackgroundResource(R.drawable.wizard_button_selector);
				}
			}
			break;

			default:
    		break;
		}
		
	}
	
	/**
	 * アクティビティを保存及び継続するためのデータを書き出す.
	 * 
	 * @param save 書き出し用データ
	 */
	@Override
	protected void onSaveInstanceState(Bundle save) {
		
		// These keys mirror the reads in onCreate. A new piece of state needs both a put here and
		// a get there.
		super.onSaveInstanceState(save);
		
		save.putInt("layout_iD", m_LayoutID);
		save.putInt("iD", m_ID);
		save.putString("ssPass", m_SSPass);
		save.putInt("ssKeyErrorCount", m_SSKeyErrorCount);
		save.putBoolean("finFlg", m_FinFlg);
		save.putBoolean("settingFlg", m_SettingFlg);
		save.putBoolean("autoConnect", m_AutoConnect);
		save.putString("ssName", m_ScanSnapName);
		save.putBoolean("wizardEndAutoConnect", m_WizardEndAutoConnectFlg);

		save.putBoolean("DetailViewShow", m_bDetailViewShow);
	}
	
	@Override
	public void onUserLeaveHint() {
		// Leaving the app by the home key is handled like a screen-off event.
		backGround();
	}
	
	private void backGround() {
		// After the hand-off to another screen, nothing is restored.
		if (m_FinFlg) {
			return;
		}
		
		// The running search is cancelled. Its onPostExecute then returns early and clears
		// m_DoneFlg.
		if (m_ConnectThread != null) {
			m_ConnectThread.cancel(true);
		}
		int id = m_NextView.getId();
		// On the key screen, the continue button is shown again, the typed text is kept in
		// m_SSPass, and the button's enabled state follows whether the text is empty.
		if (id == R.id.wizard_verifi_sskey) {
			EditText editText = (EditText)m_NextView.findViewById(R.id.wizard_sskey_text);
			Button button = (Button)m_NextView.findViewById(R.id.wizard_ssid_continue_button);
			button.setVisibility(View.VISIBLE);
			m_SSPass = editText.getText().toString();
			if (m_SSPass == null || m_SSPass.equals("")) {
				button.setEnabled(false);
				button.setBackgroundResource(R.color.wizard_button_desabled);
			}
			else {
				button.setEnabled(true);
				button.setBackgroundResource(R.drawable.wizard_button_selector);
			}
			setSSKeyScreenEnable(true);
		}
		else if (id == R.id.wizard_start) {
			// On the model selection screen, the skip link and every model button are re-enabled.
			TextView txView;
			txView = (TextView)m_TitleView.findViewById(R.id.wizard_start_skip_button);
			txView.setEnabled(true);

			txView = (TextView)m_NextView.findViewById(R.id.wizard_start_other_button);
			txView.setEnabled(true);

			ImageView imgView = (ImageView)m_NextView.findViewById(R.id.img_wizard_start_other_button);
			imgView.setEnabled(true);

			txView = (TextView)m_NextView.findViewById(R.id.wizard_start_button);
			txView.setEnabled(true);

			imgView = (ImageView)m_NextView.findViewById(R.id.img_wizard_start_button);
			imgView.setEnabled(true);

			txView = (TextView)m_NextView.findViewById(R.id.wizard_start_norn_button);
			txView.setEnabled(true);

			imgView = (ImageView)m_NextView.findViewById(R.id.img_wizard_start_norn_button);
			imgView.setEnabled(true);

			txView = (TextView)m_NextView.findViewById(R.id.wizard_start_maple_button);
			txView.setEnabled(true);

			imgView = (ImageView)m_NextView.findViewById(R.id.img_wizard_start_maple_button);
			imgView.setEnabled(true);
		}
	}
	
	@Override
	public void onDestroy() {
		// This releases the receiver registered in onCreate. The field is nulled so a second call
		// does nothing.
		if (m_ScreenOffReceiver != null) {
			getApplicationContext().unregisterReceiver(m_ScreenOffReceiver);
			m_ScreenOffReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving during a search hides the shared wait dialog and clears its show flag.
		if (m_ConnectThread != null && WaitProgressManager.getInstance().getShouldShowFlag()) {
			WaitProgressManager.getInstance().dismiss();
			WaitProgressManager.getInstance().setShouldShowFlag(false);
		}
	}
	
	/**
	 * 次画面（メイン画面）へ移行.
	 */
	public void showMainActivity()
	{
		// フラグを立てる
		m_FinFlg = true;
		// The order of steps: auto-connect is restored to the launch value, both preferences are
		// persisted, rotation is unlocked and the wait dialog is cleared, all before leaving.
		changeAutoConnect(m_AutoConnect);
		saveAutoConnect();
		saveAppStartFirstTime();

		// 画面回転抑止解除
		allowScreenRotate();
		WaitProgressManager.getInstance().dismiss();
		WaitProgressManager.getInstance().setShouldShowFlag(false);
		
		 // Opened from settings, the wizard reports MAIN to its caller and finishes.
		 if (m_SettingFlg) {
			 Intent ret = new Intent();
			 Bundle bp = new Bundle();
			 bp.putInt("result", MAIN);
			 ret.putExtras(bp);
			 setResult(Activity.RESULT_OK, ret);
			 finish();
			 return;
		 }

		 // For example, after skip stopped the auto-connect thread, the start of MainActivity is
		 // delayed by 2000 ms. Otherwise it is posted with no delay.
		 long waitTime = 0;
		 if(m_WizardEndAutoConnectFlg) { // 自動起動Threadを停止した場合は待ってから遷移する
			 waitTime = 2000;
		 }
		 new Handler().postDelayed(new Runnable() {  
			 public void run() {
				 try{
				 Intent act = new Intent(SettingWizardActivity.this, MainActivity.class);
                 // The launch extras are forwarded, and exceptions from the launch are logged, not
                 // thrown.
                 act.putExtras(m_Extras);
				 startActivity(act);
				 overridePendingTransition(0, 0);
				 finish();
				 } catch(Throwable ex){
					 ex.printStackTrace();
						MyLog.addLog(TAG,"An error occurred during the execution of the thread ： " + ex.toString(), false);
				 }
			 }  
		 }, waitTime); 
	}
	
	/**
	 * 次画面（入力ページ）へ移行.
	 */
	public void showSettingActivity()
	{
		// Opened from settings, the wizard reports SETTING. Otherwise it starts SettingActivity
		// with request code 2, whose result leads to showMainActivity.
		if (m_SettingFlg) {
			Intent ret = new Intent();
			Bundle bp = new Bundle();
			bp.putInt("result", SETTING);
			ret.putExtras(bp);
			setResult(Activity.RESULT_OK, ret);
			finish();
			return;
		}

		new Handler().postDelayed(new Runnable() {  
            public void run() {
				try {
				Intent act = new Intent(SettingWizardActivity.this, SettingActivity.class);
				startActivityForResult(act, 2);
				} catch(Throwable ex){
					 ex.printStackTrace();
						MyLog.addLog(TAG,"An error occurred during the execution of the thread ： " + ex.toString(), false);
				 }
            }  
        }, 0); 	
	}
	
	/**
	 * Same hand-off steps as showMainActivity, but the target is ConnectionListActivity with
	 * request code 1. On return, onActivityResult opens settings.
	 */
	public void showConnectionListActivity()
	{
		// フラグを立てる
		m_FinFlg = true;
		changeAutoConnect(m_AutoConnect);
		saveAutoConnect();
		saveAppStartFirstTime();

		// 画面回転抑止解除
		allowScreenRotate();

		WaitProgressManager.getInstance().dismiss();
		WaitProgressManager.getInstance().setShouldShowFlag(false);

		if (m_SettingFlg) {
			Intent ret = new Intent();
			Bundle bp = new Bundle();
			bp.putInt("result", CONNECTION_LIST);
			ret.putExtras(bp);
			setResult(Activity.RESULT_OK, ret);
			finish();
			return;
		}
		
		new Handler().postDelayed(new Runnable() {  
            public void run() {
		try {
		    Intent act = new Intent(SettingWizardActivity.this, ConnectionListActivity.class);
		    startActivityForResult(act, 1);
		}catch(Throwable ex){
			 ex.printStackTrace();
				MyLog.addLog(TAG,"An error occurred during the execution of the thread ： " + ex.toString(), false);
		 }
            }  
        }, 0); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Chains the screens when not opened from settings: after the connection list comes
		// settings, and after settings comes main.
		if (!m_SettingFlg) {
			if (requestCode == 1) {
				showSettingActivity();
			}
			else if (requestCode == 2) {
				showMainActivity();
			}
		}
		
		if (requestCode == _START_TRANSPARENT ) {
			
			// When the transparent dialog was cancelled, auto-connect is disabled and the wizard
			// leaves after 2000 ms, either reporting MAIN or starting MainActivity.
			if (resultCode == TRANSPARENT_CANCEL) {
				new Handler().postDelayed(new Runnable() {  
		            public void run() {
					try {
					//自動起動機能
					m_bAutoConnect = false;
					m_FinFlg = true;
					allowScreenRotate();
					saveAppStartFirstTime();
					
					preMan.getInfo().setShowProgressInMain(false);

					if (m_SettingFlg) {
						Intent ret = new Intent();
						Bundle bp = new Bundle();
						bp.putInt("result", MAIN);
						ret.putExtras(bp);
						setResult(Activity.RESULT_OK, ret);
						finish();
					}
					else {
						Intent act = new Intent(SettingWizardActivity.this, MainActivity.class);
						startActivity(act);
						overridePendingTransition(0, 0);
						finish();
					}
				}catch(Throwable ex){
					 ex.printStackTrace();
						MyLog.addLog(TAG,"An error occurred during the execution of the thread ： " + ex.toString(), false);
				 }
		            }  
		        }, 2000); 

			} else if (resultCode == _START_TRANSPARENT) {
				
				// Result code 3, the same value as TRANSPARENT_OK. The Wi-Fi check runs without
				// its own failure screen.
				boolean ret;
				m_showUi = false;
				m_ProgressAsync = new isWifiConnected(getApplicationContext(), true, false);
				m_ProgressAsync.execute();
				try {
					ret = m_ProgressAsync.get().booleanValue();
				} catch(Exception e) {
					e.printStackTrace();
					ret = false;
				}
				// With Wi-Fi available, the wizard's auto-connect thread is ended and preference
				// flags are set so that the main screen shows progress and connects automatically.
				// Message 300 from the service then performs the hand-off.
				if (ret) {
					m_serviceBinder.WizardEndAutoConnectThread();
					m_WizardEndAutoConnectFlg = true;

					m_showUi = true;
					preMan.getInfo().setShowProgressInMain(true);
					preMan.getInfo().setIsComeSettingActy(true);
					preMan.getInfo().setAutoConnectFromWizard(true);
				}
				else {

					// With no Wi-Fi, a 5000 ms toast is shown and the wizard leaves after 2000 ms,
					// the same way as the cancel case.
					MyToast.showMyToast(ServiceBindActivity.curContext, getResources().getString(R.string.err_msg_not_connected_to_WiFi), 5000);
					new Handler().postDelayed(new Runnable() {  
			            public void run() {
			    			try	{	
			    				preMan.getInfo().setShowProgressInMain(false);

								//自動起動機能
								m_bAutoConnect = false;

			    				m_FinFlg = true;
								allowScreenRotate();
								saveAppStartFirstTime();
								
								if (m_SettingFlg) {
									Intent ret = new Intent();
									Bundle bp = new Bundle();
									bp.putInt("result", MAIN);
									ret.putExtras(bp);
									setResult(Activity.RESULT_OK, ret);
									finish();
								}
								else {
									Intent act = new Intent(SettingWizardActivity.this, MainActivity.class);
									startActivity(act);
									overridePendingTransition(0, 0);
									finish();
								}
			    			}catch(Throwable ex){
								 ex.printStackTrace();
									MyLog.addLog(TAG,"An error occurred during the execution of the thread ： " + ex.toString(), false);
							 }
			            }  
			        }, 2000); 
				}
				return;
			}
		} else if (requestCode == SETTING_WIZARD_SETUP) {	//ウィザードの遷移
			if (resultCode == RESULT_OK) {
				showMainActivity();
			}
			else if (resultCode == RESULT_CANCELED) {
				// When the maple wizard was cancelled, the model selection screen ids are restored
				// and its buttons are rewired.
				MyLog.d( TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " start resultCode == RESULT_CANCELED" );
				m_ID = R.id.wizard_start;
				m_LayoutID = R.layout.wizard_sub_start;
				ViewGroup vg = (ViewGroup)SettingWizardActivity.this.findViewById(R.id.wizard_start);
				setButtonClickListener(vg);
				setTitle();
				MyLog.d( TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " end resultCode == RESULT_CANCELED" );
			}
		}
	}
	
	/**
	 * タイトルのセット.
	 */
	private void setTitle()
	{
		// Sets the title text, background and skip link for the current sub-screen. The two start
		// screens use a plain bar, and every other screen uses a dark blue bar with the skip link
		// removed.
		Resources res = getResources();
		String title = "";
		
		TextView titleView = (TextView)m_TitleView.findViewById(R.id.wizard_title_text);
		TextView skipButton = (TextView)m_TitleView.findViewById(R.id.wizard_start_skip_button);
		// 全画面共通のスキップボタンをここで制御
		if (m_LayoutID == 0) {
			// m_LayoutID 0 is the first start screen. m_NextView is re-inflated here and the skip
			// link stays invisible.
			m_NextView = getLayoutInflater().inflate(R.layout.wizard_start, null);
			titleView.setText(res.getString(R.string.wizard_setup_wizard));
			m_TitleView.setBackgroundDrawable(null);
			skipButton.setVisibility(View.INVISIBLE);
			
			m_TitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			return;
		}
		// The switch is on the root id of the inflated sub-screen, which must match one of these
		// ids to get a title.
		switch(m_NextView.getId()) {
			case R.id.wizard_start: 
				titleView.setText(res.getString(R.string.wizard_setup_wizard));
				m_TitleView.setBackgroundDrawable(null);
				skipButton.setVisibility(View.VISIBLE);
				m_TitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				return;
			case R.id.wizard_start_main:
				titleView.setText(res.getString(R.string.wizard_setup_wizard));
				m_TitleView.setBackgroundDrawable(null);
				skipButton.setVisibility(View.INVISIBLE);
				m_TitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				return;
			case R.id.wizard_verifi_sskey:
				title = res.getString(R.string.wizard_input_scansnap_password);
				break;
			case R.id.wizard_sskey_ng:
				title = res.getString(R.string.wizard_password_error);
				break;
			case R.id.id_wizard_not_found_norn:
				title = res.getString(R.string.wizard_not_found_norn_title);
				break;
			case R.id.id_llayout_wizard_not_connect_norn:
				title = res.getString(R.string.wizard_password_error);
				break;
			// The access-point guide uses one layout for both variants. This branch swaps its
			// texts and shows the warning only in the detailed variant.
			case R.id.id_llayout_norn_guide_accesspoint:
				if(m_bDetailViewShow == true)
				{
					title = res.getString(R.string.wizard_not_found_norn_title);
					TextView textView = (TextView) m_NextView.findViewById(R.id.id_txt_norn_lcd_ope_second_setup_summary2);
					textView.setText(res.getString(R.string.txt_select_scanner_not_found_norn_accesspoint_second_setup_summary2) + res.getString(R.string.txt_select_scanner_not_found_norn_accesspoint_second_setup_summary2_sub));
					textView = (TextView) m_NextView.findViewById(R.id.id_txt_norn_lcd_ope_second_setup_summary3);
					textView.setText(res.getString(R.string.txt_select_scanner_not_found_norn_accesspoint_second_setup_summary3));
					textView = (TextView) m_NextView.findViewById(R.id.id_txt_norn_lcd_ope_warning);
					textView.setVisibility(View.VISIBLE);
				}
				else
				{
					title = res.getString(R.string.wizard_norn_connect_confirm_title);
					TextView textView = (TextView) m_NextView.findViewById(R.id.id_txt_norn_lcd_ope_second_setup_summary2);
					textView.setText(res.getString(R.string.txt_norn_confirm_method_summary2));
					textView = (TextView) m_NextView.findViewById(R.id.id_txt_norn_lcd_ope_second_setup_summary3);
					textView.setText(res.getString(R.string.txt_norn_confirm_method_summary3));
					textView = (TextView) m_NextView.findViewById(R.id.id_txt_norn_lcd_ope_warning);
					textView.setVisibility(View.GONE);
				}
				break;
			// The confirm screen also shows the scanner name found by the search.
			case R.id.id_llayout_wizard_sub_norn_connect_confirm:
			{
				title = res.getString(R.string.wizard_norn_connect_confirm_title);
				String sub = String.format(getResources().getString(R.string.wizard_scansnap_name), m_ScanSnapName);
				TextView namev = (TextView)m_NextView.findViewById(R.id.scansnap_name);
				namev.setText(sub);
			}
				break;
			case R.id.wizard_showme_1:
				title = res.getString(R.string.wizard_direct_connect_guide);
				break;
			case R.id.wizard_showme_2:
				title = res.getString(R.string.wizard_direct_connect_guide);
				break;
			case R.id.wizard_connect_pc_guidance:
				title = res.getString(R.string.wizard_pc_connect_guide);
				break;
			case R.id.wizard_drc_guidance:
				title = res.getString(R.string.wizard_direct_connect_guide);
				break;	
			default:
				break;
		}
		// Any other id ends with an empty title on the blue bar.
		titleView.setText(title);
		m_TitleView.setBackgroundColor(Color.rgb(0, 43 , 142));
		
		skipButton.setVisibility(View.GONE);
		LinearLayout linearLayout = (LinearLayout)m_TitleView.findViewById(R.id.wizard_start_skip_layout);
		linearLayout.setVisibility(View.GONE);
		m_TitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * パスワード入力のセット
	 */
	private void setEditText()
	{
		// Wires the key field on the current key screen. m_NextView must already hold
		// wizard_sub_verifi_sskey.
		WizardEditTextEx editText = (WizardEditTextEx) m_NextView.findViewById(R.id.wizard_sskey_text);
		editText.setEditTextEx(m_NextView);
		editText.setOnClickListener(this);
		Button nxtBtn = (Button)m_NextView.findViewById(R.id.wizard_ssid_continue_button);
		
		// A saved key is put back into the field. The continue button is enabled only when the key
		// is non-empty.
		if (m_SSPass == null || m_SSPass.equals(""))
		{
			nxtBtn.setEnabled(false);
			nxtBtn.setBackgroundResource(R.color.wizard_button_desabled);
		}
		else
		{
			editText.setText(m_SSPass);
			nxtBtn.setEnabled(true);
			nxtBtn.setBackgroundResource(R.drawable.wizard_button_selector);
		}
		
		// イベントリスナ追加
		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The button is enabled while the field holds any text, and disabled when it is
				// empty.
				if (s.length() > 0)
				{
					nxtBtn.setEnabled(true);
					nxtBtn.setBackgroundResource(R.drawable.wizard_button_selector);
				}
				else
				{
					nxtBtn.setEnabled(false);
					nxtBtn.setBackgroundResource(R.color.wizard_button_desabled);
				}
			}

			public void afterTextChanged(Editable s)
			{
				// Every edit is copied into m_SSPass, so the key survives backGround and
				// recreation.
				m_SSPass = s.toString();	
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
		});
		
		// The keyboard's Done action starts the key check directly, without the continue button.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				
				// Done re-shows the continue button, which tapping the field hid.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					EditText ediText = (EditText)m_NextView.findViewById(R.id.wizard_sskey_text);
					Button nxtBtn = (Button)m_NextView.findViewById(R.id.wizard_ssid_continue_button);
					nxtBtn.setVisibility(View.VISIBLE);
					m_SSPass = ediText.getText().toString();
					if (m_SSPass != null && !m_SSPass.equals("")) {

						// A second Done while a check is pending is ignored. Without Wi-Fi the
						// guard is released so that Done can retry.
						if(m_DoneFlg) {
							return false;
						}
						
						m_DoneFlg = true;
						
						boolean ret;
						m_ProgressAsync = new isWifiConnected(getApplicationContext(), true, false);
						m_ProgressAsync.execute();
						try
						{
							ret = m_ProgressAsync.get().booleanValue();
						}
						catch(Exception e)
						{
							e.printStackTrace();
							ret = false;
						}
						
						// The get() result means the Wi-Fi check's own failure handling has
						// already changed the screen, so only the guard is reset here.
						if(!ret) {
							m_DoneFlg = false;
							return false;
						}
						
						nxtBtn.setEnabled(true);
						
						forbitScreenRotate();
						m_ConnectThread = new ConnectScannerAsync(true, m_SSPass);
						m_ConnectThread.execute();
						return false;
					}
					// An empty key disables the continue button. Returning false lets the keyboard
					// handle Done normally.
					nxtBtn.setEnabled(false);
				}
				return false;
			}

		});
		
	}
	
	/**
	 * Writes the auto-connect preference only when it differs from the wanted value, and caches
	 * the PreferenceInfo for saveAutoConnect.
	 */
	private void changeAutoConnect(boolean auto) {
		// 自動起動設定値を変更する
		PreferenceInfo preInfo = PreferenceManager.getInstance(SettingWizardActivity.this).getInfo();
		m_preInfo = preInfo;

		if (auto) {
		
			if (preInfo.getAutoConnect() == false) {
			
				m_preInfo.setAutoConnect(Boolean.valueOf(true));
			}
		}
		else {
			if (preInfo.getAutoConnect()) {
				
	          	m_preInfo.setAutoConnect(Boolean.valueOf(false));
			}
		}
	}
	
	/**
	 * Persists the cached auto-connect value under "auto_connect". It depends on changeAutoConnect
	 * having set m_preInfo.
	 */
	private void saveAutoConnect() {
		
		SharedPreferences settings = getSharedPreferences("environment_setting", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auto_connect", m_preInfo.getAutoConnect());
		editor.commit();	
	}
	
	
	//Wizard表示初回処理
	private void saveAppStartFirstTime() {
		
		// Stores 0, marking the wizard as already completed for later launches.
		SharedPreferences settings = getSharedPreferences("environment_setting", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("app_start_first_time", 0);
		editor.commit();
        
	}

	/**
	 * Keeps the host names of the found scanners whose product name contains any model in the
	 * filter, and skips null or empty host names.
	 */
	private List<String> getNornAndiX100(List<HostInfo> list) {	

		List<String> ret = new ArrayList<String>();
		
		for(HostInfo info : list) {
			String productName = info.getProductName();
			// For example, "ix1500|ix1600" splits into two entries, so "…ix1600" matches the
			// second. "ix100" gives one entry and only the first is tested.
			String[] check_info =  selectScannerInfo.split("\\|");
			if(productName != null && (productName.contains(check_info[0]) || (check_info.length > 1 && productName.contains(check_info[1]))) ) {
				String str = info.getHostName();
				if (str != null && !str.equals("")) {
					ret.add(str);
				}
			}
		}
		return ret;
	}
	
	/**
	 * A null duration falls back to 5000 ms.
	 */
	private void setToast(String messsage, Integer second) {
		
		if(second == null) {
			MyToast.showMyToast(SettingWizardActivity.this, messsage, Integer.valueOf(5000));
		} else {
			MyToast.showMyToast(SettingWizardActivity.this, messsage, second);
		}
	}
	
	// 起動時の許諾確認
	private void checkStoragePermission() {
		// API 23–32 asks for write access to external storage. Every other level asks for
		// READ_MEDIA_IMAGES. The dialog explains the request first, and its OK sends request code
		// 100.
		if(OSUtils.getAPILevel() >= 23 && Build.VERSION.SDK_INT < 33) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			  dialogBuilder.setMessage(getResources().getString(R.string.msg_permission_storage));
	    	  dialogBuilder.setCancelable(false);
	    	  dialogBuilder.setPositiveButton(getResources().getString(R.string.input_button_ok),
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
					}
	    		});
	    	  AlertDialog alert = dialogBuilder.create();
	    	  alert.show();
			}
		}
		else {
			if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
				dBuilder.setMessage(getResources().getString(R.string.msg_permission_storage));
				dBuilder.setCancelable(false);
				dBuilder.setPositiveButton(getResources().getString(R.string.input_button_ok),
				  		new DialogInterface.OnClickListener() {
				  	public void onClick(DialogInterface dialog, int id) {
				  		requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 100);
				  	}
				});
				AlertDialog dAlert = dBuilder.create();
				dAlert.show();
			}
		}
		
		// On API 30+, read access is requested with code 101 when write is granted but read is
		// not.
		if(OSUtils.getAPILevel() >29) {
			int show_permission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			int read_permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (read_permission == PackageManager.PERMISSION_GRANTED && show_permission != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);			
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permission, grantResults);
	    switch (requestCode) {
			case 100:
			case 101:

				// Denial of either storage request stops the wizard's auto-connect thread,
				// destroys the service binder and finishes the activity.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					if (m_serviceBinder != null) {
						m_serviceBinder.WizardEndAutoConnectThread();
						m_WizardEndAutoConnectFlg = true;
						m_serviceBinder.onDestroy();
					}
					finish();
				}
				break;
			// The location results are not acted on. The maple button re-checks permission on each
			// tap.
			case REQUEST_CODE_ACCESS_COURSE_LOCATION:
			case REQUEST_CODE_ACCESS_FINE_LOCATION:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
				}
				break;

			default:
				break;
			}
		}

		/**
		 * Returns the SSID of the connected Wi-Fi network without the surrounding quotes, or ""
		 * when no Wi-Fi network is connected. It is synchronized on the activity.
		 */
		public synchronized String getConnectedSSID() {

			MyLog.addLog(TAG, "getConnectedSSID() begin", false);
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String retSSID = "";
		
			if (Build.VERSION.SDK_INT >= 21) {
				Network[] networks = cm.getAllNetworks();
				for (Network n : networks) {
					NetworkInfo netInfo = cm.getNetworkInfo(n);
					// API 21+ scans every network and stops at the first connected Wi-Fi. Older
					// levels query the Wi-Fi type directly.
					if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected()) {
						//SSID取得
						retSSID = wifiMgr.getConnectionInfo().getSSID().replace("\"", "");
						break;
					}
				}
			}
			else {
				NetworkInfo _wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if ((_wifi != null) && (_wifi.isConnected()) ) {
					//SSID取得
					retSSID = wifiMgr.getConnectionInfo().getSSID().replace("\"","");
				}
			}
			MyLog.addLog(TAG, "getConnectedSSID():" + retSSID, false);
			MyLog.addLog(TAG, "getConnectedSSID() end", false);
			return retSSID;
		}

	/**
	 * Starts the maple setup. It shows the wait dialog, then either launches the maple wizard,
	 * searches for devices first, or warns that Wi-Fi is off.
	 */
	public void showMapleSettingWizardActivity(){
		WaitProgressManager.getInstance().setShouldShowFlag(true);
		WaitProgressManager.getInstance().show(curContext, getResources().getString(R.string.wizard_search_scansnap));

		// The filter becomes "ix1300", which does not contain "ix100", so later branches take the
		// non-ix100 paths.
		selectScannerInfo = "ix1300";
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			// With Wi-Fi on but no connected network, the maple wizard is opened in mode 1 with no
			// device list.
			if( "".equals(getConnectedSSID())) {
				startActivityForResult(MapleSettingWizardActivity.createIntent(1,null,m_AutoConnect),SETTING_WIZARD_SETUP);
				return;
			}
			forbitScreenRotate();
			if (m_serviceBinder != null) {
				// The listener fires when the service finds devices. It unlocks rotation, hides
				// the wait dialog, stops the search, pauses finding and opens the maple wizard in
				// mode 2 with the list.
				m_serviceBinder.m_searchDevicesListener = new ConnectionManager.SearchDevicesListener() {
					//発見した一覧がコールバックされる
					@Override
					public void OnSearchDevicesFound(List<HostInfo> list) {
						allowScreenRotate();
						WaitProgressManager.getInstance().dismiss();
						sendStartOrStopSearchMSG(435);	// 端末探索停止
						if (m_serviceBinder != null) {
							m_serviceBinder.pauseDeviceFinding();
						}
						startActivityForResult(MapleSettingWizardActivity.createIntent(2, list, m_AutoConnect), SETTING_WIZARD_SETUP);
					}
				};
			}
			// Messages 434 and 435 start and stop the device search. The search runs until the
			// listener above fires.
			sendStartOrStopSearchMSG(434);	// 端末探索開始
			return;
		}

		// With Wi-Fi off, the wait dialog is hidden and an alert is shown. Its button restores the
		// start screen through updateUIHandler.
		WaitProgressManager.getInstance().dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingWizardActivity.this);

		LayoutInflater inflater = getLayoutInflater();
		View V = inflater.inflate(R.layout.wizard_show_dialog, (ViewGroup) findViewById(R.id.dialog));
		ImageView img = (ImageView) V.findViewById(R.id.id_show_dialog_img);
		TextView title = (TextView) V.findViewById(R.id.id_show_dialog_title);
		TextView info = (TextView) V.findViewById(R.id.id_show_dialog_subtext_title);
		Button nxtBtn = (Button) V.findViewById(R.id.btn_next);

		img.setImageDrawable(getResources().getDrawable(R.drawable.icn_state_warning));
		title.setText(getResources().getString(R.string.msg_wifi_disabled_title));
		info.setText(getResources().getString(R.string.msg_wifi_disabled));

		nxtBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_WifiOffDlg.dismiss();
				Message msg = Message.obtain(null, MSG_UPDATE_UI);
				try {
					updateUIHandler.sendMessage(msg);
				} catch (Throwable t) {
					MyLog.e("Service", "failed to send msg.", t);
					t.printStackTrace();
				}
			}
		});

		builder.setView(V);
		builder.setCancelable(false);
		m_WifiOffDlg = builder.create();
		m_WifiOffDlg.show();
	}

	/**
	 * Below API 29 on non-Chrome OS devices, coarse location is requested when missing on API 23+.
	 * Otherwise fine location is requested when missing.
	 */
	private void checkLocationPermission() {

		MyLog.addLog(TAG, "checkLocationPermission get os version:" + Build.VERSION.SDK_INT, false);
		if (Build.VERSION.SDK_INT < 29 && !OSUtils.IsChromeOS()) {
			if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COURSE_LOCATION);
			}
		} else {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ACCESS_FINE_LOCATION);
			}
		}
	}

	/**
	 * On Chrome OS, location permission is always checked. Elsewhere it is checked only when the
	 * GPS provider is on.
	 */
	private void checkNetworkProvider() {
		LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);

		if (OSUtils.IsChromeOS() ) {
			checkLocationPermission();
		} else {
			if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				checkLocationPermission();
			}
		}
	}

	/**
	 * Builds the location warning on the shared dialog layout. API 31+ gets a different message
	 * text.
	 */
	private void showLocationAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingWizardActivity.this);

		LayoutInflater inflater = getLayoutInflater();
		View V = inflater.inflate(R.layout.wizard_show_dialog, (ViewGroup) findViewById(R.id.dialog));
		ImageView img = (ImageView) V.findViewById(R.id.id_show_dialog_img);
		TextView title = (TextView) V.findViewById(R.id.id_show_dialog_title);
		TextView info = (TextView) V.findViewById(R.id.id_show_dialog_subtext_title);
		Button nxtBtn = (Button) V.findViewById(R.id.btn_next);
		img.setImageDrawable(getResources().getDrawable(R.drawable.icn_state_warning));
		title.setText(getResources().getString(R.string.msg_location_info_title));
		if (Build.VERSION.SDK_INT > 30) {
			info.setText(getResources().getString(R.string.msg_location_info_os12));
		} else {
			info.setText(getResources().getString(R.string.msg_location_info));
		}
		nxtBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ErrDlg.dismiss();
				Message msg = Message.obtain(null, MSG_UPDATE_UI);
				try {
					updateUIHandler.sendMessage(msg);
				} catch (Throwable t) {
					MyLog.e("Service", "failed to send msg.", t);
					t.printStackTrace();
				}
			}
		});

		builder.setView(V);
		builder.setCancelable(false);
		m_ErrDlg = builder.create();
		m_ErrDlg.show();
	}

    /**
     * Searches for scanners through the service and, in key mode, also checks the key.
     * onPostExecute picks the next screen from the results.
     */
    public class ConnectScannerAsync extends AsyncTask<Void, Void, Map<String, Object> > {
   
    	private boolean m_BothCheck = false;
		private final String HOST_INFO_KEY = "host_list";
		private final String PASS_RESULT_KEY = "pass_result";
    	
    	/**
    	 * The key is written to the activity's m_SSPass, not to the task, so a null key clears the
    	 * stored one.
    	 */
    	public ConnectScannerAsync(boolean bothCheck, String pass) {
    	   m_BothCheck = bothCheck;
		   m_SSPass = pass;
    	}
    	
    	@Override
		protected void onPreExecute() {
			// Key mode shows the wait dialog without text, and search mode shows the "searching"
			// message. The key screen is locked until the task ends.
			WaitProgressManager.getInstance().setShouldShowFlag(true);
			if (m_BothCheck) {
				WaitProgressManager.getInstance().show(curContext, null);
			} else {
				WaitProgressManager.getInstance().show(curContext, getResources().getString(R.string.wizard_search_scansnap));
			}
			setSSKeyScreenEnable(false);
    	}

		@Override
		protected Map<String, Object>  doInBackground(Void... arg0) {
			if( isCancelled() ) {
				return null;
			}
			
			List<HostInfo> scanner_info = null;
			Map<String, Object> retData = new HashMap<String, Object>();
			
			try {
				MyLog.d(TAG, "GetConnectScanner Start.");
				// A failure in the search is treated the same as finding no scanners.
				scanner_info = m_serviceBinder.GetConnectScannerThread(selectScannerInfo);

			} catch(Throwable ex) {
				ex.printStackTrace();
				scanner_info = null;
			}

			retData.put(HOST_INFO_KEY, scanner_info);
			
			// A cancel during the search skips the key check.
			if( isCancelled() ) {
				return null;
			}
			
			// The key is checked only when the search returned a list. The two-element result is
			// stored even if the call throws.
			if(m_BothCheck) {
				if (scanner_info != null) {
					
					int[] passResult = new int[2];
					try {
						MyLog.d(TAG, "ConnectScanner Start.");
						passResult = m_serviceBinder.ConnectScannerThread(m_SSPass);

					} catch(Throwable ex) 	{
						ex.printStackTrace();
					}
					
					retData.put(PASS_RESULT_KEY, passResult);
				}
			}
			return retData;
		}

    	/**
    	 * Runs on the main thread. The screen is chosen from the number of hosts found, the number
    	 * matching the filter and, in key mode, the key result.
    	 */
    	@Override
    	protected void onPostExecute(Map<String, Object> result) {
    	
    		// A cancelled task only releases the Done guard.
    		if( isCancelled() ) {
    			m_DoneFlg = false;
				return;
			}

			List<HostInfo> scanner_info = null;
			int scannerCount = 0;
			boolean singleCount = false;
			boolean ret = false;
			boolean ret2 = false;

			
			if (result == null)
			{
				scannerCount = 0;
				MyLog.d(TAG, "GetConnectScanner End. ScannerCount:0");
			}
			else 
			{				
				if (result.containsKey(HOST_INFO_KEY)) {
					scanner_info =(List<HostInfo>)result.get(HOST_INFO_KEY);
				}
				
				if (scanner_info == null) {
					scannerCount = 0;
					MyLog.d(TAG, "GetConnectScanner End. ScannerCount:0");
				} else	{
					scannerCount = scanner_info.size();
					MyLog.d(TAG, "GetConnectScanner End. ScannerCount:" + scannerCount);
					
					// scannerCount counts all hosts found, while the match list counts those
					// fitting the filter. Exactly one match selects that scanner and stores its
					// name.
					List<String> targetList = getNornAndiX100(scanner_info);
					
					MyLog.d(TAG, "GetConnectScanner End. " + selectScannerInfo + ": " + targetList.size());
					
					if(targetList != null && targetList.size() == 1) {
						
						singleCount = true;
						m_ScanSnapName = targetList.get(0);
					}
				}
				
				if(m_BothCheck && singleCount) {
					if(result.containsKey(PASS_RESULT_KEY)) {
						int[] passResult = (int[]) result.get(PASS_RESULT_KEY);
						MyLog.d(TAG, "ConnectScanner End. Result:" + passResult);
						// The key is accepted when passResult[0] is 1. ret2 additionally needs
						// passResult[1] to be 1 and marks a DRC-mode connection.
						ret = passResult[0] == GUIDANCE_CONNECT_RESULT_OK? true : false;
						ret2 = ret && passResult[1] == GUIDANCE_CONNECT_RESULT_IS_DRC? true : false;						
					}
				}
			}

			// In key mode, both "not exactly one match" and "key rejected" count as a failure.
			if( m_BothCheck && (singleCount == false || ret == false) )
			{
				m_SSKeyErrorCount = m_SSKeyErrorCount + 1;
			}

			if( isCancelled() ) {
    			m_DoneFlg = false;
				return;
			} else	{
				TextView button = (TextView) m_TitleView.findViewById(R.id.wizard_start_skip_button);
				button.setVisibility(View.INVISIBLE);
				
				// Search mode: one match leads to key entry for ix100 or to the confirm screen for
				// other models, with the scanner name shown.
				if(m_BothCheck == false) {
					
					if(singleCount) {
						if (selectScannerInfo.contains("ix100")) {
							m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_verifi_sskey, null);
							m_ID = R.id.wizard_verifi_sskey;
							m_LayoutID = R.layout.wizard_sub_verifi_sskey;
							setEditText();
						} else {
							m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_norn_connect_confirm, null);
							m_ID = R.id.id_llayout_wizard_sub_norn_connect_confirm;
							m_LayoutID = R.layout.wizard_sub_norn_connect_confirm;
						}
							String sub = String.format(getResources().getString(R.string.wizard_scansnap_name), m_ScanSnapName);
							TextView namev = (TextView)m_NextView.findViewById(R.id.scansnap_name);
							namev.setText(sub);
					}
					else {
						//複数検知
						if(scannerCount != 0) {
							// Hosts were found but not exactly one matched, so the user picks from
							// the connection list and a toast explains why.
							setSSKeyScreenEnable(false);
							//複数合った場合、接続先選択に遷移する
							showConnectionListActivity();
							setToast(getString(R.string.wizard_multiple_detection), null);
							return;
						}
						
						// Nothing was found: ix100 gets the PC-connect guidance, other models the
						// "not found" screen, and non-Japanese systems hide the Wi-Fi settings
						// block.
						if (selectScannerInfo.contains("ix100")) {
							m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_connect_pc_guidance, null);
							m_ID = R.id.wizard_connect_pc_guidance;
							m_LayoutID = R.layout.wizard_sub_connect_pc_guidance;
						} else {
							m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_not_found_norn, null);
							m_ID = R.id.id_wizard_not_found_norn;
							m_LayoutID = R.layout.wizard_sub_not_found_norn;
						}

						if (OSUtils.OSIsJPLanguage(SettingWizardActivity.this) == false) {
							MyLog.addLog(TAG, "onCreate -> Check is JP", false);
							if (m_NextView != null) {
								MyLog.addLog(TAG, "onCreate -> Check is JP -> Gone!", false);
								m_wifiSetingRa = (RelativeLayout) m_NextView.findViewById(R.id.wi_fi_setting);
								if (m_wifiSetingRa != null)
									m_wifiSetingRa.setVisibility(View.GONE);
							}
						}
						// Leaving the key flow clears the stored key.
						m_SSPass = null;
					}
				} else {
					// An accepted key marks the connection as completed and hands off to the main
					// screen. Only an access-point connection shows the 5000 ms success toast.
					if (ret == true) {

						setSSKeyScreenEnable(false);

						m_bConnectCompleted = true;

						showMainActivity();

						if (ret2) {
							MyLog.addLog(TAG, "Guidance -> Connect Completed > DRC Mode -> Dialog Return", false);
						} else {
							MyLog.addLog(TAG, "Guidance -> Connect Completed > AP Mode -> Toast", false);
							String msg = getString(R.string.wizard_connection_complete);
							setToast(msg, GUIDANCE_CONNECT_OK_TOAST_SEC * 1000);
						}
						
						return;
					}

					// On the failure that makes the count equal 3, the wizard goes to the
					// connection list. Earlier failures show the retry screen for the model.
					if (m_SSKeyErrorCount == SSKEY_ERROR_OVER) {
						setSSKeyScreenEnable(false);
						showConnectionListActivity();

						return;
					} else {

						//画面遷移
						if (selectScannerInfo.contains("ix100")) {
							m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_sskey_ng, null);
							m_ID = R.id.wizard_sskey_ng;
							m_LayoutID = R.layout.wizard_sub_sskey_ng;
						} else {
							m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_not_connect_norn, null);
							m_ID = R.id.id_llayout_wizard_not_connect_norn;
							m_LayoutID = R.layout.wizard_sub_not_connect_norn;
						}
					}
				}
				
				// The same rebuild sequence as in onClick. Rotation is unlocked only after the new
				// screen is in place.
				m_OLayout.removeAllViews();
				m_OLayout.addView(m_TitleView);
				m_NextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				m_OLayout.addView(m_NextView);

				ViewGroup vg = (ViewGroup)SettingWizardActivity.this.findViewById(m_ID);
				setButtonClickListener(vg);
				
				setTitle();
				allowScreenRotate();
			
				if(m_BothCheck) {
					setSSKeyScreenEnable(true);
				}

				// The wait dialog shown in onPreExecute is closed on every path that reaches here.
				WaitProgressManager.getInstance().dismiss();
				WaitProgressManager.getInstance().setShouldShowFlag(false);

				
				// Releasing the guard here lets the keyboard's Done action start another check.
				m_DoneFlg = false;
			}
		}
		@Override
    	protected void onCancelled() {
    		super.onCancelled();
        }
	}

   /**
    * Checks for a Wi-Fi network in the background while a modal progress dialog is shown. On
    * failure it may switch the screen itself, unless m_showUi is false.
    */
   public class isWifiConnected extends AsyncTask<Void, Void, Boolean> {
    	
	   private Context	m_context;
	   private boolean	m_passCheck;
	   private boolean	m_guidance;
    	
    	/**
    	 * passCheck makes a failure count as a key error. guidance switches the not-found screen
    	 * to its guidance wording.
    	 */
    	public isWifiConnected(Context context, boolean passCheck, boolean guidance) {
    		m_context = context;
    		m_passCheck = passCheck;
			m_guidance = guidance;
    	}
    	
    	@Override
		protected void onPreExecute() {
    		m_Progress = ProgressDialog.show(SettingWizardActivity.this, "",
			getResources().getString(R.string.environment_settings_db_update_progress), true);
			
		}
    	
		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			boolean ret = false;
			
			try	{
				ConnectivityManager cm = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
				
				if (cm != null) {
					
					// API 21+ walks all networks, and older levels use getAllNetworkInfo. Either
					// way it returns true at the first network of Wi-Fi type; the connected state
					// is not checked.
					if (OSUtils.getAPILevel() >= 21) {
						Network nw[] = cm.getAllNetworks();
						if (nw != null) {
							for (Network network : nw) {
								NetworkInfo nwinfo = cm.getNetworkInfo(network);
								if ((nwinfo != null) && (nwinfo.getType() == ConnectivityManager.TYPE_WIFI)) {
									ret = true;
									break;
								} 
							}
						}
					} else {
						
						NetworkInfo[] info = cm.getAllNetworkInfo();
						
						if (info != null) {	
							for (NetworkInfo _wifi : info) {	
								if( (_wifi != null) && (_wifi.getType() ==  ConnectivityManager.TYPE_WIFI) ) {
									ret = true;
									break;
								}
							}
						}
					}
				}
			} catch(Exception e) {
				ret = false;
			}
			return Boolean.valueOf(ret);
		}

    	/**
    	 * A result of true does nothing here beyond closing the progress dialog, because callers
    	 * act on the value they get from get().
    	 */
    	@Override
    	protected void onPostExecute(Boolean result) {
    	
    		super.onPostExecute(result);
    		
    		if(result == false) {

    			if (m_showUi) {
				
    				// In key mode, a missing network increments the error count. The failure that
    				// makes it equal 3 goes to the connection list, and an earlier one shows the
    				// key-failure screen.
    				if (m_passCheck) {
					++m_SSKeyErrorCount;
					
					if (m_SSKeyErrorCount == SSKEY_ERROR_OVER) {
						setSSKeyScreenEnable(false);			// 画面操作不可
						showConnectionListActivity();
						if (m_Progress != null) {
							m_Progress.dismiss();
							m_Progress = null;
						}
						return;
					}
					m_OLayout.removeAllViews();
					m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_sskey_ng, null);
					m_ID = R.id.wizard_sskey_ng;
					m_LayoutID = R.layout.wizard_sub_sskey_ng;
				} else {
					// In search mode, a missing network leads to the DRC guidance for ix100 or to
					// the "not found" screen for other models.
					m_OLayout.removeAllViews();

					if (selectScannerInfo.contains("ix100")) {
					
						m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_drc_guidance, null);
						m_ID = R.id.wizard_drc_guidance;
						m_LayoutID = R.layout.wizard_sub_drc_guidance;
					} else {
						m_NextView = getLayoutInflater().inflate(R.layout.wizard_sub_not_found_norn, null);
						m_ID = R.id.id_wizard_not_found_norn;
						m_LayoutID = R.layout.wizard_sub_not_found_norn;
					}
					
					
						// In guidance mode, the "not found" text is formatted with the scanner
						// name and written into the guidance view.
						if(m_guidance) {
							String sub = String.format(getResources().getString(R.string.wizard_scansnap_not_found), m_ScanSnapName);
							TextView namev = (TextView)m_NextView.findViewById(R.id.drc_guidance);
							namev.setText(sub);
							
						}
				}

				m_OLayout.addView(m_TitleView);
				m_NextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				m_OLayout.addView(m_NextView);

				ViewGroup vg = (ViewGroup)SettingWizardActivity.this.findViewById(m_ID);
				setButtonClickListener(vg);
				setTitle();
			}
			}

			// Every path that continues past the failure handling closes the progress dialog. The
			// connection-list path closes it before returning.
			if (m_Progress != null) {
				m_Progress.dismiss();
				m_Progress = null;
			}

		}
	}
}
