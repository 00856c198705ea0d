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
 * Talks to the device over the AppIF socket with fixed-size big-endian packets. Each packet starts
 * with a 4-byte length that counts the whole packet and a 4-byte key that must equal
 * SSDef.KEY_CODE. m_targetDevice and m_ConManager are static, so every instance shares them.
 */
public class SSDevCtl {

    /**
     * Must be set before prepareSetWifiModeRequest runs, because the phone's MAC address is read
     * through it.
     */
    public static ConnectionManager    m_ConManager;

    private static HostInfo m_targetDevice; // keep the info if we have already connected to one device.

    private Socket m_AppIFSocket = null;
    private InputStream m_AppIFInput = null;
    private OutputStream m_AppIFOutput = null;


    /**
     * Decodes the 32-byte wifi status answer. Offsets are 0 length, 4 key, 8 status, 12 unused
     * int, 16 wifi status, 20 unused byte, 21 wifi mode, 22 battery flags and 23 battery level;
     * bytes 24 to 31 are not read.
     */
    private boolean parseGetWifiStatusPacket(byte[] packetToParse, SSResult result) {
	    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Begin ", false);
	    boolean bOk = false;
	    result.clear();

	    // The array size is checked first so that every read below stays inside the buffer.
	    if (packetToParse == null || packetToParse.length != 32) {
		    result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Over  Err : Failed to check param", false);
		    return false;
	    }

	    // make sure target device not lost.
	    if (m_targetDevice == null) {
		    result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Over  Err : target device disparear", false);
		    return false;
	    }

	    ByteBuffer buffer = ByteBuffer.wrap(packetToParse);
	    buffer.order(ByteOrder.BIG_ENDIAN);

	    // Packet length in bytes, including the packet header.
	    int nLength = buffer.getInt();
	    // The length field must also say 32, so a packet of the right size with another length
	    // value is rejected.
	    if (32 != nLength) {
		    result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Over  Err : data length incorrent", false);
		    return bOk;
	    }

	    // Key code
	    int nKeyCode = buffer.getInt();
	    if (SSDef.KEY_CODE != nKeyCode) {
		    result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Over  Err : key field incorrect", false);
		    return bOk;
	    }

	    // Status
	    result.m_nStatus = buffer.getInt();

	    // Skips offsets 12 to 15 so the next read lands on the wifi status at offset 16.
	    buffer.getInt();

	    int nWifiStatus = buffer.getInt();
	    
	    // The device info is stored before the status is checked, so these values are kept even
	    // when a nonzero status makes this return false.
	    m_targetDevice.setWifiStatus(nWifiStatus);

	    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Over ", false);

	    // Skips offset 20; the wifi mode is at offset 21.
	    buffer.get();
	    
	    byte bWifiMode = buffer.get();
	    m_targetDevice.setDeviceWifiMode(bWifiMode);
	    

	    // battery info: 0x80 battery present, 0x40 charging
	    byte bBatteryInfo = buffer.get();
	    // The resulting codes are 0 for no battery, 1 for present and not charging, 2 for
	    // charging, and 3 for present, not charging, with bit 0x20 set. The 0x40 test wins over
	    // 0x20, so a flag byte of 0xE0 gives 2.
	    int nBatteryStatus = 0;

	    // The byte is sign-extended to int, but the mask keeps only bit 0x80, so a flag byte of
	    // 0x80 (byte -128) still gives 128 > 0.
	    if ((bBatteryInfo & 0x80) > 0 ) {

		
		if ((bBatteryInfo & (byte)0x40) > 0 ){
			MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() +"; Device battery is charging!", false);
			nBatteryStatus = 0x02;
		}
		else {

			if((bBatteryInfo & (byte)0x20) > 0) {
			nBatteryStatus = 0x03;
			} else {
			
			MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId()  +"; Device battery not charge!", false);
			nBatteryStatus = 0x01;
			}
		    
		}
			
