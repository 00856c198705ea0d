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

/**
 * Talks to one device over two sockets, the AppIF and the ScannerIF connections. The connection
 * manager and target device are static and shared by all instances.
 */
public class SSDevCtl {

	public static ConnectionManager m_ConManager = null;
	private static HostInfo m_targetDevice = null;

	private Socket m_AppIFSocket = null;
	private InputStream m_AppIFInput = null;
	private OutputStream m_AppIFOutput = null;

	private Socket m_ScannerIFSocket = null;
	private InputStream m_ScannerIFInput = null;
	private OutputStream m_ScannerIFOutput = null;

	

	/**
	 * Sends a 10-byte scanner control command and expects an answer of at least 40 bytes. Returns
	 * true only if both the status and the scanner status in the answer are 0. Failures are
	 * recorded in result.m_errMethodCall.
	 */
	private boolean scannerControl(boolean bScanOn, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Begin ", false);
		result.clear();
		final int lenSCCmdReq = 10;
		byte[] commandToScanner = new byte[lenSCCmdReq];

		commandToScanner[0] = (byte) -15;
		commandToScanner[1] =  0x0F;

		if (bScanOn) {
			// Byte 2 carries the on/off flag. Bytes 3 to 9 stay zero.
			commandToScanner[2] = 1;
		} else {
			commandToScanner[2] = 0;
		}

		final int lenSCCmdAns = 40;
		final byte[] answerFromScanner = new byte[lenSCCmdAns];

		byte[] packetToSend = prepareScannerCmdRequest(commandToScanner, 0, null, false);

		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : packetToSend is null", false);
			return false;
		}
		
		// This runs before the write, so anything it discards came before this request.
		skipGarbageData(m_ScannerIFInput);
		
		try {
			writeData(m_ScannerIFOutput, packetToSend, 0, 0);
		} catch (IOException e) {
			Log.w("SSDevCtl", "Failed to send the Scanner Control command.", e);
			MyLog.e("SSDevCtl", "scannerControl: Failed to send the Cancel Read command.", e);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Failed to send the Scanner Control command.(IOException," + e.getMessage() + ")", false);
			StackTraceElement[] stacks = e.getStackTrace();
			for (int q = 0; q < stacks.length; q++) {
				MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
			}
			return false;
		}

