/*
 * Builds the cloud sync settings screen as a three-row list whose rows are rendered from the
 * shared CloudPreferenceInfo singleton. Row 0 shows either a connect button or the connected
 * service with its email, and rows 1 and 2 show checkboxes for auto upload after scan and the
 * phone network option. One item click listener toggles those preference values or, for row 0,
 * disconnects after confirmation or opens CloudSettingActivity, then calls notifyDataSetChanged so
 * every row re-renders from the new values. Preferences are persisted in onPause, and a volatile
 * clickFlag, cleared on a row 0 click and set again by TimeThread about a second later, throttles
 * repeated row 0 clicks.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.CloudPreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

/**
 * Relies on SplashActivity.m_isInitial to know whether app-wide initialization ran; while it is
 * false onCreate builds no views.
 */
public class SettingSyncingActivity extends ServiceBindActivity {
	private static final String Tag = "SettingSyncingActivity";
	private ListView m_ScanSnapCloudList;
	private CloudOptAdapter m_CloudOptAdapter;
	private CloudPreferenceInfo m_cloudPreferInfo = null;
	private CloudAPIManager m_cloudApiMng = null;
	private Button cloud_select = null;
	/**
	 * True when a row 0 click may be handled; it is written both on the UI thread and by
	 * TimeThread, hence volatile.
	 */
	private volatile boolean clickFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// After the process is recreated the static flag reads false, so it is restored from the
		// bundle written by onSaveInstanceState, and logging is set up again here when the
		// restored value is true.
		if(!SplashActivity.m_isInitial){
			SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
			if(SplashActivity.m_isInitial){
				MyLog.setContext(this);
				MyLog.initLogArray();
				MyLog.d(Tag, "MyLog init over!!!!!!");
			}
		}
		MyLog.d(Tag, "onCreate");
		super.onCreate(savedInstanceState);
		// If the flag is still false, onCreate returns before any layout or adapter is built.
		if(!SplashActivity.m_isInitial){
			MyLog.d(Tag, "SplashActivity.m_isInitial");
			return;
		}
		
		// Portrait is forced only on screens that are not xlarge and not on ChromeOS; the
		// IllegalStateException that some Android versions throw from setRequestedOrientation is
		// caught and logged so the screen still opens.
		if (!OSUtils.IsChromeOS() && 
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				!= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			try
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			catch (IllegalStateException e)
			{ 
				MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
			}
		}
		setContentView(R.layout.sync_setting);
		this.customizedActionBar(R.string.txt_scanner_setting_content_ScanSnap, R.drawable.icon1,R.drawable.return_unpressed, true, new BaseActivity.BackBtnListener());

		m_ScanSnapCloudList = (ListView) findViewById(R.id.ScanSnapCloudList);