		// The level byte is read only when a battery is present; otherwise offset 23 is left
		// unread.
		byte bBatteryPower = buffer.get();
		MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() +"; battery level is "+ bBatteryPower, false);
		
		m_targetDevice.setBatteryLevel(bBatteryPower);
		
	    }
	    else {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId()  +"; Device has not battery!", false);

		nBatteryStatus = 0x00;
	    }

	    m_targetDevice.setBatteryStatus(nBatteryStatus);



		// Only a status of 0 counts as success; length and key errors have already returned.
		if (result.m_nStatus == 0) {
			bOk = true;
		}

		return bOk;
	}
    

    // sequence: send get wifi status command --> read answer --> parse answer
	private boolean getWifiStatus(SSResult result) {
		// Needs a connected AppIF socket and streams. Holding the socket lock keeps this request
		// and its answer paired against other commands on the same socket.
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Begin", false);

		boolean bOk = false;
		result.clear();

		byte[] packetToSend = prepareGetWifiStatusRequest();
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Over Err : packetToSend is null", false);
			return false;
		}

		synchronized (m_AppIFSocket) {
			//第一步,判断socket缓存里有没有残留数据
			skipGarbageData(this.m_AppIFInput);

			// send get wifi status command
			try {
				// Leftover bytes were drained first, so the 32 bytes read next belong to this
				// request.
				writeData(this.m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the get wifi status requirement.", e);
				MyLog.e("SSDevCtl", "getWifiStatus: Failed to send the get wifi status requirement.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus Over Err : Failed to send the get wifi status requirement.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] eStack1 = e.getStackTrace();
				for (int iii = 0; iii < eStack1.length; iii++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + eStack1[iii].toString(), false);
				}
				bOk = false;
				return bOk;
			}


			// read answer from device
			byte[] answerPacket = new byte[32];
			try {
				// A short read is reported as errAIIllegalAnswerLength and a timeout as
				// errAISockTimeOut. Callers close the connection only for the timeout.
				int    nRecvData = recvData(m_AppIFSocket, m_AppIFInput, answerPacket, 5000, 0);
				if (32 > nRecvData) {
					Log.w("SSDevCtl", "getWifiStatus: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus Over Err : Answer Packet Length is not enough.", false);
					bOk = false;
					return bOk;
				}

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the get wifi status answer packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "getWifiStatus: Failed to read the get wifi status answer packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus OverErr : Failed to read the get wifi status answer packet.(SocketTimeoutException," + e.getMessage() + ")", false);
				bOk = false;
				return bOk;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the get wifi status answer packet.(IOException)", e);
				MyLog.e("SSDevCtl", "getWifiStatus: Failed to read the get wifi status answer packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus OverErr : Failed to read the get wifi status answer packet.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] eStack1 = e.getStackTrace();
				for (int iii = 0; iii < eStack1.length; iii++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + eStack1[iii].toString(), false);
				}
				bOk = false;
				return bOk;
			}

			// Building the hex dump must not stop the parse, so any exception here is swallowed.
			// Each byte prints as two hex digits, e.g. byte -1 as 0xFF.
			try {
				String szAnswerPacket = "";
				for (int pp = 0; pp < 32; ++pp) {
					szAnswerPacket += String.format("0x%02X ", answerPacket[pp]);
				}
				MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus-Response packet:" + szAnswerPacket, false);
			} catch (Exception e){}

			bOk = parseGetWifiStatusPacket(answerPacket, result);
			if (!bOk) {
				Log.w("SSDevCtl", "Failed to parse the get wifi status answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Over Err : Failed to parse the get wifi status answer packet.", false);
				return bOk;
			}

			bOk = true;

			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Over ", false);
			return bOk;

		}
	}

	/**
	 * Returns the wifi status reported by the device, or 0 when connecting, sending, reading or
	 * parsing fails.
	 */
	public int doGetWifiStatus() {

		int nRet = 0;
		boolean bOk = false;

		SSResult result = new SSResult();
		synchronized (this) {

			// The loop body runs at most once; continue after a timeout only ends the loop, so
			// there is no retry.
			for (int ii = 0; ii < 1; ii++) {
				// If device has already connected with current phone, don't need to reconnect
				MyLog.addLog("SSDevCtl", "doConnectAppIF.", false);
				if (!doConnectAppIF(result, true)) {
					// A failed connection leaves nothing to close.
					bOk = false;
					break;
				}
				MyLog.addLog("SSDevCtl", "doConnectAppIF succeed.", false);
				bOk = getWifiStatus(result);

				if (bOk) {
					nRet = this.m_targetDevice.getWifiStatus();
				} else {
					if (result.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut) {
						nRet = 0;
						MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
						doCloseAppIF();
						MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
						continue;
					}
				}
				// Reached on success and on non-timeout failures, so every attempt that got
				// connected ends with the connection closed.
				MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
				doCloseAppIF();
				MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
				break;
			}

			return nRet;
		}
	}

    // Connects to AppIF and sends the set wifi mode command; the connection is closed only on socket timeout.
    public boolean doSetWifiMode() {

	// On success the connection is left open for later commands.
	boolean bOk = false;

	SSResult result = new SSResult();
	synchronized (this) {
		// If device has already connected with current phone, don't need to reconnect
		MyLog.addLog("SSDevCtl", "doConnectAppIF.", false);
		if (!doConnectAppIF(result, true)) {
			MyLog.addLog("SSDevCtl", "doConnectAppIF failed.", false);
			bOk = false;
			return bOk;
		}
		MyLog.addLog("SSDevCtl", "doConnectAppIF succeed.", false);
		bOk = setWifiMode(result);
		
        if (!bOk) {
			if (result.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut) {
				MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
				doCloseAppIF();
				MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
			}
        }
        
	}
	return bOk;
    }

	/**
	 * Same send-then-read sequence as getWifiStatus, with the answer decoded by
	 * parseSetWifiModePacket.
	 */
	private boolean setWifiMode(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Begin", false);

		boolean bOk = false;
		result.clear();

		byte[] packetToSend = prepareSetWifiModeRequest();
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over Err : packetToSend is null", false);

			return false;
		}

		synchronized (m_AppIFSocket) {
			//第一步,判断socket缓存里有没有残留数据

			skipGarbageData(this.m_AppIFInput);

			// send set wifi mode command
			try {
				writeData(this.m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the get wifi status requirement.", e);
				MyLog.e("SSDevCtl", "setWifiMode: Failed to send the get wifi status requirement.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over Err : Failed to send the get wifi status requirement.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] eStack1 = e.getStackTrace();
				for (int iii = 0; iii < eStack1.length; iii++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + eStack1[iii].toString(), false);
				}
				bOk = false;
				return bOk;
			}


			// read answer from device
			byte[] answerPacket = new byte[32];
			try {
				int    nRecvData = recvData(m_AppIFSocket, m_AppIFInput, answerPacket, 5000, 0);
				if (32 > nRecvData) {
					Log.w("SSDevCtl", "setWifiMode: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over Err : Answer Packet Length is not enough.", false);
					bOk = false;
					return bOk;
				}

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the get wifi status answer packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "setWifiMode: Failed to read the get wifi status answer packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode OverErr : Failed to read the get wifi status answer packet.(SocketTimeoutException," + e.getMessage() + ")", false);
				bOk = false;
				return bOk;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the get wifi status answer packet.(IOException)", e);
				MyLog.e("SSDevCtl", "getWifiStatus: Failed to read the get wifi status answer packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus OverErr : Failed to read the get wifi status answer packet.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] eStack1 = e.getStackTrace();
				for (int iii = 0; iii < eStack1.length; iii++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + eStack1[iii].toString(), false);
				}
				bOk = false;
				return bOk;
			}

			try {
				String szAnswerPacket = "";
				for (int pp = 0; pp < 32; ++pp) {
					szAnswerPacket += String.format("0x%02X ", answerPacket[pp]);
				}
				MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode-Response packet:" + szAnswerPacket, false);
			} catch (Exception e){}

			bOk = parseSetWifiModePacket(answerPacket, result);
			if (!bOk) {
				Log.w("SSDevCtl", "Failed to parse the get wifi status answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over Err : Failed to parse the get wifi status answer packet.", false);
				return bOk;
			}

			bOk = true;

			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over ", false);
			return bOk;
		}

	}



	/**
	 * Builds the 44-byte set wifi mode request as big-endian fields: length, key, command id 49,
	 * job mode, the phone MAC, then six ints. Returns null when the MAC cannot be read.
	 */
	private static byte[] prepareSetWifiModeRequest() {
		ByteBuffer buffer = ByteBuffer.allocate(44);
		buffer.order(ByteOrder.BIG_ENDIAN);

		// The actual length of this packet(unit:bytes).
		buffer.putInt(44);

		// Key of all the packets.
		buffer.putInt(SSDef.KEY_CODE);

		// The unique ID of this command.
		int nCidSetWifiMode= 49;
		buffer.putInt(nCidSetWifiMode);
		
		int nJobMode = 0;
		buffer.putInt(nJobMode);
		
		// MAC address of this phone
		byte[] macBytes = SSDevCtl.getMACAddressBytes(m_ConManager);
		// A null MAC is taken to mean WiFi is off. The null return makes setWifiMode report
		// errLocalInfoUnknown.
		if (macBytes == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}

		buffer.put(macBytes);
		
		buffer.putInt(0);
		
		// 0xFFFFFFFF is the int -1 and goes out as bytes FF FF FF FF.
		int nParam1 = 0xFFFFFFFF;
		buffer.putInt(nParam1);
		
		int nParam2 = 0;
		buffer.putInt(nParam2);
		
		int nParam3 = 0;
		buffer.putInt(nParam3);
		
		int nParam4 = 0;
		buffer.putInt(nParam4);
		
		int nParam5 = 0;
		buffer.putInt(nParam5);

		// Return the packet.
		return buffer.array();
	}
	
    /**
     * Decodes a 16-byte answer holding length, key, status and one unused int. It checks
     * m_targetDevice but stores nothing on it.
     */
    private boolean parseSetWifiModePacket(byte[] packetToParse, SSResult result) {
	    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Begin ", false);
	    boolean bOk = false;
	    result.clear();

	    if (packetToParse == null || packetToParse.length != 16) {
		    result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over  Err : Failed to check param", false);
		    return false;
	    }

	    // make sure target device not lost.
	    if (m_targetDevice == null) {
		    result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over  Err : target device disparear", false);
		    return false;
	    }

	    ByteBuffer buffer = ByteBuffer.wrap(packetToParse);
	    buffer.order(ByteOrder.BIG_ENDIAN);

	    // Packet length in bytes, including the packet header.
	    int nLength = buffer.getInt();
	    if (16 != nLength) {
		    result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over  Err : data length incorrent", false);
		    return bOk;
	    }

	    // Key code
	    int nKeyCode = buffer.getInt();
	    if (SSDef.KEY_CODE != nKeyCode) {
		    result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over  Err : key field incorrect", false);
		    return bOk;
	    }

	    // Status
	    result.m_nStatus = buffer.getInt();

	    // Read only to consume offsets 12 to 15; the value is not used.
	    buffer.getInt();


		if (result.m_nStatus == 0) {
			bOk = true;
		}	    

		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over ", false);
		return bOk;
	}

	/**
	 * Builds a 16-byte acknowledgement that echoes nCmd with status 0. For example, nCmd 5 gives
	 * 00 00 00 10, the key, 00 00 00 05 and 00 00 00 00.
	 */
	private static byte[] prepareTriggerACK(int nCmd) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";prepareTriggerACK Begin", false);
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.order(ByteOrder.BIG_ENDIAN);

		buffer.putInt(16);

		// Key of all the packets.
		buffer.putInt(SSDef.KEY_CODE);

		// The unique ID of this command.
		buffer.putInt(nCmd);

		// Status , 0 means successfully
		buffer.putInt(0);

		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";prepareTriggerACK Over", false);

		// Return the packet.
		return buffer.array();
	}

	/**
	 * Decodes a 48-byte trigger packet: length, key, the command at offset 8, four sensor bytes at
	 * 12 to 15 and a sequence ID at 16. Bytes 17 to 47 are not read, and triggerInfo.m_nSensor
	 * needs at least four entries.
	 */
	private boolean parseTriggerPacket(byte[] packetToParse, SSTriggerInfo triggerInfo, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseTriggerPacket Begin", false);
		boolean bOk = false;
		result.clear();

		if (packetToParse == null || packetToParse.length != 48) {
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseTriggerPacket Over  Err : Fialed to check param", false);
			return bOk;
		}

		ByteBuffer buffer = ByteBuffer.wrap(packetToParse);
		buffer.order(ByteOrder.BIG_ENDIAN);

		// Length field
		int nLength = buffer.getInt();
		if (48 != nLength) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseTriggerPacket Over  Err : data length incorrect", false);
			return bOk;
		}

		// KEY code
		int nKeyCode = buffer.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetJobReadData Over  Err : key field incorrect", false);
			return bOk;
		}

		// CMD ( 4 )
		triggerInfo.m_nCmd = buffer.getInt();
		triggerInfo.m_nSensor[0] = buffer.get();
		triggerInfo.m_nSensor[1] = buffer.get();
		triggerInfo.m_nSensor[2] = buffer.get();
		triggerInfo.m_nSensor[3] = buffer.get();
		triggerInfo.m_nSequenceID = buffer.get();

		// No status field is checked, so any packet with matching size, length and key is
		// accepted.
		bOk = true;
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetJobReadData Over", false);
		return bOk;
	}

	/**
	 * Same 16-byte layout as prepareTriggerACK, ending with a zero int.
	 */
	private static byte[] prepareTriggerAnswer(int nCmd) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";prepareTriggerAnswer Begin ", false);
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.order(ByteOrder.BIG_ENDIAN);

		// Length field
		buffer.putInt(16);

		// KEY code
		buffer.putInt(SSDef.KEY_CODE);

		// CMD ( 4 )
		buffer.putInt(nCmd);

		buffer.putInt(0);
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";prepareTriggerAnswer Over ", false);
		return buffer.array();
	}

}
