/*
 * Shows the connected scanner's name, firmware revision, wifi signal, battery level, auto
 * power-off time and start mode, and lets the user change the power-off time or start mode or
 * start a firmware update. onCreate finds the views and shows cached or stored values. Once the
 * service binds, doChildOnBindComplete fills in the name and firmware and starts a wifi polling
 * loop in UpdateWifiStatusHandler that repeats every 5 seconds. It also enables rows according to
 * whether the product name contains "ix100" or "ix1300", and onMessageHandle later resets or
 * re-enables these views on service messages. The row click listeners share the m_bButtonPressed
 * guard, and the ID of an open dialog survives rotation through MyStoreData.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.ConnectionManager.enmConnectionStatus;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

/**
* This class corresponds to the activity which shows scanner information.
*/
public class ScannerInfoActivity extends ServiceBindActivity {
	/**
	 * Dialog IDs are stored in MyStoreData by onRetainCustomNonConfigurationInstance and matched
	 * by recoverData to reopen whichever dialog was showing before a configuration change.
	 */
	private static final String DLG_IX100_FIRM_NEWEST = "dlg_ix100_firm_newest";
	private static final String DLG_IX100_POWER_OFF_TIME_SET = "dlg_ix100_power_off_set";
	private static final String DLG_IX1300_START_MODE_SET = "dlg_ix1300_start_mode";
	private final static String Tag = "ScannerInfoActivity"; //TAG
	/**
	 * Handled only by UpdateScanSnapInfoHandler, which copies m_strScannerName and m_strFirmware
	 * into their text views.
	 */
	private final int MSG_UPDATE_SCANSNAP_INFO = 1;	//Message ID for Updating scanner information
	/**
	 * Self-rescheduling message: each delivery refreshes the wifi and battery views and queues the
	 * next one 5 seconds later, until stopGetWifiStatus removes it.
	 */
	private final int MSG_UPDATE_WIFI_STATUS = 2; 	//Message ID for Updating wifi status
	private UpdateWifiStatusHandler m_updateWifiHandler = null;
	private UpdateScanSnapInfoHandler m_infoUpdateHandler;
	/**
	 * Cached display strings; "-" is the placeholder for no connected scanner or an unknown value.
	 * doChildOnBindComplete sets them and m_infoUpdateHandler pushes them to the views.
	 */
	private String m_strScannerName = "-";
	private String m_strFirmware = "-";
	private String m_strSignStrengthString = "-";
	/**
	 * Static, so other classes can reach these views; every onCreate reassigns them, so they point
	 * at the views of the most recently created instance.
	 */
	public static TextView m_etScannerName;//TextView for showing Scanner Name
	public static TextView m_etFirmware;//TextView for showing Scanner Firmware
	public static TextView m_strSignStrength = null;	//TextView for showing String signal value
	public static  ImageView  imageView = null;		//ImageView for showing signal value
	/**
	 * Set true just before startFirmUpdate is called from the firmware row, and reset on every
	 * onResume.
	 */
	public static boolean m_bFirmUpdateShowFromInfoView = false; //If start firmware update from this screen
	private LinearLayout m_powerOffTimeSetLin;
	private TextView m_powerOffValueTextView;
	private ImageView m_powerOffTimeSelectView;
	private TextView m_startmodeTextView;
	private ImageView m_startmodeSelectView;
	private AlertDialog m_powerOffTimeSetDlg;
	private AlertDialog m_firmNewestDlg;
	private AlertDialog m_startmodeSetDlg;
	private TableRow m_firmVerTR;
	private ImageView m_firmVerionIV;
	private TextView m_startmodeTitle;
	private LinearLayout m_startmodeSet;
	private ProgressDialog m_setBatterySaveModeDlg = null;
	private TextView m_firmUpdateIcon = null;
	/**
	 * Guard shared by the three row click listeners: true while a dialog or firmware update
	 * started from a row is pending, so repeated taps do nothing. Cleared by each dialog button,
	 * by back, first search or long menu press in the list dialogs, and in onResume.
	 */
	private boolean m_bButtonPressed = false;
	public static TextView  m_BatteryStatus = null; //TextView for showing String battery status
	private String m_strBatteryStatus ="-";
	public static ImageView  batteryImage = null; //ImageView for showing battery level
	
	/**
	 * Icons chosen by level band in updateBatteryStatus: index 0 for 0-9%, 1 for 10-39, 2 for
	 * 40-69, 3 for 70-99, 4 for exactly 100. Used when the battery status is 0x01.
	 */
	public static int[] btyNoChargeArray = { R.drawable.stat_battery_lowest,
													 R.drawable.stat_battery_lower,
													 R.drawable.stat_battery_normal,
													 R.drawable.stat_battery_higher,
													 R.drawable.stat_battery_full};
	
	/**
	 * Same five level bands as btyNoChargeArray, used when the battery status is 0x02.
	 */
	public static int[] btyChargingArray = { R.drawable.stat_battery_charge_lowest,
			 R.drawable.stat_battery_charge_lower,
			 R.drawable.stat_battery_charge_normal,
			 R.drawable.stat_battery_charge_higher,
			 R.drawable.stat_battery_charge_full};
	/**
	 * Start mode held before the user's pick in the start-mode dialog; case 431 of onMessageHandle
	 * writes it back into HostInfo.
	 */
	private int m_oldStartMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d(Tag, "onCreate");
		super.onCreate(savedInstanceState);
		
