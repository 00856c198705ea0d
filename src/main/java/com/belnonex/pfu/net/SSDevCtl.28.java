package com.belnonex.pfu.net;
import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class to connect to ScanSnap network scanner.
 */
public class SSDevCtl {
	/* Uplink interface */
	/* For network connecting */
	private Socket m_AppIFSocket = null;
	/** The input stream of application interface channel. The channel is used to send/receive commands between scanner and application. */
	private InputStream m_AppIFInput = null;
	/** The output stream of application interface channel. The channel is used to send/receive commands between scanner and application. */
	private OutputStream m_AppIFOutput = null;
	/* The flag stand for the connect thread loop */
	public volatile boolean m_bConnectLoop = false;
	/** Whether connecting to the scanner is in progress. */
	public volatile boolean m_bConnecting = false;
	/** The flag used to cancel the connection */
	public volatile boolean m_bCancelConnect = false;

	/** Whether the trigger loop is running */
	private volatile boolean m_bTriggerLoop = false;
	/** The flag for whether or not stopping the trigger loop. */
	private volatile boolean m_bStopTriggerLoop = false;
	/** Trigger thread */
	private Thread m_threadTrigger = null;
	/** Hosts Manager */
	private HostManager m_hostManager = null;

	/** Whether a trigger received or not. */
	public static boolean TrigShutdown;

	private static Object m_firmUpdateSearchWaitObj;

	/** The target device */
	private static HostInfo m_targetDevice;

	/** Connection Manager */
	public static ConnectionManager m_ConManager;

	/** Reads the data */
	private byte[] m_readBytes = null;
	/** Senses the data */
	private SSSense m_sense = null;

	/** Trigger port number */
	private int m_nTriggerPort = 0;

	/** Create a new SSResult object to store execution result */
	private SSResult m_result = new SSResult();
	/** The scanner is reserved or not */
	private boolean m_bReserved = false;
	/** The scan status represents the status of the device. */
	private int m_nScanStatus = 0;
	/** Battery error found during scan */
	private boolean m_bFoundBtrErrInScan = false;
	/** The found host for fimware update */
	private HostInfo m_firmUpdateHost = null;
	/** The updating time */
	private int m_nUpdateCnt = 0;
	/** The timer for firmware updating */
	private Timer m_updateUITimer = null;
	/** The timer for search the host for update firmware. */
	private Timer m_searchTimer = null;
	/** The trigger port number used in firmware updating */
	private int m_nUpdateTriggerPort = 0;

	/**
	 * Reconnect to scanner
	 *
	 * @param result
	 *            The execution result of the operation. The operation is asynchronous. So the wrong reason is not returned as the return value,
	 *            and stored in the result object.
	 */
	private void reConnectScanner(SSResult result) {
		MyLog.addLog("SSDevCtl", "reConnectScanner begin", false);
		// The scanner is always released first, even when no reconnect follows.
		doReleaseScanner(1, result);
		boolean bWifi = ConnectionManager.m_bWifi;
		// A reconnect is only attempted over Wi-Fi and when the scan was not interrupted.
		if(bWifi && !ConnectionManager.scan_interrupt){
			MyLog.addLog("SSDevCtl", "reConnectScanner wifi connect!", false);
			connectDeviceLoop();
		}
		MyLog.addLog("SSDevCtl", "reConnectScanner over ", false);
	}

