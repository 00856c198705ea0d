package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

import java.util.List;

/**
 *		iX1300 セットアップウィザード
 *
 * Opened by SettingWizardActivity.showMapleSettingWizardActivity for result. It shows the iX1300
 * found by the search (or a not-found screen), connects to the chosen one through the service's
 * setup connect, and returns RESULT_OK once the service reports the connection (message 202).
 * Any other way out returns RESULT_CANCELED, and SettingWizardActivity shows its start screen.
 * The screens reuse the wizard layouts that SettingWizardActivity uses for the iX1500/iX1600.
 */
public class MapleSettingWizardActivity extends ServiceBindActivity implements View.OnClickListener {

	/**
	 * True while the wizard connects to an address the user typed. ConnectionManager then shows its
	 * own failure dialogs; otherwise this screen shows the failure. Searched hosts leave it false.
	 */
	public static boolean m_bIPSpecify = false;

	/**
	 * SSID of the Wi-Fi network through which the wizard connected the scanner. MainActivity.onResume
	 * clears it once the wizard is over.
	 */
	public static String m_conntecdSSID = "";

	/**
	 * Security type of that network as WifiAdmin numbers it in direct mode
	 * (WIFI_SECURITY_TYPE_NONE = 1 ... WPA2 = 4). MainActivity.onResume resets it to 1.
	 */
	public static int m_nDirSecurityType = 1;

	private static final String TAG = "MapleSettingWizardActivity";

	/** Mode 1: Wi-Fi is on but no network is joined, so no search ran. */
	private static final int MODE_NO_NETWORK = 1;
	/** Mode 2: the search ran and its result was handed over. */
	private static final int MODE_SEARCHED = 2;

	/** Connect host type "mobile" for the setup connect (1 mobile, 2 firmware tool, 3 Wi-Fi tool). */
	private static final int CONNECT_HOST_TYPE_MOBILE = 1;

	/**
	 * HostInfo is not Parcelable, so createIntent hands the search result over in this static.
	 * It holds only iX1300 entries (ConnectionManager.startDeviceFinding filters them).
	 */
	private static List<HostInfo> m_listHost = null;

	private int		m_LayoutID		= 0;				// 表示中の画面ID
	private int		m_ID			= 0;				// 表示ID
	private View	m_NextView		= null;				// 表示中の画面
	private View	m_TitleView		= null;				// 中間タイトル
	private LinearLayout	m_OLayout;
	private HostInfo	m_TargetHost	= null;			// 接続対象
	/**
	 * Set from the connect request until message 202 or 203 answers it, so that status messages
	 * caused by others are not taken for the answer.
	 */
	private boolean	m_bConnecting	= false;

	/**
	 * Intent for this screen. The caller is the current SettingWizardActivity (curContext).
	 *
	 * @param mode MODE_NO_NETWORK or MODE_SEARCHED
	 * @param list search result for MODE_SEARCHED, null otherwise
	 * @param autoConnect the caller's auto-connect setting; the caller restores it itself after
	 *                    the result, so it only travels along as the "autoConnect" extra
	 */
	public static Intent createIntent(int mode, List<HostInfo> list, boolean autoConnect) {
		m_listHost = list;
		Intent intent = new Intent(ServiceBindActivity.curContext, MapleSettingWizardActivity.class);
		intent.putExtra("mode", mode);
		intent.putExtra("autoConnect", autoConnect);
		return intent;
	}

	@Override
	public void onCreate(Bundle state) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(state);

		// In mode 1 the caller leaves its search dialog up when it opens this screen.
		WaitProgressManager.getInstance().dismiss();

		// Same orientation rule as SettingWizardActivity.
		if ((!OSUtils.IsChromeOS()) && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			try {
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
			} catch ( IllegalStateException e ) {
				MyLog.d( TAG, "setRequestedOrientation() " + "IllegalStateException" );
			}
		}
		setContentView(R.layout.wizard_main);
		m_OLayout = (LinearLayout)findViewById(R.id.wizard_main_layout);
		m_TitleView = m_OLayout.findViewById(R.id.wizard_title);

		if (state != null && state.getInt("layout_iD") != 0) {
			// onPause以後の復帰の場合
			int target = state.getInt("target", -1);
			if (m_listHost != null && target >= 0 && target < m_listHost.size()) {
				m_TargetHost = m_listHost.get(target);
			}
			if (m_TargetHost != null) {
				showScreen(state.getInt("layout_iD"), state.getInt("iD"));
			} else {
				showScreen(R.layout.wizard_sub_not_found_norn, R.id.id_wizard_not_found_norn);
			}
		} else if (getIntent().getIntExtra("mode", MODE_NO_NETWORK) == MODE_SEARCHED) {
			showSearchResult(m_listHost);
		} else {
			showScreen(R.layout.wizard_sub_not_found_norn, R.id.id_wizard_not_found_norn);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service tells this screen apart through curContext (setup connect, no failure dialog).
		curContext = this;
	}

