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
 * Client side of the fixed-size, big-endian packet exchange over m_AppIFSocket. Every request
 * starts with four ints: total packet length, SSDef.KEY_CODE, a command number (19, 20, 21 or 48
 * here) and zero, followed by the local MAC address bytes.
 */
public class SSDevCtl {

	public static ConnectionManager m_ConManager;
	private static HostInfo m_targetDevice;
	private Socket m_AppIFSocket = null;
	private InputStream m_AppIFInput = null;
	private OutputStream m_AppIFOutput = null;

	/**
	 * Sends one release request and expects a 16-byte answer on an already open connection.
	 * Returns false with result.m_errMethodCall set on every failure path.
	 */
	private boolean releaseScanner(int iCurIdxConSideCount, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Begin ", false);
		result.clear();
		byte[] packetToSend;

		packetToSend = prepareReleaseRequest(iCurIdxConSideCount);
		if (null == packetToSend) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : packetToSend is null", false);
			return false;
		}

		// Each write and its matching read happen under this lock, so a reply cannot be taken by
		// another request on the same socket. m_AppIFSocket must be non-null here, because
		// synchronizing on null throws NullPointerException.
		synchronized (m_AppIFSocket) {
			skipGarbageData(m_AppIFInput);    //读取是否存在socket出现异常后，存在缓存中的垃圾数据

			try {
				// Stale bytes are skipped before writing, so the fixed-length read below lines up
				// with this request's answer.
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the release scanner requirement packet.", e);
				MyLog.e("SSDevCtl", "releaseScanner: Failed to send the release scanner requirement packet.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Failed to send the release scanner requirement packet(IOException,"+e.getMessage()+")", false);
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e="+stackarray[i].toString(), false);
				}
				return false;
			}

