package com.belnonex.pfu.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MapleSettingWizardActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerInfoActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SettingWizardActivity;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import java.util.ArrayList;

/**
 * This class handles the communication with the device.
 */
public class ConnectionManager extends Service {
	private static SSDevCtl m_ssDevCtl;

	/**
	 * Read by getConStatus without locking. volatile makes each write visible to other threads.
	 */
	private volatile enmConnectionStatus m_ConStatus = enmConnectionStatus.CON_STATUS_IDLE;

	private FileTransfer m_fileTransfer = null;

	public static boolean m_bFindDevice = false;

	private boolean m_bAutoUpdate = false;

	private String m_strDir = null;

	private volatile boolean m_bStopFileTransFromUI = false;

	private HostListArray m_hostList;

	/**
	 * Guarded by synchronizing on the list itself in sendMsgToClients.
	 */
	private volatile ArrayList<Messenger> m_clients = new ArrayList<>();

	private static AlertDialog m_scanErrorMsgDialog = null;

	public static boolean scan_interrupt = false;

	private Object m_settingStatusobj = new Object();

	private ProgressDialog autoMoveProgressDialog;

	public static boolean m_bConnected = false;
	
	private boolean m_bSendingDataToExternalApp = false;
	
	public static int CONNECTED_HOST_TYPE_NONE = 0;
	public static int CONNECTED_HOST_TYPE_PC_OR_MAC = 1;
	public static int CONNECTED_HOST_TYPE_SCANNER = 2;
	
	private int m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
	
	private int m_nConnectHostType;

	private boolean m_bIPSpecify = false;
 
	private boolean m_bScanCanNotRead;
	
	private boolean m_bContinueScan;
	public static enum enmScannerStatus {
		SCANNER_STATUS_IDLE, SCANNER_STATUS_ERRDLG, SCANNER_STATUS_SCANNING, SCANNER_STATUS_SCANERROR_WAITTING, SCANNER_STATUS_CONNECTING, SCANNER_STATUS_DISCONNECTING, SCANNER_STATUS_FIRM_UPDATING
	};

	public static enum enmConnectionStatus {
		CON_STATUS_IDLE, CON_STATUS_CONNECTING, CON_STATUS_CONNECTED, CON_STATUS_CONNECTFAILED, CON_STATUS_SHUTDOWN, CON_STATUS_CONNECTCANCELED
	};
	

	public void sendMsgToClients(Message msg) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");