	@Override
	protected void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		save.putInt("layout_iD", m_LayoutID);
		save.putInt("iD", m_ID);
		save.putInt("target", (m_listHost != null && m_TargetHost != null) ? m_listHost.indexOf(m_TargetHost) : -1);
	}

	/**
	 * 各種ボタンのリスナ.
	 *
	 * @param v 選択されたビュー
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.id_btn_not_found_norn_retry:
				searchScanner();
				break;
			case R.id.id_btn_wizard_sub_norn_connect_confirm:
			case R.id.wizard_retry_button:
				connectScanner();
				break;
			case R.id.id_btn_not_found_norn_later:
			case R.id.wizard_cancel_button:
				// RESULT_CANCELED: the caller shows its start screen again.
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the wizard like the cancel buttons; the connect dialog blocks it meanwhile.
		finish();
	}

	/**
	 * Service messages. 202 answers the connect with success, 203 with failure or cancel.
	 */
	@Override
	protected boolean onMessageHandle(Message msg) {
		switch (msg.what) {
		case 202:	// 接続完了
			if (m_bConnecting) {
				m_bConnecting = false;
				WaitProgressManager.getInstance().dismiss();
				allowScreenRotate();
				MyToast.showMyToast(this, getString(R.string.wizard_connection_complete), SettingWizardActivity.GUIDANCE_CONNECT_OK_TOAST_SEC * 1000);
				// SettingWizardActivity answers RESULT_OK with showMainActivity.
				setResult(RESULT_OK);
				finish();
			}
			break;
		case 203:	// 接続失敗
			if (m_bConnecting) {
				m_bConnecting = false;
				WaitProgressManager.getInstance().dismiss();
				allowScreenRotate();
				showScreen(R.layout.wizard_sub_not_connect_norn, R.id.id_llayout_wizard_not_connect_norn);
			}
			break;
		default:
			break;
		}
		return super.onMessageHandle(msg);
	}

	/**
	 * Empty or missing result: not-found screen. One scanner: confirm screen. Several: the user
	 * picks one by name first.
	 */
	private void showSearchResult(List<HostInfo> list) {
		m_listHost = list;
		if (list == null || list.size() == 0) {
			showScreen(R.layout.wizard_sub_not_found_norn, R.id.id_wizard_not_found_norn);
			return;
		}
		if (list.size() == 1) {
			m_TargetHost = list.get(0);
			showScreen(R.layout.wizard_sub_norn_connect_confirm, R.id.id_llayout_wizard_sub_norn_connect_confirm);
			return;
		}
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = list.get(i).getHostName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MapleSettingWizardActivity.this);
		builder.setTitle(R.string.txt_scanner_list_head);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_TargetHost = m_listHost.get(which);
				showScreen(R.layout.wizard_sub_norn_connect_confirm, R.id.id_llayout_wizard_sub_norn_connect_confirm);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Searches again the way SettingWizardActivity.showMapleSettingWizardActivity does: search timer
	 * on (434), first result taken, timer off (435) and finding paused.
	 */
	private void searchScanner() {
		if ("".equals(getConnectedSSID())) {
			MyToast.showMyToast(this, getString(R.string.err_msg_not_connected_to_WiFi), 5000);
			return;
		}
		WaitProgressManager.getInstance().setShouldShowFlag(true);
		WaitProgressManager.getInstance().show(this, getResources().getString(R.string.wizard_search_scansnap));
		forbitScreenRotate();
		if (m_serviceBinder != null) {
			m_serviceBinder.m_searchDevicesListener = new ConnectionManager.SearchDevicesListener() {
				// Called on the search timer's thread.
				@Override
				public void OnSearchDevicesFound(final List<HostInfo> list) {
					sendStartOrStopSearchMSG(435);	// 端末探索停止
					if (m_serviceBinder != null) {
						m_serviceBinder.pauseDeviceFinding();
						// A run already under way would report again.
						m_serviceBinder.m_searchDevicesListener = null;
					}
					runOnUiThread(new Runnable() {
						public void run() {
							allowScreenRotate();
							WaitProgressManager.getInstance().dismiss();
							showSearchResult(list);
						}
					});
				}
			};
		}
		sendStartOrStopSearchMSG(434);	// 端末探索開始
	}

	/**
	 * Setup connect to m_TargetHost as a mobile host. The answer comes as message 202 or 203.
	 */
	private void connectScanner() {
		if (m_serviceBinder == null || m_TargetHost == null) {
			return;
		}
		m_bIPSpecify = false;
		m_conntecdSSID = getConnectedSSID();
		WifiAdmin wifiAdmin = new WifiAdmin(this);
		wifiAdmin.setDirectMode(true);
		wifiAdmin.getScanResults();
		WifiConfiguration config = wifiAdmin.IsExsits(m_conntecdSSID);
		if (config != null) {
			m_nDirSecurityType = wifiAdmin.getSecurityType(config);
		}

		m_bConnecting = true;
		WaitProgressManager.getInstance().setShouldShowFlag(true);
		WaitProgressManager.getInstance().show(this);
		forbitScreenRotate();
		final ConnectionManager binder = m_serviceBinder;
		final HostInfo host = m_TargetHost;
		new Thread() {
			public void run() {
				try {
					// The current target is dropped first: specifyHostUnicast does nothing for the
					// address it already targets, and no answer would come.
					binder.specifyHost("", "", 0, false, false);
					binder.specifyHostUnicastSetup(host.getIPAddress(), host.getHostName(), true, host.getProductName(), CONNECT_HOST_TYPE_MOBILE);
				} catch (Throwable e) {
					e.printStackTrace();
					MyLog.addLog(TAG, "An error occurred during the execution of the thread ： " + e, false);
				}
			}
		}.start();
	}

	/**
	 * 画面遷移: shows the layout under the title bar and hooks its buttons.
	 */
	private void showScreen(int layoutID, int id) {
		m_NextView = getLayoutInflater().inflate(layoutID, null);
		m_LayoutID = layoutID;
		m_ID = id;
		m_OLayout.removeAllViews();
		m_OLayout.addView(m_TitleView);
		m_NextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		m_OLayout.addView(m_NextView);
		setButtonClickListener((ViewGroup)m_NextView);
		setTitle();
	}

	/** button回し */
	private void setButtonClickListener(ViewGroup vg) {
		int cnt = vg.getChildCount();
		for (int i = 0; i < cnt; i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup) {
				setButtonClickListener((ViewGroup)v);
			} else if (v instanceof Button) {
				v.setOnClickListener(this);
			}
		}
	}

	/**
	 * タイトルのセット. The iX1500/iX1600 guide buttons of the reused layouts are hidden, since their
	 * guide describes the panel operations of those models.
	 */
	private void setTitle() {
		Resources res = getResources();
		String title = "";
		switch (m_ID) {
			case R.id.id_wizard_not_found_norn:
				title = res.getString(R.string.wizard_not_found_norn_title);
				m_NextView.findViewById(R.id.id_btn_wizard_not_found_norn_accesspoint).setVisibility(View.GONE);
				break;
			case R.id.id_llayout_wizard_sub_norn_connect_confirm:
			{
				title = res.getString(R.string.wizard_norn_connect_confirm_title);
				String sub = String.format(res.getString(R.string.wizard_scansnap_name), m_TargetHost.getHostName());
				TextView namev = (TextView)m_NextView.findViewById(R.id.scansnap_name);
				namev.setText(sub);
				m_NextView.findViewById(R.id.id_btn_wizard_norn_confirm_method).setVisibility(View.GONE);
			}
				break;
			case R.id.id_llayout_wizard_not_connect_norn:
				title = res.getString(R.string.wizard_password_error);
				break;
			default:
				break;
		}
		TextView titleView = (TextView)m_TitleView.findViewById(R.id.wizard_title_text);
		titleView.setText(title);
		m_TitleView.setBackgroundColor(Color.rgb(0, 43 , 142));
		m_TitleView.findViewById(R.id.wizard_start_skip_button).setVisibility(View.GONE);
		m_TitleView.findViewById(R.id.wizard_start_skip_layout).setVisibility(View.GONE);
	}

	/**
	 * SSID of the connected Wi-Fi network, "" when none (as SettingWizardActivity.getConnectedSSID).
	 */
	private String getConnectedSSID() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String retSSID = "";
		for (Network n : cm.getAllNetworks()) {
			NetworkInfo netInfo = cm.getNetworkInfo(n);
			if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected()) {
				//SSID取得
				retSSID = wifiMgr.getConnectionInfo().getSSID().replace("\"", "");
				break;
			}
		}
		MyLog.addLog(TAG, "getConnectedSSID():" + retSSID, false);
		return retSSID;
	}
}
