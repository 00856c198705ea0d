package com.belnonex.pfu.net;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import com.belnonex.pfu.ScanSnapConnectApplication.FirmUpdateActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MapleSettingWizardActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerInfoActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.WaitProgressManager;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 *	<p>This class provide connect manager functions </p>
 *
 */
public class ConnectionManager extends Service {

	public static boolean scan_interrupt = false;
	private HostListArray m_hostList;							//connected host list
	public HostInfo BreakedScanInfo = null;
	
	private DeviceFinder m_deviceFinder = null;
	
	public static boolean m_bConnected = false;
	public static boolean m_bWifi = true;
	
	
	private int m_nReceivePort;									//listening port
	private int m_nInterval;									//send data interval
	

	public static int CONNECTED_HOST_TYPE_SCANNER = 2;  //only scanner

	private int m_nConnectHostType;								//connected host type

    private HostInfo m_hostToReConnect = null;
    private Timer m_getBatteryStatusTimer = null;
    private AlertDialog m_batteryWarningDlg = null;
     
     public StopConnectionListener m_stopConnectionListener = null;  //for stopConnection
    private Timer m_getWifiStatusTimer = null;
    private int m_nWifiStatus = 0 ;  //wifi status
    
    // notify firmware updating status
    public enum enmScannerFirmUpdateStatus {
    	SCANNER_FIRM_UPDATE_STATUS_START,			//start check host.
    	SCANNER_FIRM_UPDATE_STATUS_SENDING,			//sending firm data/start firmware update.
    	SCANNER_FIRM_UPDATE_STATUS_UPDATING,		//Scanner Firmware Updating 
    	SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC,	//update firmware succeeded.
    	SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR,		//update firmware error.
    };
	
    // notified when the connection has been stopped
    public interface StopConnectionListener {
        void OnStopConnectionCompleted();
    }
    
     // battery status
     public enum enmIX100BatteryLevelStatus {
         IX100_BATTERY_LEVEL_UNKNOWN,			 
         IX100_BATTERY_LEVEL_NORMAL,			
         IX100_BATTERY_LEVEL_LOW,		
         IX100_BATTERY_LEVEL_ERR,		
     };  
     
