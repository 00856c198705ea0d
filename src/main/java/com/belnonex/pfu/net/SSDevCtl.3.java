package com.belnonex.pfu.net;
import android.content.Intent;
import android.util.Log;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class SSDevCtl {
	public static short nIFVersion;					//IF version.
	public static ConnectionManager m_ConManager;	//Connection manager.
	
	private static HostInfo m_targetDevice;	//Target device to which the connection is set.
	
	private Socket m_AppIFSocket = null; //Application IF socket.
	private InputStream m_AppIFInput = null;     //Application IF socket's input stream.
	private OutputStream m_AppIFOutput = null;   //Application IF socket's output stream.
	public volatile boolean m_bConnectLoop = false; //A flag for the reserve scanner loop.
	
	private HostManager m_hostManager = null; //Host manager
	private int m_nStatusPasswordInput = 0;	//Is used to save password input state while the password view is being displayed.
	private byte[] m_bytePassword = null;			//Is used to save password input by the user.

	private int m_nTriggerPort = 0; //Port used to receive the trigger request of the scanner
	
	private boolean m_bReserved = false; //A flag used to sign the if reserved or not.

	/**
	 * Returns null for an unknown host type, a password longer than 48 bytes, or a missing local
	 * MAC address. m_targetDevice must be set before calling.
	 */
	private static byte[] prepareReserveRequest(byte[] password, int localIP, int triggerPort, int triggerTimeOut, int nReserveScannerHostType) {
		//Check the host type (2: firmware update tool, 1: mobile, 3: Wi-Fi tool).
		if((2 != nReserveScannerHostType) &&
				(1 != nReserveScannerHostType) &&
				(3 != nReserveScannerHostType)) {
			return null;
		}
		//Check length of the password.
		if((null != password) && (48 < password.length)) {
			return null;
		}
		
		// The packet is 128 bytes by default and 384 bytes for IF version 0x10 or 0x100 to 0x1FF.
		int nLen = 128;
		if((0x100 <= SSDevCtl.nIFVersion) && (0x1ff >= SSDevCtl.nIFVersion)) {
			nLen = 384;
		}
		if(0x10 == SSDevCtl.nIFVersion) {
			nLen = 384;
		}
		
		// The ix1300 always gets the 128-byte form, whatever nIFVersion selected above.
		if (m_targetDevice.getProductName().contains("ix1300"))
		{
			nLen = 128;
		}
		
		// The fixed layout is all big-endian: a 16-byte header, the MAC plus 2 pad bytes, two zero
		// ints (32 so far), then version, timeout and pad, host type, password flag, local IP and
		// trigger port (52). The 48-byte password follows (100), then four date/time ints, the
		// time zone, the remove count and a zero int, ending at 128.
		ByteBuffer buffBuff = ByteBuffer.allocate(nLen);
		buffBuff.order(ByteOrder.BIG_ENDIAN);
		//parameterLength.
	    buffBuff.putInt(nLen);
	    //Key.
	    buffBuff.putInt(SSDef.KEY_CODE);
	    //CommandCode (reserve scanner).
	    buffBuff.putInt(17);
	    //16byte.
	    buffBuff.putInt(0);
	    
	    //Get the MAC address.
	    byte[] byMACAddr = getMACAddressBytes(m_ConManager);
	    if(null == byMACAddr) {
	    	Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
        	return null;
	    }
	    //MACAddress (6OCT).
	    buffBuff.put(byMACAddr);
	    //NoOPeration1.
	    buffBuff.put((byte)0x00);
	    //NoOPeration2.
	    buffBuff.put((byte)0x00);
	    //32byte.
	    buffBuff.putInt(0);
	    //UserType.
	    buffBuff.putInt(0);
	    
	    //InformationVersion.
	    buffBuff.putShort(SSDevCtl.nIFVersion);
	    //TriggerTimeOut.
	    buffBuff.put((byte)triggerTimeOut);
	    
	    //NoOperation. 1byte
	    buffBuff.put((byte)0x00);
	    //48byte.
	    if(2 == nReserveScannerHostType) {
	    	MyLog.addLog("SSDevCtl", "prepareReserveRequest : RESERVE_SCANNER_HOST_TPYE_TYPE_FIRMUPDATE_TOOL",false);
	    	//nReserveScannerHostType.
			buffBuff.putInt(3);
		}
		else if(3 == nReserveScannerHostType) {
			MyLog.addLog("SSDevCtl", "prepareReserveRequest : RESERVE_SCANNER_HOST_TPYE_TYPE_WIFI_TOOL",false);
			//nReserveScannerHostType.
			buffBuff.putInt(2);
		}
		else if(1 == nReserveScannerHostType) {
			MyLog.addLog("SSDevCtl", "prepareReserveRequest : RESERVE_SCANNER_HOST_TPYE_TYPE_MOBILE",false);
			//nReserveScannerHostType.
		    buffBuff.putInt(1);
		}
		else {
			//nReserveScannerHostType.
			buffBuff.putInt(1);
		}
	    //hasPassward.
	    if(null == password) {
	    	buffBuff.putInt(0x00000000);
	    }
	    else {
	    	buffBuff.putInt(0x00000001);
	    }
	    
	    //localIP.
	    buffBuff.putInt(localIP);
	    //triggerPort.
	    buffBuff.putInt(triggerPort);
	    //48byte.
	    if(null == password) {
	    	buffBuff.put(new byte[48]);
	    }
	    else {
	    	buffBuff.put(password);
	    	//Is the length could be enough?
	    	if(48 > password.length) {
	    		for(int nNum = password.length; nNum < 48; nNum++) {
	    			buffBuff.put((byte)0x00);
	    		}
	    	}
	    }
	    
	    /*Date and time of ConnectionStart.*/
    	int nDate = 0;
    	int nTime = 0;
    	try {
    		Calendar cal = Calendar.getInstance();

    		int nYear = cal.get(Calendar.YEAR); 
    		int nMonth = (cal.get(Calendar.MONTH) + 1); 
    		int nDay = cal.get(Calendar.DATE);
    		int nHour = cal.get(Calendar.HOUR_OF_DAY); 
    		int nMin = cal.get(Calendar.MINUTE);
    		int nSec = cal.get(Calendar.SECOND);

    		//year[31-16]-month[15-8]-day[7-0].
    		nDate = ((nYear << 16) | (nMonth << 8) | (nDay));
    		//hour[31-24]-minute[23-16]-second[15-8]-reserved[7-0].
    		nTime = ((nHour << 24) | (nMin << 16) | (nSec << 8));
    	}
    	catch(IllegalArgumentException ex) {
    		nDate = 0;
    		nTime = 0;
    		Log.e("SSDevCtl", "Failed to get current date and time for scanner reserving.", ex);
    		MyLog.e("SSDevCtl", "prepareReserveRequest: Failed to get current date and time for scanner reserving.", ex);
    	}
	    //nReserveStartDate.
    	buffBuff.putInt(nDate);
	    //nReserveStartTime.
    	buffBuff.putInt(nTime);
    	//nUnReserveDate.
    	buffBuff.putInt(0);
    	//nUnReserveTime.
    	buffBuff.putInt(0);
	    
	    //32byte.
    	if(4 <= SSDevCtl.nIFVersion) {
    		//nTimeZone.
    		Calendar calendarGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    		Calendar calendarLocal = Calendar.getInstance();
    		calendarLocal.set(Calendar.YEAR, calendarGMT.get(Calendar.YEAR));
    		calendarLocal.set(Calendar.MONTH, calendarGMT.get(Calendar.MONTH));
    		calendarLocal.set(Calendar.DATE, calendarGMT.get(Calendar.DATE));
    		calendarLocal.set(Calendar.HOUR_OF_DAY, calendarGMT.get(Calendar.HOUR_OF_DAY));
    		calendarLocal.set(Calendar.MINUTE, calendarGMT.get(Calendar.MINUTE));
    		calendarLocal.set(Calendar.SECOND, calendarGMT.get(Calendar.SECOND));
    		
    		Calendar calendarNow = Calendar.getInstance();
            long offset = calendarNow.getTime().getTime();  
            // The GMT wall-clock fields were set into a local-zone calendar, so this difference is
            // minus the local UTC offset in seconds: UTC+9 gives -32400 and UTC-5 gives 18000.
            // Milliseconds are not copied, and the division drops them.
            offset = (calendarLocal.getTime().getTime() - offset) / 1000;  
            buffBuff.putInt((int)offset);
    	}
    	else {
    		//nTimeZone.
    		buffBuff.putInt(0);
    	}
    	//nRemoveCount.
    	buffBuff.putInt(0);
    	//32byte.
    	buffBuff.putInt(0);
    	
    		/*
       		* user defined name can be used
       		* when the connected host has a version from 0x0100 to 0x01FF
       		*/
    	        LocalHostInfo localInfo = LocalHostInfo.getInstance(m_ConManager);
		    	// The fixed fields end at byte 128, and the host name goes into the space after
		    	// them, which exists only when nLen is 384. getBytes uses the platform default
		    	// charset, so the byte count can exceed the character count.
		    	if( (0x0100 <= SSDevCtl.nIFVersion)&&(SSDevCtl.nIFVersion <= 0x01FF)&&(localInfo.getHostName() != null)&& (!localInfo.getHostName().equals(""))){
		    		String strHostName = localInfo.getHostName();
		    		byte[] buff = strHostName.getBytes();
		    		buffBuff.put(buff);
		    	}
		    	
	    return buffBuff.array();
	}
	
	/**
	 * result is cleared first. Success requires a well-formed answer and status 0.
	 */
	private static boolean parseIFReserveAnswer(byte[] packetBytes, SSResult result) {
		boolean bSucceeded = false;
		int nLength = 0;
		int nKey = 0;
		
		//Check packet.
		result.clear();
	    
	    // The answer is exactly 20 bytes: length, key, status, a 2-byte version and 6 bytes that
	    // are not read.
	    if((null == packetBytes) || (20 != packetBytes.length)) {
	    	result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
	    	return bSucceeded;
	    }
	    
		//Have all the needed packet data been prepared?
	    ByteBuffer buffBuff = ByteBuffer.wrap(packetBytes);
	    buffBuff.order(ByteOrder.BIG_ENDIAN);
	    //ParameterLength.
	    nLength = buffBuff.getInt();
	    if(20 != nLength) {
	    	result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
	    	return bSucceeded;
	    }
	    //Key.
	    nKey = buffBuff.getInt();
	    if(SSDef.KEY_CODE != nKey) {
	    	result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
	    	return bSucceeded;
	    }
	    //Result.
	    result.m_nStatus = buffBuff.getInt();
	    
	    //InformationVersion.
	    short nVersion = buffBuff.getShort();
	    // m_nStatus is already set when this check fails, so callers can see the scanner's status
	    // even though the call reports failure. Versions below 2 are rejected whatever the status.
	    if(2 > nVersion) {
	    	result.m_errMethodCall = SSResult.enmCallErr.errReserveScannerIFVer;
	    	return bSucceeded;
	    }
	    if(0 == result.m_nStatus) {
	    	bSucceeded = true;
	    }
	    
	    return bSucceeded;
	}
	
	private boolean tryReserveScanner(byte[] password, int localIP, int triggerPort, int nReserveScannerHostType, SSResult result) {
	    boolean bSucceeded = false;
	    byte[] packetToSend = null;
	    int nRespLen = 0;
	    
	    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner : Begin", false);
	    //Begin work.
	    result.clear();
	    
	    //Check packet.
	    if(((null != password) && (48 != password.length))) {
	    	Log.e("SSDevCtl", "Length of the password is not correct.");
	    	result.m_errMethodCall = SSResult.enmCallErr.errReserveScannerPSWIncorrect;
	    	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner : OverErr : " + "Length of the password is not correct.", false);
	    	return false;
	    }
	    
	    //Load preference info.
	    PreferenceManager.getInstance(m_ConManager).getInfo();
	    
	    //Prepare packet to send (trigger timeout 30).
	    packetToSend = prepareReserveRequest(password, localIP, triggerPort, 30, nReserveScannerHostType);
	    if(null == packetToSend) {
	    	result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
	    	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner : OverErr : "  + "packetToSend == null.", false);
	    	return false;
	    }
	    synchronized(m_AppIFSocket) {
			//Communicate with the target host.
	    	//Skip garbage data which may exist in the socket.
	    	skipGarbageData(m_AppIFInput);
			try {
			    writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException ex) {
				Log.w("SSDevCtl", "Failed to send the reserve scanner requirement packet.", ex);
				MyLog.e("SSDevCtl", "tryReserveScanner: Failed to send the reserve scanner requirement packet.", ex);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner : OverErr : "  + "Failed to send the reserve scanner requirement packet.(IOException," + ex.getMessage() + ")", false);
				StackTraceElement[] arrayCallStack = ex.getStackTrace();
				for (int i = 0; i < arrayCallStack.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + arrayCallStack[i].toString(), false);
				}
			    return bSucceeded;
			}
			byte[] packetRecvBuff = new byte[20];
			try {
			    // Waits up to 30 seconds for the answer. Fewer than 20 bytes received is treated
			    // as an illegal answer length.
			    nRespLen = recvData(m_AppIFSocket, m_AppIFInput, packetRecvBuff, 30 * 1000, 0);
			    if(nRespLen < 20) {
			    	Log.w("SSDevCtl", "tryReserveScanner: Answer Packet Length is not enough. ");
			    	result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
			    	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner : OverErr : "  + "Answer Packet Length is not enough.", false);
			    	return bSucceeded;
			    }
			} catch (SocketTimeoutException ex) {
				Log.w("SSDevCtl", "Failed to read the reserve scanner ACK packet.(SocketTimeoutException)", ex);
				MyLog.e("SSDevCtl", "tryReserveScanner: Failed to read the reserve scanner ACK packet.(SocketTimeoutException)", ex);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner : OverErr : "  + "Failed to read the reserve scanner ACK packet.(SocketTimeoutException," + ex.getMessage() + ")", false);
		    	return bSucceeded;
			} catch (IOException ex) {
				Log.w("SSDevCtl", "Failed to read the reserve scanner ACK packet.(IOException)", ex);
				MyLog.e("SSDevCtl", "tryReserveScanner: Failed to read the reserve scanner ACK packet.(IOException)", ex);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner : OverErr : "  + "Failed to read the reserve scanner ACK packet.(IOException," + ex.getMessage() + ")", false);
				StackTraceElement[] arrayCallStack = ex.getStackTrace();
				for (int i = 0; i < arrayCallStack.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + arrayCallStack[i].toString(), false);
				}
			    return bSucceeded;
			}

			// The dump is wrapped so that a formatting or logging failure cannot change the
			// result.
			try
			{
				String strRespPacket = "";
		
				for(int i = 0; i < 20; i++)
				{
					strRespPacket += String.format("0x%02X ", packetRecvBuff[i]);
				}
				MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner-Response packet:" + strRespPacket, false);
			}
			catch(Exception ex)
			{
			}

			//Parse the answer packet and return whether succeeded or not.
			bSucceeded = parseIFReserveAnswer(packetRecvBuff, result);
			if(true != bSucceeded) {
				Log.w("SSDevCtl", "Failed to parse the reserve scanner answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner : OverErr : "  + "Failed to parseIFReserveAnswer.", false);
			    return bSucceeded;
			}
        		
                        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "tryReserveScanner : Over", false);
			return bSucceeded;
		    }
	}
	
	/*Reserves the scanner through the application IF while m_bConnectLoop is set.
	* @param result If succeeded, its m_nStatus and m_errMethodCall will not be modified.
	* If failed, it will be set as a meaningful error state.
	@return Whether succeeded or not.
	 */
	private boolean reserveScanner(SSResult result) {
	    String strMAC = null;
		int nLocalIP = 0;
		int nRetry = 0;
		byte[] password = null;
		int nPasswordFailedCount = 0;
		int nPasswordFailedMaxCount = 0;

        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : Begin", false);

	    //Begin work.
	    result.clear();
	    
	    if(null == m_targetDevice) {
	    	Log.w("SSDevCtl", "Target device information disappeared.");
	        result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
	        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : OverErr : "  + "Target device information disappeared.", false);
	        return false;
	    }
	    
	    //Target host infomation.
	    strMAC = m_targetDevice.getMacAddress();
	    if(null == strMAC) {
	        Log.w("SSDevCtl", "Reserve Scanner: Target device MAC address disappeared.");
	        result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTargetAddr;
	        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : OverErr : "  + "Target device MAC address disappeared.", false);
	        return false;
	    }
		int nHostStatus;
	    if(SSDevCtl.m_targetDevice.getIFVersion() < 6)
	    {
			nHostStatus = SSDevCtl.m_targetDevice.getStatus();
		}
	    else
	    {
			nHostStatus = SSDevCtl.m_targetDevice.getOccupiedStatus();
		}
		// Applies only for IF version 6 and above with notify code 1. Any status other than 1, 2,
		// 3, 4 or 7 is treated as held by a tool, and no connection is attempted.
		if((1 != nHostStatus) && (2 != nHostStatus) && (3 != nHostStatus) && (1 == SSDevCtl.m_targetDevice.getNotifyCode()) && (4 != nHostStatus) && (7 != nHostStatus) && (SSDevCtl.m_targetDevice.getIFVersion() >= 6))
		{
			Log.w("SSDevCtl", "Reserve Scanner: Target device status is occupied");
			result.m_errMethodCall = SSResult.enmCallErr.errOccupiedByTool;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : OverErr : "  + "Target device status is occupied by tool.", false);
			return false;
		}
	    LocalHostInfo localInfo = LocalHostInfo.getInstance(m_ConManager);
	    if(null == localInfo) {
	    	Log.w("SSDevCtl", "Reserve Scanner: WIFI is off during connecting to the host.");
	    	result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
	    	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : OverErr : "  + "Target device MAC address disappeared.", false);
	    	return false;
	    }
	    nLocalIP = localInfo.getIP();
	    
	    //Get password from the local save.
	    password = m_hostManager.getPassword(strMAC);
	    // A stored password gets one extra attempt, so either way the user is prompted at most
	    // three times before the retry limit is reached.
	    if(null != password) {
	    	nPasswordFailedMaxCount = 4;
	    }
	    else {
	    	nPasswordFailedMaxCount = 3;
	    }
	    
	    /* InitialPasswordForView ;*/
	    PasswordView.m_strOrgPassword = "";
	    //Ioop here!
	    while(m_bConnectLoop) {
	    	//Should the password be input by the user?
	    	if(null == password) {
	    	    //Initialize global flag if to input the password is cancelled.
	    		m_nStatusPasswordInput = 0;

	    		//Set the password input type.
	    		PasswordView.setPasswordType(PasswordView.PASSWORD_TYPE_SCANSNAP);
	    		Intent intent = new Intent(m_ConManager, PasswordView.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		if(!CarrySettingControl.getInstance(m_ConManager).isExternalAppCall())
	    		{
	    			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    		}
	    		//Assign function of password input to service.
	    		m_ConManager.doActivity(intent);
	    		synchronized(m_ConManager.m_bDlgShown) {
	        		try {
	        			if(m_bConnectLoop) {
	        				//Wait for the password activity.
	        				m_ConManager.m_bDlgShown.wait(10000);
	        			}
	        		} catch (Throwable e) {
	        			Log.e("SSDevCtl", "Failed to wait password activity.");
	        			MyLog.e("SSDevCtl", "reserveScanner: Failed to wait password activity.", e);
	        			e.printStackTrace();
	        		}
	        	}
	    		//The user cancelled the password input.
				if(0 == m_nStatusPasswordInput) {
					m_nStatusPasswordInput = 2;
				}
	    	    //Wait for completion of password input.
				while((255 == m_nStatusPasswordInput) && (m_bConnectLoop)) {
					try {
						Thread.sleep(100);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				// Clearing m_bConnectLoop during input ends the attempt as a cancel.
				if(!m_bConnectLoop) {
					m_nStatusPasswordInput = 2;
				}
				//It is cancelled that connection retries.
	    	    if(m_nStatusPasswordInput == 2) {
	    	    	Log.d("SSDevCtl", "Password input had been canceled by the user.");
	    	    	result.m_errMethodCall = SSResult.enmCallErr.errReserveScannerCancelled;
	    	    	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : OverErr : "  + "Password input had been canceled by the user.", false);
	    	    	return false;
	    	    }
	    	    password = m_bytePassword;
	    	}

	    	//Connect to IF.
	    	if(true != doConnectAppIF(result, false)) {
                                Log.e("debug", "the connect if is err!");
                                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "doConnectAppIF false : Over", false);
	    		return false;
	    	}

	    	//The retry count is kept across reconnections.
	    	while((nRetry < 2) && (m_bConnectLoop)) {
				if(tryReserveScanner(password, nLocalIP,m_nTriggerPort, 1, result)) {
					//Save password to local.
					m_hostManager.setPassword(strMAC, password);
					try {
						Thread.sleep(100);		
					} catch (Throwable e) {
							e.printStackTrace();
					}
					//Reserve succeeded, force close AppIF.
                                        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : Over", false);
                                        doCloseAppIF();
					return true;
				    }
                                else {
                                    // A timeout ends the reservation at once, without further
                                    // retries.
                                    if(result.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut) {
                                    	return false;
                                    }
                                }
				//Used by other.
				if(-4 == result.m_nStatus) {
					Log.d("SSDevCtl", "Reserve Scanner: Used by other.");
					result.m_errMethodCall = SSResult.enmCallErr.errOccupied;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : OverErr : "  + "Used by other.", false);
					doCloseAppIF();
					return false;
					//Wrong password, retry.
				} else if((-3 == result.m_nStatus) ||
						(-2 == result.m_nStatus)) {
					//Increment retry count for
					nPasswordFailedCount++;
					password = null;
					//Connection retries is over.
					if(nPasswordFailedCount >= nPasswordFailedMaxCount) {
						Log.d("SSDevCtl", "Reserve Scanner: Connection retry is over.");
						result.m_errMethodCall = SSResult.enmCallErr.errReserveScannerPSWIncorrect;
						MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : OverErr : "  + "Connection retry is over.", false);
						doCloseAppIF();
						return false;
					}

					// Leaves the retry loop without counting a retry. The IF is closed below, and
					// the next outer pass prompts for a new password and reconnects.
					break;
					//the other error, retry connect.
				}

				nRetry++;
	    	   //If connection retries is over.
				if(nRetry >= 2) {
					Log.d("SSDevCtl", "Reserve Scanner: Connection retry is over.");
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : OverErr : "  + "Connection retry is over.", false);
					doCloseAppIF();
					return false;
				}
				try {
					//Wait before retrying.
					Thread.sleep(3 * 1000);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		       //If transaction using app IF end.
			   doCloseAppIF();	
		  }
		// Reached only once m_bConnectLoop is false, so the outcome is reported as a cancel unless
		// it was a socket timeout.
		if(result.m_errMethodCall != SSResult.enmCallErr.errAISockTimeOut) {
		     result.m_errMethodCall = SSResult.enmCallErr.errReserveScannerCancelled;
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "reserveScanner(SSResult result) : Over", false);
	    return false;
	}
	
	/**
	 * Reserve a scanner
	 * @param result If succeeded, its m_nStatus and m_errMethodCall will not be modified.If failed, it will be set as a meaningful error state.
	 *
	 * @return Whether succeeded or not.
	 */
	private boolean doReserveScanner(SSResult result) {
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "doReserveScanner(SSResult result) : Begin", false);
       
		boolean bSucceeded = true;

		//Begin work.
		result.clear();

		// m_bReserved stays false for the whole attempt and becomes true only on success. Locking
		// on this serialises concurrent reservations.
		synchronized(this) {
			m_bReserved = false;

			if(false == reserveScanner(result)) {
				bSucceeded = false;
			}
			else {
				m_bReserved = true;
			}
		}

                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "doReserveScanner(SSResult result) : Over", false);
		return bSucceeded;
	}

/**
 * Builds the 32-byte release request (command 18). It uses the same 16-byte header and MAC field
 * as the reserve request, followed by the trigger port and a zero int. Returns null when there is
 * no local MAC address.
 */
private static byte[] prepareReleaseRequest(int triggerPort) {
    //Prepare information.
    ByteBuffer buffBuff = ByteBuffer.allocate(32);
    buffBuff.order(ByteOrder.BIG_ENDIAN);
    
    //parameterLength.
    buffBuff.putInt(32);
    //Key.
    buffBuff.putInt(SSDef.KEY_CODE);
    //CommandCode (release scanner).
    buffBuff.putInt(18);
    //16byte.
    buffBuff.putInt(0);
    //Get the MAC address.
    byte[] byMACAddr = getMACAddressBytes(m_ConManager);
    if(null == byMACAddr) {
    	Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
    	return null;
    }
    //MACAddress (6OCT).
    buffBuff.put(byMACAddr);
    //NoOPeration.
    buffBuff.put((byte)0x00);
    buffBuff.put((byte)0x00);
    //32byte.
    buffBuff.putInt(triggerPort);
    buffBuff.putInt(0);
    
    return buffBuff.array();
}
}