			// The answer is read as exactly 16 bytes. A shorter read is reported as
			// errAIIllegalAnswerLength, not as an I/O error.
			byte[] recvBuf = new byte[16];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, recvBuf,
						30000, 0) < 16) {
					Log.w("SSDevCtl", "releaseScanner: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the release scanner ACK packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "releaseScanner: Failed to read the release scanner ACK packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Failed to read the release scanner ACK packet.(SocketTimeoutException,"+e.getMessage()+")", false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the release scanner ACK packet.(IOException)", e);
				MyLog.e("SSDevCtl", "releaseScanner: Failed to read the release scanner ACK packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Failed to read the release scanner ACK packet.(IOException,"+e.getMessage()+")", false);
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e="+stackarray[i].toString(), false);
				}
				return false;
			}
			// The hex dump is for the log only. Any exception from it is swallowed so logging
			// cannot change the result.
			try {
				String sData = "";
				for (int i = 0; i < 16; i++) {
					sData += String.format("0x%02X ", recvBuf[i]);
				}
				MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";releaseScanner-Response packet:"+ sData, false);
			}catch(Exception e)
			{}
			if (parseAppIFAnswer(recvBuf, result)) {
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over ", false);
				return true;
			} else {
				Log.w("SSDevCtl", "Failed to parse the release scanner answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Failed to parse the release scanner answer packet.", false);
				return false;
			}
		}
	}
	/**
	 * Opens the connection, releases, and closes, all under the instance lock. The release call
	 * clears result again, so only its error code survives.
	 */
	private boolean doReleaseScanner(int iCurIdxConSideCount, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Begin ", false);
		result.clear();
		boolean ret = false;
		synchronized (this) {
			if (doConnectAppIF(result,false)) {
				ret = true;
				// single attempt only
				for (int retryCount = 0; retryCount < 1; retryCount++) {
					ret = releaseScanner(iCurIdxConSideCount, result);
					// With a loop bound of 1 this test never causes a second attempt. If the bound
					// is raised, only a socket timeout leads to a retry.
					if (ret || result.m_errMethodCall != SSResult.enmCallErr.errAISockTimeOut) {
						break;
					}
				}
				// Runs only when the connect succeeded, and runs whether the release succeeded or
				// not.
				doCloseAppIF();
			}
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over ", false);
		return ret;
	}
	/**
	 * Command 19. The fields add up to 16 + MAC + 2 + 8 = 32, so the packet fits only if the MAC
	 * is 6 bytes. A longer MAC throws BufferOverflowException.
	 */
	private static byte[] prepareGetDeviceInfoRequest()
	{
		ByteBuffer buf = ByteBuffer.allocate(32);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(32);
		buf.putInt(SSDef.KEY_CODE);
		buf.putInt(19);
		buf.putInt(0);
		byte[] macAddress = getMACAddressBytes(m_ConManager);
		// No MAC gives no packet. Callers turn the null into errLocalInfoUnknown.
		if (macAddress == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		buf.put(macAddress);
		buf.put((byte) 0);
		buf.put((byte) 0);
		buf.putInt(0);
		buf.putInt(0);

		return buf.array();
	}
	/**
	 * Answer layout: length(4), key(4), status(4), an unread int(4), host name(64). That is 80
	 * bytes; the remaining 32 of the 112 are not read.
	 */
	private boolean parseDeviceInfoPacket(byte[] recvBuf, SSResult result)
	{
		result.clear();

		// The array length is checked before reading, so the getInt calls below cannot underflow.
		if (null == recvBuf
				|| recvBuf.length != 112) {
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		if (m_targetDevice == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			return false;
		}

		ByteBuffer buf = ByteBuffer.wrap(recvBuf);
		buf.order(ByteOrder.BIG_ENDIAN);
		// The length field must repeat the array length, 112.
		if (112 != buf.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			return false;
		}
		if (SSDef.KEY_CODE != buf.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			return false;
		}

		result.m_nStatus = buf.getInt();

		buf.getInt();
		byte[] hostNameBuf = new byte[64];
		buf.get(hostNameBuf);
		// Uses the platform default charset. trim() also removes the zero padding, since it strips
		// every char at or below U+0020.
		String hostNameStr = new String(hostNameBuf).trim();
		if (null == hostNameStr || hostNameStr.equals("")){
			MyLog.addLog("SSDevCtl", "parseDeviceInfoPacket--> setHostName: empty!"+hostNameStr, false);
			m_targetDevice.setHostName("");
		}else{
			MyLog.addLog("SSDevCtl", "parseDeviceInfoPacket-> setHostName:"+hostNameStr, false);
			m_targetDevice.setHostName(hostNameStr);
		}
		// The host name is already stored on m_targetDevice even when status is nonzero. Only
		// status 0 counts as success.
		if(result.m_nStatus==0){
			return true;
		}
		return false;
	}
	private boolean getDeviceInfo(SSResult result)
	{
		result.clear();

		byte[] packetToSend;
		packetToSend = prepareGetDeviceInfoRequest();
		if (null == packetToSend) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}

		synchronized (m_AppIFSocket) {
			skipGarbageData(m_AppIFInput);
			try {
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the get device information requirement.", e);
				MyLog.e("SSDevCtl", "getDeviceInfo: Failed to send the get device information requirement.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			// The device-info answer is a fixed 112 bytes; a shorter read is rejected before
			// parsing.
			byte[] recvBuf = new byte[112];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, recvBuf,
						30000, 0) < 112) {
					Log.w("SSDevCtl",
							"getDeviceInfo: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the get device info answer packet.(SocketTimeoutException)",
						e);
				MyLog.e("SSDevCtl", "getDeviceInfo: Failed to read the get device info answer packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the get device info answer packet.(IOException)",
						e);
				MyLog.e("SSDevCtl", "getDeviceInfo: Failed to read the get device info answer packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			if (parseDeviceInfoPacket(recvBuf, result)) {
				return true;
			} else {
				Log.w("SSDevCtl", "Failed to parse the get device info answer packet.");
				return false;
			}
		}
	}
	private boolean doGetDeviceInfo(SSResult result)
	{
		result.clear();
		boolean ret = false;
		if (doConnectAppIF(result,false)) {
			ret = !getDeviceInfo(result);
			doCloseAppIF();
		}
		return ret;
	}
	/**
	 * Command 20, total 128 bytes: 16 header + 6 MAC + 2 + 8 + 64 name + 32 reserved = 128.
	 */
	private static byte[] prepareSetDeviceInfoRequest(String hostName)
	{
		ByteBuffer buf = ByteBuffer.allocate(128);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(128);
		buf.putInt(SSDef.KEY_CODE);
		buf.putInt(20);
		buf.putInt(0);
		byte[] macAddress = getMACAddressBytes(m_ConManager);
		if (macAddress == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		buf.put(macAddress);
		buf.put((byte) 0);
		buf.put((byte) 0);
		buf.putInt(0);
		buf.putInt(0);

		// put Host Name
		byte[] hostNameBytes = hostName.getBytes();
		// The name uses the default charset. A name of exactly 64 bytes fills the field with no
		// terminating zero, and shorter names are zero-padded to 64.
		if(hostNameBytes.length<64)
		{
			buf.put(hostNameBytes);
			for(int i = hostNameBytes.length ; i<64 ; i++)
			{
				buf.put((byte)0);
			}
		}else if(hostNameBytes.length==64)
		{
			buf.put(hostNameBytes);
		}else
		{
			for(int i = 0 ; i<64 ; i++)
			{
				buf.put((byte)0);
			}
		}


		// Eight ints give the 32 trailing zero bytes that complete 128.
		for(int i=0;i < 8;i++){
			buf.putInt(0);
		}
		return buf.array();
	}
	private boolean setDeviceInfo(String hostName, SSResult result)
	{
		result.clear();
		// Checked before the request is built, because prepareSetDeviceInfoRequest calls getBytes
		// on the name.
		if (null == hostName) {
			Log.e("SSDevCtl", "Device name to set is null.");
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		byte[] packetToSend;
		packetToSend = prepareSetDeviceInfoRequest(hostName);
		if (null == packetToSend) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}

		synchronized (m_AppIFSocket) {
			skipGarbageData(m_AppIFInput);
			try {
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Set Device Information request packet.", e);
				MyLog.e("SSDevCtl", "setDeviceInfo: Failed to send the Set Device Information request packet.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			byte[] recvBuf = new byte[16];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, recvBuf,
						30000, 0) < 16) {
					Log.w("SSDevCtl", "setDeviceInfo: Answer Packet Length is not enough.");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the Set Device Information ACK packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "setDeviceInfo: Failed to read the Set Device Information ACK packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the Set Device Information ACK packet.(IOException)", e);
				MyLog.e("SSDevCtl", "setDeviceInfo: Failed to read the Set Device Information ACK packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			if (parseAppIFAnswer(recvBuf, result)) {
				return true;
			} else {
				Log.w("SSDevCtl", "Failed to parse the set device info answer packet.");
				return false;
			}
		}
	}
	private boolean doSetDeviceInfo(String hostName, SSResult result)
	{
		result.clear();
		boolean ret = false;
		if (doConnectAppIF(result,false)) {
			ret = setDeviceInfo(hostName, result);
			doCloseAppIF();
		}
		return ret;
	}
	/**
	 * Command 21. 16 header + 6 MAC + 2 + 48 old + 48 new = 120. The last 8 of the 128 bytes keep
	 * their zero value from allocate.
	 */
	private static byte[] prepareUpdatePasswordRequest(byte[] oldPassWord,
													   byte[] newPassWord)
	{
		byte[] defaultBuf = new byte[48];
		ByteBuffer buf = ByteBuffer
				.allocate(128);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(128);
		buf.putInt(SSDef.KEY_CODE);
		buf.putInt(21);
		buf.putInt(0);

		byte[] macAddress = getMACAddressBytes(m_ConManager);
		if (macAddress == null) {
			Log.w("SSDevCtl",
					"prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		buf.put(macAddress);
		buf.put((byte) 0);
		buf.put((byte) 0);

		// A null password is sent as 48 zero bytes.
		if (null == oldPassWord) {
			buf.put(defaultBuf);
		} else {
			buf.put(oldPassWord);
			// Shorter passwords are zero-padded so the new password always starts at the same
			// offset.
			if (oldPassWord.length < 48) {
				for (int i = oldPassWord.length; i < 48; i++) {
					buf.put((byte) 0);
				}
			}
		}

		if (null == newPassWord) {
			buf.put(defaultBuf);
		} else {
			buf.put(newPassWord);
			if (newPassWord.length < 48) {
				for (int i = newPassWord.length; i < 48; i++) {
					buf.put((byte) 0);
				}
			}
		}
		return buf.array();
	}
	private boolean updatePassword(byte[] oldPassWord, byte[] newPassWord,
								   SSResult result)
	{
		result.clear();
		// Each password field is 48 bytes. A longer array would push the new password out of
		// place, so it is rejected before any packet is built.
		if ((oldPassWord != null && oldPassWord.length > 48)
				|| (newPassWord != null && newPassWord.length > 48)) {
			Log.e("SSDevCtl", "Password length is too large.");
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		byte[] packetToSend = prepareUpdatePasswordRequest(oldPassWord,
				newPassWord);
		if (null == packetToSend) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}

		synchronized (m_AppIFSocket) {
			skipGarbageData(m_AppIFInput);

			try {
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to send the update password request packet.", e);
				MyLog.e("SSDevCtl", "updatePassword: Failed to send the update password request packet.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			byte[] recvBuf = new byte[16];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, recvBuf,
						30000, 0) < 16) {
					Log.w("SSDevCtl",
							"updatePassword: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						" Failed to read the update password ACK packet.(SocketTimeoutException)",
						e);
				MyLog.e("SSDevCtl", "updatePassword: Failed to read the update password ACK packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						" Failed to read the update password ACK packet.(IOException)",
						e);
				MyLog.e("SSDevCtl", "updatePassword: Failed to read the update password ACK packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			if (parseAppIFAnswer(recvBuf, result)) {
				return true;
			} else {
				Log.w("SSDevCtl",
						"Failed to parse the update password answer packet.");
				return false;
			}
		}
	}
	private boolean doUpdatePassword(byte[] oldPassWord, byte[] newPassWord,
									 SSResult result)
	{
		result.clear();
		boolean ret = false;

		if (doConnectAppIF(result,false)) {
			ret = updatePassword(oldPassWord, newPassWord, result);
			doCloseAppIF();
		}

		return ret;
	}
	/**
	 * Command 48, with the same 32-byte layout as the device-info request: 16 + 6 + 2 + 8.
	 */
	private static byte[] prepareGetWifiStatusRequest()
	{
		ByteBuffer buf = ByteBuffer
				.allocate(32);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(32);
		buf.putInt(SSDef.KEY_CODE);
		buf.putInt(48);
		buf.putInt(0);//optional; zero
		byte[] macAddress = getMACAddressBytes(m_ConManager);
		if (macAddress == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		buf.put(macAddress);
		buf.put((byte) 0);
		buf.put((byte) 0);
		buf.putInt(0);
		buf.putInt(0);

		return buf.array();
	}


}