	/**
	 * Start the timer that reports firmware update progress
	 *
	 * @param nInterval
	 *            the timer interval in milliseconds
	 */
	private void startUpdateUITimer(final int nInterval) {
		if (nInterval <= 0) {
			return;
		}
		m_nUpdateCnt = 0;
		m_updateUITimer = new Timer("updateUITimer");
		TimerTask updateUITimerTask = new TimerTask() {
			public void run() {
				try {
					Message msg = Message.obtain(null, 422);
					// arg1 carries the progress as a percentage of 300000 ms. For example, with
					// nInterval 1000 there are 300000 / 1000 = 300 ticks, so tick 150 reports 150
					// * 100 / 300 = 50.
					msg.arg1 = m_nUpdateCnt * 100 / (300000 / nInterval);
					m_ConManager.sendMsgToClients(msg);
					m_nUpdateCnt++;
					// After 300 ticks the waiter on m_firmUpdateSearchWaitObj is woken. The
					// counter keeps rising afterwards, so every later tick notifies again until
					// the timer is stopped.
					if (m_nUpdateCnt >= 300) {
						synchronized (m_firmUpdateSearchWaitObj) {
							m_firmUpdateSearchWaitObj.notify();
						}
					}
				} catch (Throwable e) {//Catch exception Throwable
					e.printStackTrace();
					MyLog.addLog("SSDevCtl","An error occurred during the execution of the thread ： "+e,false);
				}
			}
		};
		m_updateUITimer.schedule(updateUITimerTask, 0, nInterval);
		return;
	}

	/**
	 * Start to handle search timer
	 *
	 * @param nInterval
	 *            the time interval to handler search timer
	 */
	private void startSearchTimer(final int nInterval) {
		if (nInterval <= 0) {
			return;
		}
		m_searchTimer = new Timer("SearchTimer");
		TimerTask searchTimerTask = new TimerTask() {
			public void run() {
				try {
					MyLog.addLog("SSDevCtl", "startSearchTimer begin",false);
					// User action 3 or a lost Wi-Fi link ends the search with no host. The waiter
					// is only woken here once the update counter has reached 300.
					if (m_ConManager.getUserAction() == 3 || ConnectionManager.m_bWifi == false) {
						m_firmUpdateHost = null;
						MyLog.addLog("SSDevCtl", "startSearchTimer return " + ConnectionManager.m_bWifi,false);
						if (m_nUpdateCnt >= 300) {
							MyLog.addLog("SSDevCtl", "startSearchTimer over exceed",false);
							synchronized (m_firmUpdateSearchWaitObj) {
								m_firmUpdateSearchWaitObj.notify();
							}
						}
						return;
					}
					PreferenceInfo pref = PreferenceInfo.getInstance();
					String address = pref.getIPAddress();
					HostInfo host = m_ConManager.searchFirmUpdateHost(address, true, pref.getScannerType());
					MyLog.addLog("SSDevCtl", "startSearchTimer : search over " + host,false);
					// The waiter is woken either on a found host or when the time is used up. In
					// the second case m_firmUpdateHost may be null, so the waiter must check it.
					if (host != null || m_nUpdateCnt >= 300) {
						MyLog.addLog("SSDevCtl", "startSearchTimer : over "+host,false);
						m_firmUpdateHost = host;
						synchronized (m_firmUpdateSearchWaitObj) {
							m_firmUpdateSearchWaitObj.notify();
						}
					}
				} catch (Throwable e) {//Catch exception Throwable
					e.printStackTrace();
					MyLog.addLog("SSDevCtl", "An error occurred during the execution of the thread ： "+e,false);
				}
			}
		};
		m_searchTimer.schedule(searchTimerTask, 0, nInterval);
		return;
	}

	/**
	 * Stop the search timer
	 */
	private void stopSearchTimer() {
		if (m_searchTimer != null) {
			m_searchTimer.cancel();
			m_searchTimer.purge();
			m_searchTimer = null;
		}
	}

	/**
	 * Stop updated timer
	 */
	private void stopUpdateUITimer() {
		if (m_updateUITimer != null) {
			m_updateUITimer.cancel();
			m_updateUITimer.purge();
			m_updateUITimer = null;
			// Forcing the counter to 300 makes the search timer's ">= 300" checks treat the time
			// as used up, so a waiter is still woken after this timer stops. getUpdatedTime then
			// reports 300000.
			if(m_nUpdateCnt < 300){
				MyLog.addLog("SSDevCtl", "stopUpdateUITimer ---> set the updating time to largest !"+m_nUpdateCnt,false);
				m_nUpdateCnt = 300; 
			}
		}
	}