			try {
				synchronized (m_clients) {
					// Walks the list from the end, so removing a dead client at index i does not
					// shift the clients still to be visited. The last registered client is reached
					// first.
					for (int i = m_clients.size() - 1; i >= 0; i--) {
						try {
							// Each client gets its own copy, because a Message handed to send()
							// cannot be sent a second time.
							Message msgSent = Message.obtain(msg);
							m_clients.get(i).send(msgSent);
							
							// From API level 21 on, message 306 goes to the newest client only
							if (OSUtils.getAPILevel() >= 21 && msg.what == 306)
								break;

						} catch (RemoteException e) {
							// A client whose send throws is dropped and the loop moves on to the
							// next older one. On API 21 and up, message 306 therefore still
							// reaches the newest live client.
							m_clients.remove(i);
							MyLog.e("Service",
									"Failed to send the message.", e);
						}
					}
				}
			} catch (Throwable t) {
				// Any other failure ends delivery to the remaining clients and is only logged.
				MyLog.w("Service", "Registered activity disappeared.");
				MyLog.e("Service", "Registered activity disappeared.", t);
				t.printStackTrace();
			}


		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End");
	}


	/**
	 * Returns SCANNING whenever a dialog is open, a read state is set, or
	 * ScannerReadingProActivity is current without b_scanPrepareing. Otherwise the first set flag
	 * below decides.
	 */
	public enmScannerStatus getScannerStatus() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		// Any open dialog or pending read state counts as scanning
		if ((this.autoMoveProgressDialog == null)
				&& (m_scanErrorMsgDialog == null)
				&& (ScanErrActivity.m_delteDlg == null)
				&& (!(ServiceBindActivity.curContext instanceof ScannerReadingProActivity)
						|| ScannerReadingProActivity.b_scanPrepareing)
				&& (ScanErrActivity.cancelReadDialog == null)
				&& !m_bScanCanNotRead
				&& !m_bContinueScan) {
			// The order matters: a waiting scan error hides scanning, scanning hides connecting,
			// and connecting hides a firmware update.
			if (SSDevCtl.m_bWaitToEndJob) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End SCANNER_STATUS_SCANERROR_WAITTING");
				return enmScannerStatus.SCANNER_STATUS_SCANERROR_WAITTING;
			}
			if (m_ssDevCtl.m_bScanProcessing) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End SCANNER_STATUS_SCANNING");
				return enmScannerStatus.SCANNER_STATUS_SCANNING;
		    }  
			if (m_ssDevCtl.m_bConnecting) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End SCANNER_STATUS_CONNECTING");
				return enmScannerStatus.SCANNER_STATUS_CONNECTING;
			}
		    if (SSDevCtl.m_bFirmUpdateProcessing) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End SCANNER_STATUS_FIRM_UPDATING");
				return enmScannerStatus.SCANNER_STATUS_FIRM_UPDATING;
			}
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End SCANNER_STATUS_IDLE");
			return enmScannerStatus.SCANNER_STATUS_IDLE;
		}
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End SCANNER_STATUS_SCANNING");
		return enmScannerStatus.SCANNER_STATUS_SCANNING;
	}

	/**
	 * True only for SCANNING. Connecting, firmware update and scan-error waiting all report false.
	 */
	public boolean isScanning() {
		if(getScannerStatus() == enmScannerStatus.SCANNER_STATUS_SCANNING)
			return true;
		return false;
	}

	/**
	 * Returns 1 while a scan is being prepared, 3 while data goes to an external app or a scan
	 * error dialog is open, and otherwise 2, even when idle.
	 */
	public int getExternalAppCallStatus() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		if(ScannerReadingProActivity.b_scanPrepareing){
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " EXTERNAL_CALL_STATUS_CONNECTING");
			return 1;
		}
		if (m_bSendingDataToExternalApp || m_scanErrorMsgDialog!=null) {
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " EXTERNAL_CALL_STATUS_MOVING");
			return 3;
	    }  
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " EXTERNAL_CALL_STATUS_SCANNING");
		return 2;
	}
	
	public void setCanNotReadStatus(boolean b) {
		this.m_bScanCanNotRead = b;
	}
	
	public Boolean getScannerStatusForMainActIsScanning() {
		MyLog.d("Service",
    			"getScannerStatusForMainActIsScanning");
		// The null check comes first, so getScannerStatus runs only once an SSDevCtl exists.
		if ((m_ssDevCtl != null)&&(enmScannerStatus.SCANNER_STATUS_SCANNING == this
				.getScannerStatus()) ) {
			return true;
		}
		return false;
	}

	public ConnectionManager.enmConnectionStatus getConStatus() {
		return this.m_ConStatus;
	}

	protected void setConStatus(
			ConnectionManager.enmConnectionStatus conStatus) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start=>" + conStatus);
		this.m_ConStatus = conStatus;
		// m_ConStatus is stored before any branch runs, so every early return below still leaves
		// the new status in place.
		if (conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_SHUTDOWN) == 0) {

			// Message 200 goes out before m_bConnected and the connected type are reset, so
			// clients handling it still see the old values.
			sendMsgToClients(Message.obtain(null, 200));
			m_bConnected = false;
			MyLog.d("Service", "m_bConnected = false(shutdown)");
			m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
			
			doUpdateScanBtn(R.drawable.scan_disabled);
			doUpdateConnectionStatus();
			doUpdateScannerInfo("-", "-");
			MainActivity.m_bShowBatteryIcon = false;
			stopKeepAliveCommand();
			if(m_ssDevCtl != null)
				m_ssDevCtl.stopAutoDisconnectTimer();
		} else if (conStatus
				.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED) == 0) {
			
			m_bFindDevice = false;

			
			// The host is cleared before message 203 is built, so the message carries the cleared
			// host info.
			m_hostList.clearHostToConnect();
			sendMsgToClients(Message.obtain(null, 203,
					m_hostList.m_hostInfoToConnect));
			m_bConnected = false;
			MyLog.d("Service", "m_bConnected = false(connectcanceled)");
			m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
			
			
		} else if (conStatus
				.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED) == 0) {

			m_bFindDevice = false;
			HostInfo hostInfo = null;
			String hostName = null;
			hostInfo = this.m_hostList.getHostInfoToConnect();
			if (hostInfo != null) {
				hostName = hostInfo.getHostName();
			}
			
			// No failure dialog is shown during a firmware update, in the setting wizard, or in
			// the Maple wizard unless an IP was specified. The reset after this block runs in
			// every case.
			if (!SSDevCtl.m_bFirmUpdateProcessing
					&& !(ServiceBindActivity.curContext instanceof SettingWizardActivity) 
					&& !(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity&&!MapleSettingWizardActivity.m_bIPSpecify)
				 ) {
				try {
					// Once a FileTransfer exists, it decides the message even if an SSDevCtl is
					// also present.
					if (m_fileTransfer != null) {
						String strError = m_fileTransfer
								.getErrorDescription();
						if (strError == null)
							doShowServiceDialog(getString(R.string.connection_failure_PC_sending));
						else {
							if (strError
									.compareTo(getString(R.string.connection_failure_too_many_dev)) == 0) {
								// Returns at once. The host to connect is not cleared, message 203
								// is not sent, and m_bConnected keeps its old value.
								retryConnectAlert();
								return;
							}
							else if (strError
									.compareTo(getString(R.string.connection_failure_password_NG)) == 0)
								doServiceNotification(strError);
							else
								doShowServiceDialog(m_fileTransfer
										.getErrorDescription());
						}
					} else if (m_ssDevCtl != null) {
						String strError = m_ssDevCtl
								.getErrorDescription();
						// An SSDevCtl error string not matched below shows nothing.
						if (strError == null) {
							doShowServiceDialog(getString(R.string.connection_failure_scansnap_sending));
						} else if (strError
								.compareTo(getString(R.string.connection_failure_password_NG)) == 0) {

							CarrySettingControl csc = CarrySettingControl
									.getInstance(ServiceBindActivity.curContext); 
							// External callers are sent back first. The notification below is
							// shown whether or not that callback succeeds.
							if (csc.isExternalAppCall()) { 
								if (!csc.callBackLauncher(null,
										((Activity) ServiceBindActivity.curContext))) { 
									doShowCallBackErrDlg(ServiceBindActivity.curContext); 
								}

							}
							doServiceNotification(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_scanner_communication)) == 0) {
							doShowServiceDialog(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_other)) == 0) {
							doShowServiceDialog(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_scansnap_sending)) == 0) {
							doShowServiceDialog(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_scansnap_occupied)) == 0) {
							doShowServiceDialog(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_scansnap_is_busy)) == 0) {
							doShowServiceDialog(strError);
						}
					} else if (hostName != null) {
						PreferenceInfo preference = PreferenceManager
								.getInstance(this).getInfo();
						boolean specifyConnecting = preference
								.getAutoConnect();
						HostInfo hInfo = this.m_hostList
								.getResultHostInto(specifyConnecting);
						if (hInfo != null)
							doShowServiceDialog(getString(R.string.connection_failure_host_unkown));
						else
							doShowServiceDialog(getString(R.string.connection_failure_network));
					}
				} catch (Throwable t) {
					// Failures while choosing the message are only logged, so the reset below
					// still happens.
					MyLog.e("Service",
							"error occured when get error description msg.", t);
				}
			}
			this.m_hostList.clearHostToConnect();
			sendMsgToClients(Message.obtain(null, 203,
					m_hostList.m_hostInfoToConnect));
			m_bConnected = false;
			MyLog.d("Service", "m_bConnected = false");
			m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
			
			
		} else if (conStatus
				.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTING) == 0) {
			// Concurrent CONNECTING transitions through this method are serialized on
			// m_settingStatusobj.
			synchronized (this.m_settingStatusobj) {
				
				scan_interrupt = false;
				m_bFindDevice = false;
				HostInfo hostInfo = this.m_hostList.getHostInfoToConnect();
				// Without a host, no message 201 is sent and no device object is built, yet
				// m_ConStatus already reads CONNECTING.
				if (hostInfo == null) {
					MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
							+ " End (hostname == null  || hostIP == null)");
					return;
				}
				String serverName = hostInfo.getHostName();
				
				sendMsgToClients(Message.obtain(null, 201,
						m_hostList.m_hostInfoToConnect));
				m_bConnected = false;
				m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
				
				stopDeviceFinding();
    			// Heartbeating always starts with true here. Once connected, it restarts with
    			// m_bAutoUpdate.
    			startHeartBeating(true);
				int hostType = hostInfo.getHostType();
				
				closeScanSnapSearchingDlg();
				
				// Host type 48 is driven by a new SSDevCtl and every other type by a new
				// FileTransfer. The previous instance is replaced, not reused.
				if (hostType == 48) {
					if(hostInfo != null && hostInfo.getProductName() != null && hostInfo.getProductName().contains("ix100"))
						MainActivity.m_bShowBatteryIcon = true;
					
					m_ssDevCtl = new SSDevCtl(this);
					
					if(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity) { 
						m_ssDevCtl.StartConnectSetupDevice(m_nConnectHostType);
					}
					else {
						if (!m_ssDevCtl.StartConnectDevice())
							doShowServiceDialog(getString(R.string.connection_failure_scansnap_sending));
					}
				} else {
					
					m_fileTransfer = new FileTransfer(this);
					// The stop flag is copied in once, at creation.
					m_fileTransfer
							.setStopFileTransFromUI(m_bStopFileTransFromUI);
					
					if (!m_fileTransfer.StartConnectDevice())
						doShowServiceDialog(getString(R.string.connection_other_error));
				}
			}
		} else if (conStatus
				.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED) == 0) {
			closeScanSnapSearchingDlg();
			setContinueScan(false); 
			m_bFindDevice = false;

			String hostName = null;
			String hostIP = null;
			String productName = null;
			int hostType = 0;
			HostInfo hInfo = this.m_hostList.getHostInfoToConnect();
			if (hInfo != null) {
				hostName = hInfo.getHostName();
				hostIP = hInfo.getIPAddress();
				hostType = hInfo.getHostType();
				productName = hInfo.getProductName();
			}
			// A missing name or IP ends the transition without message 202, so m_bConnected keeps
			// its earlier value.
			if ((hostName == null) || (hostIP == null) || hInfo == null) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
    					+ " End (hostname == null  || hostIP == null)");
				return;
			}
			boolean saveResult = false;
			String strComputerId = null;
			PreferenceInfo preference = PreferenceManager.getInstance(this)
					.getInfo();
			preference.setIPAddress(hostIP);
			preference.setHostName(hostName);
			preference.setHostType(hostType);
			preference.setScannerType(productName);
			// Read back after setScannerType, so the model checks below use the stored scanner
			// type.
			strComputerId = preference.getScannerType();
			
			CarrySettingControl csc = CarrySettingControl
					.getInstance(this); 
			// Only a connection that is not an external call saves the preferences. On an external
			// call, the values set above are not saved here.
			if (!csc.isExternalAppCall()) { 
				// Connect host type 3 clears the address and name again and skips saving.
				if(m_nConnectHostType==3) {
					preference.setIPAddress(null);
					preference.setHostName(null);
				}
				else {
				MyLog.addLog("Service", "setIPAddress:" + hostIP 
						+ " setHostName:" 
						+ hostName + " setHostType:" + hostType, false);
				
				saveResult = PreferenceManager.getInstance(this)
						.savePreferenceInfo();
				if (!saveResult) {
					doToastMsg(getString(R.string.connection_failed_save_preference));
				}
				
				if (preference.getHostType() == 48) {
					ScanSnapSettingManager.getInstance(this)
							.tryLoadSeparateSetting();
				}
				
				}
			} else { 
				
				// Feed setting 2 forces default reading for every model except ix1500 and ix1600.
				if(csc.getScanSnapSettings().getFeedSetting() == 2 && strComputerId != null 
				  && !strComputerId.contains("ix1500") && !strComputerId.contains("ix1600")) {
					csc.m_isdefaultRead = true;
				}
				
				if (csc.isDefaultRead()) {
					SharedPreferences settingPref = ServiceBindActivity.curContext
							.getSharedPreferences("scanner_setting", 0); 
					ScanSnapSettings settings = ScanSnapSettingManager
							.getInstance(
									ServiceBindActivity.curContext) 
							.getScanSnapSettings();
					if (strComputerId != null && strComputerId.contains("ix500")) {
						// If the int key is absent, the old boolean key decides. For example, an
						// old value of true gives feed setting 1. The boolean defaults to false
						// (0) for ix500 and to true (1) for ix100.
						boolean oldValIX500 = settingPref.getBoolean(
								"scanner_continue_read_ix500", false); 
						int feedSettingIX500 = settingPref.getInt(
								"scanner_feed_setting_ix500", oldValIX500 ? 1
								: 0);
						settings.setFeedSetting(feedSettingIX500);
					} else if (strComputerId != null
							&& strComputerId.contains("ix100")) {
						boolean oldValIX100 = settingPref.getBoolean(
								"scanner_continue_read_ix100", true);
						int feedSettingIX100 = settingPref.getInt(
								"scanner_feed_setting_ix100", oldValIX100 ? 1
								: 0);
						settings.setFeedSetting(feedSettingIX100);
						settings.setFaceToRead(1);
						settings.setMultiFeed(false);
					} else if (strComputerId != null
							&& (strComputerId.contains("ix1500") || strComputerId
									.contains("ix1600"))) {
						int feedSettingNorn = settingPref.getInt(
								"scanner_feed_setting_norn", 0);
						settings.setFeedSetting(feedSettingNorn);
					} else if (strComputerId != null
							&& strComputerId.contains("ix1300")) {
						int feedSettingIX1300UTrun = settingPref.getInt(
								"scanner_feed_setting_ix1300_utrun", 0);
						settings.setUTrunFeedSetting(feedSettingIX1300UTrun);
					}
				}
				
				if (csc.isDefaultReturnRead()) {
					SharedPreferences settingPref = (ServiceBindActivity.curContext)
							.getSharedPreferences("scanner_setting", 0); 
					ScanSnapSettings settings = ScanSnapSettingManager
							.getInstance(
									(ServiceBindActivity.curContext)) 
							.getScanSnapSettings();
					if(strComputerId != null
							&& strComputerId.contains("ix1300") ) {
					// The ix1300 return feed setting defaults to 1 when the key is absent.
					int feedSettingIX1300ReTrun = settingPref
							.getInt("scanner_feed_setting_ix1300_retrun",
									1);
					settings.setReTrunFeedSetting(feedSettingIX1300ReTrun);
					}
				}

			}
			sendMsgToClients(Message.obtain(null, 202,
					m_hostList.m_hostInfoToConnect));
			m_bConnected = true;
			MyLog.d("Service", "m_bConnected = true!");

			stopDeviceFinding();
			startHeartBeating(m_bAutoUpdate);
			if (hInfo.getHostType() == 48) {
				m_nConnectedType = CONNECTED_HOST_TYPE_SCANNER;
				doUpdateScanBtn(R.drawable.scan_up);
				
				doUpdateScannerInfo(hInfo.getHostName(),
						hInfo.getRevision());
				
				if (ServiceBindActivity.curContext.getClass().equals(
						ScannerInfoActivity.class))
					((ScannerInfoActivity) ServiceBindActivity.curContext).startGetWifiStatus();
				
				if (strComputerId != null
						&& (strComputerId.contains("ix100"))) {
					startGetBatteryStatus();
					MainActivity.m_bShowBatteryIcon = true;
				}
				
				startKeepAliveCommand();
				// The firmware check runs only for a non-external connection to an ix100, or to an
				// ix1300 outside the Maple wizard, and never while an update already runs.
				// contains() matches any model name that includes the text.
				if (!csc.isExternalAppCall()
						&& strComputerId != null
						&& (strComputerId.contains("ix100") 
								|| (strComputerId.contains("ix1300")&&!(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity))
								)
						&& !SSDevCtl.m_bFirmUpdateProcessing 
						) {
					MainActivity.m_bShowBatteryIcon = true;
					boolean needCheckFirmUpdate = true; 
					if (ServiceBindActivity.curContext instanceof SettingWizardActivity) {
						MyLog.addLog("Service",
								" Connected -> Check Guidance -> Guidance View "
										+ ServiceBindActivity.curContext, false);
						if (hInfo != null) {
							MyLog.addLog("Service",
									" Connected -> Check Guidance -> Host is "
											+ hInfo, false);
							// In the setting wizard, a host with Wi-Fi mode 1 only fetches the
							// Wi-Fi status and skips the update check.
							if (hInfo.getDeviceWifiMode() == 1) {
								MyLog.addLog("Service", " Connected -> Check Guidance -> DRC Mode -> No Need Check FirmUpdate!!", false);
								m_ssDevCtl.doGetWifiStatus(); 
								needCheckFirmUpdate = false;
							}else{
								MyLog.addLog("Service", " Connected -> Check Guidance -> AP Mode -> Need Check FirmUpdate", false);
							}
						}
					}
					else {
						MyLog.addLog("Service", " Connected -> Check Guidance",
								false);
					}
					MyLog.addLog("Service",
							"setConStatus : IS IX100 , check whether need update",
							false);
					if (needCheckFirmUpdate && isNeedUpdate()) {
						MyLog.addLog("Service",
								"SetConStatus : IS need update , begin to firm update!",
								false);
						m_ssDevCtl.doGetWifiStatus();
						startFirmUpdate();
						
						// Returning here leaves the auto-disconnect timer unstarted while the
						// firmware update runs.
						return;
					}
				}
				if (m_ssDevCtl != null)
					m_ssDevCtl.startAutoDisconnectTimer();
			} else {
				// The connected type becomes PC or Mac even when starting the transfer fails.
				if (!m_fileTransfer.StartFileTransfer(m_strDir))
					doShowServiceDialog(getString(R.string.connection_other_error));
				m_nConnectedType = CONNECTED_HOST_TYPE_PC_OR_MAC;
				
			}
		}
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End");
	}

}
