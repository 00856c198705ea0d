package com.belnonex.pfu.net;

import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SettingWizardActivity;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.WaitProgressManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends commands to the target scanner over the scanner interface socket, reads the answers, and
 * drives the firmware update thread.
 */
public class SSDevCtl {
	private Socket m_ScannerIFSocket = null;

	private InputStream m_ScannerIFInput = null;

	private OutputStream m_ScannerIFOutput = null;

	private HostManager m_hostManager = null;

	/**
	 * Holds the data that followed the 40-byte header of the last Get Scanner Info answer.
	 */
	private byte[] m_readBytes = null;

	private Thread m_threadFirmUpdate = null;

	private boolean m_isProcessFirmUpdateCMD = false;
	private static HostInfo m_targetDevice;

	public static ConnectionManager m_ConManager;

	public static Object m_firmUpdateStartWaitObj;

	public static Boolean m_bFirmUpdateProcessing;

	public boolean isNeedUpdate() {
		MyLog.addLog("SSDevCtl", "isNeedUpdate begin " + m_targetDevice, false);
		if (m_targetDevice == null) {
			MyLog.addLog("SSDevCtl", "isNeedUpdate over ", false);
			return false;
		}

		// A null product name does not end the check here; only names that contain neither "ix100"
		// nor "ix1300" skip it.
		if (null != m_targetDevice.getProductName()
				&& !m_targetDevice.getProductName().contains("ix100")
				&& !m_targetDevice.getProductName().contains("ix1300")) {
			MyLog.addLog("SSDevCtl", "isNeedUpdate over ", false);
			return false;
		}
		WaitProgressManager.getInstance().setShouldShowFlag(true);
		WaitProgressManager.getInstance().showInThread(
				ServiceBindActivity.curContext);

		boolean bForceCheck = false;
		SSResult res = new SSResult();
		try {

			int nRet = compareVersion(null, res);
			// A result of 1 means the app's firmware is newer than the scanner's; any other value,
			// including a failure, means no update.
			if (1 != nRet) {

				MyLog.addLog("SSDevCtl",
						"isNeedUpdate over : SSCA Firm Version <= Scanner Firm Version",
						false);
				bForceCheck = false;
			} else {
				bForceCheck = true;
			}

			if (bForceCheck) {
				if (isTodayChecked()) {

					MyLog.addLog("SSDevCtl",
							"isNeedUpdate over : SSCA Firm Version was checked today!",
							false);
					bForceCheck = false;
				}
			}
		} catch (Throwable e) {
			MyLog.addLog("SSDevCtl", "isNeedUpdate() : Catch Exception " + e, false);
			bForceCheck = false;
		}

		MyLog.addLog("SSDevCtl", "isNeedUpdate over " + bForceCheck, false);
		WaitProgressManager.getInstance().dismiss();
		return bForceCheck;
	}

	/**
	 * Returns true when the check was already done today, or when today's check could not be
	 * recorded.
	 */
	private boolean isTodayChecked() {
		MyLog.addLog("SSDevCtl", "isTodayChecked begin", false);
		boolean bUpdated = false;

		String strMacAddress = m_targetDevice.getMacAddress();
		String strCurrentTime = HostManager.getCurrentTime();
		MyLog.addLog("SSDevCtl", "isTodayChecked : strCurrentTime is "
				+ strCurrentTime, false);
		if (strCurrentTime != null) {
			bUpdated = m_hostManager.isExsitTodayUpdateTime(strCurrentTime);
			MyLog
					.addLog("SSDevCtl", "isTodayChecked : DB Time is " + strCurrentTime,
							false);
		}

		// When the device has not been checked today, today's time is stored, so a second call on
		// the same day returns true.
		if (false == bUpdated) {

			MyLog.addLog("SSDevCtl", "isTodayChecked : "
					+ "Begin to update time to DB", false);
			// If writing the time to the DB fails, the device is reported as already checked
			// today, so no update is offered.
			if (false == m_hostManager.setFirmUpdateTimeToDB(strMacAddress,
					strCurrentTime)) {
				MyLog.addLog("SSDevCtl", "isTodayChecked : "
						+ "Update time to DB Err ", false);
				bUpdated = true;
			}
		}
		MyLog.addLog("SSDevCtl", "isTodayChecked over " + bUpdated, false);
		return bUpdated;
	}