	/**
	 * Get the elapsed updating time
	 */
	public int getUpdatedTime() {
		// Each tick is counted as 1000 ms here. For example, 300 ticks give 300000.
		return m_nUpdateCnt * 1000;
	}

	/** Firmware update reserve
	 *
	 * @param result
	 *            The result of this operation
	 * @param address
	 *            passed to the unicast device search
	 * @return true:execute success，false:execute failed
	 */
	private boolean firmUpdateReserve(SSResult result, String address) {
		MyLog.addLog("SSDevCtl", "firmUpdateReserve begin",false);
		result.clear();

		HostInfo host = m_ConManager.findDeviceUinicast(
				m_targetDevice.getIPAddress(), true, address);
		MyLog.addLog("SSDevCtl", "firmUpdateReserve : findDeviceUinicast over " + host,false);
		if (null != host) {
			String macAddr = m_targetDevice.getMacAddress();
			LocalHostInfo localhostinfo = LocalHostInfo.getInstance(m_ConManager);
			if (macAddr == null || localhostinfo == null
					|| m_targetDevice == null) {
				return false;
			}
			int nIp = localhostinfo.getIP();
			byte[] bPassword = null;
			if (m_targetDevice.getNeedPassword()) {
				bPassword = m_hostManager.getPassword(macAddr);
			} else {
				// A scanner without a password still gets a 48-byte buffer, matching the length
				// that the reserve request accepts.
				bPassword = new byte[48];
			}
			/* Get the trigger port */
			m_nUpdateTriggerPort = m_nTriggerPort + 10;
			MyLog.addLog("SSDevCtl", "firmUpdateReserve : before reserve the m_nUpdateTriggerPort is "+m_nUpdateTriggerPort,false);
			if (m_nUpdateTriggerPort > 65535) {
				m_nUpdateTriggerPort = 49152;
			}

			/* Connect to the device */
			if (!doConnectAppIF(result, false)) {
				MyLog.addLog("SSDevCtl", "reserve ERR",false);
				return false;
			}
			/* Reserve */
			if (tryReserveScanner(bPassword, nIp, m_nUpdateTriggerPort, 2, result)) {
				// The application interface is closed on both the success and the failure path, so
				// it is never left open after the reserve attempt.
				doCloseAppIF();
				MyLog.addLog("SSDevCtl", "reserve SUCC",false);
				return true;
			} else {
				doCloseAppIF();
			}
		}else{
			MyLog.addLog("SSDevCtl", "firmUpdateReserve : not found host",false);
		}
		MyLog.addLog("SSDevCtl", "firmUpdateReserve over" ,false);
		return false;
	}