		// Without SplashActivity's initialisation all setup is skipped: no layout is set and the
		// static view fields keep whatever they held.
		if(!SplashActivity.m_isInitial){
			MyLog.d(Tag, "SplashActivity.m_isInitial");
			return;
		}
		
        try{
        	//Force portrait layout if it is neither Chrome OS nor a tablet
            if (OSUtils.IsChromeOS() | (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            {
            }
            else
            {
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }    	
        }
        catch(java.lang.IllegalStateException e){
			MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
        }
		
		setContentView(R.layout.scanner_info);		
		customizedActionBar(R.string.txt_scanner_opt_list_item_scanner_info,
				R.drawable.icon1, R.drawable.return_unpressed, true,
				new BackBtnListener());
		//Acquire some views
		imageView=(ImageView)findViewById(R.id.sign_image);
		m_etScannerName = (TextView) findViewById(R.id.txt_scanner_name);
		m_etFirmware = (TextView) findViewById(R.id.txt_firmware);
		m_strSignStrength = (TextView) findViewById(R.id.str_sign_strength);
		// Shows the cached strings ("-" on a fresh instance) until doChildOnBindComplete supplies
		// real values.
		m_strSignStrength.setText(m_strSignStrengthString);
		m_etScannerName.setText(m_strScannerName);
		m_etFirmware.setText(m_strFirmware);	
		m_firmVerTR = (TableRow) findViewById(R.id.firm_verion_TR);
		m_firmVerTR.setOnClickListener(m_firmVersionListener);
		m_firmVerionIV = (ImageView)findViewById(R.id.firmversion_select);
		// The firmware chevron and update badge start hidden; doChildOnBindComplete and message
		// 202 show them only for a connected ix100 or ix1300.
		m_firmVerionIV.setVisibility(View.GONE);
		m_firmUpdateIcon = (TextView)findViewById(R.id.firm_update_icon);
		m_firmUpdateIcon.setVisibility(View.GONE);
		
		m_BatteryStatus = (TextView) findViewById(R.id.tv_batteryStatus);
		batteryImage=(ImageView)findViewById(R.id.battery_image);
		m_BatteryStatus .setText(m_strBatteryStatus);

		TextView title = (TextView) findViewById(R.id.scannerInfoTitle);
		OSUtils.isDark(title.getCurrentTextColor());
		
		m_powerOffTimeSetLin = (LinearLayout)findViewById(R.id.batteryoff_set);
		m_powerOffTimeSetLin.setOnClickListener(m_batteryOffSetListener);
		m_powerOffValueTextView = (TextView)findViewById(R.id.batteryoff_value);
		m_powerOffTimeSelectView = (ImageView)findViewById(R.id.batteryoff_select);
		
		m_startmodeSet = (LinearLayout)findViewById(R.id.startmode_set);
		m_startmodeTextView = (TextView)findViewById(R.id.startmode_value);
		m_startmodeSelectView = (ImageView)findViewById(R.id.startmode_select);
		
		m_startmodeTitle = (TextView)findViewById(R.id.startmode);
		

		// loadPowerOff indexes the entries array with the stored power-off time, so the stored
		// value must be a valid index into ix100_battery_off_entries.
		loadPowerOff();

		//Recover the dialog shown before the configuration change
		recoverData();
		
		//Create the message loop which is used to update wifi status
	    if (m_updateWifiHandler == null)
	    {
	    	m_updateWifiHandler = new UpdateWifiStatusHandler();
	    }
	}
	
	/**
	 * Non-cancelable dialog shown when the firmware row is tapped but no manual update is
	 * available; its OK button is the only way to close it and clears m_bButtonPressed.
	 */
	private void doShowFirmNewDlg()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.msg_firmupdate_update_version_newest));
		builder.setPositiveButton(getResources().getString(R.string.input_button_ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					m_bButtonPressed = false;
				}
			}).setCancelable(false);
		m_firmNewestDlg = builder.create();
		m_firmNewestDlg.show();
	}
	
	//Recover the dialog shown before the configuration change
	private void recoverData()
	{
		// Non-null only when the activity is recreated after a configuration change and the
		// previous instance returned a MyStoreData; one dialog ID is stored, so at most one dialog
		// is reopened.
		MyStoreData data = (MyStoreData) getLastCustomNonConfigurationInstance();
		if(data != null)
		{
			MyLog.addLog(Tag, "recoverData : begin to recover the data", false);
			String strDlgID = data.m_strDlgID;
			if(strDlgID != null)
			{
				if(strDlgID.equals(DLG_IX100_POWER_OFF_TIME_SET))
				{
					doShowPowerOffTimeSetDlg();
				}
				else if(strDlgID.equals(DLG_IX100_FIRM_NEWEST))
				{
					doShowFirmNewDlg();
				}
				else if(strDlgID.equals(DLG_IX1300_START_MODE_SET))
				{
					doShowStartModeSetDlg();
				}
			}		
		}
	}
	
	@Override
	protected void onResume()
	{
		MyLog.d(Tag, "onResume");
		
		super.onResume();
		//Update the pointer to the instance of this activity
		curContext = this;
		// Clears a guard left set when a dialog or the firmware update screen was interrupted by
		// leaving this activity.
		m_bButtonPressed = false;
		m_bFirmUpdateShowFromInfoView = false;

		// Also runs before binding has finished; with m_serviceBinder still null it just shows the
		// "-" text instead of a signal icon.
		updateWifiStatus();
	}

	@Override
	protected void onBindComplete()
	{
		MyLog.d(Tag, "onBindComplete");
		super.onBindComplete();
	}
	
	/**
	 * Runs once the service is bound. With a scanner host connected it fills the name and firmware
	 * and starts wifi polling; otherwise both strings become "-". It then sets the firmware row
	 * for ix100 or ix1300 and the start-mode row for ix1300 only, either enabled or grayed.
	 */
	@Override
	protected void doChildOnBindComplete()
	{
		if(m_serviceBinder != null)
		{
			if( ConnectionManager.m_bConnected
				&& (m_serviceBinder.getConnectedHostType() == ConnectionManager.CONNECTED_HOST_TYPE_SCANNER) )
			{
				// If getHostInfo returns null, m_strFirmware keeps its previous value while the
				// name is updated.
				m_strScannerName = getConnection();
				HostInfo hostInfo = getHostInfo();
				if(hostInfo != null)
				{
					String strRevision = hostInfo.getRevision();
					if(strRevision != null)
					{
						m_strFirmware = strRevision;
					}
					else
					{
						m_strFirmware = "-";
					}

				}

				startGetWifiStatus();
			}
			else
			{
				m_strScannerName = "-";
				m_strFirmware = "-";
			}			
		}
		else
		{
			m_strScannerName = "-";
			m_strFirmware = "-";
		}
		
		//Update the scanner name and firmware in the screen
		m_infoUpdateHandler = new UpdateScanSnapInfoHandler();
		Message message = m_infoUpdateHandler.obtainMessage(MSG_UPDATE_SCANSNAP_INFO);
		m_infoUpdateHandler.sendMessage(message);
		// Immediate refresh so the signal icon does not wait for the first polled message.
		updateWifiStatus();
		
		loadPowerOff();
		
		if(m_firmVerionIV != null)
		{
			m_firmVerionIV.setVisibility(View.GONE);
		}

		if( (m_serviceBinder != null)
				&& (m_serviceBinder.getConStatus().compareTo(enmConnectionStatus.CON_STATUS_CONNECTED) == 0)
				)
		{
			HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
			if(hostInfo != null && hostInfo.getProductName() != null)
			{
				// Plain substring tests: "ix1300" does not contain "ix100", so each model needs
				// its own check, and code that tests only "ix100" leaves ix1300 out.
				if(hostInfo.getProductName().contains("ix100") || hostInfo.getProductName().contains("ix1300"))
				{
					if(m_firmVerionIV != null)
					{
						m_firmVerionIV.setVisibility(View.VISIBLE);
					}
					// Decides whether the update badge shows; the firmware row's listener uses the
					// same call to start an update instead of showing the already-newest dialog.
					if(m_serviceBinder.isManualUpdateable())
					{
						if(m_firmUpdateIcon != null)
						{
							m_firmUpdateIcon.setVisibility(View.VISIBLE);
						}							
					}
					else
					{
						if(m_firmUpdateIcon != null)
						{
							m_firmUpdateIcon.setVisibility(View.GONE);
						}
					}
				}
			}
			
		}
		else
		{
			if(m_firmVerionIV != null)
			{
				m_firmVerionIV.setVisibility(View.GONE);
			}

			if(m_firmUpdateIcon != null)
			{
				m_firmUpdateIcon.setVisibility(View.GONE);
			}
		}
		
		if( (m_serviceBinder != null)
				&& (m_serviceBinder.getConStatus().compareTo(enmConnectionStatus.CON_STATUS_CONNECTED) == 0)
				)
		{
			HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
			if(hostInfo != null && hostInfo.getProductName() != null
					&& hostInfo.getProductName().contains("ix1300"))
			{
				if(m_startmodeTitle != null)
				{
					// Enabled look: black text and an active chevron; loadStartMode then fills the
					// value and attaches m_startModeSetListener.
					m_startmodeTitle.setTextColor(getResources().getColor(R.color.title_text_black));
				}
				if(m_startmodeTextView != null)
				{
					m_startmodeTextView.setTextColor(getResources().getColor(R.color.title_text_black));
				}
				if(m_startmodeSelectView != null)
				{
					m_startmodeSelectView.setEnabled(true);
					m_startmodeSelectView.setFocusable(false);
					m_startmodeSelectView.setImageResource(R.drawable.ip_specify);
				}
				
				loadStartMode();
			}
			else
			{
				if(m_startmodeTitle != null)
				{
					m_startmodeTitle.setTextColor(getResources().getColor(R.color.start_mode_gray));
				}
				if(m_startmodeTextView != null)
				{
					m_startmodeTextView.setText("-");
					m_startmodeTextView.setTextColor(getResources().getColor(R.color.start_mode_gray));
				}
				if(m_startmodeSelectView != null)
				{
					m_startmodeSelectView.setEnabled(false);
					m_startmodeSelectView.setFocusable(true);
					m_startmodeSelectView.setImageResource(R.drawable.ip_specify_disabled);
				}
			}
		}
		else
		{
			if(m_startmodeTitle != null)
			{
				m_startmodeTitle.setTextColor(getResources().getColor(R.color.start_mode_gray));
			}
			if(m_startmodeTextView != null)
			{
				m_startmodeTextView.setText("-");
				m_startmodeTextView.setTextColor(getResources().getColor(R.color.start_mode_gray));
			}
			if(m_startmodeSelectView != null)
			{
				m_startmodeSelectView.setEnabled(false);
				m_startmodeSelectView.setFocusable(true);
				m_startmodeSelectView.setImageResource(R.drawable.ip_specify_disabled);
			}
		}
	}
	
	/**
	 * Single-choice list of ix100_battery_off_entries with the stored power-off index preselected
	 * and a non-clickable footer of description text. Picking an item stores its index in
	 * PreferenceInfo and updates the row text; doSetBatterySaveMode is called only when the pick
	 * differs from the selection at opening.
	 */
	private void doShowPowerOffTimeSetDlg()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		final View infoView = factory.inflate(R.layout.infotextview, null);
		TextView infoText = (TextView) infoView.findViewById(R.id.infotext);
		// Html.fromHtml makes the <br> between the two resource strings render as a line break.
		infoText.setText(Html.fromHtml(String.format("%s<br>%s", getResources().getString(R.string.ix100_battery_off_description_01),getResources().getString(R.string.ix100_battery_off_description))));
		infoView.setClickable(false);
		infoView.setEnabled(false);
		infoView.setFocusable(true);
		//Display a list of item from which user can choose only one.
		final PreferenceInfo preferenceInfo = PreferenceInfo.getInstance();
		// Captured when the dialog opens and compared with which: opened at 2, picking 2 sends
		// nothing, while picking 3 triggers doSetBatterySaveMode.
		final int nClickNum = preferenceInfo.getPowerOffTime();
		final DialogItemAdapter mDialogItemAdapter = new DialogItemAdapter(curContext, nClickNum,
				R.array.ix100_battery_off_entries);
		AlertDialog.Builder dialogListBuilder = new AlertDialog.Builder(this);
		dialogListBuilder
		// Build dialog title
				.setTitle(R.string.ix100_battery_off_title)
				.setAdapter(mDialogItemAdapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m_bButtonPressed = false;
								dialog.dismiss();
								mDialogItemAdapter.setSelectedItem(which);
								preferenceInfo.setPowerOffTime(which);
								// Reads the value back from PreferenceInfo so the row shows what
								// was actually stored.
								m_powerOffValueTextView.setText(getResources().getStringArray(R.array.ix100_battery_off_entries)[preferenceInfo.getPowerOffTime()]);
									if(which != nClickNum)
									{
										doSetBatterySaveMode();
									}
							}
						})
				
				.setNegativeButton(R.string.input_button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int ids) {
								m_bButtonPressed = false;
							}
						}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						// Back, the first search press or a long menu press clears the guard;
						// returning false leaves normal key handling in place, so back still
						// closes the dialog.
						if( ( keyCode == KeyEvent.KEYCODE_BACK )
								|| ( (keyCode == KeyEvent.KEYCODE_SEARCH)
									&& (event.getRepeatCount() == 0) )
								|| ( (keyCode == KeyEvent.KEYCODE_MENU)
									&& (event.isLongPress()) ) )
							{
								m_bButtonPressed = false;
							}
							return false;
					}
			});
		m_powerOffTimeSetDlg = dialogListBuilder.create();
		m_powerOffTimeSetDlg.setCanceledOnTouchOutside(false);

		ListView listView = m_powerOffTimeSetDlg.getListView(); 
		// Added after create() but before show(), once the dialog's list view exists.
		listView.addFooterView(infoView);
		m_powerOffTimeSetDlg.show();
		
	}
	
	/**
	 * Acts only for a connected product whose name contains "ix100". It shows an indeterminate
	 * progress dialog, locks rotation on API 13 and above, and calls setBatterySaveMode on a
	 * worker thread so the UI thread is not blocked; that thread then closes the dialog and
	 * unlocks rotation. Any Throwable is only printed and logged.
	 */
	private void doSetBatterySaveMode()
	{
		MyLog.addLog(Tag, "doSetBatterySaveMode : Begin", false);
		if( (m_serviceBinder != null)
				&& (m_serviceBinder.getConStatus().compareTo(enmConnectionStatus.CON_STATUS_CONNECTED) == 0)
				)
		{
			HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
			if(hostInfo != null && hostInfo.getProductName() != null
					&& hostInfo.getProductName().contains("ix100"))
			{
				MyLog.addLog(Tag, "doSetBatterySaveMode : Check IX100 connected , begin to set battery save mode " + m_serviceBinder, false);
				
				// Rotation is locked so the activity is not recreated while the progress dialog is
				// up.
				if(OSUtils.getAPILevel() >= 13)
				{
					forbitScreenRotate();
				}
				
				m_setBatterySaveModeDlg
					= ProgressDialog.show(
							ScannerInfoActivity.this,
							"",
							getResources()
									.getString(
											R.string.environment_settings_db_update_progress),
							true);
				// m_serviceBinder is checked again inside the thread because it is read later than
				// the check above.
				Thread thread = new Thread() {
					public void run() {
						try {
							if(m_serviceBinder != null)
							{
								m_serviceBinder.setBatterySaveMode();
							}
							
							if(m_setBatterySaveModeDlg != null)
							{
								m_setBatterySaveModeDlg.cancel();
								m_setBatterySaveModeDlg = null;
							}
							
							if(OSUtils.getAPILevel() >= 13)
							{
								allowScreenRotate();
							}
							MyLog.addLog(Tag, "doSetBatterySaveMode : Over" , false);
						} catch (Throwable t) {
							t.printStackTrace();
							MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + t, false);
						}
					}
				};
				thread.start();
			}
			else
			{
				MyLog.addLog(Tag, "doSetBatterySaveMode : Over : no IX100" , false);
			}
		}
		else
		{
			MyLog.addLog(Tag, "doSetBatterySaveMode : Over : no connect" , false);
		}
	}
	
	/**
	* This method starts to get wifi status of the scanner
	 */
	public void startGetWifiStatus()
	{
		MyLog.d(Tag, "startGetWifiStatus");
		if(m_serviceBinder != null)
		{
			// Battery polling is stopped while wifi polling runs; onStop restarts it for ix100
			// products.
			m_serviceBinder.stopGetBatteryStatus();
			m_serviceBinder.startGetWifiStatus();
		}
		
		//Create the message loop which is used to update wifi status
	    if (m_updateWifiHandler == null)
	    {
	    	m_updateWifiHandler = new UpdateWifiStatusHandler();
	    }

		// The first message is sent without delay; UpdateWifiStatusHandler then queues one every 5
		// seconds.
		Message	message = m_updateWifiHandler.obtainMessage(MSG_UPDATE_WIFI_STATUS);
		m_updateWifiHandler.sendMessage(message);
		
	}
	
	/**
	 * Persists the power-off index both to the "environment_setting" SharedPreferences under
	 * "ix100_power_off_time" and to PreferenceManager's info. commit writes synchronously, and any
	 * failure is logged and swallowed so the pause still completes.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			int powerOffTime = m_prefInfo.getPowerOffTime();
			SharedPreferences prefs = getSharedPreferences("environment_setting", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ix100_power_off_time", powerOffTime);
			editor.commit();
			PreferenceManager
					.getInstance(this).getInfo()
					.setPowerOffTime(powerOffTime);
		}
		catch (Throwable t)
		{
			Log.e(Tag, "Failed to save preference info.", t);
			MyLog.e(Tag, "Failed to save preference info.", t);
			t.printStackTrace();
		}
		
	}
	
	@Override
	protected void onStop()
	{
		MyLog.d(Tag, "onStop");
		
		// Only with a connected scanner host: wifi polling is stopped and, for ix100 products,
		// battery polling is started again.
		if( (m_serviceBinder != null)
				&& ConnectionManager.m_bConnected
				&& (m_serviceBinder.getConnectedHostType() == ConnectionManager.CONNECTED_HOST_TYPE_SCANNER) )
		{
			//Stop getting the wifi status of the scanner
			stopGetWifiStatus();
			HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
			if(hostInfo != null && hostInfo.getProductName() != null)
			{
				if(hostInfo.getProductName().contains("ix100"))
				{
					m_serviceBinder.startGetBatteryStatus();
				}
			}
		}
		
		super.onStop();
	}
	
	/**
	* This method stops to get wifi status
	 */
	public void stopGetWifiStatus()
	{
		MyLog.d(Tag, "stopGetWifiStatus");
		if(m_serviceBinder != null)
		{
			m_serviceBinder.stopGetWifiStatus();
		}
		
		//Remove the message used to update and get the wifi status
		if(m_updateWifiHandler != null)
		{
			// Removing the pending message breaks the 5-second chain; otherwise the handler would
			// keep calling updateWifiStatus.
			m_updateWifiHandler.removeMessages(MSG_UPDATE_WIFI_STATUS);
		}
		
	}	

	//Update the wifi status
	private void updateWifiStatus()
	{
		// Status 0 and 1 share the lowest signal icon, and 2 and 3 have their own icons; any other
		// value hides the icon and shows the text view instead. The battery view is refreshed only
		// when the binder is present.
		if(m_serviceBinder != null)
		{
			if( ConnectionManager.m_bConnected
					&& (m_serviceBinder.getConnectedHostType() == ConnectionManager.CONNECTED_HOST_TYPE_SCANNER) )
			{
				int status = m_serviceBinder.getWifiStatus();
			
				switch(status){
				case 0:
				case 1:
					imageView.setVisibility(View.VISIBLE);
					m_strSignStrength.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.icon_wifivolume_1);
					break;
				case 2:
					imageView.setVisibility(View.VISIBLE);
					m_strSignStrength.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.icon_wifivolume_2);
					break;
				case 3:
					m_strSignStrength.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.icon_wifivolume_3);
					break;
				default:
					imageView.setVisibility(View.GONE);
					m_strSignStrength.setVisibility(View.VISIBLE);
					break;
				}
			}
			else
			{
				imageView.setVisibility(View.GONE);
				m_strSignStrength.setVisibility(View.VISIBLE);
			}
			
			updateBatteryStatus();
		}
		else
		{
			imageView.setVisibility(View.GONE);
			m_strSignStrength.setVisibility(View.VISIBLE);
		}
	}
	
	//update the battery status
	private void updateBatteryStatus(){
		// All six conditions must hold: host type 0x30, a stored scanner type containing "ix100",
		// and a connected status; otherwise "-" shows with no battery icon.
		PreferenceInfo preferenceInfo = PreferenceManager.getInstance(this).getInfo();
		if( (m_serviceBinder != null)
			&&(m_serviceBinder.getHostInfoToConnect() != null)
			&& (m_serviceBinder.getHostInfoToConnect().getHostType() == 0x30)
			&& (preferenceInfo.getScannerType() != null)
			&& (preferenceInfo.getScannerType().contains("ix100"))
			&& (m_serviceBinder.getConStatus().compareTo(enmConnectionStatus.CON_STATUS_CONNECTED) == 0) )
		{
			HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
			int status = hostInfo.getBatteryStatus();
			int level = hostInfo.getBatteryLevel();
					
			// Status 0x00 or level 0xFE or 0xFF shows "-". Example: status 0x02 with level 55
			// shows "55%" and btyChargingArray[2].
			if(status != 0x00 && level != 0xFE && level != 0xFF)
			{
				m_BatteryStatus.setText(level+"%");
				batteryImage.setVisibility(View.VISIBLE);
				int[] batteryIcons = null;
				if(status==0x01)	batteryIcons = btyNoChargeArray;	//not charging	
				else if(status==0x02)	batteryIcons = btyChargingArray;	//charging
				else 
				{
					// Any status other than 0x01 or 0x02 returns here, leaving the percentage text
					// set and the icon as it was.
					MyLog.addLog(Tag, "updateBatteryBtnStatus : battery status charging stop , is "+status ,false);
					return;
				}
				
				// Levels below 0 or above 100 fall through to the last branch, which shows "-" and
				// hides the icon.
				if(level>= 0&& level<=9)				{ batteryImage.setImageResource(batteryIcons[0]);m_BatteryStatus.setTextColor(Color.RED);}
				else if(level>= 10&& level<=39) 	batteryImage.setImageResource(batteryIcons[1]);
				else if(level>= 40&& level<=69)		batteryImage.setImageResource(batteryIcons[2]);
				else if(level>= 70&& level<=99)  	batteryImage.setImageResource(batteryIcons[3]);
				else if(level==100) 			    batteryImage.setImageResource(batteryIcons[4]);
				else { m_BatteryStatus.setText("-");batteryImage.setVisibility(View.GONE); }
			}
			else
			{
				batteryImage.setVisibility(View.GONE);
				m_BatteryStatus.setText("-");
			}
		}
		else
		{
			batteryImage.setVisibility(View.GONE);
			m_BatteryStatus.setText("-");
		}
	}
	
	

	
	// Show the saved power off time
	private void loadPowerOff() {
		// Reads the same PreferenceInfo singleton that doShowPowerOffTimeSetDlg reads and writes.
		PreferenceInfo preferenceInfo = PreferenceInfo.getInstance();
		// Set power off time text
		int nClickID = preferenceInfo.getPowerOffTime();
		String[] mPowerOffEntries = getResources().getStringArray(
				R.array.ix100_battery_off_entries);
		// A stored index outside the entries array would throw here.
		String sValue = mPowerOffEntries[nClickID];
		m_powerOffValueTextView.setText(sValue);


		m_powerOffTimeSelectView.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Receives service messages from the base class. Case 200 resets the battery, firmware and
	 * start-mode views; 202 applies the per-product enabling again; 308 stops wifi polling; 411
	 * refreshes wifi and battery; 414 closes the power-off dialog; 431 and 432 end a start-mode
	 * change begun by doSetStartMode. Every case returns false.
	 */
	@Override
	protected boolean onMessageHandle(Message msg)
	{
		switch(msg.what)
		{
		case 200:	
			// Reset the battery, firmware and start mode views
			if(batteryImage != null)
			{
				batteryImage.setVisibility(View.GONE);
			}

			if(m_BatteryStatus != null)
			{
				m_BatteryStatus .setText("-");
			}
			
			if(m_firmVerionIV != null)
			{
				m_firmVerionIV.setVisibility(View.GONE);
			}
			
			if(m_firmUpdateIcon != null)
			{
				m_firmUpdateIcon.setVisibility(View.GONE);
			}

			if(m_startmodeTitle != null)
			{
				m_startmodeTitle.setTextColor(getResources().getColor(R.color.start_mode_gray));
			}
			
			if(m_startmodeTextView != null)
			{
				m_startmodeTextView.setText("-");
				m_startmodeTextView.setTextColor(getResources().getColor(R.color.start_mode_gray));
			}

			if(m_startmodeSelectView != null)
			{
				m_startmodeSelectView.setEnabled(false);
				m_startmodeSelectView.setFocusable(true);
				m_startmodeSelectView.setImageResource(R.drawable.ip_specify_disabled);
			}
			
			if(m_startmodeSet != null)
			{
				// Detaching the listener stops the start-mode row from opening its dialog;
				// loadStartMode attaches it again.
				m_startmodeSet.setOnClickListener(null);
			}
			break;
		case 202:
		{
			// Enable the firmware and start mode views for the connected model
			if( (m_serviceBinder != null)
				&& (m_serviceBinder.getConStatus().compareTo(enmConnectionStatus.CON_STATUS_CONNECTED) == 0) )
			{

				HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
				if(hostInfo != null && hostInfo.getProductName() != null)
				{
					if(hostInfo.getProductName().contains("ix100") || hostInfo.getProductName().contains("ix1300"))
					{
						if(m_firmVerionIV != null)
						{
							m_firmVerionIV.setVisibility(View.VISIBLE);
						}
						if(m_serviceBinder.isManualUpdateable())
						{
							if(m_firmUpdateIcon != null)
							{
								m_firmUpdateIcon.setVisibility(View.VISIBLE);
							}							
						}
					}
				}

				if(hostInfo != null && hostInfo.getProductName() != null
						&& hostInfo.getProductName().contains("ix1300"))
				{
					if(m_startmodeTitle != null)
					{
						m_startmodeTitle.setTextColor(getResources().getColor(R.color.title_text_black));
					}
					if(m_startmodeTextView != null)
					{
						m_startmodeTextView.setTextColor(getResources().getColor(R.color.title_text_black));
					}
					if(m_startmodeSelectView != null)
					{
						m_startmodeSelectView.setEnabled(true);
						m_startmodeSelectView.setFocusable(false);
						m_startmodeSelectView.setImageResource(R.drawable.ip_specify);
					}
					
					loadStartMode();
				}
				else
				{
					if(m_startmodeTitle != null)
					{
						m_startmodeTitle.setTextColor(getResources().getColor(R.color.start_mode_gray));
					}
					if(m_startmodeTextView != null)
					{
						m_startmodeTextView.setText("-");
						m_startmodeTextView.setTextColor(getResources().getColor(R.color.start_mode_gray));
					}
					if(m_startmodeSelectView != null)
					{
						m_startmodeSelectView.setEnabled(false);
						m_startmodeSelectView.setFocusable(true);
						m_startmodeSelectView.setImageResource(R.drawable.ip_specify_disabled);
					}
				}
			}
			else
			{
				if(m_firmVerionIV != null)
				{
					m_firmVerionIV.setVisibility(View.GONE);
				}
				
				if(m_firmUpdateIcon != null)
				{
					m_firmUpdateIcon.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 308:	
			MyLog.addLog(Tag, "ConnectionManager.MSG_REALSE_OWN",false);
			//Stop getting the wifi status of the scanner
			stopGetWifiStatus();
			break;
		case 411:
			updateWifiStatus();
			break;
		case 414:
			// Close the power off time dialog
			if(m_powerOffTimeSetDlg != null && m_powerOffTimeSetDlg.isShowing())
			{
				m_powerOffTimeSetDlg.dismiss();
				// Nulled so later checks, such as the one in
				// onRetainCustomNonConfigurationInstance, treat the dialog as gone.
				m_powerOffTimeSetDlg = null;
			}
			break;
		case 431:
			// Setting the start mode failed: restore the previous value
			allowScreenRotate();
			HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
			if(hostInfo!= null)
			{
				hostInfo.setStartMode(m_oldStartMode);
			}
			loadStartMode();
			m_serviceBinder.doShowServiceDialog(getString(R.string.connection_failure_scansnap_is_busy));
			break;
		case 432:
			// Setting the start mode finished
			allowScreenRotate();
			loadStartMode();
			break;
		default:
			break;
		}
			
		return false;		
	}

	/**
	* This class is derived from ServiceBindActivity.StoreData. It's used to store the data when screen rotate.
	 */
	private class MyStoreData extends ServiceBindActivity.StoreData{
		public String m_strDlgID;
	}
	
	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() 
	{
		// The checks run in order, so if several dialogs were showing, the start-mode dialog's ID
		// wins.
		MyStoreData data = new MyStoreData();
		data.managerDlg = m_managerDlg;
		if(m_powerOffTimeSetDlg != null && m_powerOffTimeSetDlg.isShowing())
		{
			data.m_strDlgID = DLG_IX100_POWER_OFF_TIME_SET;
		}
		
		if(m_firmNewestDlg != null && m_firmNewestDlg.isShowing())
		{
			data.m_strDlgID = DLG_IX100_FIRM_NEWEST;
		}
		
		if(m_startmodeSetDlg != null && m_startmodeSetDlg.isShowing())
		{
			data.m_strDlgID = DLG_IX1300_START_MODE_SET;
		}
		
		return data;
	}
	
	/**
	* Handles touches on the firmware version row.
	 */
    private View.OnClickListener m_firmVersionListener = new View.OnClickListener() {  
        
        @Override  
        public void onClick(View v) {  
        	// Acts only when connected to an ix100 or ix1300. The guard is set before branching;
        	// on the update path no dialog clears it, so only onResume does.
        	if( (m_serviceBinder != null)
        			&& (m_serviceBinder.getConStatus().compareTo(enmConnectionStatus.CON_STATUS_CONNECTED) == 0) )
    		{
        		HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
    			if(hostInfo != null && hostInfo.getProductName() != null)
    			{
    				if(hostInfo.getProductName().contains("ix100") || hostInfo.getProductName().contains("ix1300"))
    				{
    					if(m_bButtonPressed)
    					{
    						return;
    					}
    					m_bButtonPressed = true;
    					if(m_serviceBinder.isManualUpdateable())
    					{
    						m_bFirmUpdateShowFromInfoView = true;
    						m_serviceBinder.stopAutoDisconnect();
    						m_serviceBinder.startFirmUpdate();
    					}
    					else
    					{
    						doShowFirmNewDlg();
    					}
    				}
    			}
    		}            
        }  
    };
    
    /**
     * Opens the power-off dialog whatever the connection state; the scanner is contacted only
     * later, by doSetBatterySaveMode, and only when an ix100 is connected.
     */
    private View.OnClickListener m_batteryOffSetListener = new View.OnClickListener() {
        
        @Override  
        public void onClick(View v) {  
        	if(m_bButtonPressed)
			{
				return;
			}
			m_bButtonPressed = true;
        	doShowPowerOffTimeSetDlg();    
        }  
    };
    
	
    /**
     * Writes the cached name and firmware strings into the static text views on the UI thread.
     */
    private class UpdateScanSnapInfoHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_UPDATE_SCANSNAP_INFO)
			{
				m_etScannerName.setText(m_strScannerName);
				m_etFirmware.setText(m_strFirmware);
			}
		}
	}
	
	/**
	* This class provides the message loop used to update wifi status (message ID is MSG_UPDATE_WIFI_STATUS).
	 */
    private class UpdateWifiStatusHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_UPDATE_WIFI_STATUS)
			{
				//update the wifi status
				updateWifiStatus();
				//Remove the message if exists
				m_updateWifiHandler.removeMessages(MSG_UPDATE_WIFI_STATUS);
				//Send the message which is used to update and get the wifi status
				Message	message = m_updateWifiHandler.obtainMessage(MSG_UPDATE_WIFI_STATUS);
				m_updateWifiHandler.sendMessageDelayed(message, 5*1000);
			}
		}
	}
    
    /**
     * Two-item list with a header text. Stored mode 1 maps to item 1 and any other value to item
     * 2; the header takes position 0, so which is 1-based and the adapter gets which-1. Item 1
     * stores mode 1 and item 2 stores mode 0. Example: mode 0 gives nClickNum 2; picking the first
     * item sets mode 1, and since 1 differs from 2, doSetStartMode runs.
     */
    private void doShowStartModeSetDlg()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		final View infoView = factory.inflate(R.layout.infotextview, null);
		TextView infoText = (TextView) infoView.findViewById(R.id.infotext);
		infoText.setText(getResources().getString(R.string.ix1300_startmode_title1)+getResources().getString(R.string.ix1300_startmode_title2));
		infoView.setClickable(false);
		infoView.setEnabled(false);
		infoView.setFocusable(true);
		final HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
		final int nClickNum;
		if(hostInfo.getStartMode() == 1)
		{
			nClickNum = 1;
		}
		else
		{
			nClickNum = 2;
		}
		// The adapter's selection index is 0-based, hence nClickNum-1.
		final DialogItemAdapter mDialogItemAdapter = new DialogItemAdapter(curContext, nClickNum-1,
				R.array.ix1300_start_mode, R.array.ix1300_start_mode_description);
		
		AlertDialog.Builder dialogListBuilder = new AlertDialog.Builder(this);
		dialogListBuilder
		// Build dialog title
				.setTitle(R.string.ix1300_startmode_title)
				// List positions start at 1 because of the header view
				.setAdapter(mDialogItemAdapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m_bButtonPressed = false;
								dialog.dismiss();
								mDialogItemAdapter.setSelectedItem(which-1);
								// Saved before HostInfo changes so a failed set (message 431) can
								// restore it; HostInfo is updated before the scanner confirms.
								m_oldStartMode = hostInfo.getStartMode();
								if(which == 1)
								{
									hostInfo.setStartMode(1);
								}
								else
								{
									hostInfo.setStartMode(0);
								}
								if(which != nClickNum)
								{
									doSetStartMode();
								}
							}
						})
				
				.setNegativeButton(R.string.input_button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int ids) {
								m_bButtonPressed = false;
							}
						}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						if( ( keyCode == KeyEvent.KEYCODE_BACK )
								|| ( (keyCode == KeyEvent.KEYCODE_SEARCH)
									&& (event.getRepeatCount() == 0) )
								|| ( (keyCode == KeyEvent.KEYCODE_MENU)
									&& (event.isLongPress()) ) )
							{
								m_bButtonPressed = false;
							}
							return false;
					}
			});
		
		m_startmodeSetDlg = dialogListBuilder.create();
		m_startmodeSetDlg.setCanceledOnTouchOutside(false);
		ListView listView = m_startmodeSetDlg.getListView(); 
		// The header must be added before show(); it shifts list positions by one, which the
		// which-1 above depends on.
		listView.addHeaderView(infoView);
		m_startmodeSetDlg.show();
	}
    
    /**
     * Locks rotation on API 13 and above and asks the service to send the mode already written
     * into HostInfo; message 431 or 432 later unlocks rotation.
     */
    private void doSetStartMode()
	{
		MyLog.addLog(Tag, "doSetStartMode : Begin", false);
		if(OSUtils.getAPILevel() >= 13)
		{
			forbitScreenRotate();
		}
		m_serviceBinder.startSetStartMode();
	}
    
    /**
     * Mode 0 shows entry [1] and mode 1 shows entry [0], matching the dialog's item order; any
     * other mode leaves the text empty. The click listener is attached only when connected with a
     * HostInfo present.
     */
    private void loadStartMode() {
    	HostInfo hostinfo = m_serviceBinder.getHostInfoToConnect();
		String startModeValue = "";
		if( (m_serviceBinder != null)
        		&& (m_serviceBinder.getConStatus().compareTo(enmConnectionStatus.CON_STATUS_CONNECTED) == 0) )
		{
			if(hostinfo != null)
			{
				if(hostinfo.getStartMode() == 0)
				{
					startModeValue = getResources().getStringArray(R.array.ix1300_start_mode)[1];
				}
				else if(hostinfo.getStartMode() == 1)
				{
					startModeValue = getResources().getStringArray(R.array.ix1300_start_mode)[0];
				}
				m_startmodeSet.setOnClickListener(m_startModeSetListener);
			}
		}
		else
		{
			startModeValue = "-";
		}
		m_startmodeTextView.setText(startModeValue);

		m_startmodeSelectView.setVisibility(View.VISIBLE);
	}
    
    /**
     * Cancels the progress and start-mode dialogs still held, so neither stays attached to the
     * destroyed activity's window.
     */
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(m_setBatterySaveModeDlg != null)
		{
			m_setBatterySaveModeDlg.cancel();
			m_setBatterySaveModeDlg = null;
		}
		
		if(m_startmodeSetDlg != null)
		{
			m_startmodeSetDlg.cancel();
			m_startmodeSetDlg = null;
		}
	}
    
    /**
     * Same guard pattern as m_batteryOffSetListener; this listener is attached only by
     * loadStartMode and removed by message 200.
     */
    private View.OnClickListener m_startModeSetListener = new View.OnClickListener() {
        
        @Override  
        public void onClick(View v) {  
        	if(m_bButtonPressed)
			{
				return;
			}
			m_bButtonPressed = true;
        	doShowStartModeSetDlg();    
        }  
    };
}
