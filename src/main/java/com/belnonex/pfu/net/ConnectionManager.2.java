package com.belnonex.pfu.net;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.ConnectionListActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.FirmUpdateActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SplashActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.WaitProgressManager;
import java.util.ArrayList;

/**
 * This service handles Wi-Fi start/stop, shutdown and notification-count intents. It also saves
 * and restores whichever of its dialogs is on screen.
 */
public class ConnectionManager extends Service {
	protected static String WIFI_START_ACTION = "com.belnonex.pfu.net.action.START_CONNECTION";
	protected static String WIFI_STOP_ACTION = "com.belnonex.pfu.net.action.STOP_CONNECTION";
	
	public static String CLEAR_NOTIF_NUM = "com.belnonex.pfu.net.action.CLEAR_NOTIF_NUM";
	
	/**
	 * This is the same action string as Intent.ACTION_SHUTDOWN.
	 */
	protected static String DEVICE_SHUTDOWN_ACTION = "android.intent.action.ACTION_SHUTDOWN";	
	
	public static AlertDialog m_scanEndDialog = null;
	public static AlertDialog m_ScannerDisConnectAlert = null;
	
	/**
	 * Set true when a start request is handled and false when Wi-Fi is reported off.
	 */
	public static boolean m_bWifi = true;

    private DeviceFinder m_deviceFinder = null;
    
    private ScanSnapBroadcastReceiver m_receiver = null;
	  
    private ScanSnapBroadcastReceiver m_mediaReceiver = null;
    
    private static AlertDialog m_scanErrorMsgDialog = null;
    public static AlertDialog.Builder m_builder = null;
    
	public static AlertDialog.Builder m_bDiaBuilder;
	public static AlertDialog m_bDialog;
	
	public static AlertDialog m_serviceDlg = null;
	
	private static SSDevCtl m_ssDevCtl;
	
	/**
	 * Reset to 0 by CLEAR_NOTIF_NUM.
	 */
	private static volatile int m_nFileIndex = 0;
	
	private volatile boolean m_bRunning = false;
        
    /**
     * A start request is acted on only while this list is non-empty.
     */
    private volatile ArrayList<Messenger> m_clients = new ArrayList<Messenger>();
     
    private String m_strDlgMsg = null;
    private String m_strPdfPath = null;
    
    private boolean m_bAutoConnect = false;
    private boolean m_bIPSpecify = false;
    private HostListArray m_hostList;
    private ProgressDialog autoMoveProgressDialog = null;
    private Thread autoBackMoveFileThread = null;
    private Thread autoBackDeleteFileThread = null;
    public static boolean m_bConnected = false;
    public static DelayHandler m_delayHander = null;
    private HostInfo m_hostToReConnect = null;
    
    private AlertDialog m_saveNoDirectoryDlg = null;
    private AlertDialog m_retryConnectDlg = null;
    private AlertDialog m_retrySearchDlg = null;
    private int m_nProcessType;
    private AlertDialog m_updateErrDlg = null;
    private AlertDialog m_batteryWarningDlg = null;
    private AlertDialog m_connectCompleteDlg = null;

    final Messenger m_Messenger = new Messenger(new IncomingHandler());
    public StopConnectionListener m_stopConnectionListener = null;
    