    // notify connect status to UI
 	public enum  enmConnectionStatus {
 		CON_STATUS_IDLE,			//connection manager is idle
 		CON_STATUS_CONNECTING,		//connecting 
 		CON_STATUS_CONNECTED,		//connected
 		CON_STATUS_CONNECTFAILED,	//connect failed
 		CON_STATUS_SHUTDOWN,		//Start to shutdown host
 		CON_STATUS_CONNECTCANCELED	//connect canceled
 	};
    
 	
 	/**
 	 * Returns false only if creating or scheduling the timer throws.
 	 */
 	public boolean startGetWifiStatus() {
        MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetWifiStatus Begin", false);
 		
 		try {
 			//set start timing
 			long interval = 5 * 1000;
 			m_getWifiStatusTimer = new Timer("GetWifiStatusTimer");
 			// Fires at once, then every 5 seconds on the timer thread. Each call builds a new
 			// timer and replaces the reference, so stopGetWifiStatus can cancel only the most
 			// recent one.
 			m_getWifiStatusTimer.scheduleAtFixedRate(new TimerTask(){
 				@Override
 				public void run() {
 					try{
 						if (m_ssDevCtl != null) {
 							m_nWifiStatus = m_ssDevCtl.doGetWifiStatus();
  							doUpdateWifiStatus(m_nWifiStatus);
  							
 							//check if in low battery status
 							HostInfo oHost = getHostInfoToConnect();
 							// Battery checks run only when the product name contains "ix100"
 							// (case-sensitive). A null name skips them.
 							if(oHost!= null && oHost.getProductName()!= null && oHost.getProductName().contains("ix100")){
 								doCheckBaterryStatus( oHost );
 							}
 						} 
                     }
                     catch(Throwable e){
                         e.printStackTrace();
                     }
                 }
 				
 			}, 0, interval);
 			
 			MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetWifiStatus Over", false);
 			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");	
 			return true;
 		}
 		catch (Throwable e) {
 			e.printStackTrace();
 			MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetWifiStatus Over", false);
 			return false;
 		}
 	}
 	
 	
	public void stopGetWifiStatus() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		if (m_getWifiStatusTimer != null) {
 			
 			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End" +"(m_getWifiStatusTimer != null)");	
			m_getWifiStatusTimer.cancel();
			m_getWifiStatusTimer.purge();
			m_getWifiStatusTimer = null;
			
			// The status is reset to 0 and clients are notified so they do not keep showing the
			// last polled value. Nothing happens if polling was never started.
			m_nWifiStatus = 0 ;
			doUpdateWifiStatus(m_nWifiStatus);
 		}
 	}
	
	public void doShowBatteryWarningDlg(Context ctx, HostInfo hostToReConnect  ) {
		
		if (hostToReConnect  == null ) {
			MyLog.addLog("Service", "doShowBatteryWarningDlg : check host info is null", false);
			return ;
		}
		m_hostToReConnect = hostToReConnect;
		 	
		//show msg 
 		String  szMsg = "";
  		if(m_hostToReConnect .getBatteryStatus() == 3 ){  //charging stopped
  			szMsg = getResources().getString(R.string.msg_temperature_warning_disconnect);
  		}
 		
		// Only one warning dialog exists at a time, so a call while it is open does nothing. The
		// reference is cleared on OK and on the listed keys so the next call can build a new
		// dialog.
		if(m_batteryWarningDlg == null ) {
 		    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
 		    builder.setMessage( szMsg  );
 		    builder.setPositiveButton(getResources().getString(R.string.input_button_ok),
 					new DialogInterface.OnClickListener() {
 			    public void onClick(DialogInterface dialog, int which) {
 			        m_batteryWarningDlg = null;
 			    }
 			});
 		    
 		    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
 		    	public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
 		    		if (keycode == KeyEvent.KEYCODE_BACK  
 		    				|| (keycode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
 		    				|| (keycode == KeyEvent.KEYCODE_MENU && event.isLongPress())
 			    		   ) {
 		    			m_batteryWarningDlg = null;
 			    		} 
 		    		// Returning false lets the dialog still handle the key itself, so Back still
 		    		// closes it.
 		    		return false;
 		    	} 
 		     });
 			
 		    m_batteryWarningDlg = builder.create();
 		    m_batteryWarningDlg.show();
 		}
		
 	}

	public void doShowBatteryWarningToast(HostInfo hostToReConnect) {
		
		if (hostToReConnect  == null ) {
			MyLog.addLog("Service", "doShowBatteryWarningDlg : check host info is null", false);
			return ;
		}
		//not in charging-stopped status
		if(hostToReConnect.getBatteryStatus() != 3 ){
 			// The toast appears once per low-battery episode. The flag stays set until
 			// doCheckBaterryStatus sees charging with a NORMAL level. Status 3 never produces a
 			// toast and leaves the flag alone.
 			if( isBatteryWarningMsgShowed () ){
				return;
			}else{
				setBatteryWarningMsgShowed (true);
 			}
			
			String szMsg = String.format( getResources().getString( R.string.msg_battery_warning_low), hostToReConnect.getBatteryLevel() );
			
 			doToastMsg(szMsg);
 		}
	}

	public void cancelBatteryWarningDlg(){
		if (m_batteryWarningDlg != null){
			m_batteryWarningDlg.cancel();
			m_batteryWarningDlg = null;
		}
	}


	public void startGetBatteryStatus() {
		MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetBatteryStatus Begin", false);
		
		try {
			//set start timing
			long interval = 30 * 1000;
			m_getBatteryStatusTimer = new Timer("GetBatteryStatusTimer");
			// Runs at once, then every 30 seconds. Clients receive 408 and then 411, both carrying
			// the current host, which may be null. The battery check ignores a null host.
			m_getBatteryStatusTimer.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run() {
					try{
						if (m_ssDevCtl != null) {
							m_ssDevCtl.doGetWifiStatus();
							HostInfo oHost = getHostInfoToConnect();
							
							Message msg = Message.obtain(null, 408);
				    		msg.obj = oHost;
				    		sendMsgToClients(msg);
				    		
				    		msg = Message.obtain(null, 411);
				    		msg.obj = oHost;
				    		sendMsgToClients(msg);
				    		
							//check if in low battery status
							doCheckBaterryStatus(oHost );
						} 
                    }
                    catch(Throwable e){
						e.printStackTrace();
					}
				}
				
			}, 0, interval);
			
			MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetBatteryStatus Over", false);
	 		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");	
 			
		}
		catch (Throwable e) {
			e.printStackTrace();
			MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetBatteryStatus Over", false);
		}
	}
	
	// get battery info 
	public boolean doGetBatteryStatus(  ) {
		
		// Returns false only when the host is missing, is not type 48, or names a product without
		// "ix100". It returns true even when not connected or when the query throws.
		MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";doGetBatteryStatus Begin", false);
		HostInfo oHost = getHostInfoToConnect();
		if(oHost == null ){
			MyLog.addLog("Service", "doGetBatteryStatus :  host info is null ", false);
 			return false;
		}
		
		if( oHost.getHostType() != 48 ){  //not scanner
			MyLog.addLog("Service", "doGetBatteryStatus :  host Type is not SCANNER ", false);
			return false;
		}
		
		// A null product name passes this check, so such a host is still queried.
		if (oHost != null && oHost.getProductName()!=null && !oHost.getProductName().contains("ix100") ){  //not ix100
			MyLog.addLog("Service", "doGetBatteryStatus :  host productName is not  IX100 ", false);
			return false;
		}
		
		
 		try{
			if(m_bConnected && m_ssDevCtl != null ) {
				// connected  status 
				m_ssDevCtl.doGetWifiStatus ();
	  			//check if in low battery status
	 			doCheckBaterryStatus( oHost );
	
			} 
	    }
	    catch(Throwable e){
			MyLog.addLog("Service", "doGetBatteryStatus has Throwable " + e , false);
			e.printStackTrace();
		}
		
		MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";doGetBatteryStatus Over", false);
		return true;
	}
	
	//stop get battery status
	public void stopGetBatteryStatus() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		if (m_getBatteryStatusTimer != null) {
 			
 			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End" +"(m_getBatteryStatusTimer != null)");	
			
			// Cancel, purge and null let startGetBatteryStatus create a fresh timer. This is a
			// no-op if the timer is not running.
			m_getBatteryStatusTimer.cancel();
			m_getBatteryStatusTimer.purge();
			m_getBatteryStatusTimer = null;
		}
	}

	
	// check battery low or charging 
	public void doCheckBaterryStatus( HostInfo oHost ) {
		MyLog.addLog("Service", "doCheckBaterryStatus : begin " + oHost  , false);
		
		if(oHost == null ){
			MyLog.addLog("Service", "doCheckBaterryStatus : after get battery , host info is null ", false);
 			return ;
		}
		
		int nBatteryStatus = oHost.getBatteryStatus();
		enmIX100BatteryLevelStatus level = getBatteryLevelStatus(oHost);
		
		MyLog.addLog("Service", "doCheckBaterryStatus : battery status is " + nBatteryStatus , false);
 		MyLog.addLog("Service", "doCheckBaterryStatus : battery level status is " + level , false);
		
			if(nBatteryStatus == 2  ){  //charging
			MyLog.addLog("Service", "doCheckBaterryStatus : battery status is charging", false);
 			// Clearing the flag once charging brings the level back to 10 or more lets the
 			// low-battery toast appear again on the next drop.
 			if(getBatteryLevelStatus(oHost)  == enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_NORMAL  ){
				MyLog.addLog("Service", "doCheckBaterryStatus : battery level is above 10% , clear status " , false);
 				 setBatteryWarningMsgShowed(false);
			}
		}else if(nBatteryStatus == 3  ){  //charging stopped
			MyLog.addLog("Service", "doCheckBaterryStatus : check HostInfo.DEVICE_BATTERY_CHARGING_STOP", false);
  		}
 		else if(oHost.getBatteryStatus() == 1 &&
				level  == enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_LOW){
			
			MyLog.addLog("Service", "doCheckBaterryStatus : check IX100_BATTERY_LEVEL_LOW", false);
 			// no warning at level 0 or when shutdown was triggered
 				if(oHost.getBatteryLevel() > 0 && SSDevCtl.TrigShutdown == false){
					
					MyLog.addLog("Service", "doCheckBaterryStatus : check IX100_BATTERY_LEVEL_LOW 0 - 9" , false);
					
					Message msg = Message.obtain(null, 409);
		    		msg.obj = oHost;
		    		sendMsgToClients(msg);
				}else{  
					MyLog.addLog("Service", "doCheckBaterryStatus : check IX100_BATTERY_LEVEL_LOW is 0 " + SSDevCtl.TrigShutdown , false);
				}
			}
		
		
		MyLog.addLog("Service", "doCheckBaterryStatus : over" , false);
 	}
	

	//disconnect scanner
	public void doDisConnectScannner(int nReason ) {
		MyLog.addLog("Service", "doDisConnectScannner "+nReason , false);
 
		if( m_ssDevCtl != null ){
			m_ssDevCtl.doDisConnectDevice(nReason);
 		}
	}
	
	// get battery status from host 
	public enmIX100BatteryLevelStatus getBatteryLevelStatus( HostInfo hostInfo ){
		enmIX100BatteryLevelStatus batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_UNKNOWN;
		
		// 255 and 254 must be tested before the range check, or both would fall through to NORMAL.
		// For example, 9 gives LOW, 10 gives NORMAL and 254 gives ERR. A null host gives UNKNOWN,
		// and level 0 counts as LOW.
		if( hostInfo == null  || 	hostInfo.getBatteryLevel() == 255 ){  //no check
			batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_UNKNOWN;
		}else if( hostInfo.getBatteryLevel()  == 254){  //battery level error
			batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_ERR;
		}else if( hostInfo.getBatteryLevel()  <= 9 ){ 
			batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_LOW;
		}else{
			batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_NORMAL;
		}
		
		
		return batteryLevelStatus;
 		
 	}
	
	public void stopGetHardwareStatusWait() {
		MyLog.addLog("Service", "stopGetHardwareStatusWait : begin "+ m_ssDevCtl , false);
  		if( m_ssDevCtl != null ){
			m_ssDevCtl.stopGetHardwareStatusWait( false);
 		}
  		MyLog.addLog("Service", "doCheckBaterryStatus : over" , false);
 	}
	public void startKeepAliveCommand() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		if (m_deviceFinder != null) {
			m_deviceFinder.startCheckKeepAlive( m_nReceivePort, m_nInterval);
		}
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");	
	}
	
	public void stopKeepAliveCommand() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		if (m_deviceFinder != null) {
			m_deviceFinder.stopCheckKeepAlive();
		}
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");	
	}
	
	public void doKeepAliveError() {
		MyLog.addLog("Service", "doKeepAliveError() : Begin" , false);
		
		// curContext must be non-null here because getClass() is called on it directly. Only an
		// exact ScannerInfoActivity matches, not a subclass.
		if(ServiceBindActivity.curContext.getClass().equals(ScannerInfoActivity.class)){
			((ScannerInfoActivity)ServiceBindActivity.curContext).stopGetWifiStatus();
		}
		
			//keep the broken host for reconnecting
			BreakedScanInfo = new HostInfo();
			// The broken host is saved before any teardown so that ReConnectScan can reach it
			// again. A null result here leaves nothing to reconnect.
			BreakedScanInfo = getHostInfoToConnect();
		String szMsg =null;
		doDismissConnectCompleteDlg();
		
		//firm update
    	if( ServiceBindActivity.curContext instanceof FirmUpdateActivity ){
    		
    		MyLog.addLog("Service", "doKeepAliveError() : FirmUpdateActivity" , false);
    		// Runs the disconnect error sequence at most once. It is skipped while the scanner is
    		// writing firmware, once scan_interrupt is already set, or when m_bWifi is false. In
    		// every firmware case the method returns without the non-update handling below.
    		if( getFirmUpdateStatus() != enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING  && scan_interrupt!=true && m_bWifi)
        	 {

    				/*
    				 Wait until the connection is closed before showing the error.
    				 1. stop connection. 
    				 2. when the connection has stopped, dismiss the progress dialog and show the update error dialog. 
    				 */
    				m_stopConnectionListener = new StopConnectionListener(){
    					public void OnStopConnectionCompleted() {						 
	        				 WaitProgressManager.getInstance().dismiss();
							
	        				 MyLog.addLog("Service", "doKeepAliveError() : FirmUpdateActivity SCANNER_FIRM_UPDATE_STATUS_START" , false);
							doShowUpdateErrDlg(getString(R.string.err_msg_scansnap_disconnected), 1);
	        			 
    					};
    					
    				};
    				
    				MyLog.addLog("Service", "doKeepAliveError() : FirmUpdateActivity Begin to stop Connection" , false);
    				WaitProgressManager.getInstance().setShouldShowFlag(true);
    		    	WaitProgressManager.getInstance().showInThread(ServiceBindActivity.curContext);
    		    	
            	    //close connection
    		    	 stopConnectionAsync(true);
               	    // Set after the stop has started, so a later keep-alive error on this screen
               	    // skips the block above.
               	    scan_interrupt = true;
 			}
    		
        	return;
    	}else {	//not firm update
    		scan_interrupt = true;
     		szMsg = getString(R.string.err_msg_scansnap_disconnected);
    		sendMsgToClients(Message.obtain(null, 308));
			endPDFSave();
			
				
			if( ServiceBindActivity.curContext instanceof ScannerReadingProActivity ){   //scan activity 
    			MyLog.addLog("Service", "kippalive ---> disconnect : in ScannerReadingProActivity" , false);
  				String szScanMsg = getString(R.string.err_msg_scansnap_disconnected);
  				//external app call moving file: show warning only
    			if(!CarrySettingControl.getInstance(this).isExternalAppCall() || getExternalAppCallStatus() != 3){
	    			ArrayList<String> newScanList = new ArrayList<String>();
	    			newScanList =FileManager.getInstance(this).getItemFromScanList(false);
	    			// The error list is handed to the main screen only while a device control
	    			// object still exists.
	    			if(m_ssDevCtl!=null)
	    			{
	    				sendScanErrMsgToMain(newScanList , 5, szScanMsg);
	    			}else{
	    				MyLog.addLog("Service", "Failed to start scan err activity because of m_ssDevCtl is null" , false);
	    			}
    			}else{
    				MyLog.addLog("Service", "kippalive ---> disconnect : external app call Moving file" , false);
    				doShowDialog(szScanMsg);
    			}
    	    }
    	    else{
    	    	
    	    	// Screens other than these two get the dialog and message 401 only if a broken
    	    	// host was saved above.
    	    	if( (ServiceBindActivity.curContext instanceof ScanErrActivity) ||
    	    		(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity)){
    	    		//nothing to do on these screens
    	    	}else if(BreakedScanInfo != null){
    	    		Log.w("debug", "------------------------->Send retry MSG<-----------------");
    	    		MyLog.addLog("Service", "------------------------->Send retry MSG<-----------------", false);
					//show alert dialog for warning info
					if(szMsg != null ){
						doShowServiceDialog(szMsg);
					}
					sendMsgToClients(Message.obtain(null, 401));
					
				} 
    	    }

    	}
 			
		MyLog.addLog("Service", "doKeepAliveError() : Over" , false);
	}

	
	public int getWifiStatus() {
		return m_nWifiStatus;
	}
		
	
	
	protected void doUpdateWifiStatus (int nWifiStatus){
		
		try
		{
			HostInfo hostInfoToConnect = getHostInfoToConnect();
			// Clients are notified only while connected to a scanner, and the host sent may be
			// null.
			if (m_bConnected && getConnectedHostType() == CONNECTED_HOST_TYPE_SCANNER)
			{
				Message msg = Message.obtain(null, 411);
				msg.obj = hostInfoToConnect;
				sendMsgToClients(msg);

			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Static, so a single device control object is shared by every instance and can be released
	 * through enforceReleaseScanner without a service instance.
	 */
	private static SSDevCtl m_ssDevCtl;
	
	private void stopFileScan(boolean reason) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		if(m_ssDevCtl != null) {
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " m_ssDevCtl != null");	
			// Nulled after stopping so that later checks treat the device as released and
			// ReConnectScan may rebuild it.
			m_ssDevCtl.StopConnectDevice(1, reason);
			m_ssDevCtl = null;
		}
	}
	/**
	 * <p>Method Name:enforceReleaseScanner</p>
	 * <p>Description:release ssdevctl object assigned.</p>
	 */
	public static void enforceReleaseScanner(){
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		if(m_ssDevCtl != null) {
			m_ssDevCtl.StopConnectDevice(1, false);
			m_ssDevCtl = null;
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " m_ssDevCtl != null");	
		}
	}
	
	// reconnect scan device
	public void ReConnectScan(){
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		// Reconnects only when no device control object exists. It clears BreakedScanInfo, so one
		// break yields at most one reconnect attempt.
		if(m_ssDevCtl == null){
			if(BreakedScanInfo == null){
				return;
			}else{
				specifyHostReconnectScan(BreakedScanInfo.getIPAddress() , BreakedScanInfo.getHostName() , BreakedScanInfo.getProductName());
				BreakedScanInfo = null;
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " m_ssDevCtl == null");	
			}
		}
	}
	
	/**
	 * stop all actions
	 */
	private void stopAllActions(Boolean b){
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		
    	if( ServiceBindActivity.curContext instanceof FirmUpdateActivity ){
    		MyLog.addLog("Service", "stopAllActions : check FirmUpdateActivity showing" , false);
   		
    		if(getFirmUpdateStatus() == enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_SENDING){
    			MyLog.addLog("Service", "stopAllActions : FirmUpdateActivity check sending" , false);
        		
	   			if(m_ssDevCtl!=null){
	    				MyLog.addLog("Service", "stopAllActions : FirmUpdateActivity : Close APP IF" , false);
	   			}
    		}
    		
    		// A firmware update is never stopped while the scanner is writing it.
    		if(getFirmUpdateStatus() != enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING  ){
    			stopFirmUpdate(b);
			}
    	}
 		
    	// Keep-alive, search, unicast, transfer and the device are all stopped before the status
    	// becomes SHUTDOWN and the host lists are cleared.
    	stopKeepAliveCommand();

		//query search stop
		stopDeviceFinding();
		
		//unicast search canceled
		stopUnicastSending();
		
		//file transfering stop
		stopFileTransfering();
		
		stopFileScan(b);
		
		MyLog.d("Service","setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN)  "+ Thread.currentThread().getStackTrace()[2].getMethodName());	
		setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN);
		
		if(m_hostList != null){
			//clear connected host list
			m_hostList.clear();
			
			m_hostList.clearHostToConnect();
			m_hostList.clearSpecifiedHost();
		}
		
		// -1 marks that no host type is connected.
		m_nConnectHostType = -1;
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");	
			
	}
	
	//clear host to connect
	protected void clearHostToConnect(){
		if(m_hostList != null){
			m_hostList.clearHostToConnect();
		}
	}

}