	public void stopFirmUpdate() {
		try {
			// There is nothing to stop when no thread exists and no update is flagged as running.
			if (m_threadFirmUpdate == null && !m_bFirmUpdateProcessing) {
				return;
			}

			// This wakes one thread waiting on the start object before the processing flag is
			// cleared.
			synchronized (m_firmUpdateStartWaitObj) {
				m_firmUpdateStartWaitObj.notify();
			}

			m_bFirmUpdateProcessing = false;
			// The application interface is closed only while the update is in the SENDING status.
			if (m_ConManager.getFirmUpdateStatus() == ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_SENDING) {
				doCloseAppIF();
			}

			if (m_threadFirmUpdate != null) {
				// This waits for the worker thread to end. Any exception, including an interrupt,
				// ends the stop silently.
				m_threadFirmUpdate.join();
				m_threadFirmUpdate = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only one update thread may run. The flag is set before the thread starts, so a second call
	 * returns false until the worker clears it.
	 */
	public synchronized boolean StartFirmUpdate() {
		MyLog.addLog("SSDevCtl", "StartFirmUpdate begin", false);

		synchronized (m_bFirmUpdateProcessing) {
			if (m_bFirmUpdateProcessing) {
				MyLog
						.addLog("SSDevCtl", "Current Thread id :"
								+ Thread.currentThread().getId()
								+ ";StartScan Over Err : m_bScanning is true",
								false);
				return false;
			}

			m_bFirmUpdateProcessing = true;
		}

		try {
			m_threadFirmUpdate = new Thread(null, new Runnable() {

				@Override
				public void run() {
					try {

						MyLog.addLog("SSDevCtl", "firmUpdate() begin", false);

						try {

							// The update does not begin while the setting wizard is the current
							// screen and no MainActivity instance exists. This is polled every 200
							// ms.
							while ((ServiceBindActivity.curContext instanceof SettingWizardActivity)
									&& !ActivityTask.getInstance()
											.isExitClassInstance(
													MainActivity.class)) {
								MyLog
										.addLog(
												"SSDevCtl",
												"firmUpdate() begin -> Check Guidance -> Main not Show!!! -> Wait!",
												false);

								Thread.sleep(200L);
							}
						} catch (Throwable e) {
							MyLog
									.addLog(
											"SSDevCtl",
											"firmUpdate() begin -> Check Guidance -> Catch Exception "
													+ e, false);
						}
						firmUpdate();

						MyLog.addLog("SSDevCtl", "firmUpdate() over", false);
						// The flag is cleared on both normal and abnormal exit, so StartFirmUpdate
						// can be called again.
						synchronized (m_bFirmUpdateProcessing) {
							m_bFirmUpdateProcessing = false;
						}
					} catch (Throwable e) {
						synchronized (m_bFirmUpdateProcessing) {
							m_bFirmUpdateProcessing = false;
						}
						Log.e("SSDevCtl", "Unknown error in update thread.", e);
						MyLog
								.addLog("SSDevCtl", "Current Thread id :"
										+ Thread.currentThread().getId()
										+ ";StartFirmUpdate :"
										+ "Err : Unknown error in updating thread.",
										false);
					}
				}
			}, "Updating");
			m_threadFirmUpdate.start();

			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId() + ";StartFirmUpdate Over",
					false);
		} catch (Exception e) {

			return false;
		}

		return true;
	}

	public boolean isProcessingFirmUpdateCMD() {
		return m_isProcessFirmUpdateCMD;
	}

	public void setProcessingFirmUpdateCMD(boolean isSending) {
		MyLog.addLog("SSDevCtl", "setProcessingFirmUpdateCMD -> " + isSending, false);
		m_isProcessFirmUpdateCMD = isSending;
	}

	/**
	 * Sends the Get Scanner Info command, reads and checks the 40-byte answer header, then parses
	 * the data that follows into scannerInfo. Returns false and sets result on any failure.
	 */
	private boolean getScannerInfo(int infoType, SSScannerInfo scannerInfo,
			SSResult result) {

		boolean bResult = false;

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";getScannerInfo() : Begin",
				false);
		result.clear();

		if (m_targetDevice == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog
					.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";getScannerInfo() : OverErr : target device disappear",
							false);
			return false;
		}

		int bufLen = 0;

		// Command header: system code at 0, sub code at 2, answer length at 7
		byte[] sendBytes = new byte[10];

		sendBytes[0] = (byte) 0xE7;
		sendBytes[2] = (byte) infoType;

		if (0 == infoType) {

			sendBytes[7] = 64;
		} else {

			sendBytes[7] = 12;
		}

		// Only infoType 1 expects 12 bytes. Every other type expects 64, and
		// parseGetScannerInfoReadData uses the same rule.
		bufLen = (infoType == 1) ? 12 : 64;

		byte[] returnBuf1 = new byte[40];

		byte[] sendBytesInner =
				prepareScannerCmdRequest(sendBytes, bufLen, null, false);
		if (sendBytesInner == null) {

			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog
					.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";getScannerInfo() : OverErr : "
							+ "packetToSend is null", false);
			return false;
		}