    public static enum enmScannerFirmUpdateStatus{
    	SCANNER_FIRM_UPDATE_STATUS_START,
    	SCANNER_FIRM_UPDATE_STATUS_SENDING,
    	SCANNER_FIRM_UPDATE_STATUS_UPDATING,
    	SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC,
    	SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR,
    };
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			// Before the splash screen has initialised the app, the service stops itself. It still
			// returns START_STICKY.
			if (!SplashActivity.m_isInitial){
				MyLog.d("Service", "onStartCommand==>end  m_isInitial==false");
				stopSelf();
				return Service.START_STICKY;
			}
			// Missing helper objects are rebuilt on every start. A failure is only logged, and the
			// command carries on with whatever exists.
			if(m_delayHander == null
					||m_hostList == null
					||m_deviceFinder == null
					||m_mediaReceiver == null
					||m_receiver == null){
				MyLog.d("Service", "onStartCommand: re-initial objects start");
				try {
					initialObjects();
					MyLog.d("Service", "onStartCommand: re-initial objects end");
				} catch (Throwable e) {
		    		Log.e("Service", "Unexpected error in onStartCommand.", e);
		    		MyLog.e("Service", "Unexpected error in onStartCommand.", e);	
					e.printStackTrace();
				}
			}
			
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals(DEVICE_SHUTDOWN_ACTION)) {
				// Copying is paused before the connection is torn down for device shutdown.
				MoveFileActivity.m_bCopyPause = true;
				StopConnection();
				stopSelf();
			} else if ((intent == null
		            || intent.getAction() == null
		            || intent.getAction().equals(WIFI_START_ACTION))
		            && m_clients.size() > 0) {
				MyLog.d("Service", "onStartCommand==>StartConnection");
	            // In the connection list, the service connects directly, stops device finding and
	            // starts receiving. The result of StartConnection is not checked on this path.
	            if (ServiceBindActivity.curContext.getClass().equals(ConnectionListActivity.class)) {
	            	StartConnection();
	            	terminateDeviceFinding();
	            	startServerReceiving(true);
	            } else {
	            	// For an external app call nothing is started here, yet m_bWifi is still set
	            	// to true below.
	            	if(CarrySettingControl.getInstance(getApplicationContext()).isExternalAppCall()){
	            		//no need to start the connection
	            	} else{
			        	if(ServiceBindActivity.curContext  instanceof FirmUpdateActivity){
			        		MyLog.addLog("Service", "WIFI_START_ACTION : " + "FirmUpdateActivity", false);
			        		// In the firmware update screen, an idle service starts searching only
			        		// while the firmware status is UPDATING. Otherwise it returns without
			        		// starting, and m_bWifi is left unchanged.
			        		if(!m_bRunning){
			        			if(getFirmUpdateStatus() != enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING){
				        			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Not Start Search!!");
				        			return Service.START_NOT_STICKY;
			        			}
				        		MyLog.d("Service",  Thread.currentThread().getStackTrace()[2].getMethodName() +" Open Search!!");
			        		}
			        	}
	 	            	// On failure a 5 second toast is shown and message 300 is posted to this
	 	            	// service's own Messenger. It is then handled by IncomingHandler rather
	 	            	// than by the bound clients.
	 	            	if(!StartConnection()){
	 	            		MyToast.showMyToast(this, getText(R.string.service_start_failed), 5000);
	 	            		Message notifyErrorIntent = Message.obtain(null, 300);
	 	            		m_Messenger.send(notifyErrorIntent);
	 	            		return Service.START_NOT_STICKY;
	 	            	}
	            	}
	            }

	            m_bWifi = true;
		    } else if (intent != null
		            && intent.getAction() != null
		            && intent.getAction().equals(CLEAR_NOTIF_NUM)) {
		        // Only the counter is cleared; no connection state changes.
		        m_nFileIndex = 0;
		    } else if (intent != null
		            && intent.getAction() != null
		            && intent.getAction().equals(WIFI_STOP_ACTION)) {

		        MyLog.addLog("Service", "onStartCommand -> WIFI_STOP_ACTION", false);
		        doDismissConnectCompleteDlg();
		        closeScanSnapSearchingDlg();
		        // Dialogs are dismissed first. If Wi-Fi is in fact still enabled, the stop request
		        // is otherwise ignored.
		        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        	if (wifiMgr.isWifiEnabled()){
	        		return Service.START_STICKY;
	        	}

				// The connect loop is stopped only while no scanner is connected yet.
				if (m_ssDevCtl != null && !m_bConnected) {
					m_ssDevCtl.stopConnectLoop();
				}
				m_bWifi = false;
				// Clients are told only while the scan error screen is current.
				if(m_ssDevCtl != null && ServiceBindActivity.curContext instanceof ScanErrActivity){
					//stop connecting when wifi is switched off
					sendMsgToClients(Message.obtain(null, 307));
				}
				
		        //for Serial External Application
	            if(CarrySettingControl.getInstance(ServiceBindActivity.curContext).isExternalAppCall()){
	            	// Only external call status 1 (service dialog) and status 3 (plain dialog)
	            	// show a Wi-Fi error; any other status shows nothing.
	            	if (ServiceBindActivity.curContext instanceof ScannerReadingProActivity){
	            		if(getExternalAppCallStatus() == 1){
	            			doShowServiceDialog(getString(R.string.err_msg_not_connected_to_WiFi));
	            		}else if(getExternalAppCallStatus() == 3){
	            			doShowDialog(getString(R.string.err_msg_not_connected_to_WiFi));
	            		}
	            	}
	            }
		        
		        //If service is not running
		        MyLog.addLog("Service", "onStartCommand -> WIFI_STOP_ACTION -> running is " + m_bRunning, false);
		        // When the service is idle, only the dialogs above are handled.
		        if(!m_bRunning)
		        	return START_STICKY;
		        //if is firmupdate activity,
		        //set stop connection listener in order to deal with the message after service stopped. 
		        //update error message dialog should popup after the connection to wifi stopped.
		        if(!(ServiceBindActivity.curContext instanceof FirmUpdateActivity)){
		        	MyLog.addLog("Service", "onStartCommand -> WIFI_STOP_ACTION -> Not FirmActivity", false);
		        	stopAllActions(true);
		        	m_bRunning = false;
		        }else{
		        	MyLog.addLog("Service", "onStartCommand -> WIFI_STOP_ACTION -> FirmUpdate Activity", false);
		        	m_stopConnectionListener = new StopConnectionListener(){
					@Override
					public void OnStopConnectionCompleted() {

						WaitProgressManager.getInstance().dismiss();
						if(getFirmUpdateStatus() == enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING)
							return;
						doShowUpdateErrDlg(getString(R.string.err_msg_scansnap_disconnected), 1);
					}};
					// The flag is set before show so the wait dialog is actually displayed.
					WaitProgressManager.getInstance().setShouldShowFlag(true);
					WaitProgressManager.getInstance().show(ServiceBindActivity.curContext);
					stopConnectionAsync(true);
		        }
		    } else {
		        return START_NOT_STICKY;
		    }
		} catch (Throwable t){
				Log.e("Service", "Failed to start command.");
				MyLog.e("Service", "Failed to start command.",t);
				return START_NOT_STICKY;
		}
		
		return Service.START_STICKY;
	}
	
	
	
	/**
	 * This is a snapshot of the showing dialog: its id and message go in mBundle, and the other
	 * fields carry objects a Bundle entry here does not hold.
	 */
	public class ManagerDlg{
		public Bundle mBundle = new Bundle();
		//pdf
		public PDFCreater mCreater;
		public String mStrPDFPath;
		//fifteen_minutes_disconnect_dlg
		public HostInfo mHostInfo;
		//retry search dlg
		public boolean bAutoConnect;
		public boolean bIPSpecify;
		//for update
		public int nProcessType;
	}
	/**
	 * Dialogs are checked in a fixed priority order, and only the first one showing is recorded.
	 * If none is showing, the bundle stays empty and the logged id is null.
	 */
	public ManagerDlg getShowDlg(){	
		MyLog.addLog("Service", "getShowDlg : begin", false);
		ManagerDlg dlg = new ManagerDlg();
		//service_dlg
		if(ConnectionManager.m_serviceDlg != null && ConnectionManager.m_serviceDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_show_service_dlg");		
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);		
		}else if(MyDialog.getInstance().callBackErrDlgShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_callback_err_dlg");		
		}else if(ConnectionManager.m_bDialog != null && ConnectionManager.m_bDialog.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_show_dlg");
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);		
		//pdf err Dlg
		}else if(ConnectionManager.m_scanErrorMsgDialog != null && ConnectionManager.m_scanErrorMsgDialog.isShowing()){
			dlg.mCreater = PDFCreater.getInstance();
			dlg.mStrPDFPath = m_strPdfPath;
			
			dlg.mBundle.putBoolean("dlg_showing_tag", true);	
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);
			// m_strDlgMsg is expected to be set whenever the scan error dialog is showing; its
			// text decides between the delete variant and the error variant.
			if(m_strDlgMsg.equals(getString(R.string.err_msg_scan_stop_delete))){	
				dlg.mBundle.putString("dlg_saved_id", "id_delete_pdf_dlg");			
			}else{
				dlg.mBundle.putString("dlg_saved_id", "id_pdf_err_dlg");
			}
		//fifteen_minutes_disconnect_dlg
		}else if(ConnectionManager.m_ScannerDisConnectAlert != null && ConnectionManager.m_ScannerDisConnectAlert.isShowing()){
			dlg.mHostInfo = m_hostToReConnect;
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_fifteen_minutes_disconnect_dlg");		
		//retry_connect_dlg
		}else if(m_retryConnectDlg != null && m_retryConnectDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_retry_connect_dlg");			
		//retry search dlg
		}else if(m_retrySearchDlg != null && m_retrySearchDlg.isShowing()){
			dlg.bAutoConnect = m_bAutoConnect;
			dlg.bIPSpecify = m_bIPSpecify;
			
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_retry_search_dlg");			
		//nodirectory dlg
		}else if(m_saveNoDirectoryDlg != null && m_saveNoDirectoryDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_nodirectory_dlg");	
		//auto move file dlg
		}else if(autoMoveProgressDialog != null && autoMoveProgressDialog.isShowing()){
			if(autoBackMoveFileThread != null && autoBackMoveFileThread.isAlive()){
				dlg.mBundle.putBoolean("dlg_showing_tag", true);			
				dlg.mBundle.putString("dlg_saved_id", "id_move_file_dlg");
			}else if(autoBackDeleteFileThread != null && autoBackDeleteFileThread.isAlive()){
				dlg.mBundle.putBoolean("dlg_showing_tag", true);			
				dlg.mBundle.putString("dlg_saved_id", "id_move_file_dlg");
			}
		//scan over dlg
		}else if(ConnectionManager.m_scanEndDialog != null && ConnectionManager.m_scanEndDialog.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_show_scan_or_move_over_dlg");		
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);	
		//battery warning dlg
		}else if(m_batteryWarningDlg != null && m_batteryWarningDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			// Each saved id must match the string compared in restoreDlg character for character,
			// spelling included.
			dlg.mBundle.putString("dlg_saved_id", "id_ix100_battery_warnig_dlg");
		//firm update err dlg
		}else if(m_updateErrDlg != null && m_updateErrDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_firm_update_dlg");	
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);	
			dlg.nProcessType = m_nProcessType;
		//connect success dlg
		}else if(m_connectCompleteDlg != null && m_connectCompleteDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_guidance_connect_complete_dlg");
		}
		
		MyLog.addLog("Service", "getShowDlg : over . The dialog need to restore is " + dlg.mBundle.getString("dlg_saved_id"), false);
		return dlg;
	}
	
	/**
	 * Every dialog is cancelled and its reference nulled, so that a later getShowDlg records
	 * nothing.
	 */
	public void cancelAllServiceDlg(){
		MyLog.addLog("Service", "getShowDlg : begin", false);
		if(m_bDiaBuilder != null){
			m_bDiaBuilder = null;
		}
		if(ConnectionManager.m_serviceDlg != null){
			ConnectionManager.m_serviceDlg.cancel();
			ConnectionManager.m_serviceDlg = null;
		}
		if(MyDialog.getInstance().callBackErrDlgShowing()){
			MyDialog.getInstance().cancelCallBackErrDlg();
		}
		
		if(m_bDiaBuilder != null){
			m_bDiaBuilder = null;
		}
		if(ConnectionManager.m_bDialog != null){
			ConnectionManager.m_bDialog.cancel();
			ConnectionManager.m_bDialog = null;
		}
		
		if(ConnectionManager.m_scanErrorMsgDialog != null){
			ConnectionManager.m_scanErrorMsgDialog.cancel();
			ConnectionManager.m_scanErrorMsgDialog = null;
		}
		if(m_builder != null){
			m_builder = null;
		}
		if(m_ScannerDisConnectAlert != null){
			m_ScannerDisConnectAlert.cancel();
			m_ScannerDisConnectAlert = null;
		}
		if(m_retryConnectDlg != null){
			m_retryConnectDlg.cancel();
			m_retryConnectDlg = null;
		}
		if(m_retrySearchDlg != null){
			m_retrySearchDlg.cancel();
			m_retrySearchDlg = null;
		}
		if(m_saveNoDirectoryDlg != null){
			m_saveNoDirectoryDlg.cancel();
			m_saveNoDirectoryDlg = null;
		}
		if(autoMoveProgressDialog != null){
			autoMoveProgressDialog.cancel();
			autoMoveProgressDialog = null;
		}
		if(m_scanEndDialog != null){
			m_scanEndDialog.cancel();
			m_scanEndDialog = null;
			// The move-success flag is cleared together with the scan-end dialog it belongs to.
			FileManager.m_bMoveSucDlgShow = false;
		}
		if(m_batteryWarningDlg != null){
			cancelBatteryWarningDlg();
		}

		MyLog.addLog("Service", "getShowDlg : over . ", false);
	}
	
	/**
	 * This takes the snapshot made by getShowDlg and rebuilds that one dialog. A null snapshot, a
	 * missing showing tag or an unknown id shows nothing.
	 */
	public void restoreDlg(ManagerDlg managerDlg){
		MyLog.addLog("Service", "restoreDlg Begin", false);
		
		if(managerDlg == null){
			MyLog.addLog("Service", "restoreDlg : managerDlg is null", false);
			return;
		}
				
		Bundle bundle = managerDlg.mBundle;
		if(bundle != null && bundle.getBoolean("dlg_showing_tag")){
			//information for dialog pdf
			PDFCreater creater = managerDlg.mCreater;
			String pdfPath = managerDlg.mStrPDFPath;
			//information for dialog retry search
			boolean bAutoConnect = managerDlg.bAutoConnect;
			boolean bIPSpecify = managerDlg.bIPSpecify;
			//information for dialog fifteen minutes disconnect
			HostInfo hostInfo = managerDlg.mHostInfo;
			//information for dialog firm update
			int nProcessType = managerDlg.nProcessType;
			
			String strTag = bundle.getString("dlg_saved_id");				
			if(strTag != null){
				String msg = bundle.getString("dlg_saved_msg");
				
				if(strTag.equals("id_show_service_dlg")){
					doShowServiceDialog(msg);
				}else if(strTag.equals("id_callback_err_dlg")){
					doShowCallBackErrDlg(ServiceBindActivity.curContext);
				}else if(strTag.equals("id_show_dlg")){
					doShowDialog(msg);
				}else if(strTag.equals("id_delete_pdf_dlg")){
					showDletePDFDlg(pdfPath, creater);
				}else if(strTag.equals("id_pdf_err_dlg")){
					doShowPDFErrorDialog(msg, pdfPath, creater);
				}else if(strTag.equals("id_fifteen_minutes_disconnect_dlg")){
					doDisconnectAlert(hostInfo);
				}else if(strTag.equals("id_retry_connect_dlg")){
					retryConnectAlert();
				}else if(strTag.equals("id_retry_search_dlg")){
					doShowAlert(bAutoConnect, bIPSpecify);
				}else if(strTag.equals("id_nodirectory_dlg")){
					doShowNoSaveDirectoryDlg();
				}else if(strTag.equals("id_move_file_dlg")){
					// The move dialog is shown again only if a worker thread is still running at
					// restore time.
					if (autoBackMoveFileThread != null && autoBackMoveFileThread.isAlive()){
						doShowMoveDlg();
					} else if (autoBackDeleteFileThread != null && autoBackDeleteFileThread.isAlive()){
						doShowMoveDlg();
					}
				}else if(strTag.equals("id_show_scan_or_move_over_dlg")){
					//just show the dialog
					doShowScanOverDlg(msg);		
				}else if(strTag.equals("id_ix100_battery_warnig_dlg")){
					doShowBatteryWarningDlg(ServiceBindActivity.curContext, hostInfo);
				}else if(strTag.equals("id_firm_update_dlg")){
					doShowUpdateErrDlg(msg, nProcessType);
				}else if(strTag.equals("id_guidance_connect_complete_dlg")){
					doShowConnectCompletedDlg();
				}
			}
		}
		
		MyLog.addLog("Service", "restoreDlg Over", false);
	}

	/**
	 * Called once an asynchronous connection stop has finished.
	 */
	public interface StopConnectionListener{
		public void OnStopConnectionCompleted();
	}
	
}