	/**
	 * Compare the version
	 *
	 * @param info
	 *            The target device information
	 * @param result
	 *            The result of the operation
	 * @return the result of version：
	 *      1:need to update firmware<br>
 	 *   	0:no need to update firmware<br> 
 	 *     -2:the data is wrong to connect the target device<br> 
	 */
	public int compareVersion(SSScannerInfo info, SSResult result) {
		MyLog.addLog("SSDevCtl", "compareVersion begin",false);
		// Any non-null info is reported as needing an update without comparing versions.
		if (info != null) {
			MyLog.addLog("SSDevCtl", "compareVersion over , check scanerinfo 1",false);
			return 1;
		}

		if (m_targetDevice == null || m_targetDevice.getRevision() == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errCheckFirmVersion;
			MyLog.addLog("SSDevCtl", "compareVersion over , m_targetDevice is null",false);
			return -2;
		}

		if (m_targetDevice.getProductName().contains("ix100")) {
			boolean need_update = false;
			// Revisions are compared as case-insensitive strings, not as numbers. For example,
			// "0L05" sorts before "0M00", so it needs an update.
			if (m_targetDevice.getRevision().compareToIgnoreCase("0M00") < 0) {
				need_update = true;
			} else {
				need_update = false;
			}
			// The revision is expected to have at least two characters. An update is offered only
			// when the revision is below the limit, its prefix is in the accepted list, and the IF
			// version matches.
			String prefix = m_targetDevice.getRevision().substring(0, 2);
			boolean right_version = false;
			if ((0 ==prefix.compareToIgnoreCase("0J"))
					|| (0 ==prefix.compareToIgnoreCase("0K"))
					|| (0 ==prefix.compareToIgnoreCase("0L"))) {
				right_version = true;
			}
			if ((m_targetDevice.getIFVersion() == 5)
					&& (need_update == true && right_version == true)) {
				MyLog.addLog("SSDevCtl", "CompareVersion over "+(need_update == true && right_version == true),false);
				return 1;
			} else {
				MyLog.addLog("SSDevCtl", "CompareVersion over "+(need_update == true && right_version == true),false);
				result.m_errMethodCall = SSResult.enmCallErr.firmVersionNewest;
				return 0;
			}
		} 
		else if (m_targetDevice.getProductName().contains("ix1300")) {
			boolean need_update = false;
			if (m_targetDevice.getRevision().compareToIgnoreCase("0F00") < 0) {
				need_update = true;
			}
			else {
				need_update = false;
			}
			String prefix = m_targetDevice.getRevision().substring(0, 2);
			boolean right_version = false;
			if ((0 == prefix.compareToIgnoreCase("0B"))
					|| (0 == prefix.compareToIgnoreCase("0C"))
					|| (0 == prefix.compareToIgnoreCase("0D"))
					|| (0 == prefix.compareToIgnoreCase("0E"))) {
				right_version = true;
			}
			if (m_targetDevice.getIFVersion() == 16
					&& (need_update == true && right_version == true)) {
				MyLog.addLog("SSDevCtl", "CompareVersion over "+(need_update == true && right_version == true),false);
				return 1;
			}
			else {
				MyLog.addLog("SSDevCtl", "CompareVersion over "+(need_update == true && right_version == true),false);
				result.m_errMethodCall = SSResult.enmCallErr.firmVersionNewest;
				return 0;
			}
		}
		
		// Products other than the ones listed return 0 without setting m_errMethodCall.
		return 0;
	}

