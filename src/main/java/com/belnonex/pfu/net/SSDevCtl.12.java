package com.belnonex.pfu.net;

import android.util.Log;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SSDevCtl {
	private Socket m_ScannerIFSocket = null;
	private InputStream m_ScannerIFInput = null;
	private OutputStream m_ScannerIFOutput = null;
	private byte[] m_readBytes = null;
	private SSHardStatus m_hardStatus = null;

	/**
	 * Connects only when one of the socket or its two streams is missing, so an open connection is
	 * reused. A fresh SSHardStatus replaces m_hardStatus on every call, even if the query then
	 * fails. With autoDisconnect the link is closed whatever the query returned, but only once a
	 * connection exists.
	 */
	private boolean doGetHardwareStatus(boolean autoDisconnect, SSResult ssres){
		ssres.clear();
		MyLog.addLog("SSDevCtl", "doGetHardwareStatus begin.", false);
		boolean bRet = true;
		if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {
			bRet = doConnectScannerIF(ssres);
		}
		if (bRet) {
			m_hardStatus = new SSHardStatus();
			bRet = getHardwareStatus(m_hardStatus, ssres);
			if (autoDisconnect) {
				doCloseScannerIF();
			}
		}
		MyLog.addLog("SSDevCtl", "doGetHardwareStatus end.", false);
		return bRet;
	}
	/**
	 * Sends the Cancel Scan command and waits for the reply. Returns true only when the command is
	 * sent, a full 40-byte answer arrives, the answer parses, and its scanner status is zero.
	 */
	private boolean DoCancelScan(SSResult result) {
		result.clear();
		boolean bSuccess = true;
		byte[] commandBytes = new byte[6];
		// Cancel Scan command code
		commandBytes[0] = (byte) 0xd7;
		byte[] answerBytes = new byte[40];

		byte[] packetToSend = prepareScannerCmdRequest(commandBytes, 0, null,
				false);
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// Send the packet
		synchronized (m_ScannerIFSocket) {
			// Drains pending input before sending, so the read below starts with this command's
			// answer.
			skipGarbageData(m_ScannerIFInput);

			try {
				writeData(m_ScannerIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Cancel Scan command.", e);
				MyLog.e("SSDevCtl",
						"DoCancelScan: Failed to send the Cancel Scan command.",
						e);
				MyLog.addLog(
						"SSDevCtl",
						"DoCancelScan: Failed to send the Cancel Scan command."
								+ "(IOException,"
								+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),
							false);
				}

				return false;
			}

			// Receive the answer packet.
			try {
				int readLen = recvData(m_ScannerIFSocket, m_ScannerIFInput,
						answerBytes, 120000, 0);
				// Every answer here has at least a 40-byte header. A short read is an error even
				// when no exception occurred.
				if (readLen < 40) {
					Log.w("SSDevCtl",
							"DoCancelScan: Answer Packet Length is not enough.");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the Cancel Scan command answer.", e);
				MyLog.e("SSDevCtl",
						"DoCancelScan: Failed to read the Cancel Scan command answer.",
						e);
				MyLog.addLog(
						"SSDevCtl",
						"DoCancelScan: Failed to read the Cancel Scan command."
								+ "(SocketTimeoutException,"
								+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the Cancel Scan command answer.", e);
				MyLog.e("SSDevCtl",
						"DoCancelScan: Failed to read the Cancel Scan command answer.",
						e);
				MyLog.addLog(
						"SSDevCtl",
						"DoCancelScan: Failed to read the Cancel Scan command."
								+ "(IOException,"
								+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),
							false);
				}

				return false;
			}
			// The answer fails in two steps: first the status field checked by
			// parseScannerCommandAnswer, then a non-zero scanner status.
			bSuccess = parseScannerCommandAnswer(answerBytes, result);
			if (!bSuccess) {
				// An error occurred.
				Log.w("SSDevCtl",
						"DoCancelScan: Status field of answer is "
								+ result.m_nStatus);

				return false;

			} else if (result.m_nScanStatus != 0) {
				// An error occurred.
				Log.w("SSDevCtl",
						"DoCancelScan: Scanner Status field of answer is "
								+ result.m_nScanStatus);

				return false;
			}
		}
		return bSuccess;
	}
	/**
	 * Same exchange as DoCancelScan with the Cancel Read code. Every exit writes a log line tagged
	 * with the current thread id.
	 */
	private boolean DoCancelRead(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";DoCancelRead Begin",false);
		result.clear();
		boolean bSuccess = true;
		byte[] commandBytes = new byte[6];
		// Cancel Read command code
		commandBytes[0] = (byte) 0xd8;
		byte[] answerBytes = new byte[40];
		byte[] packetToSend = prepareScannerCmdRequest(commandBytes, 0, null,
				false);
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
					+ ";DoCancelRead Over " 
					+" Err : packetToSend is null",false);

			return false;
		}
		// Send the packet
		skipGarbageData(m_ScannerIFInput);
		try {
			writeData(m_ScannerIFOutput, packetToSend, 0, 0);
		} catch (IOException e) {
			Log.w("SSDevCtl", "Failed to send the Cancel Read command.", e);
			MyLog.e("SSDevCtl",
					"DoCancelRead: Failed to send the Cancel Read command.", e);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()
					+ ";DoCancelRead Over "
					+" Err : Failed to send the Cancel Read command.(IOException,"
					+ e.getMessage() + ")",false);
			
			StackTraceElement[] es = e.getStackTrace();
			for (int i = 0; i < es.length; i++) {
				MyLog.addLog("SSDevCtl","IOException.e=" + es[i].toString(),false);
			}
			return false;
		}

		// Receive the answer packet.
		try {
			int readLen = recvData(m_ScannerIFSocket, m_ScannerIFInput,
					answerBytes, 120000, 0);
			if (readLen < 40) {
				Log.w("SSDevCtl",
						"DoCancelRead: Answer Packet Length is not enough. ");
						result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()
						+ ";DoCancelRead Over "
						+" Err : Answer Packet Length is not enough.",false);
				return false;

			}
		} catch (SocketTimeoutException e) {
			Log.w("SSDevCtl",
					"Failed to read the Cancel Read command answer.(SocketTimeoutException)",
					e);
			MyLog.e("SSDevCtl",
					"DoCancelRead: Failed to read the Cancel Read command answer.(SocketTimeoutException)",
					e);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
					+ ";DoCancelRead Over "
					+" Err : Failed to read the Cancel Read command answer(SocketTimeoutException,"
					+ e.getMessage() + ")",false);
			return false;
		} catch (IOException e) {
			Log.w("SSDevCtl", "Failed to read the Cancel Read command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "DoCancelRead: Failed to read the Cancel Read command answer.(IOException)",e);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()
							+ ";DoCancelRead Over "
							+" Err : Failed to read the Cancel Read command answer(IOException,"
							+ e.getMessage() + ")",false);
			StackTraceElement[] es = e.getStackTrace();
			for (int i = 0; i < es.length; i++) {
				MyLog.addLog("SSDevCtl","IOException.e=" + es[i].toString(),false);
				}
			return false;
		}
		try{
			// Logs the 40 answer bytes as hex, for example byte -1 as "0xFF ". Any exception here
			// is swallowed, so logging can never stop the cancel.
			String a="";
			for(int i=0;i<40;i++) 
			{
				a += String.format("0x%02X ", answerBytes[i]);
			}
			MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId()+ ";DoCancelRead-Response packet:"+a,false);}catch(Exception ex){}
		bSuccess = parseScannerCommandAnswer(answerBytes, result);
		if (!bSuccess) {
			// An error occurred.
			Log.w("SSDevCtl",
					"DoCancelRead: Status field of answer is "
							+ result.m_nStatus);
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()
					+ ";DoCancelRead Over "
					+" Err : Status field of answer is "
					+result.m_nStatus,false);
			return false;
		} else if (result.m_nScanStatus != 0) {
			// An error occurred.
			Log.w("SSDevCtl", "DoCancelRead: Scanner Status field of answer is " + result.m_nScanStatus);
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()+ ";DoCancelRead Over",false);			
			return false;
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()+ ";DoCancelRead Over",false);
		return bSuccess;
	}
	/**
	 * Connects if needed, then cancels the read. On success the connection stays open. On failure
	 * doCloseAppIF is called.
	 */
	private boolean doCancelReadWithConnection(SSResult res)
	{
		res.clear();
		MyLog.addLog("SSDevCtl","doCancelReadWithConnection begin",false);
		boolean bRet = true;
		if(m_ScannerIFInput==null||m_ScannerIFOutput==null||m_ScannerIFSocket==null)
			bRet = doConnectScannerIF(res);
		if(bRet)
		{
			bRet = DoCancelRead(res);
			if(bRet==false)
			{
				doCloseAppIF();
			}
		}
		MyLog.addLog("SSDevCtl","doCancelReadWithConnection end",false);
		return bRet;
	}
	/**
	 * Expects exactly 32 bytes. Only the first 12 are read, as three big-endian ints at offsets 0,
	 * 4 and 8. Any other length, or a null argument, reports errParamCheckFailed.
	 */
	private boolean parseGetConsumablesInfoDataRead(byte[] data,SSConsumableInfo cInfo,SSResult ssres) {
		ssres.clear();
		if (cInfo == null || data == null || data.length != 32) {
			ssres.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		cInfo.nTotalPages = buf.getInt();
		cInfo.nPickRollerCnt = buf.getInt();
		cInfo.nBreakRollerCnt = buf.getInt();
		return true;
	}
	private boolean getConsumablesInfo(SSConsumableInfo cInfo,
			SSResult result) {
		boolean bSuccess = true;
		result.clear();
		if(cInfo ==null)
		{
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		byte[] commandBytes = new byte[6];
		// Get Consumables Info command code
		commandBytes[0] = (byte) 0xd9;
		commandBytes[8] = (byte) 32;
		// A 40-byte answer header followed by the 32 bytes of consumables data, 72 in all.
		// Anything shorter is rejected below.
		int nAnswerPacketLen = 40 + 32;
		byte[] answerBytes = new byte[nAnswerPacketLen];
		byte[] packetToSend = prepareScannerCmdRequest(commandBytes, 32, null,
				false);
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// Send the packet
		synchronized (m_ScannerIFSocket) {
			skipGarbageData(m_ScannerIFInput);

			try {
				writeData(m_ScannerIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Get Consumables command.", e);
				MyLog.e("SSDevCtl",
						"getConsumablesInfo: Failed to send the Get Consumables command.",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),
							false);
				}

				return false;
			}

			// Receive the answer packet.
			try {
				int readLen = recvData(m_ScannerIFSocket, m_ScannerIFInput,
						answerBytes, 120000, 0);
				if (readLen < nAnswerPacketLen) {
					Log.w("SSDevCtl",
							"getConsumablesInfo: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the Get Consumables command answer.(SocketTimeoutException)",
						e);
				MyLog.e("SSDevCtl",
						"getConsumablesInfo: Failed to read the Get Consumables command answer.(SocketTimeoutException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the Get Consumables command answer.(IOException)",
						e);
				MyLog.e("SSDevCtl",
						"getConsumablesInfo: Failed to read the Get Consumables command answer.(IOException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),
							false);
				}

				return false;
			}
			bSuccess = parseScannerCommandAnswer(answerBytes, result);
			if (!bSuccess) {
				// An error occurred.
				Log.w("SSDevCtl",
						"getConsumablesInfo: Status field of answer is "
								+ result.m_nStatus);

				return false;
			} else if (result.m_nScanStatus != 0) {
				// An error occurred.
				Log.w("SSDevCtl",
						"getConsumablesInfo: Scanner Status field of answer is "
								+ result.m_nScanStatus);

				return false;
			}

			return parseGetConsumablesInfoDataRead(m_readBytes, cInfo, result);
		}
	}
	/**
	 * Always opens its own connection and always closes it afterwards, whether or not the query
	 * succeeded.
	 */
	private boolean doGetConsumablesInfo(SSConsumableInfo cInfo ,SSResult result){
		result.clear();
		boolean bRet = false;
		if(doConnectScannerIF(result)){
			bRet = getConsumablesInfo(cInfo,result);
			doCloseScannerIF();
		}
		return bRet;
	}
	
	
	private boolean resetConsumablesInfo(boolean resetAll,boolean resetBreakRoller,SSResult result)
	{
		result.clear();

		byte[] commandBytes = new byte[6];
		// Reset Consumables Info command code
		commandBytes[0] = (byte) 0xda;
		// Reset selector in byte 2: resetAll adds 2 and resetBreakRoller adds 1. Both set gives 3,
		// neither gives 0.
		byte nReset =  (byte)(resetAll?2:0);
		nReset += resetBreakRoller?1:0;
		commandBytes[2] = nReset;
		byte[] answerBytes = new byte[40];
		byte[] packetToSend = prepareScannerCmdRequest(commandBytes, 0, null, false);
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// Send the packet
		synchronized (m_ScannerIFSocket) {
			skipGarbageData(m_ScannerIFInput);

			try {
				writeData(m_ScannerIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Reset Consumables command.", e);
				MyLog.e("SSDevCtl",
						"resetConsumablesInfo: Failed to send the Reset Consumables command.",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(), false);
				}

				return false;
			}

			// Receive the answer packet.
			try {
				int readLen = recvData(m_ScannerIFSocket, m_ScannerIFInput, answerBytes, 120000, 0);
				if (readLen < 40) {
					Log.w("SSDevCtl",
							"resetConsumablesInfo: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the Reset Consumables command answer.(SocketTimeoutException)",
						e);
				MyLog.e("SSDevCtl",
						"resetConsumablesInfo: Failed to read the Reset Consumables command answer.(SocketTimeoutException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the Reset Consumables command answer.(IOException)",
						e);
				MyLog.e("SSDevCtl",
						"resetConsumablesInfo: Failed to read the Reset Consumables command answer.(IOException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),false);
				}

				return false;
			}
			boolean bSuccess = parseScannerCommandAnswer(answerBytes, result);
			if (!bSuccess) {
				// An error occurred.
				Log.w("SSDevCtl",
						"resetConsumablesInfo: Status field of answer is "
								+ result.m_nStatus);

				return false;
			} else if (result.m_nScanStatus != 0) {
				// An error occurred.
				Log.w("SSDevCtl",
						"resetConsumablesInfo: Scanner Status field of answer is "
								+ result.m_nScanStatus);

				return false;
			}

			return true;
		}
	}
	/**
	 * Opens a connection for this one command and closes it afterwards, whatever the result.
	 */
	private boolean doResetConsumablesInfo(boolean bResetAll,boolean bResetBreak,SSResult result){
		result.clear();
		boolean bRet = false;
		if(doConnectScannerIF(result)){
			bRet = resetConsumablesInfo(bResetAll,bResetBreak,result);
			doCloseScannerIF();
		}
		return bRet;
	}
	/**
	 * Builds the 12-byte Read command. Each int field is narrowed to its low 8 bits.
	 */
	private static byte[] prepareReadCommand(SSReadParams param) {
		ByteBuffer buf = ByteBuffer.allocate(12);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.put((byte) 0x28);
		buf.put((byte) 0);
		buf.put((byte) param.nDataType);
		buf.put((byte) param.nTrasferMode);
		buf.put((byte) 0);
		byte nFlags = 0;
		// Bit 0x80 of byte 5 is set for the back side and clear for the front.
		if (!param.bFront) {
			nFlags += 0x80;
		}
		buf.put(nFlags);
		// The transfer length goes into three big-endian bytes. For example 0x012345 becomes 0x01,
		// 0x23, 0x45. Bits above 24 are dropped.
		int nLen = param.nTransferLen;
		buf.put((byte) ((nLen >> 16) & 0xff));
		buf.put((byte) ((nLen >> 8) & 0xff));
		buf.put((byte) (nLen & 0xff));
		buf.put((byte) 0);
		buf.put((byte) param.nPageID);
		buf.put((byte) param.nSequenceID);

		return buf.array();
	}
	
	/**
	 * Expects exactly 32 bytes, big-endian. The layout is X pixels at 0, Y pixels at 4, a skipped
	 * int at 8, the detected length at 12, two skipped bytes at 16 and 17, then X and Y resolution
	 * as shorts at 18 and 20. Bytes 22 to 31 are not read.
	 */
	private boolean parseReadPixelSizeDataRead(byte[] data,SSImageDataInfo imgPS,
			SSResult ssres) {
		ssres.clear();
		if (imgPS == null || data == null || data.length != 32) {
			ssres.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		imgPS.nXPixels = buf.getInt();
		imgPS.nYPixels = buf.getInt();
		buf.getInt();
		imgPS.nDetectedLength = buf.getInt();
		buf.get();
		buf.get();
		// getShort is signed, so a resolution above 32767 would come out negative.
		imgPS.nXRes = buf.getShort();
		imgPS.nYRes = buf.getShort();
		return true;
	}

	/**
	 * Expects exactly 8 bytes. Skips the first int and returns the big-endian short at offset 4.
	 * On bad input it returns 0, so callers must check ssres.m_errMethodCall to tell that apart
	 * from a real zero length.
	 */
	private short parseReadPaperSizeDataRead(byte[] data,SSResult ssres) {
		ssres.clear();
		if (data == null || data.length != 8) {
			ssres.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return 0;
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.getInt();
		short nPaperLen = buf.getShort();
		return nPaperLen;
	}

	/**
	 * Expects exactly 4 bytes. Only bytes 0 and 1 carry flags, and bytes 2 and 3 are ignored.
	 */
	private boolean parseReadCarrierSheetDataRead(byte[] data,SSCarrierSheetInfo sht,
			SSResult ssres) {
		ssres.clear();

		if (sht==null|| data == null || data.length != 4) {
			ssres.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);

		// The byte is promoted to int before the mask, so 0x80 tests the high bit. For example,
		// byte -128 gives 0x80, which is greater than 0.
		sht.bRCSD_EN = (((buf.get() & 0x80) > 0) ? true : false);
		byte b = buf.get();
		// Bit 0 of byte 1 sets bCSD and bit 1 sets bEICD. They are independent, so both can be
		// true.
		sht.bCSD = ((b & 0x01) > 0 ? true : false);
		sht.bEICD = ((b & 0x02) > 0 ? true : false);
		return true;
	}


}
