package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.ConnectionManager.enmConnectionStatus;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Main file-list screen. Many fields are static, so every instance shares them for the life of the
 * process, and other classes read and write them directly.
 */
public class MainActivity extends ServiceBindActivity {

	public static boolean m_bBackPressed = false;

	public static boolean m_bItemClicking = false;

	public static boolean m_bShowBatteryIcon = true;

	public static boolean m_bDataMigrationActivity = false;

	private Button m_btnCancelSearch;

	public static Button m_btnScan = null;

	private String m_cloudType = "Do not sync";
	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;

	public static AlertDialog m_renameDlg;

	public static Dialog m_deleteFileDlg;

	private int m_nFileSelPos;

	private BaseFileInfo m_fileInfoSel;

	public static boolean m_bFolderClick = false;

	public static boolean m_bShowDataMigration = true;

	private String progressMsg = null;

	private Bitmap bmJpg, bmPDF, bmJpgStack;

	public static TextView m_txtType, m_txtStatus, m_txtConection;

	public AlertDialog m_deleteCloudFileDlg, m_stopSyncDlg;
	public Dialog m_renameCloudFileDlg;
	private Dialog m_NewVersionInfoDlg, m_GoogleDriveInfoDlg,
			m_GoogleDriveCutDownDlg;
	public EditText m_renameCloudFileET;
	public String m_strCloudFileNewName;

	private List<String> folderListName = new ArrayList<String>();

	private List folderListPosition = new ArrayList();

	private List folderListY = new ArrayList();

	public static AlertDialog m_filePswDlg;

	public static AlertDialog m_itemMenu;

	private boolean isRestartedApp = true;
	
	public static EditText m_txtSearch;
	public boolean isBackAvailable = true;
	public boolean m_bLastStringSpanned = true;
	private boolean mSearchViewVisible = false;
	public static SearchFileTask m_searchFileTask = null;
	private static LoadFileTask m_loadFileTask = null;
	private RelativeLayout m_searchLayout;
	private Toolbar toolbar;
	/**
	 * Runs once the service binding completes. It refreshes the connection labels and network
	 * icon, shows the connect-completed dialog once, then on API 30 and above may open
	 * DataMigrationActivity.
	 */
	@Override
	protected void doChildOnBindComplete() {
		Intent in = new Intent();
		in.setAction(ConnectionManager.CLEAR_NOTIF_NUM);
		// From API 21, startService rejects implicit intents, so the package is set to make this
		// intent explicit.
		if (OSUtils.getAPILevel() >= 21) {
			in.setPackage(ConnectionManager.class.getPackage().getName());
		}
		// A failure to start the service is logged and swallowed, so the label and icon refresh
		// below still runs.
		try {
			startService(in);
		} catch (Throwable e) {
			Log.e("MainActivity", "Unexpected error in onStart.");
			MyLog.e("MainActivity", "Unexpected error in onStart", e);
			e.printStackTrace();
		}
		
		if(m_txtConection != null)
			m_txtConection.setText(this.getConnection());
		if(m_txtStatus != null)
			m_txtStatus.setText(this.getStatusAndUpdateConnFlag());
		if(m_txtType != null)
			m_txtType.setText(this.getConnectionType());
		
		// The static Wi-Fi flag must be refreshed before updateNetworkBtnStatus, which reads it.
		ConnectionManager.m_bWifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).isWifiEnabled();
		
		updateNetworkBtnStatus();
		
		if(SettingWizardActivity.m_bConnectCompleted) {
			if ( m_serviceBinder != null)
				m_serviceBinder.doShowConnectCompletedDlg();
			
			// Cleared after use so the completed dialog appears only once per wizard connection.
			SettingWizardActivity.m_bConnectCompleted = false;
		}

