package com.belnonex.pfu.net;

import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSDevCtl {	

	static private HostInfo m_targetDevice;
	public static ConnectionManager m_ConManager = null;
	
	private Socket m_ScannerIFSocket = null;
	private InputStream m_ScannerIFInput = null;
	private OutputStream m_ScannerIFOutput = null;
	
	public volatile boolean m_bConnectLoop = false;
	
	public volatile boolean m_bConnecting = false;
	public volatile boolean m_bCancelConnect = false;
	private Thread m_threadConnect = null;
	
	private volatile boolean m_bTriggerLoop = false;
	private volatile boolean m_bStopTriggerLoop = false;
	private Thread m_threadTrigger = null;	 
	
	public Boolean m_bScanProcessing = false;
	private SSSense m_sense = null;
	private int m_nTriggerPort = 0;
	private SSResult m_result = new SSResult();
	private boolean m_bReserved = false;  //whether reserved scanner
	private int m_nScanStatus = 0;
	private boolean m_bBatterySaveAdvanceNotitify = false;
	private boolean m_bFoundBtrErrInScan = false;
	
	public static Boolean m_bScanStopEnforce; // set when the current scan has to be stopped by force
	
	public static boolean TrigShutdown = false;
	
	/*
	 * close the socket and streams	(TCP Client)
	 */
	private boolean doCloseScannerIF() {
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";doCloseScannerIF begin",false);
		
		boolean bSucceed = true;
	
		try {
			if (null != m_ScannerIFInput){
				// This relies on the socket being set whenever the input stream is. The input side
				// is shut down through the socket instead of being closed.
				if (!m_ScannerIFSocket.isInputShutdown()){					
					m_ScannerIFSocket.shutdownInput();	
				}
				m_ScannerIFInput = null;	
			}	
		}catch (IOException e) {
			Log.e("SSDevCtl",
					"SI: Failed to close the socket and streams.", e);
			MyLog.e("SSDevCtl", "doCloseScannerIF: Failed to close the socket and streams.", e);
			bSucceed = false;
			MyLog.addLog("SSDevCtl","doCloseScannerIF m_ScannerIFSocket Over Err : Failed to close the socket and streams.(IOException," + e.getMessage() + ")",false);
			m_ScannerIFInput = null;
		}
		
		// Each resource has its own try, so a failure on one still clears its field and the rest
		// are closed. The method returns false if any step threw.
		try {
			if (null != m_ScannerIFOutput){
				m_ScannerIFOutput.close();
				m_ScannerIFOutput = null;
			}
		} catch (IOException e) {
			Log.e("SSDevCtl",
					"SI: Failed to close the socket and streams.", e);
			MyLog.e("SSDevCtl", "doCloseScannerIF: Failed to close the socket and streams.", e);
			bSucceed = false;
			MyLog.addLog("SSDevCtl","doCloseScannerIF m_ScannerIFOutput Over Err : Failed to close the socket and streams.(IOException," + e.getMessage() + ")",false);
			m_ScannerIFOutput = null;
		}
		
		
	try {
				if (null != m_ScannerIFSocket){
					if (!m_ScannerIFSocket.isClosed()){						
						m_ScannerIFSocket.close();					
					}
					m_ScannerIFSocket = null;
				}
				
			} catch (IOException e) {
				Log.e("SSDevCtl",
						"SI: Failed to close the socket and streams.", e);
				MyLog.e("SSDevCtl", "doCloseScannerIF: Failed to close the socket and streams.", e);
				bSucceed = false;
				MyLog.addLog("SSDevCtl","doCloseScannerIF m_ScannerIFSocket Over Err : Failed to close the socket and streams.(IOException," + e.getMessage() + ")",false);
				m_ScannerIFSocket = null;
			}
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";doCloseScannerIF Over",false);
			return bSucceed;
	}

	/**
	 * device connect loop
	 */
	private boolean connectDeviceLoop() {
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";connectDeviceLoop() : Begin",false);
		boolean bSucceed = true;

		SSResult result = new SSResult();
		
		// target device is null
		if (null == m_targetDevice){
			Log.w("SSDevCtl", "Target device information disappeared.");
			bSucceed = false;
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";connectDeviceLoop() : Over",false);
		}
		// Check KEY_CODE according to product name
		if ((null != m_targetDevice)&&(m_targetDevice.getProductName() != null)
				&&((m_targetDevice.getProductName().contains("ix1500"))||
				(m_targetDevice.getProductName().contains("ix1600")))){
				// KEY_CODE is a static shared by all instances. A product name that matches
				// neither list keeps whatever value an earlier connection set.
				SSDef.KEY_CODE = 1936936530;				
		}else if ((null != m_targetDevice)&&(m_targetDevice.getProductName() != null)
				&&((m_targetDevice.getProductName().contains("ix100"))||
				(m_targetDevice.getProductName().contains("ix1300"))||
				(m_targetDevice.getProductName().contains("ix500")))){
				SSDef.KEY_CODE = 1447382611;				
				
		}
		
		// reserve scanner device
		if (bSucceed && !m_bCancelConnect) {
			if(!doReserveScanner(result)){
				bSucceed = false;
			}
		}
		
		// Get wifi connect status from ix100.
		if (null != m_targetDevice&&m_targetDevice.getProductName() != null
				&&m_targetDevice.getProductName().contains("ix100")){
			// Results of the battery save and Wi-Fi status calls are ignored, so they never fail
			// the connection.
			if(bSucceed && !m_bCancelConnect){
			doSetBatterySaveMode(result);
				doGetWifiStatus();
			}
		}
		
		// ix1300: get start mode
		if (null != m_targetDevice&&m_targetDevice.getProductName() != null
				&&m_targetDevice.getProductName().contains("ix1300")){
			if(bSucceed && !m_bCancelConnect){				
			doGetStartMode();
			}
		}

		// Inquiry to device
		if (bSucceed && !m_bCancelConnect) {
			if (!doInquiry(0, result)) {
				bSucceed = false;
			}
		}
		
		// For display Scanner info.
		if (bSucceed){
			// notify clients of the connected target
			Message msg = Message.obtain(null, 
					202, m_targetDevice);
			m_ConManager.sendMsgToClients(msg);
			m_ConManager.doUpdateScanBtn(R.drawable.scan_up);
			m_ConManager.doUpdateScannerInfo(m_targetDevice.getHostName(), m_targetDevice.getRevision());
		}
		
		//Check dual scan support for ix100/ix1500/ix1600
		if ((null != m_targetDevice)&&(m_targetDevice.getProductName() != null)
				&&((m_targetDevice.getProductName().contains("ix100"))||
				(m_targetDevice.getProductName().contains("ix1500"))||
				(m_targetDevice.getProductName().contains("ix1600")))){
			if (bSucceed && !m_bCancelConnect){
				MyLog.addLog("SSDevCtl",m_targetDevice.getProductName() + ": Do inquiry to check whether support Dual Scan",false);
				// A failed dual scan inquiry fails the whole connection, not just that feature.
				if (!doInquiry(2, result)) {
					MyLog.addLog("SSDevCtl",m_targetDevice.getProductName() + ": Do inquiry : Failed to check whether support Dual Scan",false);					
					bSucceed = false;//Set false when the scanner check does not pass
				}							
			}
		}
		
		// Make request sense
		if (!bSucceed && !m_bCancelConnect) {
			// Request sense runs only after a failed step, and only when not cancelled. Status 2
			// (check condition) reads sense data into m_sense to fill in the error; status 8 is
			// reported as busy.
			if (result.m_nScanStatus == 2) { // check condition
				m_sense = new SSSense();
				SSResult res = new SSResult();

				if (!doRequestSense(true, m_sense, res)) { // record scan err
					result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
				} else {
					analysisCheckCondition(m_sense, result);
				}

			} else if (result.m_nScanStatus == 8) { // Busy status
				result.m_errMethodCall = SSResult.enmCallErr.errBusy;
			}
		}

		// start trigger thread
		if (bSucceed && !m_bCancelConnect) {
			if (!startTriggerServer(m_nTriggerPort)) {
				bSucceed = false;
			}
		}
		
		if (bSucceed && !m_bCancelConnect) {
			m_bFoundBtrErrInScan = false;
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED);
		} else {
			// On failure the trigger thread is told to stop and joined before the scanner is
			// released, so it no longer runs when the reservation goes.
			if(m_bTriggerLoop) {
				m_bStopTriggerLoop = true;
				if(m_threadTrigger != null) {
					try {
						m_threadTrigger.join();
						m_threadTrigger = null;
					} catch (Throwable e) {
						Log.e("SSDevCtl", "Unknown error in device connecting thread.", e);
						MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";m_threadTrigger.join()Err : Unknown error in device connecting thread.",false);
					}
				}
			}

			// release scanner
			if (m_bReserved) { // reserved
				if(!doReleaseScanner(1, new SSResult()))
					Log.e("SSDevCtl", "Failed to release the scanner.");
				m_bReserved = false;
			}
		}//end if

		try{
			Thread.sleep(100);
		}catch (Throwable e){
			e.printStackTrace();
		}
		
		// A cancel always ends as CONNECTCANCELED, even if every step succeeded. Without a cancel,
		// only failures change the status here, since success was already published above.
		if (!m_bCancelConnect) {
			if (!bSucceed) {
				// display errMsg
				if(result.m_errMethodCall.compareTo(SSResult.enmCallErr.errReserveScannerCancelled) == 0){
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
				} else {
					m_result = result;
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);
				}
			}
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";connectDeviceLoop() : over",false);
		} else {
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";connectDeviceLoop() : canceled",false);
		}
		return bSucceed;
	}// End connectDeviceLoop

	/**
	 * Start connect device thread
	 */
	protected synchronized boolean StartConnectDevice() {
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StartConnectDevice() : Begin",false);
		// Synchronized, and refuses while a connect or trigger loop is active, so only one connect
		// thread runs at a time.
		if (m_bConnectLoop || m_bTriggerLoop) {
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StartConnectDevice() : Over",false);
			return false;
		}
			
		m_bConnectLoop = true;
		TrigShutdown = false;
		// These flags are set before the thread starts, so a StopConnectDevice call made right
		// away sees m_bConnecting and cancels.
		m_bConnecting = true;
		m_bCancelConnect = false;
		try {
			m_threadConnect = new Thread(null, new Runnable() {

				public void run() {
					try {
						connectDeviceLoop();
						// m_bConnecting is cleared on both the normal and the exception path,
						// otherwise a later stop would keep treating the device as connecting.
						m_bConnecting = false;
					} catch (Throwable e) {
						MyLog.e("SSDevCtl", "connectDeviceLoop: exception.", e);
						m_bConnecting = false;
						Log.e("SSDevCtl",
								"Unknown error in device connecting thread.", e);
					}
				}
			},"Connect Scanner");
			m_threadConnect.start();
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StartConnectDevice() : Over",false);
			return true;
		} catch (Throwable e) {
			Log.e("SSDevCtl", "Failed to start device connecting thread.", e);
			MyLog.e("SSDevCtl", "StartConnectDevice: Failed to start device connecting thread.", e);
		}
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StartConnectDevice() : Over",false);
		return false;
	}

	/**
	 * disconnect device
	 * 
	 * @param nReleaseMode
	 * @param bEnforceStop
	 * @return
	 */
	protected boolean StopConnectDevice(int nReleaseMode, Boolean bEnforceStop) {
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Begin",false);
		SSResult result = new SSResult();
		boolean bSucceed = true;

		m_bFoundBtrErrInScan = false;
		// When no thread was ever started there is nothing to tear down, but the battery notify
		// flag is still reset.
		if (null == m_threadConnect && null == m_threadTrigger) {
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Over",false);
			m_bBatterySaveAdvanceNotitify = false;
			return true;
		}
				
		// when still connecting, cancel the connection and wait for the
		// device connecting thread to end
		if (true == m_bConnecting) {
			// Setting the cancel flag first lets connectDeviceLoop skip its remaining steps, and
			// the join then waits for it. This join happens before the lock below is taken.
			m_bCancelConnect = true;

			try {
				if (m_threadConnect != null) {
					m_threadConnect.join();
				}
				m_threadConnect = null;
			} catch (InterruptedException e) {
				Log.e("SSDevCtl", "Faile to join device connecting thread!!", e);
				MyLog.e("SSDevCtl", "StopConnectDevice: Faile to join device connecting thread..", e);
				bSucceed = false;
				result.m_errMethodCall = SSResult.enmCallErr.errJoinAISIThread;
				m_threadConnect = null;
				MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Err :Faile to join device connecting thread!!",false);
			}
		}

		synchronized (this) {
			
			// stop battery status monitoring
			m_ConManager.stopGetBatteryStatus();				
			m_ConManager.cancelBatteryWarningDlg();
			m_ConManager.setBatteryWarningMsgShowed(false);
			
			// A normal stop cancels any running scan and sends a release. A forced stop sends
			// nothing to the scanner: it only drops the reservation and raises the shared stop
			// flag.
			if (false == bEnforceStop) { // normal disconnection
				// release
				if (m_bReserved) {
					// if scanning(m_bScanProcessing == true), before release the
					// scanner, have to cancel it
					if (m_bScanProcessing) {
						// scanning might be there and scan cancel is OK, so
						// skip error
						cancelRead();
						m_ConManager.doDimissScanPaperProgressDlg();
					}

					if(!doReleaseScanner(nReleaseMode, result)){
						Log.e("SSDevCtl", "Failed to release the scanner.");
						MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Err : Failed to release the scanner.",false);
					}
					// The reservation is dropped even if the release failed; release errors are
					// only logged and do not change the return value.
					m_bReserved = false;
				}
				
			} else { // enforce disconnection
				
				m_bReserved = false;
				
				synchronized (m_bScanStopEnforce) {
					if (false == m_bScanStopEnforce) {
						m_bScanStopEnforce = true;
					}
				}
				
				m_ConManager.doDimissScanPaperProgressDlg();
			}

			// stop trigger thread
			m_bConnectLoop = false;
			// The stop flag is set and the sockets are closed before the trigger thread is joined,
			// so the join waits on a thread that has already been told to end.
			m_bStopTriggerLoop = true;

			// close all
			doCloseScannerIF();
			MyLog.addLog("SSDevCtl","doCloseServerSockIO begin",false);
			doCloseServerSockIO();
			MyLog.addLog("SSDevCtl","doCloseServerSockIO Over", false);
			// handle join thread
			// NOTE: join may throw InterruptedException
			try {
				if (m_threadTrigger != null) {
					m_threadTrigger.join();
				}
				m_threadTrigger = null;
			} catch (InterruptedException e) {
				Log.e("SSDevCtl", "Faile to join triggrt thread!", e);
				MyLog.e("SSDevCtl", "StopConnectDevice: Faile to join triggrt thread.", e);
				bSucceed = false;
				result.m_errMethodCall = SSResult.enmCallErr.errJoinTriggerThread;
				m_threadTrigger = null;
				MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Err :Faile to join triggrt thread!",false);
			}

			try {
				// m_threadConnect can still be set when the connect loop finished before this
				// call, so it is joined again here.
				if (m_threadConnect != null) {
					m_threadConnect.join();
				}
				m_threadConnect = null;
			} catch (InterruptedException e) {
				Log.e("SSDevCtl", "Faile to join device connecting thread!", e);
				MyLog.e("SSDevCtl", "StopConnectDevice: Faile to join device connecting thread.", e);
				bSucceed = false;
				result.m_errMethodCall = SSResult.enmCallErr.errJoinAISIThread;
				m_threadConnect = null;
				MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Err :Faile to join device connecting thread!",false);
			}

			stopAutoDisconnectTimer();
			m_bBatterySaveAdvanceNotitify = false;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Over",false);
			// False only when a join was interrupted; result holds that error but is not passed
			// back to the caller.
			return bSucceed;
		}
	}	
}
