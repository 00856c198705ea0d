package com.belnonex.pfu.net;
import android.app.Service;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager extends Service {
	
	public static boolean m_bIsAutoConnect = true;
	/** Scanner device control */
	private static SSDevCtl m_ssDevCtl;
	/**
	 * Read once when the class loads, so it reflects the card state at that moment until something
	 * assigns it again. It is volatile so that such a write from another thread is seen here.
	 */
	public static volatile boolean m_bSDCardExists = Environment.getExternalStorageState().equals("mounted");
	public static int m_nCurPageNumber = 1;
	public static boolean m_bConnected = false;
	private boolean m_bContinueScan;
	/** Loop control of UDP finding */
	private int m_cntRetryFindTargetHostInfo;
	private HostListArray m_hostList;
	private int m_nInterval;
	private int m_nReceivePort;
	private int m_nServerPort;
	private DeviceFinder m_deviceFinder = null;
	private FileTransfer m_fileTransfer = null;
	/** UDP find timer */
	private Timer m_timerFindTargetHostInfo = null;
	private boolean m_bAutoUpdate = false;
	private String m_strDir = null;
	private boolean m_bSendingDataToExternalApp = false;
	private boolean m_bAutoConnect = false;
	private boolean m_bIPSpecify = false;
	private boolean m_bEmergencyStopContinueScan = false;
	private boolean m_bEmergencyStopStopScan = false;
	private boolean m_bCancelScan = false;
	private boolean m_bBatteryWarningMsgShowed = false;
	private Handler handler = new Handler();
	private int m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
	
	/**
	 * enum of Scanner status
	 */
	public enum enmScannerStatus {
		SCANNER_STATUS_IDLE,
		SCANNER_STATUS_ERRDLG,
		SCANNER_STATUS_SCANNING,
		SCANNER_STATUS_SCANERROR_WAITTING,
		SCANNER_STATUS_CONNECTING,
		SCANNER_STATUS_DISCONNECTING,
		SCANNER_STATUS_FIRM_UPDATING		
	}
	
	/**
	 * enum of Connection status
	 *
	 */
	public enum enmConnectionStatus {
		/** No connection */
		CON_STATUS_IDLE,
		/** Connecting */
		CON_STATUS_CONNECTING,
		/** Connected */
		CON_STATUS_CONNECTED,
		/** Connection failed */
		CON_STATUS_CONNECTFAILED,
		/** Scanner disconnected */
		CON_STATUS_SHUTDOWN,
		/** Connection canceled  */
		CON_STATUS_CONNECTCANCELED
	}
	
	public int getConnectedHostType() {
		return m_nConnectedType;
	}
	
	/**
	 * Start scanning
	 */
	public void startScan() {
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start!!");
		
		// Scanning needs both a device control and a live connection. Without them, finding
		// restarts only if the scan button still shows the connection label.
		if (m_ssDevCtl != null && m_bConnected) {
			// Scan error waiting for recovery?
			if (getScannerStatus() == enmScannerStatus.SCANNER_STATUS_SCANERROR_WAITTING) {
				MyLog.addLog("Service", "ConnectionManager : startScan() --> startRecovery", false);
				startRecovery();
			} else if (getScannerStatus() == enmScannerStatus.SCANNER_STATUS_IDLE) {
				// Start scanning
				ScanSnapSettings ssSettings = ScanSnapSettingManager.getInstance(getApplicationContext()).getScanSnapSettings();
				PreferenceInfo preferenceInfo = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo();
				String dataFolder = new String(preferenceInfo.getDataPath());

				if (ssDataDirectoryExist(dataFolder)) {
					MyLog.addLog("Service", "ConnectionManager : startScan() --> startScan", false);
					Log.e("debug", "startScan() --> StartScan");
					MyLog.addLog("Service", "startScan() --> StartScan", false);
					m_ssDevCtl.StartScan(ssSettings, dataFolder);
				} else {
					doShowNoSaveDirectoryDlg();
				}
			} else if ((getScannerStatus() == enmScannerStatus.SCANNER_STATUS_SCANNING) ||
					getScannerStatus() == enmScannerStatus.SCANNER_STATUS_ERRDLG) {
				// Any status other than error-waiting or idle ends up here without starting
				// anything.
				MyLog.addLog("Service", "ConnectionManager : startScan() --> Scanning return!", false);
				Log.e("debug", "startScan() --> return");
				return;
			}
		} else if (!PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog()
				&& (MainActivity.m_btnScan != null) 
				&& MainActivity.m_btnScan.getText().equals(getResources().getString(R.string.str_connection))) {
			//Set Connection Status with Disconnecting for Timer Judging
			setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN);
			
			startDeviceFinding(this.m_bAutoConnect, this.m_bIPSpecify);
			m_cntRetryFindTargetHostInfo = 0;
		}

		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}

	/**
	 * Returns false when there is no SD card, when the path is null or empty, or when the path is
	 * an existing regular file. A path that does not exist yet passes, because only an existing
	 * file is rejected.
	 */
	protected boolean ssDataDirectoryExist(String dataFolder) {
		boolean ret = true;
		if (!m_bSDCardExists) {
			ret = false;
		} else if ((dataFolder != null) && (!dataFolder.equals(""))) {
			File file = new File(dataFolder);
			if (file.isFile()) {
				ret = false;
			} else {
				ret = true;
			}
		} else {
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Check if the number of files or of pages in a merged PDF is over the limit
	 * 
	 * @param errId
	 *            kind of check; only 4 is checked
	 * @return false : the limit is exceeded. true : within the limit.
	 */
	public boolean checkFileCount(int errId) {
		// Only errId 4 with multi-file save enabled is limited; every other case returns true.
		if ((errId == 4) && ( ScanSnapSettings.getInstance().getMultiFileSave())  ) {
			if(ScanSnapSettings.getInstance().getScanFileType() == 2){
				// With file type 2, pages 1 to 1000 are allowed and page 1001 fails.
				if(m_nCurPageNumber > 1000){
					MyLog.addLog("Service", " in single mode :page number exceed 1000 in one PDF file", false);
					Log.e("Service", "page number exceed 1000");
					return false;
				}
			}else {
				// A count of -1 also counts as over the limit; 999 passes and 1000 fails.
				if (SSDevCtl.m_nFileCount == -1 || SSDevCtl.m_nFileCount > 999) {
					Log.w("Service", "Too many files in the database.");
					MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";getFileOutput Over Err : Too many files in the database.", false);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Recovery scanned images
	 * 
	 * @return always true
	 */
	public boolean startRecovery() {
		MyLog.addLog("Service", "ConnectionManager : startRecovery() --> Begin", false);
		
		if (m_ssDevCtl != null && m_bConnected) {
			ScanSnapSettings ssSettings = ScanSnapSettingManager.getInstance(getApplicationContext()).getScanSnapSettings();
			PreferenceInfo preferenceInfo = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo();
			String dataFolder = new String(preferenceInfo.getDataPath());

			if (ssDataDirectoryExist(dataFolder)) {
				if (checkFileCount(4)) {
					MyLog.addLog("Service", "startRecovery--->before set to true", false);
					// Both flags are set before the pending read is canceled and recovery starts.
					// Recovery is skipped entirely when the file limit is hit.
					setContinueScan(true);
					SSDevCtl.m_bWaitToEndJob = false;
					
					m_ssDevCtl.cancelRead();
					
					MyLog.addLog("Service", "startRecovery--->after join last scan thread", false);
					m_ssDevCtl.StartRecovery(ssSettings, dataFolder);
				} else {
					MyLog.addLog("Service", "startRecovery--->file exceed 1000", false);
				}
			} else {
				doShowNoSaveDirectoryDlg();
			}
		}
		

		MyLog.addLog("Service", "ConnectionManager : startRecovery() --> Over", false);
		// Returns true even when nothing was started.
		return true;
	}
	
	public void setContinueScan(boolean bContinueScan) {
		this.m_bContinueScan = bContinueScan;
	}
	
	public boolean isSendingDataToExternalApp() {
		return m_bSendingDataToExternalApp;
	}
	public void setSendingDataToExternalApp(boolean bSendingDataToExternalApp) {
		this.m_bSendingDataToExternalApp = bSendingDataToExternalApp;
	}	
	public boolean isEmergencyStopContinueScan() {
		return m_bEmergencyStopContinueScan;
	}	
	public void setEmergencyStopContinueScan(boolean bEmergencyStopContinueScan) {
		this.m_bEmergencyStopContinueScan = bEmergencyStopContinueScan;
	}	
	public boolean isEmergencyStopStopScan() {
		return m_bEmergencyStopStopScan;
	}	
	public void setEmergencyStopStopScan(boolean bEmergencyStopStopScan) {
		this.m_bEmergencyStopStopScan = bEmergencyStopStopScan;
	}	
	public boolean isCancelScan() {
		return m_bCancelScan;
	}	
	public void setCancelScan(boolean bCancelScan) {
		this.m_bCancelScan = bCancelScan;
	}	
	public boolean isBatteryWarningMsgShowed() {
		return m_bBatteryWarningMsgShowed;
	}
	public void setBatteryWarningMsgShowed(boolean bBatteryWarningMsgShowed) {
		this.m_bBatteryWarningMsgShowed = bBatteryWarningMsgShowed;
	}
	
	/**
	 * Return status of scanning process
	 */
	public boolean isContinueScan() {
		return m_bContinueScan;
	}
	
	/**
	 * Add scanner host
	 * @param info
	 */
	protected void addHostInfo(HostInfo info) {
		
		this.m_hostList.addHostInfo(info);
		
	}
	
	/**
	 * Set password to FileTransfer and SSDevCtl
	 * 
	 * @param password Password
	 */
	protected void setPassword(byte[] password) {	
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		
		// The field is copied to a local so the null check and the call use the same object, even
		// if the field is reassigned meanwhile.
		FileTransfer hostAgent = this.m_fileTransfer;
		if(hostAgent != null){
			hostAgent.setPassword(password);
		}
		if(m_ssDevCtl != null){
			m_ssDevCtl.setPassword(password);
		}
	}
	
	/**
	 * Notify FileTransfer and SSDevCtl that password input was canceled
	 */
	protected void setCancelInputPassword() {
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		
		FileTransfer hostAgent = this.m_fileTransfer;
		if(hostAgent != null){
			hostAgent.setCancelInputPassword();
			
		}
		if(m_ssDevCtl != null){
			m_ssDevCtl.setCancelInputPassword();
		}
	}
	
	/**
	 * Notify FileTransfer and SSDevCtl that password input started
	 */
	protected void setStartInputPassword() {
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		
		FileTransfer hostAgent = this.m_fileTransfer;
		if(hostAgent != null){
			hostAgent.setStartInputPassword();
			
		}
		if(m_ssDevCtl != null){
			m_ssDevCtl.setStartInputPassword();
		}
	}
	/**
	 * Start scanner device finding process
	 * @param context
	 * @return false if finding could not be started
	 */
	private boolean startDeviceFinding(Context context){
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		
		// A missing local host instance ends finding before any port is opened; the log treats
		// this as Wi-Fi being off.
		if (LocalHostInfo.getInstance(this) == null) {
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (WIFI shutdown during startDeviceFinding call.)");
			return false;
		}
		
		String strIP = null;
		
		// Get setting values
		PreferenceManager prefManager = PreferenceManager.getInstance(this);
		PreferenceInfo preferenceInfo = prefManager.getInfo();
		this.m_nReceivePort = preferenceInfo.getRecvPort();
		this.m_nServerPort = preferenceInfo.getSendPort();
		// The setting is multiplied by 1000; for example, 3 becomes 3000.
		this.m_nInterval = preferenceInfo.getResponseWaitTime() * 1000;
		this.m_bAutoUpdate = preferenceInfo.getAutoUpdate();
		boolean bAutoConnect = preferenceInfo.getAutoConnect();
		this.m_strDir =  new String(preferenceInfo.getDataPath());
		 
		boolean stopFlg = false;
		
		//Get ScannerName Data from CarrySetting if exist
		CarrySettingControl carryControl = CarrySettingControl.getInstance(this);
		String strScannerName = carryControl.getScannerName();
		// Host type passed to the host list when finding by name
		int nHostType = 48;
		//Check ScannerName Format
		if(strScannerName != null && !strScannerName.equals("")){
			MyLog.d("Service", "[ScannerName] is " + strScannerName);	
			
			// A name in IP format is used as the address and the name is cleared, so the unicast
			// branch below is taken.
			if(CarrySettingControl.checkIPFormat(strScannerName)){
				MyLog.d("Service", "Set host ip " + strScannerName);
				strIP = strScannerName;
				strScannerName = null;
			}else{

				// The stored IP is reused only if the stored host type is 48 and the stored host
				// name matches the carried name. Otherwise the IP is cleared and the scanner is
				// searched for by name.
				PreferenceManager preManager = PreferenceManager.getInstance(this);
				int nPrefHostType = preManager.getInfo().getHostType();
				strIP = preManager.getInfo().getIPAddress();
				String sHostName = preManager.getInfo().getHostName();
				if(sHostName != null && !sHostName.equals("") && strScannerName != null && !strScannerName.equals("")){
					if((nPrefHostType == 48) && (strScannerName.equals(sHostName)) ){
						MyLog.d("Service", "Set host ip " + strIP);
					}else{
						strIP = null;
					}
				}else{
					strIP = null;
				}
			}
		}else{
			MyLog.d("Service", "[ScannerName] is null");	
			// MainActivity without auto connect gets no target. It reaches the stopFlg return
			// after the listeners are opened.
			if((context instanceof MainActivity) && !bAutoConnect){
				nHostType = 0;
				strScannerName = null;
				strIP = null;
			}else{
				PreferenceManager preManager = PreferenceManager.getInstance(this);
				nHostType = preManager.getInfo().getHostType();
				
				if(nHostType == 48){
					strIP = preManager.getInfo().getIPAddress();
					strScannerName = preManager.getInfo().getHostName();
				}else{
					strScannerName = null;
					strIP = null;
				}
			}
		}
		
		if(context instanceof MainActivity){
			MyLog.d("Service", "MainActivity set externalAppCall is false");
	 		Log.v("test!", "MainActivity set externalAppCall is false");
	 		carryControl.setExternalAppCall(false);
		}
		
		// check host name and ip
		if(strScannerName == null && strIP == null){
			// The dialog is shown in both cases. Other callers stop here before opening any port,
			// while MainActivity still opens its listeners.
			doShowServiceDialog(getString(R.string.err_msg_no_scanner_specified));
			if(!(context instanceof MainActivity)){
				MyLog.d("Service", "host name and ip is null");							
				return false;
			}else{
				MyLog.d("Service", "MainActivity start connection");
				stopFlg = true;
			}
		}
		
		
		// Start listening
		try{
			// If the port check fails, only a toast is posted to the handler, and execution
			// continues to the connect steps below.
			if (checkPortNum(m_nReceivePort, m_nServerPort)) {
				if (m_deviceFinder != null) {
					// Start UDP listening
					if (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort)) {
						MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))");
						return false;
					}						
				}
				
				if(context instanceof MainActivity){
					// Start TCP listening
					if (!m_deviceFinder.StartServerReceiving(m_nReceivePort)) {
						MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (!m_deviceFinder.StartServerReceivingTCP(m_nReceivePort))");
						return false;
					}
				}
				
			} else {
				MyLog.d("Service", "Error port");
				Runnable dlgThread = new Runnable() {
					public void run() {
						try {
							MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_open_port), 5000);
						} catch (Throwable tr) {
							tr.printStackTrace();
						}
					}
				};
				// Posted through the service's handler so the toast is shown from the handler's
				// thread, not the caller's.
				handler.post(dlgThread);
			}
		} catch (Exception e){
			doShowServiceDialog(getString(R.string.err_msg_no_scanner_specified));
			return false;
		}
		
		// The listeners are running but no connection is attempted.
		if(stopFlg == true){
			MyLog.d("Service", "stopFlag is true, return!");							
			return true;
		}
		// An IP takes precedence over a name; both may be set when the stored host matched.
		if (strIP != null) {
			// Use neither UDP nor TCP when specifying destination.
			MyLog.d("Service", "specifyHostUnicastAsync " + strIP);
			
			specifyHostUnicastAsync(strIP, strScannerName, true, preferenceInfo.getScannerType());
		} else if (strScannerName != null) {
			MyLog.d("Service", "strHostName = " + strScannerName);	
			
			// Start finding the scanner by name
			if (!(context instanceof MainActivity)){
				if (m_deviceFinder != null && !m_deviceFinder.startScannerFinding(1000, m_nReceivePort)) {
					MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (m_deviceFinder.startScannerFinding(false, FINDING_INTERVAL_AUTO)");
					return false;
				}			
			}else{
				if (m_deviceFinder != null && !m_deviceFinder.StartDeviceFinding(false, 1000, m_nServerPort, m_nReceivePort, false)) {
					MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (m_deviceFinder.StartDeviceFinding(false, FINDING_INTERVAL_AUTO)");
					return false;
				}
			}
			
			// Connect specified scanner
			m_bIsAutoConnect = false;
			// strScannerName is reassigned above, so the anonymous TimerTask needs this final copy
			// to capture it.
			final String strScanerNameToConnect = strScannerName;

  			this.m_hostList.specifyHost("", strScannerName, nHostType, preferenceInfo.getScannerType());
			sendMsgToClients(Message.obtain(null, 303));	
	 		
	        // The retry count is reset before the timer starts, so the first check starts from
	        // zero.
	        m_cntRetryFindTargetHostInfo = 0;
        	// The first check runs after 500 ms, then every 1000 ms at a fixed rate, so late runs
        	// are caught up. Throwables are caught inside run because an uncaught one would end
        	// the Timer thread and stop all later checks.
        	m_timerFindTargetHostInfo = new Timer("CheckHostTimer");
			m_timerFindTargetHostInfo.scheduleAtFixedRate( 
					new TimerTask(){
						public void run() {
							try {
								checkScannerNameToConnect(strScanerNameToConnect);
							} catch (Throwable tr) {
								tr.printStackTrace();
								MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + tr, false);
							}
						}
					}, 
				500, 1000
			);
		}
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
		return true;	
	}

}