		String ScanSnapSync = getResources().getString(R.string.msg_cloud_api_title_ScanSnapSync);
		String ScanSnapSync2 = getResources().getString(R.string.txt_scanner_setting_cloud_upload);
		String ScanSnapSync3 = getResources().getString(R.string.txt_scanner_setting_cloud_upload_note);
		String ScanSnapSync4 = getResources().getString(R.string.txt_scanner_setting_cloud_checkbox2);
		String ScanSnapSync5 = getResources().getString(R.string.txt_scanner_setting_cloud_checkbox_note2);
		m_cloudPreferInfo = CloudPreferenceInfo.getInstance();
		m_cloudApiMng = CloudAPIManager.getInstance(SettingSyncingActivity.this);
		String strType = null;
		if(m_cloudPreferInfo != null){
			strType = m_cloudPreferInfo.getCloudType();
		}	
		// Index i of both arrays feeds row i; getView builds row 0 from the preference state
		// instead of these entries, so for row 0 only the array length of 3 matters.
		m_CloudOptAdapter = new CloudOptAdapter(this,new String[] {ScanSnapSync,ScanSnapSync2,ScanSnapSync4},
				new String[] {strType,ScanSnapSync3,ScanSnapSync5});
		m_ScanSnapCloudList.setAdapter(m_CloudOptAdapter);
		m_ScanSnapCloudList = (ListView) findViewById(R.id.ScanSnapCloudList);

	}
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Lets onCreate restore SplashActivity.m_isInitial after the process is recreated.
		bundle.putBoolean("init",SplashActivity.m_isInitial);
	}



	@Override
	protected void onResume() {
		MyLog.d(Tag, "onResume");
		super.onResume();
		// curContext is read later by the logout and network checks in the click handler.
		curContext = this;
		// Re-renders the rows so they reflect preference changes made while this screen was not in
		// the foreground.
		m_CloudOptAdapter.notifyDataSetChanged();

	}
	/**
	 * Blocks further clicks until TimeThread releases the flag.
	 */
	private synchronized void setClickFlag() {
		Log.i(Tag, "setClickFlag false");
		this.clickFlag = false;
	}
	@Override
	protected void onPause() {

		// Saves the singleton, including the toggles made on this screen, each time the screen
		// leaves the foreground.
		CloudPreferenceManager.saveCloudSetting(this,CloudPreferenceInfo.getInstance());
		super.onPause();

	}

	/**
	 * No view recycling: every getView call inflates a fresh row from the current preference
	 * values.
	 */
	public class CloudOptAdapter extends BaseAdapter {

		private String[] strings1 = null;
		private String[] strings2 = null;
		private LayoutInflater mInflater;

		public CloudOptAdapter(Context context, String[] string1, String[] string2) {
			this.strings1 = string1;
			this.strings2 = string2;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Three rows, as built in onCreate.
			return strings1.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns a newly inflated row view rather than a data item.
			return getView(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public boolean isEnabled(int position) {
			// A disabled row receives no onItemClick, so the checkbox toggles in the listener
			// cannot run while the cloud type is "Do not sync".
			if(m_cloudPreferInfo.getCloudType().equals("Do not sync")){
				//ログインしてない場合position=0だけは許可される。
				if(position!=0){
					return false;
				}
			}
			return true;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {

			return getView(position);

		}

		/**
		 * Row 0 picks one of two layouts by cloud type, and the other rows share the checkbox
		 * layout. Building row 0 stores its button in the outer cloud_select field, which the
		 * checkbox rows later call methods on, so rows 1 and 2 depend on row 0 having been built.
		 */
		private View getView(int position) {
			if(position==0) {//クラウドAPI管理
				ImageView image = null;
				TextView email = null;
				TextView name = null;
				LinearLayout linearLayout = null;
				View convertView=null;
				
				// The disconnected layout has a connect button; the connected layout also carries
				// the email field and the Google Drive note block.
				if ((m_cloudPreferInfo != null)&&(m_cloudPreferInfo.getCloudType()!=null)&&(m_cloudPreferInfo.getCloudType().equals("Do not sync"))) {
					convertView = mInflater.inflate(R.layout.cloud_services_select, null);
					image = (ImageView) convertView.findViewById(R.id.cloudservice_image);
					name = (TextView) convertView.findViewById(R.id.cloudservice_name_title);
					cloud_select = (Button) convertView.findViewById(R.id.cloudservice_select_login);
				}else{
					convertView = mInflater.inflate(R.layout.cloud_services_connected, null);
					image = (ImageView) convertView.findViewById(R.id.cloudservice_image);
					name = (TextView) convertView.findViewById(R.id.cloudservice_name_title);
					email = (TextView) convertView.findViewById(R.id.cloudservice_email);
					cloud_select = (Button) convertView.findViewById(R.id.cloudservice_select_logout);
					linearLayout = (LinearLayout) convertView.findViewById(R.id.text_google_drive);
					
				}
				// termscheckstring stays null for the three connected types, so the title is set
				// to empty text; only the "Do not sync" case fills it.
				if((m_cloudPreferInfo != null)&&(m_cloudPreferInfo.getCloudType()!=null)) {
					String termscheckstring = null;
					if (m_cloudPreferInfo.getCloudType().equals("Dropbox")){
						image.setImageResource(R.drawable.icon_dropbox);
						cloud_select.setBackgroundResource(R.drawable.cloudservice_bnt1);
					}else if(m_cloudPreferInfo.getCloudType().equals("OneDrive")){
						image.setImageResource(R.drawable.icon_onedrive);
						cloud_select.setBackgroundResource(R.drawable.cloudservice_bnt1);
					}else if(m_cloudPreferInfo.getCloudType().equals("GoogleDrive")){
						image.setImageResource(R.drawable.icon_googledrive);
						cloud_select.setBackgroundResource(R.drawable.cloudservice_bnt1);
						// linearLayout is non-null only for the connected layout, which is the one
						// inflated whenever the type is GoogleDrive.
						linearLayout.setVisibility(View.VISIBLE);
					}else if(m_cloudPreferInfo.getCloudType().equals("Do not sync")){
						image.setVisibility(View.GONE);
						termscheckstring = getResources().getString(R.string.setting_services);

						cloud_select.setText(R.string.str_connection);
						cloud_select.setBackgroundResource(R.drawable.cloudservice_bnt2);
					}
					name.setText(termscheckstring);					

					// email is null when the disconnected layout was inflated.
					if (!m_cloudPreferInfo.getCloudType().equals("Do not sync")&&email != null) {
						email.setText(CloudPreferenceInfo.m_strUserEmail);
					}
				}
				if (convertView == null) {
					convertView=mInflater.inflate(R.layout.cloud_services_select, null);
				}
				return convertView;
			}
			// For rows 1 and 2 the label and note come from strings1 and strings2 at the same
			// index.
			View convertView = mInflater.inflate(R.layout.sync_box_opt, null);
			TextView syncopt = (TextView) convertView.findViewById(R.id.txtsyncopt1);
			TextView syncoptdis = (TextView) convertView.findViewById(R.id.txtsyncopt2);
			CheckBox boxcheck = (CheckBox)convertView.findViewById(R.id.boxsyncopt);
			syncopt.setText(strings1[position]);
			syncoptdis.setText(strings2[position]);
			// Greys out and disables the checkbox while disconnected, matching isEnabled.
			if ((m_cloudPreferInfo != null)&&(m_cloudPreferInfo.getCloudType()!=null)) {
				if (m_cloudPreferInfo.getCloudType().equals("Do not sync")) {
					syncopt.setTextColor(Color.GRAY);
					syncoptdis.setTextColor(Color.GRAY);
					boxcheck.setEnabled(false);
				}
			}
			if(position==1){
				if(!m_cloudPreferInfo.getAutoUploadAfterScan()){
					boxcheck.setChecked(false);
				}else if(m_cloudPreferInfo.getAutoUploadAfterScan()){
					boxcheck.setChecked(true);
				}else{
					boxcheck.setChecked(true);
					m_cloudPreferInfo.setAutoUploadAfterScan(true);
				}
			}else if(position==2){
				// Row 2 is stored inverted: 0 shows checked and 1 unchecked, and any other stored
				// value is reset to 0 and shown checked.
				if(m_cloudPreferInfo.getSyncWithPhoneNetWork()==0){
					boxcheck.setChecked(true);
				}
				else if (m_cloudPreferInfo.getSyncWithPhoneNetWork()==1) {
					boxcheck.setChecked(false);
				} else {
					boxcheck.setChecked(true);
					m_cloudPreferInfo.setSyncWithPhoneNetWork(0);
				}
			}

			// The checkbox and button are made non-focusable and non-clickable so a tap falls
			// through to the list row and reaches onItemClick instead of being consumed by the
			// child widget.
			boxcheck.setFocusable(false);
			boxcheck.setClickable(false);
			boxcheck.setFocusableInTouchMode(false);

			cloud_select.setFocusable(false);
			cloud_select.setClickable(false);
			cloud_select.setFocusableInTouchMode(false);
			// addEventListener
			m_ScanSnapCloudList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// clickFlag is cleared at once and restored by TimeThread about a second
					// later, so a quick double tap cannot open two dialogs or start
					// CloudSettingActivity twice.
					if ((position == 0)&&clickFlag) {
						setClickFlag();
						// Connected: ask for confirmation before disconnecting.
						if(!"Do not sync".equals(m_cloudPreferInfo.getCloudType())){
							AlertDialog.Builder builder = new AlertDialog.Builder(SettingSyncingActivity.this);
							builder.setTitle(R.string.question_dlg_close_title);
							builder.setMessage(R.string.question_dlg_close_switch);
							builder.setPositiveButton(R.string.btn_sync_nonConnect,
									new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// While the sync queue is non-empty, a second non-cancelable
									// dialog asks whether to stop it; a first queued action of 6
									// or 1 selects the uploading message, any other the
									// downloading one.
									if(m_cloudApiMng.isSyncDelRename() && CloudAPIManager.m_synclist != null && CloudAPIManager.m_synclist.size()>0){
										AlertDialog.Builder Dialog = new AlertDialog.Builder(SettingSyncingActivity.this);
										if (CloudAPIManager.m_synclist.get(0).getSyncAction()==6 || CloudAPIManager.m_synclist.get(0).getSyncAction()==1) {
											Dialog.setMessage(R.string.txt_cloud_sync_uploading);
										} else {
											Dialog.setMessage(R.string.txt_cloud_sync_downloading);
										}
										Dialog.setPositiveButton(R.string.sync_upload_stop_button,
												new OnClickListener() {
													public void onClick(DialogInterface arg0, int arg1) {
														// The loop is stopped before logout, and the local
														// state is then cleared exactly as in the no-queue
														// branch; m_bCloudTypeChange marks the type change
														// for CloudSettingActivity.
														m_cloudApiMng.stopSyncLoop();
														m_cloudApiMng.Logout();
														FileManager.getInstance(curContext).deleteEmptyDir();
														m_cloudPreferInfo.setCloudType("Do not sync");
														m_cloudPreferInfo.setUserEmail("");
														m_CloudOptAdapter.notifyDataSetChanged();
														CloudSettingActivity.m_bCloudTypeChange = true;
													}
												});
										Dialog.setNegativeButton(R.string.input_button_cancel,
												new OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {}});
										AlertDialog queDialog = Dialog.create();
										queDialog.setCanceledOnTouchOutside(false);
										queDialog.setCancelable(false);
										queDialog.show();
									} else {

										m_cloudApiMng.Logout();
										FileManager.getInstance(curContext).deleteEmptyDir();
										m_cloudPreferInfo.setCloudType("Do not sync");
										m_cloudPreferInfo.setUserEmail("");
										m_CloudOptAdapter.notifyDataSetChanged();
										CloudSettingActivity.m_bCloudTypeChange = true;
									}
								}
							});
							builder.setNegativeButton(R.string.input_button_cancel,
									new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							builder.show();
						} else {
							// Disconnected: CloudSettingActivity opens only when the network is
							// available and the local file count is at most 10000; otherwise a
							// message explains which check failed.
							if (m_cloudApiMng != null) {
								if (!CloudAPIManager.isNetworkAvailable(SettingSyncingActivity.this)) {
									MyToast.showMyToastOrDialog(SettingSyncingActivity.this,getString(R.string.msg_sync_network_connect_failed),5000);
								} else if (FileManager.getLocalFilesCount() > 10000) {
									MyToast.showMyToastOrDialog(SettingSyncingActivity.this, SettingSyncingActivity.this.getString(R.string.err_msg_localfile_over_10000), 5000);
								} else {
									Intent intent = new Intent(SettingSyncingActivity.this, CloudSettingActivity.class);
									startActivity(intent);
								}
							}
						} 
						// If the thread cannot be started, the flag is restored here so row 0 does
						// not stay blocked.
						try {
							TimeThread tt = new TimeThread();
							tt.start();
						}
						catch (Throwable throwable) {
							clickFlag = true;
							throwable.printStackTrace();
						}
					}
					// Row 1 toggles the auto-upload flag; the new state appears after the
					// notifyDataSetChanged at the end.
					if (position == 1) {
						if(m_cloudPreferInfo.getAutoUploadAfterScan()){//checked
							m_cloudPreferInfo.setAutoUploadAfterScan(false);
						}else{//no check
							m_cloudPreferInfo.setAutoUploadAfterScan(true);
						}
					} else if (position == 2) {
						// Row 2 flips between 1 and 0; when it moves to 0 and isWIFIOnlyNetwork
						// returns false, isSyncContinue runs on a worker thread so the UI thread
						// is not blocked, and any failure is logged.
						if (m_cloudPreferInfo.getSyncWithPhoneNetWork()==1) {
							m_cloudPreferInfo.setSyncWithPhoneNetWork(0);
							if(!CloudAPIManager.isWIFIOnlyNetwork(curContext)){
								new Thread(){
									@Override
									public void run() {
										try {
											m_cloudApiMng.isSyncContinue();
										} catch (Throwable e) {
											e.printStackTrace();
											MyLog.addLog("SettingSyncingActivity", "An error occurred during the execution of the thread ： "+e, false);
										}

									}
								}.start();
							}
						} else {
							m_cloudPreferInfo.setSyncWithPhoneNetWork(1);
						}
					}
					// Rebuilds all rows so the checkboxes and row 0 follow the values just
					// changed.
					m_CloudOptAdapter.notifyDataSetChanged();
				}
			});
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.sync_box_opt, null);
			}
			return convertView;
		}


	}  


	/**
	 * One-shot helper: the loop body runs exactly once, sleeping 1000 ms and then re-enabling row
	 * 0 clicks.
	 */
	private class TimeThread extends Thread {
		@Override
		public void run() {
			do { 
				try {
					sleep(1000);
					clickFlag = true;
					Log.i(Tag, "setClickFlag true");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (false);
		}
	}
}
