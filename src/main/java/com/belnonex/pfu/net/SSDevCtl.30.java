package com.belnonex.pfu.net;
import android.os.Message;
import android.util.Log;

import com.belnonex.pfu.FileEdit.FileEdit;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SSDevCtl {
	public static ConnectionManager m_ConManager;

	private Socket m_AppIFSocket = null;
	private InputStream m_AppIFInput = null;
	private OutputStream m_AppIFOutput = null;

	private int m_nTriggerPort = 0;

	private boolean m_bReserved = false;
	private SSResult m_result = new SSResult();
	private static HostInfo m_targetDevice;
	/**
	 * These flags are volatile so that changes made by another thread are seen by the connecting
	 * and trigger threads.
	 */
	public volatile boolean m_bCancelConnect = false;
	private volatile boolean m_bTriggerLoop = false;
	private volatile boolean m_bStopTriggerLoop = false;
	private Thread m_threadTrigger = null;
	private SSSense m_sense = null;
	private boolean m_bFoundBtrErrInScan = false;

	private int m_nUpdateTriggerPort = 0;

	/**
	 * This returns true as soon as the worker thread is started. The outcome of setting the start
	 * mode arrives later as message 431 (failure) or 432 (success). False means only that creating
	 * or starting the thread threw.
	 */
	public synchronized boolean StartSetStartMode() {
		MyLog.addLog("SSDevCtl", "StartSetStartMode begin", false);
		try {
			Thread thread = new Thread(null, new Runnable() {
				public void run() {
					try {
						MyLog.addLog("SSDevCtl",
								"setStartMode() begin", false);
						setStartMode();
						MyLog.addLog("SSDevCtl",
								"setStartMode() over", false);
					} catch (Throwable th) {
						Log.e("SSDevCtl", "Unknown error in update thread.", th);
						MyLog.addLog("SSDevCtl",
								"Current Thread id :"
										+ Thread.currentThread().getId()
										+ ";setStartMode :Err : Unknown error in updating thread.", false);
					}
				}
			}, "SetStartMode");

			thread.start();
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId() + ";setStartMode Over", false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Start the thread that sets the start mode without showing the wait dialog.
	 * 
	 */
	public synchronized boolean StartSetStartModeForSetup() {
		MyLog.addLog("SSDevCtl", "StartSetStartMode begin", false);
		try {
			Thread thread = new Thread(null, new Runnable() {
				public void run() {
					try {
						MyLog.addLog("SSDevCtl",
								"setStartMode() begin", false);
						setStartModeForSetup();
						MyLog.addLog("SSDevCtl",
								"setStartMode() over", false);
					} catch (Throwable th) {
						Log.e("SSDevCtl", "Unknown error in update thread.", th);
						MyLog.addLog("SSDevCtl",
								"Current Thread id :"
										+ Thread.currentThread().getId()
										+ ";setStartMode :Err : Unknown error in updating thread.", false);
					}
				}
			}, "SetStartMode");

			thread.start();
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId() + ";setStartMode Over", false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Set the start mode while the wait dialog is shown and notify the clients.
	 */
	private void setStartMode() {
		MyLog.addLog("SSDevCtl", "setStartMode() begin", false);
		boolean err = false;
		SSResult result = new SSResult();

		// show the wait dialog
		m_ConManager.showWaitDlgInThread();
		if (doSetStartMode(result)) {
			err = false;
		} else {
			err = true;
		}
		m_ConManager.dismissWaitDlg();

		MyLog.addLog("SSDevCtl", "setStartMode() : Begin to process err " + err,
				false);
		if (err) {
			Message msg = Message.obtain(null, 431);
			m_ConManager.sendMsgToClients(msg);
		} else {
			Message msg = Message.obtain(null, 432);
			m_ConManager.sendMsgToClients(msg);
		}
	}

	/**
	 * Set the start mode and notify the clients.
	 */
	private void setStartModeForSetup() {
		MyLog.addLog("SSDevCtl", "setStartMode() begin", false);
		boolean err = false;
		SSResult result = new SSResult();
		boolean bRet = doSetStartMode(result);
		if (bRet == true) {
			err = false;
		} else {
			err = true;
		}
		MyLog.addLog("SSDevCtl", "setStartMode() : Begin to process err " + err,
				false);
		if (err) {
			Message msg = Message.obtain(null, 431);
			m_ConManager.sendMsgToClients(msg);
		} else {
			Message msg = Message.obtain(null, 432);
			m_ConManager.sendMsgToClients(msg);
		}
	}

	/**
	 * Reserve device for setstartmode
	 */
	private boolean setStartModeReserve(SSResult result, String strCaption) {
		MyLog.addLog("SSDevCtl", "setStartModeReserve begin", false);
		result.clear();
		// get the target device info
		HostInfo host = m_ConManager.findDeviceUinicast(
				m_targetDevice.getIPAddress(), true, strCaption);
		MyLog.addLog("SSDevCtl", "setStartModeReserve : findDeviceUinicast over " + host, false);
		if (host != null) {//if find
			String macaddress = m_targetDevice.getMacAddress();
			LocalHostInfo localInfo = LocalHostInfo
					.getInstance(m_ConManager);
			if (macaddress == null || localInfo == null
					|| m_targetDevice == null) {
				return false;
			}
			int ipAddress = localInfo.getIP();

			byte[] packetToSend = new byte[48];
			// The update trigger port is the trigger port plus 10. For example, 50000 gives 50010.
			m_nUpdateTriggerPort = m_nTriggerPort + 10;
			MyLog.addLog("SSDevCtl", "firmUpdateReserve : before reserve the m_nUpdateTriggerPort is "
					+ m_nUpdateTriggerPort, false);
			// 0xffff (65535) is the highest TCP port. A sum above it is replaced with 0xC000
			// (49152), so a trigger port of 65530 gives 65540 and then 49152.
			if (m_nUpdateTriggerPort > 0xffff)
				m_nUpdateTriggerPort = 0xC000;
			// connect application interfce
			if (doConnectAppIF(result, false) == false) {
				MyLog.addLog("SSDevCtl", "reserve ERR", false);
				return false;
			}

			// The application interface is closed after the reservation attempt whether it
			// succeeds or fails.
			if (tryReserveScanner(packetToSend, ipAddress, m_nUpdateTriggerPort,
					3, result) != false) {
				doCloseAppIF();
				MyLog.addLog("SSDevCtl", "reserve SUCC", false);
				return true;
			}

			doCloseAppIF();
		} else {
			MyLog.addLog("SSDevCtl", "setStartModeReserve : not found host", false);
		}
		MyLog.addLog("SSDevCtl", "setStartModeReserve over", false);

		return false;
	}

	/**
	 * Connect the application interface, set the start mode and close the
	 * connection again.
	 * 
	 * @param result
	 *            filled with the error type on failure
	 * @return whether the start mode was set
	 */
	public boolean doSetStartMode(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";doSetStartMode Begin ", false);

		result.clear();
		boolean bRet;
		// Holding the lock on this object for connect, request and close keeps other device
		// operations from using the same application interface at the same time.
		synchronized (SSDevCtl.this) {
			// connect application interface
			MyLog.addLog("SSDevCtl", "doConnectAppIF.", false);
			if (doConnectAppIF(result, false) == false) {
				MyLog.addLog("SSDevCtl", "doConnectAppIF failed.", false);
				bRet = false;
			} else {
				MyLog.addLog("SSDevCtl", "doConnectAppIF succeed.", false);
				if (setStartMode(result) == false) {
					if (result.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut) {
						MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
						MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
					}
					bRet = false;
				} else {
					bRet = true;
				}
				// The connection is closed on both success and failure of the request.
				doCloseAppIF();
			}
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";doSetStartMode Over ", false);
		return bRet;
	}

	/**
	 * Send the set start mode request over the application interface and
	 * check the answer.
	 * 
	 * @param result
	 *            filled with the error type on failure
	 * @return whether the request succeeded
	 */
	private boolean setStartMode(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";setStartMode Begin", false);
		result.clear();
		byte[] packet;
		// Initialize packet to be sent
		packet = prepareSetStartModeRequest();
		if (packet == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";setStartMode Over Err : packetToSend is null", false);
			return false;
		}

		// Locking on m_AppIFSocket needs the socket to exist, so this method must only run after
		// doConnectAppIF has succeeded, as doSetStartMode ensures.
		synchronized (m_AppIFSocket) {
			// Skip garbage data.
			skipGarbageData(m_AppIFInput);
			// Send the requirement.
			try {
				writeData(m_AppIFOutput, packet, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the set start mode requirement.", e);
				MyLog.e("SSDevCtl",
						"setStartMode: Failed to send the set start mode requirement.",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode Over Err : Failed to send the set start mode requirement.(IOException,"
						+ e.getMessage() + ")", false);
				StackTraceElement[] stackElements = e.getStackTrace();
				for (int i = 0; i < stackElements.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e="
							+ stackElements[i].toString(), false);
				}
				return false;
			}

			// Receive the responding.
			byte[] answer = new byte[28];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, answer,
						5000, 0) < 28) {
					Log.w("SSDevCtl",
							"setStartMode: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";setStartMode Over Err : Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the set start mode answer packet."
								+ "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl",
						"setStartMode: Failed to read the set start mode answer packet."
								+ "(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode OverErr : Failed to read the set start mode answer packet."
						+ "(SocketTimeoutException," + e.getMessage() + ")", false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the set start mode answer packet.(IOException)",
						e);
				MyLog.e("SSDevCtl",
						"setStartMode: Failed to read the set start mode answer packet.(IOException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode OverErr : Failed to read the set start mode answer packet.(IOException,"
						+ e.getMessage() + ")", false);
				StackTraceElement[] stackElements = e.getStackTrace();
				for (int i = 0; i < stackElements.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e="
							+ stackElements[i].toString(), false);
				}
				return false;
			}

			// Log the packet
			try {
				String str = "";
				for (int i = 0; i < 28; i++) {
					str = String.format("%s0x%02X ", str, answer[i]);
				}
				MyLog.addLog("Service", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode-Response packet:" + str, false);
			} catch (Exception e) {
			}

			if (parseSetStartModePacket(answer, result) == false) {
				Log.w("SSDevCtl",
						"Failed to parse the set start mode answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode Over Err : Failed to parse the set start mode answer packet.", false);
				return false;
			}
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";setStartMode Over ", false);
		return true;
	}

	/**
	 * Build the set start mode request packet.
	 * 
	 * @return the packet to send, or null if the MAC address is unknown.
	 */
	private static byte[] prepareSetStartModeRequest() {
		// Layout is four ints (16 bytes), the MAC, two zero bytes and six ints (24 bytes). 16 + 2
		// + 24 = 42, so the MAC must be exactly 6 bytes to fill the 48-byte buffer. A longer MAC
		// overflows the buffer and a shorter one shifts every later field.
		ByteBuffer packet = ByteBuffer
				.allocate(48);
		packet.order(ByteOrder.BIG_ENDIAN);

		// The first int is the total packet length and must match the allocated size.
		packet.putInt(48);
		packet.putInt(SSDef.KEY_CODE);
		// command id of set start mode
		packet.putInt(98);
		packet.putInt(0);
		// get the local MAC address
		byte[] macaddress = getMACAddressBytes(m_ConManager);
		if (macaddress == null) {
			// May be WIFI is off.
			Log.w("SSDevCtl",
					"prepareSetStartModeRequest: WIFI is off during connecting.");
			return null;
		}
		packet.put(macaddress);
		packet.put((byte) 0);
		packet.put((byte) 0);
		// parameter 1, parameter 2 is 0
		packet.putInt(0);
		packet.putInt(0);
		packet.putInt(2);
		// requested start mode of the target device
		if (m_targetDevice.getStartMode() == 1) {
			packet.putInt(1);
		}else{
			packet.putInt(0);
		}
		packet.putInt(0);
		// reserve
		packet.putInt(0x00000000);

		return packet.array();
	}

	private void rotateJPG180(String fileName) {
		MyLog.addLog("SSDevCtl", "rotateJPG180() : JPEG mode page rotate begin ; angle is 180.", false);
		String strTempPath = PreferenceManager.getInstance(m_ConManager)
				.getInfo().getDataPath()
				+ File.separator + ".temp" + File.separator;
		FileManager.getInstance(m_ConManager);
		Boolean bDebug = MyLog.getLogMode() == 1;
		String logPath = PreferenceManager.getLogPath();
		FileEdit mFileEdit = new FileEdit(bDebug, logPath, "PFU ScanSnap #",
				strTempPath);

		try {
			// The temp directory under the data path must exist before the rotation runs. Failures
			// here and in the rotation are only logged, and the file is left as it was.
			if (!new File(strTempPath).exists()) {
				new File(strTempPath).mkdirs();
			}
		} catch (Exception e) {
			MyLog.addLog("SSDevCtl", "rotateJPG180() : JPEG mode Err ocurred when create temp file "+e, false);
			return;
		}
		if (mFileEdit.JPEGRotate(fileName, 180) != FileEdit.FILEEDIT_RETURN_OK) {
			MyLog.addLog("SSDevCtl", "rotateJPG180() : false : PDF save err after open"+mFileEdit.getNativeErrno(), false);
			return;
		}

		MyLog.addLog("SSDevCtl", "rotateJPG180() : JPEG mode page rotate over ; angle is 180.", false);
	}

	/**
	 * Reserve the scanner.
	 * 
	 * @param result
	 *            If failed, this information will be filled with the error
	 *            type.
	 * @return Whether the reservation succeeds.
	 */
	private boolean doSetupReserveScanner(SSResult result, int errorMode) {
		MyLog.addLog("SSDevCtl",
				"Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";doSetupReserveScanner(SSResult result) : Begin", false);
		result.clear();

		boolean bSucc;
		// m_bReserved is cleared before the attempt and set only on success, so a failed attempt
		// never leaves it true.
		synchronized (SSDevCtl.this) {
			m_bReserved = false;
			boolean bRet = reserveSetupScanner(result, errorMode);
			if (bRet == false) {
				// Reserve fail
				bSucc = false;
			} else {
				m_bReserved = true;
				bSucc = true;
			}
		}
		MyLog.addLog("SSDevCtl",
				"Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";doSetupReserveScanner(SSResult result) : Over", false);

		return bSucc;
	}

	/**
	 * Connect to an ScanSnap device.
	 * 
	 * @return whether the connection succeeded.
	 */
	private boolean connectSetupDevice(int type) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";connectSetupDevice() : Begin", false);
		// Start connecting the device
		boolean err = false;
		SSResult result = new SSResult();

		// Check target device.
		if (m_targetDevice == null) {
			Log.w("SSDevCtl", "Target device information disappeared.");
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";connectSetupDevice() : Over", false);
			err = true;
		}

		// This writes the shared static SSDef.KEY_CODE, which prepareSetStartModeRequest and later
		// packets read, so it must be set before the reservation below.
		SSDef.KEY_CODE = 1447382611;

		// A reservation left from an earlier connection is released before reserving again. A
		// failed release is only logged.
		if (m_bReserved) {
			boolean bRet = doReleaseScanner(1, new SSResult());
			if (bRet == false) {
				Log.e("SSDevCtl", "Failed to release the scanner.");
			}
			m_bReserved = false;
		}
		// Reserve the scanner.
		if (!err && !m_bCancelConnect && !doSetupReserveScanner(result, type)) {
			err = true;
		}

		// Get the wifi status of host
		if (!err && !m_bCancelConnect) {
			doGetWifiStatus();
		}
		// Get the start mode of host
		if (!err && !m_bCancelConnect) {
			doGetStartMode();
		}

		// Get the host status.
		if (!err && !m_bCancelConnect && !doInquiry(0, result)) {
			err = true;
		}
		/* Err of host */
		if (err && !m_bCancelConnect) {
			if (result.m_nScanStatus == 2) {
				// Check Condition
				m_sense = new SSSense();
				SSResult result3 = new SSResult();
				if (!doRequestSense(true, m_sense, result3)) {
					result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
				} else {
					analysisCheckCondition(m_sense, result);
				}
			} else if (result.m_nScanStatus == 8) {
				result.m_errMethodCall = SSResult.enmCallErr.errBusy;
			}
		}

		// Start the socket handlers.
		if (!err && !m_bCancelConnect) {
			if (!startTriggerServer(m_nTriggerPort)) {
				err = true;
			}
		}
		if (!err && !m_bCancelConnect) {
			m_bFoundBtrErrInScan = false;
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED);
		} else {
			// The trigger loop is stopped and its thread joined before the scanner is released, so
			// the loop does not outlive the failed connection.
			if (m_bTriggerLoop) {
				m_bStopTriggerLoop = true;
				if (m_threadTrigger != null) {
					try {
						m_threadTrigger.join();
						m_threadTrigger = null;
					} catch (Throwable th) {
						Log.e("SSDevCtl", "Unknown error in device connecting thread.", th);
						MyLog.addLog("SSDevCtl", "Current Thread id :"
								+ Thread.currentThread().getId()
								+ ";m_threadTrigger.join()Err : Unknown error in device connecting thread.", false);
					}
				}
			}

			if (m_bReserved) {
				boolean bRet = doReleaseScanner(1, new SSResult());
				if (bRet == false) {
					Log.e("SSDevCtl", "Failed to release the scanner.");
				}
				m_bReserved = false;
			}
		}

		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (!m_bCancelConnect) {
			if (err) {
				// A cancelled reservation is reported as canceled, not failed. m_result is
				// replaced only on a real failure.
				if (result.m_errMethodCall
						.compareTo(SSResult.enmCallErr.errReserveScannerCancelled) == 0) {
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
				} else {
					m_result = result;
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);
				}
			}
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";connectSetupDevice() : over", false);
		} else {
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";connectSetupDevice() : canceled", false);
		}

		return (err ? false : true);
	}

}