		// The command write and the reads of its answer happen under one lock on the socket, so
		// other users of the socket cannot interleave bytes between them.
		synchronized (m_ScannerIFSocket) {

			skipGarbageData(m_ScannerIFInput);

			try {

				this.writeData(m_ScannerIFOutput, sendBytesInner, 0, 0);

			} catch (IOException e) {

				Log
						.w("SSDevCtl",
								"Failed to send the get scanner info command.",
								e);

				MyLog
						.e("SSDevCtl",
								"getScannerInfo: Failed to send the get scanner info command.",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr :"
						+ "Failed to send the get scanner info command.(IOException,"
						+ e.getMessage() + ")", false);

				StackTraceElement[] stack = e.getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stack[i].toString(),
							false);
				}

				return bResult;
			}

			try {

				int readLen =
						recvData(m_ScannerIFSocket, m_ScannerIFInput,
								returnBuf1, 120000, 0);
				// The first read must return the full 40-byte header. Any remaining data is read
				// in parseScannerGetScannerInfoCommandAnswer.
				if (readLen < 40) {

					Log
							.w("SSDevCtl",
									"getScannerInfo: Answer Packet Length is not enough. ");
					result.m_errMethodCall =
							SSResult.enmCallErr.errSIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";getScannerInfo() : OverErr : "
							+ "Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {

				Log
						.w("SSDevCtl",
								"Failed to read the get scanner info command answer.(SocketTimeoutException)",
								e);

				MyLog
						.e("SSDevCtl",
								"getScannerInfo: Failed to read the get scanner info command answer.(SocketTimeoutException)",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr : "
						+ "Failed to read the get scanner info "
						+ "command answer.(SocketTimeoutException,"
						+ e.getMessage() + ")", false);

				return bResult;
			} catch (IOException e) {

				Log
						.w("SSDevCtl",
								"Failed to read the get scanner info command answer.(IOException)",
								e);

				MyLog
						.e("SSDevCtl",
								"getScannerInfo: Failed to read the get scanner info command answer.(IOException)",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr : "
						+ "Failed to read the get scanner info "
						+ "command answer.(IOException,"
						+ e.getMessage() + ")", false);

				StackTraceElement[] stack = e.getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stack[i].toString(),
							false);
				}

				return bResult;
			}

			// The hex dump is only for the log. A failure while building it does not affect the
			// result.
			try {
				String strTmp = "";
				for (int index = 0; index < 40; index++) {
					strTmp = strTmp + String.format("0x%02X ", returnBuf1[index]);
				}

				MyLog.addLog("Service", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo-Response packet:" + strTmp, false);
			} catch (Exception exResponse) {
				// There is no need to throw it to the up level
			}

			if (!parseScannerGetScannerInfoCommandAnswer(returnBuf1, result)) {

				Log.w("SSDevCtl", "getScannerInfo: Status field of answer is "
						+ result.m_nStatus);

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr :"
						+ " Status field of answer is " + result.m_nStatus,
						false);
				return bResult;
			} else if (result.m_nScanStatus != 0) {
				Log.w("SSDevCtl", "getScannerInfo: Scanner Status field of answer is "
						+ result.m_nScanStatus);

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr :"
						+ " Scanner Status field of answer is "
						+ result.m_nScanStatus, false);
				return bResult;
			}

			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";getScannerInfo() : Over", false);

			// m_readBytes was filled, or set to null, by the answer parse just above.
			bResult =
					parseGetScannerInfoReadData(m_readBytes, infoType,
							scannerInfo, result);
		}

		return bResult;

	}

	/**
	 * Checks the answer header and reads its data tail into m_readBytes. Returns true only when
	 * the status field is zero.
	 */
	private boolean parseScannerGetScannerInfoCommandAnswer(
			byte[] readBytes, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";parseScannerGetScannerInfoCommandAnswer Begin", false);

		boolean bResult = false;
		result.clear();

		if (readBytes == null) {

			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;

			return bResult;
		}

		ByteBuffer buffer = ByteBuffer.wrap(readBytes);
		buffer.order(ByteOrder.BIG_ENDIAN);
		int iDataLen = buffer.getInt();

		// The data after the header is 12 or 64 bytes, as requested in getScannerInfo
		if (iDataLen < 40 || iDataLen > 40 + 64) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;

			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";parseScannerGetScannerInfoCommandAnswer "
					+ "Over  Err : data length incorrect", false);

			return bResult;
		}

		int iKey = buffer.getInt();

		if (SSDef.KEY_CODE != iKey) {

			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;

			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";parseScannerGetScannerInfoCommandAnswer "
					+ "Over  Err : key field incorrect", false);

			return bResult;
		}

		// The header is four 4-byte big-endian ints plus 24 skipped bytes, exactly the 40 bytes
		// that getScannerInfo reads before calling this.
		result.m_nStatus = buffer.getInt();
		result.m_nScanStatus = buffer.getInt();

		byte[] dummy = new byte[24];
		buffer.get(dummy);

		// The rest of the answer beyond the 40-byte header follows on the socket
		iDataLen -= 40;

		if (iDataLen > 0) {
			try {
				// This second read runs while the caller still holds the socket lock, so the
				// header and its tail come from the same answer.
				m_readBytes = new byte[iDataLen];
				int readLen =
						recvData(m_ScannerIFSocket, m_ScannerIFInput,
								m_readBytes, 120000, 0);
				if (readLen < iDataLen) {

					Log
							.w("SSDevCtl",
									"parseScannerGetScannerInfoCommandAnswer: Answer Packet Length is not enough. ");
					result.m_errMethodCall =
							SSResult.enmCallErr.errSIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";parseScannerGetScannerInfoCommandAnswer "
							+ "Over  Err :" + "Answer Packet Length is not enough.", false);
					return bResult;
				}
			} catch (SocketTimeoutException e) {

				Log
						.w("SSDevCtl",
								"Failed to read the Get Scanner Info command answer.(SocketTimeoutException)",
								e);

				MyLog
						.e("SSDevCtl",
								"parseScannerGetScannerInfoCommandAnswer: Failed to "
										+ "read the Get Scanner Info command answer.(SocketTimeoutException)",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";parseScannerGetScannerInfoCommandAnswer "
						+ "Over  Err : " + "Failed to read the Get Scanner Info "
						+ "command answer(SocketTimeoutException,"
						+ e.getMessage() + ")", false);

				return bResult;
			} catch (IOException e) {

				Log
						.w("SSDevCtl",
								"Failed to read the Get Scanner Info command answer.(IOException)",
								e);

				MyLog
						.e("SSDevCtl",
								"parseScannerGetScannerInfoCommandAnswer: Failed to "
										+ "read the Get Scanner Info command answer.(IOException)",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";parseScannerGetScannerInfoCommandAnswer "
						+ "Over  Err : Failed to read the Get "
						+ "Scanner Info command answer(IOException,"
						+ e.getMessage() + ")", false);

				StackTraceElement[] stack = e.getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stack[i].toString(),
							false);
				}

				return bResult;
			}
		} else {
			m_readBytes = null;
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";parseScannerInquiryCommandAnswer Over", false);

		bResult =
				(result.m_nStatus == 0) ? true
						: false;

		return bResult;
	}

	/**
	 * Copies the firmware version fields (infoType 0) or the serial number fields (infoType 1)
	 * from dataBuff into scannerInfo.
	 */
	private boolean parseGetScannerInfoReadData(byte[] dataBuff, int infoType,
			SSScannerInfo scannerInfo, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";parseGetScannerInfoReadData : Begin", false);
		result.clear();
		int nLenNeed = 0;

		nLenNeed =
				(infoType == 1) ? 12
						: 64;

		// The length must match exactly: 12 bytes for infoType 1, 64 bytes otherwise. A shorter or
		// longer tail is rejected rather than partly parsed.
		if ((dataBuff == null) || (dataBuff.length != nLenNeed)
				|| (scannerInfo == null)) {

			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";parseGetScannerInfoReadData "
					+ "Over  Err : Failed to check param", false);
			return false;
		}

		if (m_targetDevice == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";parseGetScannerInfoReadData "
					+ "Over  Err : target device disparear", false);
			return false;
		}

		ByteBuffer buffer = ByteBuffer.wrap(dataBuff);
		buffer.order(ByteOrder.BIG_ENDIAN);

		if (infoType == 0) {

			// Each bulk get fills its whole target array in order, so the combined array sizes
			// must not exceed the 64 bytes checked above.
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nSCFACF_MainVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nMDC_MainVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nIMP_PostVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nIMP_PreVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nPUC_Ver);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nReserved);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nSCFBoot_SubVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nSCFMain_SubVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nACFBoot_SubVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nACFLinux_SubVer);
			buffer
					.get(scannerInfo.m_ScannerFirmVerInfo
							.nACFRootFileSys_SubVer);
		} else {

			// The twelve single-byte reads use up all 12 bytes of the serial number answer.
			scannerInfo.m_ScannerNumberInfo.nSerialNo_HH = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nSerialNo_HL = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nSerialNo_LH = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nSerialNo_LL = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nRegionCode = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nCustomerCode = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nPlateInfo_H = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nPlateInfo_M = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nPlateInfo_L = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nReservedInfo = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nReserved_1 = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nReserved_2 = buffer.get();
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";parseGetScannerInfoReadData : Over", false);
		return true;
	}
}