	private void setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus status) {
		m_ConManager.setFirmUpdateStatus(status);
	}

	/**
	 * Reserve scanner<br>
	 * The method sends the reserve request to scanner and executes the command.
	 * @param password
	 *            authentication for scanner
	 * @param nTriggerIP
	 *            the IP address sent in the reserve request
	 * @return true:execute success，false:execute failed
	 */
	private boolean reserveScanner(byte[] password, int nTriggerIP) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Begin",false);
		SSResult result = new SSResult();
		// A null password is accepted. Otherwise the password must be exactly 48 bytes.
		if (password != null
				&& 48 != password.length) {
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Over password is err",false);
			return false;
		}

		if (doConnectAppIF(result, false)) {
			byte[] bCommarndData = prepareReserveRequest(password, nTriggerIP,
					m_nTriggerPort, 30, 1);
			if(null == bCommarndData){
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : packet is null",false);
				return false;
			}
			// The socket lock keeps the request and its answer paired when other threads use the
			// same channel.
			synchronized (m_AppIFSocket) {
				// Stale bytes are discarded first, so they cannot be read as the answer to this
				// request.
				skipGarbageData(m_AppIFInput);
				try {
					writeData(m_AppIFOutput, bCommarndData, 0, 0);
				} catch (IOException e) {
					result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : write err "+e,false);
					StackTraceElement[] sk = e.getStackTrace();
					for(int i = 0; i < sk.length ;i++)
					{
						MyLog.addLog("SSDevCtl", "IOException.e="+sk[i].toString(),false);
					}
					doCloseAppIF();
					return false;
				}

				byte[] recvBuff = new byte[20];
				try {
					if (recvData(m_AppIFSocket, m_AppIFInput, recvBuff,
							30000, 0) < 20) {
						result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
						MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : receive over , length is err",false);
						doCloseAppIF();
						return false;
					}
				} catch (SocketTimeoutException ex) {
					result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Catch timeout exception "+ex,false);
					doCloseAppIF();
					return false;
				} catch (IOException e) {
					result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Catch IOException",false);
					StackTraceElement[] sk = e.getStackTrace();
					for(int i = 0; i < sk.length ;i++)
					{
						MyLog.addLog("SSDevCtl", "IOException.e="+sk[i].toString(),false);
					}
					doCloseAppIF();
					return false;
				}
		
				try
				{
					String sPacket = "";
					for(int k = 0; k < 20; k++){
						String sHex = String.format("0x%02X ", recvBuff[k]);
						sPacket += sHex;
					}
					MyLog.addLog("Service","Current Thread id :"+Thread.currentThread().getId() + ";ReserveScanner-Response packet:"+sPacket,false);
				}
				catch(Exception ee){}
				if (parseIFReserveAnswer(recvBuff, result)) {
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";ReserveScanner : Over",false);
					doCloseAppIF();
					return true;
				} else {
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";ReserveScanner : OverErr : Failed to parseIFReserveAnswer.",false);
					doCloseAppIF();
					return false;
				}
			}
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Over Failed!",false);
		return false;
	}

	/**
	 * Connect scanner<br>
	 * The method reserves the scanner, sends the inquiry commands and starts the trigger server.
	 *
	 * @param password the password for authentication with scanner
	 * @param nTargetIP the IP address sent in the reserve request
	 * @return true execution success，false execution failed
	 */
	public boolean connectScanner(byte[] password, int nTargetIP) {
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Begin");
		/* State */
		m_bConnectLoop = true;
		TrigShutdown = false;
		m_bConnecting = true;
		m_bCancelConnect = false;
		SSResult ssResult = new SSResult();
		boolean ret = true;
		if (m_targetDevice == null) {
			ssResult.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over : targetDevice is NULL!!");
			ret = false;
		}
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Reserve");
		if (ret && !m_bCancelConnect) {
			if (!reserveScanner(password, nTargetIP)) {
				MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Reserve : Err");
				ret = false;
			} else { 
				if (m_targetDevice != null) {
					// update DB
					MyLog.addLog("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over : set Password to DB!",false);
					m_hostManager.setPassword(m_targetDevice.getMacAddress(),password);
				} else {
					MyLog.addLog("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over : Scanner not need Password!",false);
				}
				try {
					// A short pause after a successful reserve, before the next commands are sent.
					Thread.sleep(100);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				MyLog.addLog("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over : OK!",false);

				m_bReserved = true;
			}
		}
		/* Battery Save Mode */
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" SaveMode and Wifi");
		// Battery save mode and Wi-Fi status are only set up for product names containing "ix100".
		if (m_targetDevice != null && m_targetDevice.getProductName() != null && (m_targetDevice.getProductName().contains("ix100")) && ret && !m_bCancelConnect) {
			doSetBatterySaveMode(ssResult);
			doGetWifiStatus();
		}
		/* Inquiry */
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Inquiry");
		if (ret && !m_bCancelConnect && !doInquiry(0, ssResult)) {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Inquiry : Err");
			ret = false;
		}
		/* Inquiry (Dual) */
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Inquiry Dual");
		// The second inquiry, with page code 2, is only sent to products containing "ix100",
		// "ix1500" or "ix1600".
		if (m_targetDevice != null && m_targetDevice.getProductName() != null && (m_targetDevice.getProductName().contains("ix100") || m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")) && ret && !m_bCancelConnect && !doInquiry(2, ssResult)) {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Inquiry Dual : Err");
			ret = false;
		}
		
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" RequestSense "+m_bCancelConnect);
		// After a failure, the scan status left in ssResult decides the reported error. Status 2
		// fetches sense data to find the cause, and status 8 is reported as busy.
		if (!ret && !m_bCancelConnect) {
			/* Request Sense */
			if (ssResult.m_nScanStatus == 2) {
				m_sense = new SSSense();
				SSResult senseResult = new SSResult();
				if (!doRequestSense(true, m_sense, senseResult)) {
					ssResult.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
				} else {
					analysisCheckCondition(m_sense, ssResult);
				}
			} else if (ssResult.m_nScanStatus == 8) {
				ssResult.m_errMethodCall = SSResult.enmCallErr.errBusy;
			}
		}
		/* Trigger thread */
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Trigger ");
		if (ret && !m_bCancelConnect && !startTriggerServer(m_nTriggerPort)) {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Trigger : Err");
			ret = false;
		}
		if (ret && !m_bCancelConnect) {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Connect SUCC!! ");
			m_bFoundBtrErrInScan = false;
			m_bReserved = true;
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED);
		} else {
			// The trigger thread is told to stop and is joined before the scanner is released, so
			// it is no longer running when the reservation ends.
			if (m_bTriggerLoop) {
				m_bStopTriggerLoop = true;
				if ( m_threadTrigger != null) {
					try {	
						m_threadTrigger.join();
						m_threadTrigger = null;
					} catch (Throwable e) {
						Log.e("SSDevCtl", "Unknown error in device connecting thread.", e);
						MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() + ";m_threadTrigger.join()Err : Unknown error in device connecting thread.",false);
					}	
				}
			}
			// A scanner reserved earlier in this attempt is released again, so a failed or
			// cancelled connect leaves no reservation behind.
			if (m_bReserved) {
				SSResult result = new SSResult();
				MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Release!! ");
				if (!doReleaseScanner(1, result)) {
					Log.e("SSDevCtl","Failed to release the scanner.");
				}
				m_bReserved = false;
			}
		}
		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// A cancel flag set at any point wins over the result. A reserve step that ended as
		// cancelled is also reported as a cancel, and every other failure is kept in m_result.
		if (!m_bCancelConnect) {
			if (!ret) {
				if(0 == ssResult.m_errMethodCall.compareTo(SSResult.enmCallErr.errReserveScannerCancelled)){//Cancel connect
					
					MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" CON_STATUS_CONNECTCANCELED ");
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
				}else{//Connect error 
					MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" CON_STATUS_CONNECTFAILED ");
					m_result = ssResult;
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);					
				}
			}
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + " CancelConnect",false);
		} else {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" CON_STATUS_CONNECTCANCELED ");
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
		}
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over ");
		// m_bConnecting is cleared only after the final status has been reported.
		m_bConnecting = false;
		return ret;
	}

	/**
	 * Get scan information
	 * @param sReadParams information read parameters
	 * @param sImageDataInfo information scans
	 * @param ssResult information for storing results
	 * @return true execution success，false execution failed
	 */
	private boolean getPageSizeInfo(SSReadParams sReadParams,SSImageDataInfo sImageDataInfo, SSResult ssResult) {
		SSReadParams sReadParams2 = new SSReadParams();
		sReadParams2.bFront = sReadParams.bFront;
		// This requests 32 bytes of data type 128, sequence 0, for the same page and side as the
		// caller's parameters.
		sReadParams2.nDataType = 128;
		sReadParams2.nPageID = sReadParams.nPageID;
		sReadParams2.nSequenceID = 0;
		sReadParams2.nTransferLen = 32;
		sReadParams2.nTrasferMode = 1;
		// Clearing the buffer keeps data from an earlier read from being parsed if this read
		// leaves it unset.
		m_readBytes = null;
		if (!DoRead(sReadParams2, ssResult)) {
			// something wrong
			return false;
		}
		// Convert the data and put it in a PageInfo object
		sImageDataInfo.clear();
		if (!parseReadPixelSizeDataRead(m_readBytes, sImageDataInfo, ssResult)) {
			// The layout of data may be invalid
			return false;
		}
		return true;
	}
}
