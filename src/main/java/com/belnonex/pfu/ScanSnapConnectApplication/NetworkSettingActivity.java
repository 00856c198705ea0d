/*
 * Shows and controls the scanner-connection state on a network settings screen. A switch saved as
 * do_bind in the environment_setting preferences starts binding the service when turned on, and
 * sends message 300 to the service when turned off. Service messages arrive in onMessageHandle,
 * and bind and unbind results arrive in their callbacks. Both write the connection name, type and
 * status into this screen's fields, or into MainActivity's static text views when this layout
 * lacks them. The device IP lives in static fields so the static update_SSID_IP can refresh it
 * from elsewhere, and it does nothing until onCreate has set netWorkSettingInit.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.net.LocalHostInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

public class NetworkSettingActivity extends ServiceBindActivity {
	private static final String Tag = "NetworkSettingActivity";
	/**
	 * Set by update_SSID_IP each time it refreshes the IP with the switch on.
	 */
	private static LocalHostInfo hostInfo;
	/**
	 * Static so the static update_SSID_IP can write it; onCreate assigns it before
	 * netWorkSettingInit becomes true.
	 */
	private static EditText txtIPAddress;
	/**
	 * Connection switch as read by update_SSID_IP; a null value is treated as on.
	 */
	private static Switch swtWifiSwitch;
	/**
	 * True between onResume and onPause; onUnbindComplete only falls back to MainActivity's views
	 * while this is set.
	 */
	private boolean m_bActive = false;
	/**
	 * Set at the end of onCreate; until then update_SSID_IP returns without touching the static
	 * views.
	 */
	public static boolean netWorkSettingInit = false;
	/**
	 * Re-entry guard for checkBtnChanageListener, held for the whole handler body.
	 */
	private boolean isBtnClicking = false;
	
	

	@Override
	protected boolean onMessageHandle(Message msg) {
		// Looked up on every message and any may be null; each case then falls back to
		// MainActivity's static views, and returns false if those are null too.
		EditText txtConnectionName = (EditText) findViewById(R.id.Txt_Connection_Name);
		EditText txtConnectionType = (EditText) findViewById(R.id.txt_connection_type);
		EditText txtConnectionStatus = (EditText) findViewById(R.id.txt_connection_status);
		HostInfo info = (HostInfo) msg.obj;

		// Defaults for a message without a HostInfo. hostType 1 then makes a connected status use
		// the network wording rather than the scanner one, while the type stays on the
		// no-connection label.
		String connectionName = getResources().getString(R.string.txt_no_connection);
		String connectionType = getResources().getString(R.string.network_type_no_connection);
		int hostType = 1;
		if (info != null) {
			connectionName = info.getHostName();
			// A host without a name is shown with the no-connection text.
			if(connectionName == null) {
				connectionName = getResources().getString(R.string.txt_no_connection);
			}
			hostType = info.getHostType();
			// Type 48 maps to the scanner label, 1 or 2 to the computer label, and anything else
			// to no connection; for example, hostType 2 gives the computer label.
			if(hostType == 48){
				connectionType = getResources().getString(R.string.network_type_scanner);
			}else if((hostType == 2) || (hostType == 1)){
				connectionType = getResources().getString(R.string.network_type_computer);
			}else {
				connectionType = getResources().getString(R.string.network_type_no_connection);
			}
		}
		// Each handled code returns true after writing the fields; codes not listed return false
		// without touching any view.
		switch (msg.what) {
		// Connected: the screen is kept on regardless of preferences, and the status wording
		// depends on whether hostType is 48.
		case 202:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (txtConnectionName != null && txtConnectionStatus != null && txtConnectionType != null) {
				txtConnectionName.setText(connectionName);
				if (hostType == 48) {
					txtConnectionStatus.setText(getResources().getString(R.string.scanner_status_connected));
				} else {
					txtConnectionStatus.setText(getResources().getString(R.string.network_status_connected));
				}
				txtConnectionType.setText(connectionType);
			} else if (MainActivity.m_txtConection != null && MainActivity.m_txtStatus != null && MainActivity.m_txtType != null) {
				MainActivity.m_txtConection.setText(connectionName);
				MainActivity.m_txtType.setText(connectionType);
				if (hostType == 48) {
					MainActivity.m_txtStatus.setText(getResources().getString(R.string.scanner_status_connected));
				} else {
					MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_connected));
				}
			} else {
				return false;
			}

			break;

		// Searching: the HostInfo is ignored and fixed no-connect, searching and no-connection
		// texts are shown.
		case 303:
			// Here and in codes 200, 201, 203 and 209, the keep-screen-on flag follows the auto
			// update preference.
			if (m_prefInfo.getAutoUpdate())
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (txtConnectionName != null && txtConnectionStatus != null && txtConnectionType != null) {
				txtConnectionName.setText(getResources().getString(R.string.network_status_no_connect));
				txtConnectionStatus.setText(getResources().getString(R.string.network_status_searching));
				txtConnectionType.setText(getResources().getString(R.string.network_type_no_connection));
			} else if (MainActivity.m_txtConection != null && MainActivity.m_txtStatus != null && MainActivity.m_txtType != null) {
				MainActivity.m_txtConection.setText(getResources().getString(R.string.network_status_no_connect));
				MainActivity.m_txtType.setText(getResources().getString(R.string.network_type_no_connection));
				MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_searching));
			} else {
				return false;
			}

			break;

		// These three codes share one display: the name and type from the message, with the failed
		// status.
		case 200:
		case 203:
		case 209:
			
			if (m_prefInfo.getAutoUpdate())
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (txtConnectionName != null && txtConnectionStatus != null && txtConnectionType != null) {
				txtConnectionName.setText(connectionName);
				txtConnectionStatus.setText(getResources().getString(R.string.network_status_failed));
				txtConnectionType.setText(connectionType);
			} else if (MainActivity.m_txtConection != null && MainActivity.m_txtStatus != null && MainActivity.m_txtType != null) {
				MainActivity.m_txtConection.setText(connectionName);
				MainActivity.m_txtType.setText(connectionType);
				MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_failed));
			} else {
				return false;
			}

			break;

		// Connecting: same layout as the failed case, but with the connecting status.
		case 201:
			if (m_prefInfo.getAutoUpdate())
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (txtConnectionName != null && txtConnectionStatus != null && txtConnectionType != null) {
				txtConnectionName.setText(connectionName);
				txtConnectionStatus.setText(getResources().getString(R.string.network_status_connecting));
				txtConnectionType.setText(connectionType);
			} else if (MainActivity.m_txtConection != null && MainActivity.m_txtStatus != null && MainActivity.m_txtType != null) {
				MainActivity.m_txtConection.setText(connectionName);
				MainActivity.m_txtType.setText(connectionType);
				MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_connecting));
			} else {
				return false;
			}

			break;
		// Codes 301 and 302 keep the screen on and only refresh the status field from getStatus().
		case 301:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (txtConnectionStatus != null) {
				txtConnectionStatus.setText(getStatus());
			} else if (MainActivity.m_txtStatus != null) {
				MainActivity.m_txtStatus.setText(getStatus());
			} else {
				return false;
			}
		break;
		case 302:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (txtConnectionStatus != null) {
				txtConnectionStatus.setText(getStatus());
			} else if (MainActivity.m_txtStatus != null) {
				MainActivity.m_txtStatus.setText(getStatus());
			} else {
				return false;
			}
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d(Tag, "onCreate");
		super.onCreate(savedInstanceState);
		// Portrait is forced unless running on ChromeOS or on an extra-large screen; an
		// IllegalStateException from setRequestedOrientation is only logged, and setup continues.
		if (!OSUtils.IsChromeOS()) {
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				try {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} catch (IllegalStateException e) {
					MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
				}
			}
		}
		setContentView(R.layout.networksetting);
		dissmissActionBar();

		TableLayout tableLayout = (TableLayout) findViewById(R.id.TableLayout01);
		if (tableLayout != null) {
			// Lets column 1 shrink so long values do not push the table wider than its parent.
			tableLayout.setColumnShrinkable(1, true);
		}
		
		LinearLayout netWorkBack = (LinearLayout)findViewById(R.id.network_back);
		netWorkBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NetworkSettingActivity.this.finish();
			}
		});

		EditText txtConnectionName = (EditText) findViewById(R.id.Txt_Connection_Name);
		if (txtConnectionName != null) {
			txtConnectionName.setOnClickListener(clickTxtConnectionListener);
		}

		((EditText) findViewById(R.id.Txt_Terminal_Name)).setText(Build.MANUFACTURER + " - " + Build.MODEL);
		// Filled once here; update_SSID_IP later blanks or refreshes it to match the switch.
		txtIPAddress = (EditText) findViewById(R.id.txt_ip_address);
		txtIPAddress.setText(getIPAddress());

		Switch btnToggle = getSwitchButton();
		try {
			// The switch restores do_bind, which defaults to true when never saved. The listener
			// is attached only after setChecked, so restoring the saved state does not save it
			// again or start a bind.
			SharedPreferences prefs = getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
			boolean doBind = prefs.getBoolean("do_bind", true);
			if (btnToggle != null) {
				btnToggle.setChecked(doBind);
				btnToggle.setOnCheckedChangeListener(checkBtnChanageListener);
			}
		} catch (Throwable e) {
			Log.e(Tag, "Failed to get dobind preference.", e);
			MyLog.e(Tag, "Failed to get dobind preference.", e);
			e.printStackTrace();
		}

		// With the switch off, the name field is disabled and the three fields show the
		// no-connection, failed and no-connection-type texts. Each falls back to MainActivity's
		// view when this layout lacks it.
		if (btnToggle != null && !btnToggle.isChecked()) {
			if (txtConnectionName != null) {
				txtConnectionName.setEnabled(false);
				txtConnectionName.setText(getResources().getString(R.string.txt_no_connection));
			} else if (MainActivity.m_txtConection != null) {
				MainActivity.m_txtConection.setText(getResources().getString(R.string.txt_no_connection));
			}
			EditText statusText = (EditText) findViewById(R.id.txt_connection_status);
			if (statusText != null) {
				statusText.setText(getResources().getString(R.string.network_status_failed));
			} else if (MainActivity.m_txtStatus != null) {
				MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_failed));
			}
			EditText typeText = (EditText) findViewById(R.id.txt_connection_type);
			if (typeText != null) {
				typeText.setText(getResources().getString(R.string.network_type_no_connection));
			} else if (MainActivity.m_txtType != null) {
				MainActivity.m_txtType.setText(getResources().getString(R.string.network_type_no_connection));
			}
		} else if(txtConnectionName != null){
			txtConnectionName.setEnabled(true);
		}
		swtWifiSwitch = getSwitchButton();
		TextView title = (TextView)findViewById(R.id.networkTitle);
		OSUtils.isDark(title.getCurrentTextColor());
		// Must be set before the call below, which returns early while it is false.
		netWorkSettingInit = true;
		update_SSID_IP();
	}
	
	private Switch getSwitchButton(){
		return ((Switch) findViewById(R.id.button_toggle_connection_switch));
	}

	@Override
	protected void onResume() {
		MyLog.d(Tag, "onResume");
		super.onResume();
		
		// curContext is the shared context that update_SSID_IP and getIPAddress use to get
		// LocalHostInfo.
		curContext = this;
		
		// Fields are refreshed only while the service is bound; any failure while reading the
		// state is logged, and the rest of onResume still runs.
		if (m_serviceBinder != null) {
			try {
				EditText txtConnectionName = (EditText) findViewById(R.id.Txt_Connection_Name);
				EditText txtConnectionType = (EditText) findViewById(R.id.txt_connection_type);
				EditText txtConnectionStatus = (EditText) findViewById(R.id.txt_connection_status);
				if (txtConnectionName != null) {
					txtConnectionName.setText(getConnection());
				} else if (MainActivity.m_txtConection != null) {
					MainActivity.m_txtConection.setText(getConnection());
				}

				if (txtConnectionStatus != null) {
					txtConnectionStatus.setText(getStatus());
				} else if (MainActivity.m_txtStatus != null) {
					MainActivity.m_txtStatus.setText(getStatus());
				}
				if (txtConnectionType != null) {
					txtConnectionType.setText(getConnectionType());
				} else if (MainActivity.m_txtType != null) {
					MainActivity.m_txtType.setText(getConnectionType());
				}
			} catch (Throwable e) {
				Log.e(Tag, "Failed to do onResume.", e);
				MyLog.e(Tag, "Failed to do onResume", e);
				e.printStackTrace();
			}
		}
		// Re-enables the switch that onStartScan makes unclickable.
		Switch btnToggle = getSwitchButton();
		btnToggle.setClickable(true);
		btnToggle.setEnabled(true);
		m_bActive = true;
		update_SSID_IP();
	}

	@Override
	protected void onPause() {
		MyLog.d(Tag, "onPause");
		super.onPause();
		m_bActive = false;
	}

	@Override
	protected void onBindComplete() {
		MyLog.d(Tag, "onBindComplete");
		super.onBindComplete();
	}

	/**
	 * After a bind completes, refreshes the three fields and turns the switch on and enabled. If
	 * the switch was off, setChecked(true) fires checkBtnChanageListener, which saves do_bind as
	 * true.
	 */
	@Override
	protected void doChildOnBindComplete() {
		EditText txtConnectionName = (EditText) findViewById(R.id.Txt_Connection_Name);
		EditText txtConnectionType = (EditText) findViewById(R.id.txt_connection_type);
		EditText txtConnectionStatus = (EditText) findViewById(R.id.txt_connection_status);
		if (txtConnectionName != null) {
			txtConnectionName.setText(getConnection());
		} else if (MainActivity.m_txtConection != null) {
			MainActivity.m_txtConection.setText(getConnection());
		}

		if (txtConnectionStatus != null) {
			txtConnectionStatus.setText(getStatus());
		} else if (MainActivity.m_txtStatus != null) {
			MainActivity.m_txtStatus.setText(getStatus());
		}
		if (txtConnectionType != null) {
			txtConnectionType.setText(getConnectionType());
		} else if (MainActivity.m_txtType != null) {
			MainActivity.m_txtType.setText(getConnectionType());
		}

		Switch btnToggle = getSwitchButton();
		if (btnToggle != null) {
			btnToggle.setChecked(true);
			btnToggle.setEnabled(true);
		}
		MyLog.i(Tag, "Button enabled.(bind)");
	}

	@Override
	protected void onUnbindComplete() {
		super.onUnbindComplete();
		EditText txtConnectionName = (EditText) findViewById(R.id.Txt_Connection_Name);
		EditText txtConnectionType = (EditText) findViewById(R.id.txt_connection_type);
		EditText txtConnectionStatus = (EditText) findViewById(R.id.txt_connection_status);
		if (txtConnectionName != null) {
			txtConnectionName.setText(getConnection());
		} else if (m_bActive && MainActivity.m_txtConection != null) {
			MainActivity.m_txtConection.setText(getConnection());
		}

		if (txtConnectionStatus != null) {
			txtConnectionStatus.setText(getStatus());
		} else if (m_bActive && MainActivity.m_txtStatus != null) {
			MainActivity.m_txtStatus.setText(getStatus());
		}
		if (txtConnectionType != null) {
			txtConnectionType.setText(getConnectionType());
		} else if (m_bActive && MainActivity.m_txtType != null) {
			MainActivity.m_txtType.setText(getConnectionType());
		}

		// The switch is re-enabled after unbind so binding can be turned back on.
		getSwitchButton().setEnabled(true);
		MyLog.i(Tag, "Button enabled.(unbind)");
	}

	@Override
	protected void onStartScan() {
		// The switch can't be used while a scan runs; onResume makes it clickable and enabled
		// again.
		Switch btnToggle = getSwitchButton();
		btnToggle.setClickable(false);
		btnToggle.setEnabled(false);
	}

	private OnCheckedChangeListener checkBtnChanageListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			// Locks on the listener object. A call that arrives while isBtnClicking is set is
			// ignored, such as a nested one on the same thread that passes the reentrant lock.
			synchronized (this) {
				if (isBtnClicking) {
					MyLog.i(Tag, "Ignore onClick.");
					return;
				}
				
				MyLog.i(Tag, "Enter onClick.");

				isBtnClicking = true;
				
				// dobindの状態を保存する。
				try {
					SharedPreferences prefs = getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("do_bind", isChecked);
					// commit writes synchronously, so the new do_bind value is stored before
					// binding or the stop message below.
					prefsEditor.commit();
				} catch (Throwable e) {
					Log.e(Tag, "Failed to save dobind preference.", e);
					MyLog.e(Tag, "Failed to save dobind preference", e);
					e.printStackTrace();
				}

				EditText txtConnectionName = (EditText) findViewById(R.id.Txt_Connection_Name);
				if (isChecked) {
					// 検出結果から再検出のためのフラグをリセットする。チェックボタンを操作する度、再検出処理を行う。
					m_toggle_check_change = true;
					ConnectionManager.m_bFindDevice = false;

					doBindService();
					if (txtConnectionName != null) { 
						txtConnectionName.setEnabled(true);
					}
				} else {
					try {
						// Message 300 is sent only while a messenger exists and no wait progress
						// is flagged. Setting the flag first keeps further toggles from sending it
						// again while the flag stays set.
						if (m_serviceMessenger != null) {
							if (!WaitProgressManager.getInstance().getWaitProgressFlag()) {
								WaitProgressManager.getInstance().setWaitProgressFlag(true);
								Message msg = Message.obtain(null, 300);
								m_serviceMessenger.send(msg);
							}
						}
						// If send throws, this line is skipped, the name field stays enabled, and
						// the error is only logged.
						if (txtConnectionName != null) { 
							txtConnectionName.setEnabled(false);
						}
					} catch (Throwable e) {
						Log.e(Tag, "Failed to send finish message from network setting activity.", e);
						MyLog.e(Tag, "Failed to send finish message from network setting activity", e);
						e.printStackTrace();
					}
				}
				// Refreshes the IP to match the new switch state, leaving it blank when off.
				update_SSID_IP();
				isBtnClicking = false;
				MyLog.i(Tag, "Exit onClick.");
			}
		}
	};

	/**
	 * 接続先を選択するために、「接続」項目をタッチした場合の動作を規定したリスナー。
	 */
	private OnClickListener clickTxtConnectionListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(NetworkSettingActivity.this, ConnectionListActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Public and static so other code can refresh the IP field; it returns early until onCreate
	 * has run.
	 */
	public static void update_SSID_IP(){
		if(!netWorkSettingInit){
			return;
		}
		// Switch off blanks the field, and a null switch counts as on.
		if((swtWifiSwitch !=null )&& !swtWifiSwitch.isChecked()){
			txtIPAddress.setText("");
		}else {
			hostInfo = LocalHostInfo.getInstance(curContext);
			if (hostInfo != null) {
				txtIPAddress.setText(getIPAddress());
			} else {
				txtIPAddress.setText("");
			}
		}
	}
	
	/**
	 * Formats the int IP with its highest byte first: 0xC0A80105 gives 192.168.1.5. Masking with
	 * 0xff keeps each byte right even when the int is negative. A null LocalHostInfo gives an
	 * empty string.
	 */
	private static String getIPAddress() {
		LocalHostInfo localHost = LocalHostInfo.getInstance(curContext);
		if(localHost == null){
			return "";
		}
		int ip = localHost.getIP();
		return String.format("%d.%d.%d.%d", (ip >> 24) & 0xff, (ip >> 16) & 0xff, (ip >> 8) & 0xff, ip & 0xff);
	}
	
   /**
    * Carries m_managerDlg across a configuration change.
    */
   private class MyStoreData extends StoreData {
		private MyStoreData() {
		}
	}
	/**
	 * The returned object survives a configuration change and is handed to the new instance
	 * through getLastCustomNonConfigurationInstance.
	 */
	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		MyStoreData data = new MyStoreData();
		data.managerDlg = m_managerDlg; 
		return data;
	}
}