		try {
			// Receives with a timeout of 120000. A timeout maps to errSISockTimeOut and other I/O
			// errors map to errSIConReadPacket, so callers can tell them apart.
			final int lenAnswerGot = recvData(m_ScannerIFSocket, m_ScannerIFInput, answerFromScanner, 120000, 0);
			if (lenAnswerGot < lenSCCmdAns) {
				Log.w("SSDevCtl", "scannerControl: Answer Packet Length is not enough. ");
				result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Answer Packet Length is not enough.", false);
				return false;
			}
		} catch (SocketTimeoutException e) {
			Log.w("SSDevCtl", "Failed to read the Scanner Control command answer.(SocketTimeoutException)", e);
			MyLog.e("SSDevCtl", "scannerControl: Failed to read the Scanner Control command answer.(SocketTimeoutException)", e);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Failed to read the Scanner Control command answer(SocketTimeoutException," + e.getMessage() + ")", false);
			return false;
		} catch (IOException e) {
			Log.w("SSDevCtl", "Failed to read the Scanner Control command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "scannerControl: Failed to read the Scanner Control command answer.(IOException)", e);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Failed to read the Scanner Control command answer(IOException," + e.getMessage() + ")", false);
			StackTraceElement[] stacks = e.getStackTrace();
			for (int q = 0; q < stacks.length; q++) {
				MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
			}
			return false;
		}
		
// The hex dump only logs, and any exception in it is swallowed so logging never fails the command.
// A 40-byte answer gives 40 entries of the form "0xNN ".
try {
	
	String sBuf="";
	for(int i = 0; i< answerFromScanner.length; i++) {
		sBuf +=(String.format("0x%02X ", answerFromScanner[i]));
	}
	MyLog.addLog( "Service", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl-Response packet:" + sBuf, false );
	} catch(Exception e) {}

		if (!parseScannerCommandAnswer(answerFromScanner, result)) {
			Log.w("SSDevCtl", "scannerControl: Status field of answer is " + result.m_nStatus);
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Status field of answer is " + result.m_nStatus, false);
			return false;
		}

		// A reply with a good status can still fail here when the scanner status is non-zero.
		if (result.m_nScanStatus != 0) {
			Log.w("SSDevCtl", "scannerControl: Scanner Status field of answer is " + result.m_nScanStatus);
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over" , false);
			return false;
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over" , false);
		return true;
	}

	/**
	 * Reuses the scanner connection only if its socket and both streams are set. Once a connection
	 * is available it is closed after the command, whether the command succeeded or not.
	 */
	private boolean doScannerControl(boolean bScanOn, SSResult result) {
		result.clear();
		boolean bRet = false;

		// Reuse an open scanner connection, otherwise open one
		if (m_ScannerIFInput != null && m_ScannerIFOutput != null && m_ScannerIFSocket != null) {
			bRet = true;
		} else {
			bRet = doConnectScannerIF(result);
		}

		if (bRet) {
			bRet = scannerControl(bScanOn, result);
			doCloseScannerIF();
		}

		return bRet;
	}

	/**
	 * Uses the same send, receive and check steps as scannerControl, but inside a lock on the
	 * scanner socket. The 6-byte command prefix is followed by the payload from
	 * prepareDisplayError.
	 */
	private boolean displayError(int nErrType, int nErrDisplayType, int nMsgType, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Begin", false);
		result.clear();
		byte[] commandToScanner = { -18, 0, 0x00, 0x00, 0x04, 0x00 };

		final int lenSCCmdAns = 40;
		final byte[] answerFromScanner = new byte[lenSCCmdAns];

		byte[] packetToSend = prepareScannerCmdRequest(commandToScanner, 0, prepareDisplayError(nErrType, nErrDisplayType, nMsgType), false);

		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over  Err : packetToSend is null", false);
			return false;
		}

		// Locks on the socket object, so the connection must already be open. Synchronizing on a
		// null m_ScannerIFSocket throws NullPointerException, which is why callers go through
		// doDisplayError.
		synchronized(m_ScannerIFSocket) {
			
			skipGarbageData(m_ScannerIFInput);
		
			try {
				MyLog.addLog("SSDevCtl", "Socket communication begin(displayError)", false);
				writeData(m_ScannerIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Display Error command.", e);
				MyLog.e("SSDevCtl", "displayError: Failed to send the Display Error command.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over  Err : Failed to send the Display Error command.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] stacks = e.getStackTrace();
				for (int q = 0; q < stacks.length; q++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
				}
				return false;
			}
	
			try {
				int lenAnswerGot = 0;
				lenAnswerGot = recvData(m_ScannerIFSocket, m_ScannerIFInput, answerFromScanner, 120000, 0);
				MyLog.addLog("SSDevCtl", "Socket communication end(displayError)", false);
				if (lenAnswerGot < lenSCCmdAns) {
					Log.w("SSDevCtl", "displayError: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over  Err : Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the Display Error command answer.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "displayError: Failed to read the Display Error command answer.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over Err : Failed to read the Display Error command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the Display Error command answer.(IOException)", e);
				MyLog.e("SSDevCtl", "setParams: Failed to read the Display Error command answer.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over Err : Failed to read the Display Error command answer.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] stacks = e.getStackTrace();
				for (int q = 0; q < stacks.length; q++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
				}
				return false;
			}
			
			try {
				
				String sBuf="";
				for(int i = 0; i< answerFromScanner.length; i++) {
					sBuf +=(String.format("0x%02X ", answerFromScanner[i]));
				}
				MyLog.addLog( "Service", "Current Thread id :" + Thread.currentThread().getId() + ";displayError-Response packet:" + sBuf, false );
				} catch(Exception e) {}
	
			if (!parseScannerCommandAnswer(answerFromScanner, result)) {
				Log.w("SSDevCtl", "displayError: Status field of answer is " + result.m_nStatus);
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over Err : Status field of answer is " + result.m_nStatus, false);
				return false;
			}
	
			if (result.m_nScanStatus != 0) {
				Log.w("SSDevCtl", "displayError: Scanner Status field of answer is " + result.m_nScanStatus);
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over  Err : Scanner Status field of answer is " + result.m_nScanStatus, false);
				return false;
			}

		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over", false);
		return true;
	}

	/**
	 * Follows the same connect, send and close pattern as doScannerControl.
	 */
	private boolean doDisplayError(int nErrType, int nErrDisplayType, int nMsgType, SSResult result) {
		result.clear();
		boolean bRet = false;

		// Reuse an open scanner connection, otherwise open one
		if (m_ScannerIFInput != null && m_ScannerIFOutput != null && m_ScannerIFSocket != null) {
			bRet = true;
		} else {
			bRet = doConnectScannerIF(result);
		}

		if (bRet) {
			bRet = displayError(nErrType, nErrDisplayType, nMsgType, result);
			doCloseScannerIF();
		}

		return bRet;
	}

	/**
	 * Builds the payload that displayError sends after its command bytes. Display types 0x10 and
	 * 0xFF give 8 bytes: 0x80, 0, type, display type, then 4 bytes whose last one is nMsgType. For
	 * example (3, 0x10, 2) gives 80 00 03 10 00 00 00 02. Any other display type gives 4 bytes, so
	 * (3, 0x01, 2) gives 00 00 03 01 and nMsgType is dropped. Each int is cut to its low 8 bits.
	 */
	private static byte[] prepareDisplayError(int nErrType, int nErrDisplayType, int nMsgType) {
		ByteBuffer bb;
		if(nErrDisplayType == 0x10 || nErrDisplayType == 0xFF) {
			bb = ByteBuffer.allocate(8);
		} else {
			bb = ByteBuffer.allocate(4);
		}
		
		bb.order(ByteOrder.BIG_ENDIAN);
		if(nErrDisplayType == 0x10 || nErrDisplayType == 0xFF) {
			bb.put((byte)0x80);
		} else {
			bb.put((byte)0x00);
		}
		
		bb.put((byte) 0x00);
		bb.put((byte) nErrType);
		bb.put((byte) nErrDisplayType);
		
		if(nErrDisplayType == 0x10 || nErrDisplayType == 0xFF) {
			byte bt[] = new byte[4];
			bt[bt.length -1]= (byte)nMsgType;
			bb.put(bt);
		}

		return bb.array();
	}
	
	/**
	 * Holds the lock on this instance for the whole connect and query, so two start-mode queries
	 * on one instance never interleave. The AppIF connection is closed only on success.
	 */
	public boolean doGetStartMode (){
		final SSResult result = new SSResult();
		
		synchronized(this) {
			
			MyLog.addLog("SSDevCtl", "doConnectAppIF.", false);
			if(!doConnectAppIF(result, true)) {
				MyLog.addLog("SSDevCtl", "doConnectAppIF failed.", false);
				return false;
			}
			MyLog.addLog("SSDevCtl", "doConnectAppIF succeed.", false);
			
			if(getStartMode(result)) {
				doCloseAppIF();
				return true;
			} else {
				if(result.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut) {
					MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
					MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
				}
			}
			return false;
		}
	}
	
	/**
	 * Gets the 28-byte start-mode answer with a timeout of 5000, much shorter than the 120000 used
	 * by the scanner commands. A timeout is reported as errAISockTimeOut, which doGetStartMode
	 * checks.
	 */
	private boolean getStartMode(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Begin", false);
		result.clear();

		byte[] packetToSend = prepareGetStartModeRequest();
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over Err : packetToSend is null", false);
			return false;
		}
		synchronized(m_AppIFSocket) {
			
			skipGarbageData(m_AppIFInput);
	
			try {
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the get start mode requirement.", e);
				MyLog.e("SSDevCtl", "getStartMode: Failed to send the get start mode requirement.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over Err : Failed to send the get start mode requirement.(IOException,"
						+ e.getMessage() + ")", false);
				StackTraceElement[] stacks = e.getStackTrace();
				for (int q = 0; q < stacks.length; q++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
				}
				return false;
			}
	
			final byte[] answerPacket = new byte[28];
			try {
				int recvDataLength = this.recvData(m_AppIFSocket, m_AppIFInput, answerPacket, 5000, 0);
				if (recvDataLength < 28) {
					Log.w("SSDevCtl", "getStartMode: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over Err : Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the get start mode answer packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "getStartMode: Failed to read the get start mode answer packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode OverErr : Failed to read the get start mode answer packet.(SocketTimeoutException,"
						+ e.getMessage() + ")", false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the get start mode answer packet.(IOException)", e);
				MyLog.e("SSDevCtl", "getStartMode: Failed to read the get start mode answer packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode OverErr : Failed to read the get start mode answer packet.(IOException,"
						+ e.getMessage() + ")", false);
				StackTraceElement[] stacks = e.getStackTrace();
				for (int q = 0; q < stacks.length; q++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
				}
				return false;
			}
			try {
				
				String sBuf="";
				for(int i = 0; i< answerPacket.length; i++) {
					sBuf +=(String.format("0x%02X ", answerPacket[i]));
				}
				MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode-Response packet:" + sBuf, false);
				} catch(Exception e) {}

			if (!parseGetStartModePacket(answerPacket, result)) {
				Log.w("SSDevCtl", "Failed to parse the get start mode answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over Err : Failed to parse the get start mode answer packet.", false);
				return false;
			}
	
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over ", false);
			return true;
		}
	}
	
	private static byte[] prepareGetStartModeRequest() {
		// The request is 48 bytes in big-endian order, and its first int states that length.
		ByteBuffer bb = ByteBuffer.allocate(48);
		bb.order(ByteOrder.BIG_ENDIAN);

		bb.putInt(48);
		bb.putInt(SSDef.KEY_CODE);
		bb.putInt(98);
		bb.putInt(0);
		
		// The MAC bytes plus the two zero bytes after them must come to exactly 8 so the 48-byte
		// buffer is filled: 16 header bytes + 6 MAC bytes + 2 zero bytes + 24 bytes for six ints =
		// 48. A longer MAC throws BufferOverflowException. A shorter one shifts the trailing ints
		// and leaves zero bytes at the end.
		byte[] macAdd = getMACAddressBytes(m_ConManager);
		if (macAdd == null) {
			Log.w("SSDevCtl", "prepareGetStartModeRequest: WIFI is off during connecting.");
			// A null packet is reported by getStartMode as errLocalInfoUnknown, not as a socket
			// error.
			return null;
		}
		bb.put(macAdd);
		bb.put((byte) 0);
		bb.put((byte) 0);
		
		bb.putInt(0);
		bb.putInt(0);
		bb.putInt(1);
		bb.putInt(-1);
		bb.putInt(0);
		bb.putInt(0);
		
		return bb.array();
	}
	
	private boolean parseGetStartModePacket(byte[] data, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Begin ", false);
		result.clear();
		// The answer is exactly 28 bytes: length, key, status, one unused int and the start mode,
		// all big-endian. The last 8 bytes are not read.
		if (data == null || data.length != 28) {
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Over  Err : Failed to check param", false);
			return false;
		}
	
		if (m_targetDevice == null) { // target device is unknown
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Over  Err : target device disparear", false);
			return false;
		}
	
		final ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		
		// Length field
		if (28 != bb.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Over  Err : data length incorrent", false);
			return false;
		}
	
		// KEY field
		if (SSDef.KEY_CODE != bb.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Over  Err : key field incorrect", false);
			return false;
		}
	
		result.m_nStatus = bb.getInt();
		
		// This int is read only to move the position to the start-mode field, and its value is
		// ignored.
		bb.getInt();

		// m_targetDevice is static, so this updates the start mode seen by every instance. A
		// non-zero status stores -1 rather than keeping the old value.
		if (result.m_nStatus == 0) {
			m_targetDevice.setStartMode(bb.getInt());
		} else {
			m_targetDevice.setStartMode(-1);
		}
	
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseStartModePacket Over ", false);
		return result.m_nStatus == 0;
	}
	/**
	 * Checks the same 28-byte header as the get variant but reads only length, key and status. It
	 * requires m_targetDevice without changing it.
	 */
	private boolean parseSetStartModePacket(byte[] data, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Begin ", false);
		result.clear();
		if (data == null || data.length != 28) {
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over  Err : Failed to check param", false);
			return false;
		}
	
		if (m_targetDevice == null) { // target device is unknown
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over  Err : target device disparear", false);
			return false;
		}
	
		final ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		
		// Length field
		if (28 != bb.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over  Err : data length incorrent", false);
			return false;
		}
	
		// KEY field
		if (SSDef.KEY_CODE != bb.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over  Err : key field incorrect", false);
			return false;
		}
	
		result.m_nStatus = bb.getInt();
	
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over ", false);
		return result.m_nStatus == 0;
	}

}