		if (Build.VERSION.SDK_INT < 30) {
			return;
		}
		if (m_bDataMigrationActivity) {
			return;
		}
		// Migration is offered only when the stored migration DB version is 29 or lower and no
		// copy is running. The not-completed flag wins over m_bShowDataMigration.
		if (PreferenceManager.getInstance(this).getInfo()
				.getDBVerForDataMigration() <= 29
				&& !DataMigrationActivity.m_bCopyProcessing) {
			if (PreferenceManager.getInstance(this).getInfo()
					.getDataMigrationNotCompleted()) {
				if (null != m_serviceBinder) {
					// The listener does nothing, so the result of this specifyHostAsync call, with
					// empty strings and 0, is ignored.
					m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
						@Override
						public void OnSpecifyHostAsyncCompleted() {
						}
					};
					m_serviceBinder.specifyHostAsync("", "", 0, false, false);
				}

				Intent intent = new Intent(this, DataMigrationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("showMode",
						DataMigrationActivity.DATA_MIGRATION_SHOW_MODE_NOT_COMPLETED);
				intent.putExtras(bundle);
				// Both branches use request code 5 and differ only in showMode.
				startActivityForResult(intent, 5);
			} else {
				if (m_bShowDataMigration) {
					if (null != m_serviceBinder) {
						m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
							@Override
							public void OnSpecifyHostAsyncCompleted() {
							}
						};
						m_serviceBinder.specifyHostAsync("", "", 0, false,
								false);
					}
					Intent intent = new Intent(this,
							DataMigrationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("showMode",
							DataMigrationActivity.DATA_MIGRATION_SHOW_MODE_NORMAL);
					intent.putExtras(bundle);
					startActivityForResult(intent, 5);
				}
			}
		}
	}

	/**
	 * Wi-Fi off gives network_2 and connected gives network_3. Connecting, failed, idle, shutdown,
	 * no host and no binder give network_1. Any other status leaves the icon unchanged. The
	 * battery icon is refreshed in every case, even after a caught exception.
	 */
	private void updateNetworkBtnStatus() {
		if(!ConnectionManager.m_bWifi)
		{
			setNetworkBtnIcon(getResources()
					.getDrawable(R.drawable.network_2));
			MyLog.d("MainActivity", "updateNetworkBtnStatus,m_bWifi = false");
		} else if (m_serviceBinder != null)
		{
			try
			{
				HostInfo mCurHost = null;
				mCurHost = m_serviceBinder.getHostInfoToConnect();
				
				if (mCurHost != null)
				{
					enmConnectionStatus status = m_serviceBinder.getConStatus();
					if ((status.compareTo(enmConnectionStatus.CON_STATUS_IDLE) != 0)
							&&(status.compareTo(enmConnectionStatus.CON_STATUS_SHUTDOWN) != 0))
					{
						if (status.compareTo(enmConnectionStatus.CON_STATUS_CONNECTING) == 0)
						{
							setNetworkBtnIcon(getResources()
									.getDrawable(R.drawable.network_1));
							MyLog.d("MainActivity", "updateNetworkBtnStatus,CON_STATUS_CONNECTING");
						}
						else if (status.compareTo(enmConnectionStatus.CON_STATUS_CONNECTED) == 0)
						{
							setNetworkBtnIcon(getResources()
									.getDrawable(R.drawable.network_3));
							
							 // The scan button is restyled only for host type 0x30. Its text
							 // changes only when the no-scanner dialog is not needed.
							 if (mCurHost.getHostType() == 0x30)
							 {
								if(MainActivity.m_btnScan!=null){
									m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null,
											getResources().getDrawable(R.drawable.scan_up), null, null);
									if (!PreferenceManager.getInstance(this.getApplicationContext()).getNeedShowNoScannerDialog())
									{
										m_btnScan
												.setText(R.string.scanner_scan_button);
									}
									m_btnScan.setTextColor(getResources()
											.getColor(R.color.title_text_black));
									MyLog.d("MainActivity", "m_btnScan up updateNetworkBtnStatus");
								}
							
							 }
							
							MyLog.d("MainActivity", "updateNetworkBtnStatus,CON_STATUS_CONNECTED");
						}
						else if (status.compareTo(enmConnectionStatus.CON_STATUS_CONNECTFAILED) == 0)
						{
							setNetworkBtnIcon(getResources()
									.getDrawable(R.drawable.network_1));
							MyLog.d("MainActivity", "updateNetworkBtnStatus,CON_STATUS_CONNECTFAILED");
						}
					}
					else
					{
						setNetworkBtnIcon(getResources()
								.getDrawable(R.drawable.network_1));
						MyLog.d("MainActivity", "updateNetworkBtnStatus,CON_STATUS_SHUTDOWN");
					}
				}
				else
				{
					setNetworkBtnIcon(getResources()
							.getDrawable(R.drawable.network_1));
					MyLog.d("MainActivity", "updateNetworkBtnStatus,else");
				}
			} catch (Throwable e) {
				MyLog.e("MainActivity", "Failed to PrepareOptionsMenu.", e);
				e.printStackTrace();
			}
		}
		else
		{
			setNetworkBtnIcon(getResources()
					.getDrawable(R.drawable.network_1));
			MyLog.d("MainActivity", "updateNetworkBtnStatus,m_serviceBinder!=NULL && m_bWifi!=false");
		}

		updateBatteryBtnStatus();
	}
	public static FileInfoListAdapter m_adapter;
	/**
	 * Logs the old value before storing the new one.
	 */
	private synchronized void setBackAvailable(boolean isBackAvailable)
	{
		Log.i( "MainActivity", "isBackAvailable value : " + this.isBackAvailable);
		this.isBackAvailable = isBackAvailable;
	}
	/**
	 * Ignored while an item or folder click is in progress, or while an earlier back press is
	 * still being handled. The guard flag is restored on every path except the one that finishes
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		MyLog.d("MainActivity", "onBackPressed");

		if (m_bItemClicking || m_bFolderClick) {
			MyLog.addLog( "MainActivity", "m_bItemClicking == true! || m_bFolderClick == true!", false);
			return;
		}
		
		if( !isBackAvailable ) 
		{
			MyLog.addLog( "MainActivity", "isBackAvailable == false!", false);
			Log.d( "MainActivity", "isBackAvailable == false!");
			return;
		}
		setBackAvailable(false);
		// With the search bar open, back first clears a non-empty query. Only an empty query
		// closes the bar, and not while the scanner is scanning.
		if(mSearchViewVisible)
		{
			String editString = null;
			if (m_txtSearch.getText() != null)
			{
				editString = m_txtSearch.getText().toString();
			}

			if (editString == null || editString.equals(""))
			{
				if (m_serviceBinder != null && m_serviceBinder.getScannerStatusForMainActIsScanning())
				{
					MyLog.d("MainActivity",
							"onBackPressed=>Cancelled, enmScannerStatus.SCANNER_STATUS_SCANNING.");
					setBackAvailable(true);
					return;
				}
				
				mSearchViewVisible = false;
				m_searchLayout.setVisibility(View.GONE);
				showActionBar();
			}
			else
			{
				// On Chrome OS the editable text is cleared in place and m_bLastStringSpanned is
				// reset, instead of calling setText.
				if(OSUtils.IsChromeOS()){
					m_txtSearch.getEditableText().clear();
					m_bLastStringSpanned = false;
					}
					else{
					m_txtSearch.setText("");
				}
			}
			setBackAvailable(true);
			return;
		}

		// Pops one folder level: the name and trace entries are removed together. An empty trace
		// afterwards means the root was left, which leads to the exit path.
		if(folderListName.size()>0)
		{
			folderListName.remove(folderListName.size()-1);
		}
		if(FileManager.mTraceList.size()>0)
		{
			FileManager.mTraceList.remove(FileManager.mTraceList.size()-1);
		}

		// Leaving the root is refused while the scanner is scanning. Before finishing, do_bind is
		// stored as true, the builder is cleared and the service is bound if it is not already.
		if (FileManager.mTraceList.size() == 0) {
			if (m_serviceBinder != null && m_serviceBinder.getScannerStatusForMainActIsScanning())
			{
				MyLog.d("MainActivity",
						"onBackPressed=>Cancelled, enmScannerStatus.SCANNER_STATUS_SCANNING.");
				setBackAvailable(true);
				return;
			}
			m_bBackPressed = true;
			MyLog.d("MainActivity", "onBackPressed=>Exit!!!");
			SharedPreferences setting = getSharedPreferences("environment_setting", 0);
			SharedPreferences.Editor editor = setting.edit();
			editor.putBoolean("do_bind", true);
			editor.commit();
			ConnectionManager.m_builder = null;
			if (mIsBound != true) {
				MyLog.d("MainActivity", "mIsBound is false =>doBindService");
				doBindService();
			}
			finish();
			FileManager.stopCreateThumb();
			return;
		}

		// Shows the folder now on top of the trace, re-sorted. The scroll position saved on
		// entering it is restored and popped only when both the position and Y lists are
		// non-empty.
		FileManager.mTempFileList = FileManager.mTraceList.get(FileManager.mTraceList.size() - 1).getSubFileList();
		FileManager.sortFileList();
		updateUI(FileManager.mTempFileList);
		if(folderListPosition != null && folderListY != null)
		{
			if(folderListPosition.size() > 0 && folderListY.size() > 0)
			{
				m_listView.setSelectionFromTop((Integer)folderListPosition.get(folderListPosition.size() - 1), (Integer)folderListY.get(folderListY.size() - 1));
				folderListPosition.remove(folderListPosition.size() - 1);
				folderListY.remove(folderListY.size() - 1);
			}
		}
		
		setBackAvailable(true);
	}

	private ListView m_listView;

	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		m_bConfigurationChange = true;

		MyStoreData myData = new MyStoreData();
		myData.managerDlg = m_managerDlg;

		if (m_txtSearch != null)
		{
			myData.searchString = m_txtSearch.getText().toString();
		}
		
		if (m_txtTitle != null)
		{
            myData.m_strTitle = toolbar.getTitle().toString();
		}

		myData.folderListPosition = this.folderListPosition;

		myData.folderListY = this.folderListY;

		myData.m_fileInfoSel = this.m_fileInfoSel;

		myData.m_nFileSelPos = this.m_nFileSelPos;

		myData.progressMsg = this.progressMsg;

		myData.bmJpg = this.bmJpg;
		myData.bmPDF = this.bmPDF;
		myData.bmJpgStack = this.bmJpgStack;
		myData.m_bShowBatteryIcon = m_bShowBatteryIcon;

		myData.isRestartedApp = this.isRestartedApp;

		// A running load task takes precedence over a search task. If neither is running, neither
		// flag is set here.
		if (m_loadFileTask != null
				&& m_loadFileTask.getStatus() != AsyncTask.Status.FINISHED) {
			myData.m_bsearchTask = false;
			myData.m_bLoadInProgress = true;
		} else if (m_searchFileTask != null
				&& m_searchFileTask.getStatus() != AsyncTask.Status.FINISHED) {
			myData.m_bsearchTask = true;
			myData.m_bLoadInProgress = true;
		}

		// Remember which dialog is showing so it can be shown again after the change
		if (m_itemMenu != null && m_itemMenu.isShowing()) {
			// File type 3 records ID 1. With a sync target set and a sync action of 2, ID 7 is
			// recorded. Otherwise ID 2 is recorded.
			if (m_fileInfoSel.getFileType() != 3) {
				if (!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")){
					if (m_cloudPreferenceInfo.getCloudType().equals("Do not sync") || m_fileInfoSel.getSyncAction() == 2){
						myData.m_showedDlgID = 7;
					}else{
						myData.m_showedDlgID = 2;
					}
				}else{
					myData.m_showedDlgID = 2;
				}
				
			} else {
				myData.m_showedDlgID = 1;
			}
			// Only this menu and the no-save-directory dialog are closed here. The other dialogs
			// are just recorded, and only the first one showing in this chain is recorded.
			m_itemMenu.dismiss();
			m_itemMenu = null;
		} else if (m_filePswDlg != null && m_filePswDlg.isShowing()) {
			myData.m_showedDlgID = 3;
		} else if (m_renameDlg != null && m_renameDlg.isShowing()) {
			myData.m_showedDlgID = 5;
		} else if (m_deleteFileDlg != null && m_deleteFileDlg.isShowing()) {
			myData.m_showedDlgID = 4;
		} else if (MyDialog.getInstance().isNoSaveDirectoryDlgShowing()) {
			myData.m_showedDlgID = 6;
			MyDialog.getInstance().cancelNoSaveDirectoryDlg();
		}
		else if (m_renameCloudFileDlg != null && m_renameCloudFileDlg.isShowing()){
			if(m_renameCloudFileET!=null){
				// The trimmed rename text is kept so the dialog can be refilled after the change.
				m_strCloudFileNewName=m_renameCloudFileET.getText().toString().trim();
				if(m_strCloudFileNewName!=null){
					myData.m_strCloudFileNewName=m_strCloudFileNewName;
				}
			}
			myData.m_showedDlgID=8;
		}
		else if (m_deleteCloudFileDlg != null && m_deleteCloudFileDlg.isShowing()){
			myData.m_showedDlgID=9;
		} else if (m_stopSyncDlg != null && m_stopSyncDlg.isShowing()){
			myData.m_showedDlgID=10;
		}
		else if (m_NewVersionInfoDlg != null && m_NewVersionInfoDlg.isShowing()){
			myData.m_showedDlgID=11;
		}
		else if (m_GoogleDriveInfoDlg != null && m_GoogleDriveInfoDlg.isShowing()){
			myData.m_showedDlgID=12;
		}
		else if (m_GoogleDriveCutDownDlg != null && m_GoogleDriveCutDownDlg.isShowing()) {
			myData.m_showedDlgID=13;
		}
		myData.m_strCloudType = m_cloudType;

		return myData;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLog.d("MainActivity", "onConfigurationChanged");

		super.onConfigurationChanged(newConfig);

		if (m_txtConection != null
				&& m_txtStatus != null
				&& m_txtType != null) {

		String txtSearchStr;
		txtSearchStr = m_txtSearch.getText().toString();
		
		setContentView(R.layout.main);
		toolbar=(Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		loadButton();

			// The views are new after setContentView, so every listener must be attached again.
			m_txtSearch = (EditText) findViewById(R.id.txt_query_prefill);
			m_txtSearch.setText(txtSearchStr);
			m_txtSearch.addTextChangedListener(mTextWatcher);
			if(OSUtils.IsChromeOS()){
				m_txtSearch.setOnEditorActionListener(setOnEditorActionListener());
				m_txtSearch.setOnKeyListener(setOnKeyListener());
			}
		
		m_searchLayout=(RelativeLayout) findViewById(R.id.SearchLayout);
		if(mSearchViewVisible) {
			m_searchLayout.setVisibility(View.VISIBLE);			
			m_txtSearch.setFocusable(true);
			m_txtSearch.setFocusableInTouchMode(true);
			m_txtSearch.requestFocus();
			m_txtSearch.requestFocusFromTouch();
		}
		
		m_btnCancelSearch = (Button) findViewById(R.id.btn_search_cancel);
		m_btnCancelSearch.setOnClickListener(mSearchCancelListener);
		m_listView = (ListView) findViewById(R.id.ListView01);
		m_listView.setItemsCanFocus(true);
		m_listView.setOnItemClickListener(itemClickListener);
		m_listView.setOnItemLongClickListener(itemLongClickListener);
		m_listView.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
			updateTitle();
			// A failed label refresh is logged and does not stop the network icon update.
			try {
				m_txtConection = (TextView) findViewById(R.id.Txt_Connection_Name);
				m_txtType = (TextView) findViewById(R.id.txt_connection_type);
				m_txtStatus = (TextView) findViewById(R.id.txt_connection_status);
				
				if(m_txtConection != null)
					m_txtConection.setText(this.getConnection());
				if(m_txtStatus != null)
					m_txtStatus.setText(this.getStatusAndUpdateConnFlag());
				if(m_txtType != null)
					m_txtType.setText(this.getConnectionType());
			} catch (Throwable e) {
				Log.e( "MainActivity", "Failed to do onResume.", e);
				MyLog.e("MainActivity", "Failed to do onResume.", e);
				e.printStackTrace();
			}
		
			updateNetworkBtnStatus();
		}
	}
}
