/*
 * Finds scanners and PCs on the local network over UDP and TCP, and checks with keep-alive probes
 * that the chosen scanner is still there. Timer-driven senders call SendData, which builds a
 * packet with PrepareSendData. Scanner-format packets go out through the shared socket
 * m_dataSocket; PC-format packets go out through a short-lived broadcast socket. Two receiver
 * threads listen on the caller's port number: ReceiveData takes TCP replies and ReceiveDataUDP
 * reads datagrams, and both parse replies into HostInfo objects passed to
 * ConnectionManager.addHostInfo. ReceiveDataUDP creates m_dataSocket, so it has to be running
 * before any scanner-format send, and its keep-alive replies set the flag that the keep-alive
 * timer checks.
 */
package com.belnonex.pfu.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceFinder {
	/**
	 * Sending failure stages; SendData records one through setSendingError just before it rethrows
	 * to its own outer catch, so the field keeps the last stage that failed.
	 */
	public static enum enmErrorDeveceFinderSending
	{
		errNoWIFIInfo,
		errCreateSocket,
		errSetSocketOption,
		errTargetHostUnknown,
		errPacketSending,
	}
	/**
	 * Volatile because it is written on timer threads and may be read on others.
	 */
	private volatile enmErrorDeveceFinderSending m_errSending;

	/**
	 * Receiving failure stages, recorded by the receiver loops and by the two Stop methods when a
	 * join is interrupted.
	 */
	public static enum enmErrorDeveceFinderReceiving
	{
		errCreateSocket,
		errSetSocketOption,
		errAccept,
		errSetClientOption,
		errGetInputStream,
		errReading,
		errUnknownPkt,
		errJoinThread,
	}
	private volatile enmErrorDeveceFinderReceiving m_errReceiving;
	
    // The setting scanner.broadcast.ip points discovery at another address (tests: this machine).
    private static final String BROADCAST_IP = System.getProperty("scanner.broadcast.ip", "255.255.255.255");
    /**
     * Destination port for every scanner-format packet, broadcast or unicast; PC-format packets go
     * to the caller's nTargetHostPort instead.
     */
    private static final int WIFI_SCANNER_BROADCAST_PORT_NUM = 52217;
	
	/**
	 * Key code written at offset 0 of PC-format packets; ParseRecvSearchData accepts it along with
	 * the two scanner key codes that appear inline.
	 */
	private static final int KEY_CODE_PC = 0x53574642;
    
    /**
     * A received password field equal to this value marks the host as needing no password; any
     * other value sets setNeedPassword(true).
     */
    private static final int NO_PASSWORD = 0x00000000;

    /**
     * Compared with the status short at offset 6 after it is sign-extended to int, so only an
     * all-zero field passes.
     */
    private static final int STATUS_OK = 0x00000000;

	/**
	 * PC packet layout: key 4 + command 4 + IP 4 + MAC 6 + pad 2 + port 4 + tail 4 = 28 bytes,
	 * which leaves room for exactly six MAC bytes.
	 */
	private static final int SEND_SIZE = 28; // 0x1C
		
	/**
	 * Timeout for both accept() and receive(), in milliseconds; it bounds how long a receiver loop
	 * takes to notice that its loop flag was cleared.
	 */
	private static final int ACCEPT_WAITING_TIME = 500;
	
	private static final String MACADDR_SEP = ":";

	/**
	 * Replaced by each start method and cleared under m_stopFindDeviceTimerobj in
	 * StopDeviceFinding, so at most one finding timer is tracked at a time.
	 */
	private Timer m_findDeviceTimer;
	private Timer m_SendUnicastTimer;
	
	/**
	 * Volatile so that clearing it from the stopping thread is seen by the ReceiveData loop on its
	 * next pass.
	 */
	private volatile boolean m_bLoopRecv;
	
	/**
	 * Non-null from StartServerReceiving until a Stop method joins it; a second start is refused
	 * while it is set.
	 */
	private Thread m_threadRecv;
	private Thread m_threadRecvUDP;

	private ConnectionManager m_ConManager;

	private static final String TAG = "DeviceFinder";

	/**
	 * Results of ParseRecvDataType; ERROR covers a wrong key code or an unknown notify code.
	 */
	private static final int RECEIVE_DATATYPE_ERROR = 0;
	private static final int RECEIVE_DATATYPE_SEARCH = 1;
	private static final int RECEIVE_DATATYPE_KEEPALIVE = 2;
	
	/**
	 * Notify codes at offset 4 of a reply; (short)0x8001 is negative as a short, which matches the
	 * signed value getShort returns.
	 */
	private static final short NOTIFY_CODE_NOT_CONNECTED = 0;
	private static final short NOTIFY_CODE_CONNECTED = 1;
	private static final short NOTIFY_CODE_KEEP_ALIVE = (short)0x8001;

	/**
	 * TCP reply size: a 40-byte fixed header plus a 64-byte host name, read as offsets 0 to 103.
	 */
	private static final int RECV_SIZE = 104;
	/**
	 * A UDP search reply must be exactly this long; the parser reads up to offset 119 when the
	 * 16-byte product name is present.
	 */
	private static final int RECV_SIZE_UDP = 124;
	/**
	 * Scanner packet layout: 12 header bytes + MAC 6 + pad 2 + port 4 + 2 + 2 + 4 = 32.
	 */
	private static final int SEND_SCANNER_SIZE = 32;
		
	/**
	 * Bound to the looper of the thread that constructs DeviceFinder; the receiver threads post
	 * their error toasts through it so the UI call runs on that thread.
	 */
	private Handler handler = new Handler();
	
	private volatile boolean m_bLoopRecvUDP;
	/**
	 * Created and bound to nPC2Port by ReceiveDataUDP, and closed when that loop ends;
	 * scanner-format sends go through it so that replies return to the port being read.
	 */
	private DatagramSocket m_dataSocket = null;
	
	/**
	 * Command field at offset 4 of every sent packet; the keep-alive value is used only by
	 * doSendKeepAliveCommand.
	 */
	private static final int COMMAND_CODE = 0x00000000;
	private static final int COMMAND_KEEPALIVE_CODE = 0x00000001;

	/**
	 * Separate locks guard the keep-alive timer and the finding timer, so stopping one never waits
	 * on the other.
	 */
	private Object m_stopKeepAliveTimerobj=new Object();
	private Object m_stopFindDeviceTimerobj=new Object();
	
	/**
	 * Static, so it is shared by every DeviceFinder; it starts true so that the first keep-alive
	 * tick sends probes instead of reporting an error.
	 */
	private static volatile boolean m_bKeepAliveReceived = true;
	
	/**
	 * Owned by startCheckKeepAlive and stopCheckKeepAlive; null when no keep-alive check is
	 * running.
	 */
	private Timer m_KeepAliveCommandTimer = null;

	/**
	 * Only the timers and loop flags are reset here; no sockets or threads exist until the start
	 * methods are called.
	 */
	protected DeviceFinder(ConnectionManager conManager)
	{
		m_ConManager = conManager;
		m_findDeviceTimer = null;
		m_bLoopRecv = false;
		m_bLoopRecvUDP = false;
	}
	
	private void setSendingError(enmErrorDeveceFinderSending errSending)
	{
		m_errSending = errSending;
	}
	
	private void setReceivingError(enmErrorDeveceFinderReceiving errReceiving)
	{
		m_errReceiving = errReceiving;
	}
	
	/**
	 * Serialises one big-endian discovery or keep-alive packet. Scanner packets are 32 bytes and
	 * PC packets 28, and the caller's reply port goes at offset 18. Example for a PC search: key,
	 * command 0, the IP int, six MAC bytes, two zeros, the port int, then four zeros.
	 */
	private static byte[] PrepareSendData(int nIPAddr,
			byte[] aby8MACAddr,
			int nPC1Port,
			boolean bScanner,
			boolean bKeepAlive,
			String strScannername
			) {
		ByteBuffer oByteBuffer = null;
		// The buffer size, the key code and the tail all depend on bScanner, so the two layouts
		// differ only after the port field.
		if(bScanner) {
			oByteBuffer = ByteBuffer.allocate(DeviceFinder.SEND_SCANNER_SIZE);
		} else {
			oByteBuffer = ByteBuffer.allocate(DeviceFinder.SEND_SIZE);
		}
		
		oByteBuffer.order(ByteOrder.BIG_ENDIAN);
		
		// The key code depends on which group of model substrings strScannername contains. A
		// scanner name in neither group writes no key code, so every later field moves four bytes
		// earlier and the last four bytes stay zero. When bScanner is false, the &&
		// short-circuits, so a null name is never read.
		if(bScanner && (strScannername.contains("ix100")||strScannername.contains("ix500")||strScannername.contains("ix1300"))) {
			oByteBuffer.putInt(0x56454E53);
		} else if(bScanner && (strScannername.contains("ix1500")||strScannername.contains("ix1600"))) {
			oByteBuffer.putInt(0x73734E52);
		} else if(!bScanner) {
			oByteBuffer.putInt(DeviceFinder.KEY_CODE_PC);
		}
		
		// The command word tells the receiver whether this is a search or a keep-alive probe.
		if(bKeepAlive) {
			oByteBuffer.putInt(DeviceFinder.COMMAND_KEEPALIVE_CODE);
		} else {
			oByteBuffer.putInt(DeviceFinder.COMMAND_CODE);
		}
		
		oByteBuffer.putInt(nIPAddr);
		// The fixed buffer sizes allow six bytes here; a longer array would make a later put throw
		// BufferOverflowException.
		oByteBuffer.put(aby8MACAddr);
		
		oByteBuffer.put((byte)0x00);
		oByteBuffer.put((byte)0x00);
		
		// Callers pass their own listening port (nPC2Port) here, which tells the remote host where
		// to send its reply.
		oByteBuffer.putInt(nPC1Port);
		
		// Scanner tail: a 2-byte value chosen by model group, then two zero bytes and a zero int,
		// filling bytes 24 to 31.
		if(bScanner) {
			if(strScannername.contains("ix100")||strScannername.contains("ix500")||strScannername.contains("ix1300")) {
				oByteBuffer.putShort((short)0x0010);
			} else if(strScannername.contains("ix1500")||strScannername.contains("ix1600")) {
				// The second group and the fallback write the same value, so only the first group
				// gets 0x0010.
				oByteBuffer.putShort((short)0x0100);
			} else {
				oByteBuffer.putShort((short)0x0100);
			}
			oByteBuffer.putShort((short)0x00);
			oByteBuffer.putInt(0x00);
		} else {
			oByteBuffer.putInt(0x00);
		}
		
		// array() returns the whole backing array, so any byte not written stays zero.
		return oByteBuffer.array();
	}
    
    /**
     * Returns true only if the datagram was handed to the socket. Scanner packets reuse
     * m_dataSocket; PC packets use a new broadcast-enabled socket that is closed afterwards.
     * Failures are logged, recorded in m_errSending, and turned into false instead of being
     * thrown.
     */
    private boolean SendData(String strTargetHostAddr, int nTargetHostPort, int nPC2Port, boolean bScanner, boolean bKeepAlive, String strScanner) {
    	// Scanner-format path: it sends through the receiver's socket and never closes it, because
    	// ReceiveDataUDP owns that socket.
    	if(bScanner) {
    		LocalHostInfo oLocalHostInfo = LocalHostInfo.getInstance(m_ConManager);
    		if(oLocalHostInfo == null) {
    			Log.w(TAG, "DeviceFinder: No Local Host Info to send!");
    			MyLog.e(TAG, "DeviceFinder: No Local Host Info to send!");
    			setSendingError(enmErrorDeveceFinderSending.errNoWIFIInfo);
    			return false;
    		}
    		
    		boolean bTerminate = false;
			
			// The local IP as an int is written big-endian, so the first octet goes into the first
			// byte.
			int nIP = oLocalHostInfo.getIP(); // Getting PC local IP
			
			// 1 Preparing Data
			byte[] aby8MACAddr = oLocalHostInfo.getMACAddressBytes(); // Getting PC MAC
			try {
				byte[] byBuffer = PrepareSendData(nIP,
						aby8MACAddr,
						nPC2Port,
						bScanner,
						bKeepAlive,
						strScanner
						);
			
				// 2 Get Target Address
				InetAddress oTargetHostAddr = null;
				try {
					oTargetHostAddr = InetAddress.getByName(strTargetHostAddr);
				}
				catch (UnknownHostException e) {
					Log.e("Service", "DeviceFinder: Device Finding Target Host Unknown!", e);
					MyLog.e("Service", "DeviceFinder: Device Finding Target Host Unknown!", e);
					setSendingError(enmErrorDeveceFinderSending.errTargetHostUnknown);
					throw e;
				}
				
				// 3 Send Data
				DatagramPacket packet = new DatagramPacket(
						byBuffer,
						byBuffer.length, 
						oTargetHostAddr,
						nTargetHostPort
						);
				
				// Binds the shared socket to a network before every search send; keep-alive sends
				// skip this step and use the socket's current binding.
				if(!bKeepAlive) {
					LocalHostInfo.bindSocket(
							ServiceBindActivity.curContext,
							m_dataSocket
							);
				}
				try {
					m_dataSocket.send(packet);
					return true;
				}
				catch(IOException e) {
					// With the socket bound to a network by bindSocket(), ENETUNREACH means the network connection was lost.
					if(OSUtils.IsChromeOS() && !bKeepAlive && e.getMessage().contains("ENETUNREACH")) {
						// Only on ChromeOS, and only for search sends, an unreachable-network
						// error is treated as a lost connection.
						bTerminate = true;
					}
					Log.e("Service", "DeviceFinder: Device Finding Packet Sending Failed!", e);
					MyLog.e("Service", "DeviceFinder: Device Finding Packet Sending Failed!", e);
					setSendingError(enmErrorDeveceFinderSending.errPacketSending);
					throw e;
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
				MyLog.e("Service", "DeviceFinder: SocketException occured", e);
			}
			finally {
				// Runs after the error has been logged, so the connection is ended only once the
				// failure is recorded.
				if(bTerminate) {
					m_ConManager.terminateConnection();
				}
			}

			return false;
    	} else {
    		// PC-format path: a new ephemeral socket for each call, so replies to these packets
    		// come back through the TCP or UDP receivers and not through this socket.
    		DatagramSocket hSocket = null;
    		LocalHostInfo oLocalHostInfo = LocalHostInfo.getInstance(m_ConManager);
    		if(oLocalHostInfo == null) {
    			Log.w(TAG, "DeviceFinder: No Local Host Info to send!");
    			MyLog.e(TAG, "DeviceFinder: No Local Host Info to send!");
    			setSendingError(enmErrorDeveceFinderSending.errNoWIFIInfo);
    			return false;
    		}
    		boolean bResult = true;
    		
    		int nIP = oLocalHostInfo.getIP(); // Getting PC local IP
			
			// 1 Preparing Data
			byte[] aby8MACAddr = oLocalHostInfo.getMACAddressBytes(); // Getting PC MAC
			
			try {
				// 2 Create socket
				try {
					hSocket = new DatagramSocket();
				}
				catch (SocketException e) {
					Log.e(TAG, "DeviceFinder: Device Finding Socket Creation Failed!", e);
					MyLog.e(TAG, "DeviceFinder: Device Finding Socket Creation Failed!", e);
					setSendingError(enmErrorDeveceFinderSending.errCreateSocket);
					throw e;
				}
			
				try {
					// 3 Socket option setting
					hSocket.setReuseAddress(true);
					hSocket.setBroadcast(true);
				}
				catch (SocketException e) {
					Log.e(TAG, "DeviceFinder: Device Finding Socket Option Setting Failed!", e);
					MyLog.e(TAG, "DeviceFinder: Device Finding Socket Option Setting Failed!", e);
					setSendingError(enmErrorDeveceFinderSending.errSetSocketOption);
					throw e;
				}

				// 4 Preparing Data
				byte[] byBuffer = PrepareSendData(nIP,
						aby8MACAddr,
						nPC2Port,
						bScanner,
						bKeepAlive,
						null
						);
			
				// 5 Get Target Address
				InetAddress oTargetHostAddr = null;
				try {
					oTargetHostAddr = InetAddress.getByName(strTargetHostAddr);
				}
				catch (UnknownHostException e) {
					Log.e("Service", "DeviceFinder: Device Finding Target Host Unknown!", e);
					MyLog.e("Service", "DeviceFinder: Device Finding Target Host Unknown!", e);
					setSendingError(enmErrorDeveceFinderSending.errTargetHostUnknown);
					throw e;
				}
			
				// 6 Send Data
				DatagramPacket packet = new DatagramPacket(
						byBuffer,
						byBuffer.length, 
						oTargetHostAddr,
						nTargetHostPort
						);
				try {
					hSocket.send(packet);
				}
				catch (IOException e) {
					Log.e("Service", "DeviceFinder: Device Finding Packet Sending Failed!", e);
					MyLog.e("Service", "DeviceFinder: Device Finding Packet Sending Failed!", e);
					setSendingError(enmErrorDeveceFinderSending.errPacketSending);
					throw e;
				}
			}
			catch (Throwable e) {
				// Any failure stage ends here, so the result is false while the specific stage is
				// kept in m_errSending.
				bResult = false;
				e.printStackTrace();
				MyLog.e("Service", "DeviceFinder: SocketException occured", e);
			}
			finally {
				// 7 Closing Socket
				if(hSocket != null) {
					hSocket.close();
				}
			}
			return bResult;
    	}
	}
    
    /**
     * One discovery round. It first sends a PC-format unicast to the target host if that host's
     * type is 1 or 2. A heartbeat stops there. Otherwise it either unicasts to the target or
     * broadcasts, and it returns false if any single send failed.
     */
    protected synchronized boolean FindDevice(boolean bHeartBeat, int nTargetHostPort, int nPC2Port, boolean isIpv4Or6Address, int interval) {
		boolean bResult = true;
		HostInfo UnicastHostInfo = m_ConManager.getHostInfoToConnect();

		if(UnicastHostInfo != null) {
	        String strUnicastIPAddress = UnicastHostInfo.getIPAddress();
			//Unicast send search command
	        if(strUnicastIPAddress != null && strUnicastIPAddress.compareTo("")!=0) {
				if(UnicastHostInfo.getHostType() == 2 ||
		           UnicastHostInfo.getHostType() == 1) {
					 if(!SendData(strUnicastIPAddress, nTargetHostPort, nPC2Port, false, false, null)) {
						 bResult = false;
					 }
	            }
	        }
		}

		// Heartbeat rounds only re-probe the chosen host and skip the wider search.
		if(bHeartBeat) {
			return bResult;
		}

		// Unicast mode sends three scanner-format packets and one PC-format packet to the target's
		// address. The second and third scanner calls build identical bytes, because both names
		// fall into the same model group.
		if(isIpv4Or6Address) {
			UnicastHostInfo = m_ConManager.getHostInfoToConnect();
			if(UnicastHostInfo != null) {
		        String strIPAddress = UnicastHostInfo.getIPAddress();
		        // With no target address there is nothing to unicast to, so the result of the
		        // first step is returned as it stands.
		        if(strIPAddress == null || strIPAddress.compareTo("")==0) {
					return bResult;
		        }
		        if(!SendData(strIPAddress, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1500")){
					bResult = false;
		        }
		        if(!SendData(strIPAddress, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1600")){
					bResult = false;
		        }
		        if(!SendData(strIPAddress, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix100")){
					bResult = false;
		        }
		        if(!SendData(strIPAddress, nTargetHostPort, nPC2Port, false, false, null)){
					bResult = false;
		        }
			} else {
				return bResult;
			}
		} else {
			// The host list is cleared with the interval before broadcasting, so the replies that
			// follow build it up again.
			m_ConManager.clearHostList(interval);
		    //Broadcast send search command
		    if(!SendData(m_ConManager.getBroadcastAddress(), DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1500")){
				bResult = false;
		    }
		    if(!SendData(m_ConManager.getBroadcastAddress(), DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1600")){
				bResult = false;
		    }     
		    if(!SendData(m_ConManager.getBroadcastAddress(), DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix100")){
				bResult = false;
		    }            
		    if(!SendData(m_ConManager.getBroadcastAddress(), nTargetHostPort, nPC2Port, false, false, null)) {
				bResult = false;
		    }
			
	        if(!SendData(DeviceFinder.BROADCAST_IP, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1500")) {
				bResult = false;
	        }
	        if(!SendData(DeviceFinder.BROADCAST_IP, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1600")) {
				bResult = false;
	        }
	        if(!SendData(DeviceFinder.BROADCAST_IP, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix100")) {
				bResult = false;
	        }
	        if(!SendData(DeviceFinder.BROADCAST_IP, nTargetHostPort, nPC2Port, false, false, null)) {
				bResult = false;
	        }
		}

		return bResult;
	}

	/**
	 * Sends one packet to a given address: scanner format to the scanner port when bListScanner is
	 * true, otherwise PC format to nTargetHostPort. Null or empty addresses return false without
	 * sending.
	 */
	protected boolean SendUnicast(String strIPAddress, boolean bListScanner, int nTargetHostPort, int nPC2Port, String nTargetScannerPort) {
		if(strIPAddress != null && !strIPAddress.equals("")) {
			if(bListScanner) {
				if(SendData(strIPAddress, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, nTargetScannerPort))
					return true;
			}
			else {
				if(SendData(strIPAddress, nTargetHostPort, nPC2Port, false, false,  null))
					return true;
			}
		}

		return false;
	}
	
    /**
     * Runs FindDevice on a new timer thread every nInterval ms, starting at once. Any earlier
     * finding timer is stopped first. Setup failures, including a non-positive interval, which
     * Timer rejects, return false.
     */
    protected boolean StartDeviceFinding(boolean bHeartBeat, 
    		final int nInterval,
    		final int nTargetHostPort,
    		final int nPC2Port,
    		final boolean isIpv4Or6Address) {
    	try {
    		// Stopping first keeps a single finding timer; without it the old timer would keep
    		// running unreferenced.
    		StopDeviceFinding();
    		
    		m_findDeviceTimer = new Timer("FindDeviceTimer");
    		
    		TimerTask timerTask = new TimerTask() {
    			public void run() {
	    			try	{
	    				// Errors inside a round are logged here so that they do not reach the
	    				// Timer, which would cancel the timer on an uncaught exception.
	    				FindDevice(bHeartBeat, nTargetHostPort, nPC2Port, isIpv4Or6Address, nInterval);
	    			} catch(Throwable e) {
	    				Log.e(TAG, "Unknown error in device finding.", e);
	    				MyLog.e(TAG, "Unknown error in device finding.", e);
	    				e.printStackTrace();
	    			}
	    		}
	    	};
	    	
	    	// Fixed-rate scheduling means a round that runs late is followed by catch-up rounds
	    	// close together.
	    	m_findDeviceTimer.scheduleAtFixedRate(timerTask, 0, nInterval);
    		
	        return true;
		} catch(Throwable e) {
			Log.e(TAG, "Failed to setup device finding timer.", e);
			MyLog.e(TAG, "Failed to setup device finding timer.", e);
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Like StartDeviceFinding, but each tick, once a second, runs findScannerBroadcast, which only
     * probes for scanners. It shares m_findDeviceTimer, so the two kinds of finding replace each
     * other.
     */
    public boolean startScannerFinding(final int nInterval,
    		final int nPC2Port) {
    	try {
    		StopDeviceFinding();
    		
    		m_findDeviceTimer = new Timer("FindDeviceTimer");
    		
    		TimerTask timerTask = new TimerTask() {
    			public void run() {
	    			try	{
	    				findScannerBroadcast(nPC2Port);
	    			} catch(Throwable e) {
	    				Log.e(TAG, "Unknown error in device finding.", e);
	    				MyLog.e(TAG, "Unknown error in device finding.", e);
	    				e.printStackTrace();
	    			}
	    		}
	    	};
	    	
	    	m_findDeviceTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    		
	        return true;
		} catch(Throwable e) {
			Log.e(TAG, "Failed to setup device finding timer.", e);
			MyLog.e(TAG, "Failed to setup device finding timer.", e);
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Three scanner-format packets to the subnet broadcast address, then the same three to
     * BROADCAST_IP; send results are ignored, and failures show only in the logs and m_errSending.
     */
    public void findScannerBroadcast(int nPC2Port) {
    	//Broadcast send search command
        SendData(m_ConManager.getBroadcastAddress(), DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix100");
        SendData(m_ConManager.getBroadcastAddress(), DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1500");
        SendData(m_ConManager.getBroadcastAddress(), DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1600");

        SendData(DeviceFinder.BROADCAST_IP, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix100");
        SendData(DeviceFinder.BROADCAST_IP, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1500");
        SendData(DeviceFinder.BROADCAST_IP, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, false, "ix1600");
    }
    
    /**
     * Locked, so a timer task that calls this while another thread starts or stops finding cannot
     * cancel the same Timer twice or miss a new one.
     */
    protected void StopDeviceFinding() {
    	synchronized(m_stopFindDeviceTimerobj) {
			if(m_findDeviceTimer != null) {
				m_findDeviceTimer.cancel();
				// purge drops the cancelled tasks from the queue right away; the field is then
				// nulled so a later stop does nothing.
				m_findDeviceTimer.purge();
				m_findDeviceTimer = null;
			}
    	}
    }
    
    /**
     * Same shutdown as StopDeviceFinding but without a lock, so it should be called from one
     * thread at a time.
     */
    protected void stopUnicastSending() {
    	if(m_SendUnicastTimer != null) {
    		m_SendUnicastTimer.cancel();
    		m_SendUnicastTimer.purge();
    		m_SendUnicastTimer = null;
    	}
    }

	/**
	 * Repeats SendUnicast every 1000 ms on its own timer, starting at once, until
	 * stopUnicastSending cancels it.
	 */
	protected boolean StartSendUnicast(final String strIPAddress,
    		final boolean bScanner,
    		final int nTargetHostPort,
    		final int nPC2Port,
    		final String strScanner
    		) {
    	try {
    		m_SendUnicastTimer = new Timer("SendUnicastTimer");

    		TimerTask tt = new TimerTask() {
    			public void run() {
	    			try	{
	    				SendUnicast(strIPAddress,
		    					bScanner,
		    					nTargetHostPort,
		    					nPC2Port,
		    					strScanner
		    					);
	    			} catch(Throwable e) {
	    				Log.e(TAG, "Unknown error in device finding.", e);
	    				MyLog.e(TAG, "Unknown error in device finding.", e);
	    				e.printStackTrace();
	    			}
	    		}
	    	};

			m_SendUnicastTimer.scheduleAtFixedRate(tt, 0, 1000);
        	return true;
		} catch(Throwable e) {
			Log.e(TAG, "Failed to setup device finding timer.",e);
			MyLog.e(TAG, "Failed to setup device finding timer.",e);
			e.printStackTrace();
			return false;
		}
    }
	
	/**
	 * Starts a watchdog that alternates between probing and checking. Each tick either sends
	 * keep-alive probes, if a reply arrived since the last tick, or reports an error through
	 * doKeepAliveError. Any earlier watchdog is stopped first, and the flag is reset so that the
	 * first tick probes.
	 */
	protected boolean startCheckKeepAlive(final int nPC2Port, int nInterval) {
		MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";startCheckKeepAlive Begin", false);

		stopCheckKeepAlive();
		m_bKeepAliveReceived = true;
		
		try {
			m_KeepAliveCommandTimer = new Timer("CheckKeepAlive");
		
			TimerTask tt = new TimerTask() {
				public void run() {
					try	{
						// Example: tick 1 sees true, clears it and sends probes. A reply then sets
						// it true again through ReceiveDataUDP. If no reply comes before tick 2,
						// tick 2 sees false and reports the error.
						if(m_bKeepAliveReceived) {
							m_bKeepAliveReceived = false;
							doSendKeepAliveCommand(nPC2Port);
						} else {
							m_ConManager.doKeepAliveError();
						}
					}
					catch (Throwable e11){
						e11.printStackTrace();
						MyLog.addLog(TAG, "An error occurred during the execution of the thread ： " + e11, false );
					}
				}
			};
		
			// Period 60*500+1000 = 31000 ms. One probe burst sleeps 4 × (3 × 500 + 5000) = 26000
			// ms, so it ends before the next tick is due.
			m_KeepAliveCommandTimer.scheduleAtFixedRate(tt, 0, 60*500+1000);

			MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";startCheckKeepAlive Over", false);
			return true;
		}catch(Throwable e){
			e.printStackTrace();
			StackTraceElement[] stackElements = e.getStackTrace();
			for(int i=0;i<stackElements.length;i++){
				MyLog.addLog(TAG, "startCheckKeepAlive: Throwable.e="+stackElements[i].toString(), false);
			}
			MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";startCheckKeepAlive Over", false);
			return false;
		}
	}
 
	/**
	 * Locked so that a timer cannot be cancelled twice or left behind when start and stop race.
	 */
	protected void stopCheckKeepAlive() {

		MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";stopCheckKeepAlive Begin", false);

		synchronized (m_stopKeepAliveTimerobj) {
			if(m_KeepAliveCommandTimer != null) {
				m_KeepAliveCommandTimer.cancel();
				m_KeepAliveCommandTimer.purge();
				m_KeepAliveCommandTimer = null;
			}
		}

		MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";stopCheckKeepAlive Over", false);
	}
	
    /**
     * Sends 12 keep-alive probes to the target in 4 rounds of 3. There are 500 ms between probes
     * and 5000 ms after each round, and all of it blocks the timer thread. It only runs for hosts
     * of type 48 that have a non-empty address.
     */
    private void doSendKeepAliveCommand(int nPC2Port){
		int SEND_KEEPALIVE_COMMAND_NUM = 3;
		int SEND_KEEPALIVE_COMMAND_TIME_INTERVAL = 500; // 500 ms
		int ROUND_KEEPALIVE_COMMAND_NUM = 4;

		MyLog.addLog(TAG, "doSendKeepAliveCommand() : Begin", false);
		HostInfo UnicastHostInfo = m_ConManager.getHostInfoToConnect();
		if(UnicastHostInfo != null) {
			String strUnicastIPAddress = UnicastHostInfo.getIPAddress();
			if(strUnicastIPAddress != null && strUnicastIPAddress.compareTo("")!=0 && UnicastHostInfo.getHostType() == 48) {
				for(int i=0;i<ROUND_KEEPALIVE_COMMAND_NUM;i++){
					for(int j=0;j<SEND_KEEPALIVE_COMMAND_NUM;j++){
						MyLog.addLog(TAG, "KeepAliveCommand SendData ", false);
						// The product name taken from that host's search reply picks the key code
						// and tail, so the probe matches the format the host itself answered with.
						SendData(strUnicastIPAddress, DeviceFinder.WIFI_SCANNER_BROADCAST_PORT_NUM, nPC2Port, true, true, UnicastHostInfo.getProductName());
						try {
							Thread.sleep(SEND_KEEPALIVE_COMMAND_TIME_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}//for:send packets.
					try {
						Thread.sleep(SEND_KEEPALIVE_COMMAND_TIME_INTERVAL*10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}//for ROUND_KEEPALIVE_COMMAND_NUM:round to send keep alive command packets.
			}
		}//if.getHostInfoToConnect
		MyLog.addLog(TAG, "doSendKeepAliveCommand() : Over", false);
	}
    
	/**
	 * Decodes a search reply into a HostInfo, or returns null when the key code is unknown, the
	 * status is not zero, or the IP bytes cannot be turned into an address. Because the method is
	 * static synchronized, every parse locks on the class.
	 */
	private synchronized static HostInfo ParseRecvSearchData(byte[] byBuffer) {
		HostInfo RemoteHostInfo = new HostInfo();
		
		ByteBuffer oByteBuffer = ByteBuffer.wrap(byBuffer);
		oByteBuffer.order(ByteOrder.BIG_ENDIAN);
		
	    // 0 : Key Code
		int nKeyCode = oByteBuffer.getInt();
		// Accepts the PC key as well as both scanner keys, so TCP replies from PCs also parse.
		if( DeviceFinder.KEY_CODE_PC != nKeyCode &&
			0x56454E53 != nKeyCode &&
			0x73734E52 != nKeyCode) {
			Log.w(TAG, "DeviceFinder: Key Code Not Correct (Receiving)!");
			MyLog.e("Service", "DeviceFinder: Key Code Not Correct (Receiving)!");
			return null;
		}
		
	    // 4 : Get Notify Code
		RemoteHostInfo.setNotifyCode(oByteBuffer.getShort());
		
	    // 6 : Get Status Code
		int nStatus = oByteBuffer.getShort();
		if(nStatus != DeviceFinder.STATUS_OK) {
			Log.w(TAG, "DeviceFinder: Status NG! (Receiving)");
			MyLog.e("DeviceFinder", "DeviceFinder: Status NG! (Receiving)");
			return null;
		}
	    	    
	    // 8 IFVersion
	    short sIfVersion = oByteBuffer.getShort();
	    RemoteHostInfo.setIFVersion(sIfVersion);
	   
	    // 10 Host Type
	    short sHostType = oByteBuffer.getShort();
	    RemoteHostInfo.setHostType(sHostType);
	    
	    // 12 Password Key
	    int nPasswordCode = oByteBuffer.getInt();
	    // The value is treated only as a flag: any non-zero value means a password is needed.
	    if(nPasswordCode == DeviceFinder.NO_PASSWORD) {
	    	RemoteHostInfo.setNeedPassword(false);
	    }
	    else {
	    	RemoteHostInfo.setNeedPassword(true);
	    }
	    
	    // 16 IP Address
	    byte[] byIPAddr = new byte[4];
	    oByteBuffer.get(byIPAddr);
	    InetAddress oNetAddrIP = null;
	    try {
	    	// getByAddress on exactly four bytes gives an IPv4 address, and getHostAddress renders
	    	// it as dotted decimal.
	    	oNetAddrIP = InetAddress.getByAddress(byIPAddr);
	    }catch (UnknownHostException e) {
			Log.w(TAG, "DeviceFinder: Unknown remote IP! (Receiving)", e);
			MyLog.e("DeviceFinder", "DeviceFinder: Unknown remote IP! (Receiving)", e);
			return null;
	    }
	    String strIPaddr = oNetAddrIP.getHostAddress();
	    RemoteHostInfo.setIPAddress(strIPaddr);
	    
	    // 20 TCP Port Number & UDP port number
	    RemoteHostInfo.setPort1(oByteBuffer.getInt());
	    RemoteHostInfo.setPort2(oByteBuffer.getInt());

	    // 28 MAC Address
	    byte[] byMACAddr = new byte[8];
	    oByteBuffer.get(byMACAddr);
	    String strMACAddr = new String();
	    for(int i=0;i < 5;i++) {
	    	strMACAddr += String.format("%02X", byMACAddr[i]);
	    	strMACAddr += DeviceFinder.MACADDR_SEP;
	    }
	    strMACAddr += String.format("%02X", byMACAddr[5]);
	    RemoteHostInfo.setMacAddress(strMACAddr);
	    
	    // Both branches use four bytes: one int status, or mode byte, scanner-status byte and an
	    // occupancy short. So the host name always starts at offset 40.
	    if(sIfVersion < 6) {
	    	// 36 Status
		    RemoteHostInfo.setStatus(oByteBuffer.getInt());
		} else {
		    // 36 Mode flag
			byte[] byModeFlag = new byte[2];
			oByteBuffer.get(byModeFlag);
			RemoteHostInfo.setActionMode(byModeFlag[0]);
			RemoteHostInfo.setScannerStatus(byModeFlag[1]);
			
			// 38 Occupation information
			RemoteHostInfo.setOccupiedStatus(oByteBuffer.getShort());
		}
	    
	    // 40 Host Name
	    byte[] byHostName = new byte[64];
	    oByteBuffer.get(byHostName);
	    // Decoded with the platform's default charset; trim removes the trailing NUL padding as
	    // well as spaces, so an all-NUL field becomes empty.
	    String strHostNameTmp = new String(byHostName);
	    String strHostName = strHostNameTmp.trim();
	    if(strHostName != null && !strHostName.equals("")) {
	         MyLog.addLog(TAG, "ParseRecvData-> setHostName:" + strHostName, false );
	         RemoteHostInfo.setHostName(strHostName);
	    } else {
	    	MyLog.addLog(TAG, "ParseRecvData--> setHostName: empty!" + strHostName, false );
	    	RemoteHostInfo.setHostName("");
	    }

	    // 104 Product Name
	    if(sHostType == 48) {
	    	byte[] byProductName = new byte[16];
	    	oByteBuffer.get(byProductName);
	    	RemoteHostInfo.setProductName(new String(byProductName).toLowerCase());
	    } else {
	    	RemoteHostInfo.setProductName("pc");
	    }
		
		return RemoteHostInfo;
	}
    
	/**
	 * True when a scanner keep-alive reply has the keep-alive notify code and status 0 and, for
	 * interface versions 256 to 511, a mode byte at offset 36 with neither 0x40 nor 0x20 set.
	 * Example: mode 0x21 fails on 0x20, while mode 0x01 passes.
	 */
	private synchronized static boolean ParseRecvKeepAliveData(byte[] byBuffer) {
		ByteBuffer oByteBuffer = ByteBuffer.wrap(byBuffer);
		oByteBuffer.order(ByteOrder.BIG_ENDIAN);
		
	    // Offset 0 : Key Code
		int nKeyCode = oByteBuffer.getInt();
		if(0x56454E53 != nKeyCode && 0x73734E52 != nKeyCode) {
			Log.w(TAG, "DeviceFinder: Key Code Not Correct (ParseRecvKeepAliveData)!");
			MyLog.e("Service", "DeviceFinder: Key Code Not Correct (ParseRecvKeepAliveData)!");
			return false;
		}
		
	    // 4 : Get Notify Code
		if(oByteBuffer.getShort() != NOTIFY_CODE_KEEP_ALIVE) {
			Log.w(TAG, "DeviceFinder: notifyCodee Not Correct (ParseRecvKeepAliveData)!");
			MyLog.e("Service", "DeviceFinder: notifyCode Not Correct (ParseRecvKeepAliveData)!");
			return false;
		}

		
	    // 6 : Get Status Code
		int nStatus = oByteBuffer.getShort();
		if(nStatus != DeviceFinder.STATUS_OK) {
			Log.w(TAG, "DeviceFinder: Status NG! (ParseRecvKeepAliveData)");
			MyLog.e("DeviceFinder", "DeviceFinder: Status NG! (ParseRecvKeepAliveData)");
			return false;
		}
	    
	    // 8 IFVersion
	    short sIfVersion = oByteBuffer.getShort();
	    // The skipped reads move over host type, password, IP, two ports and the 8-byte MAC, which
	    // together cover offsets 10 to 35.
	    if(sIfVersion>=256 && sIfVersion<=511) {
			oByteBuffer.getShort();//Host Type
			oByteBuffer.getInt();//Password Key
			oByteBuffer.getInt();//IP Address
			oByteBuffer.getInt();//TCP Port Number
			oByteBuffer.getInt();//UDP port number
			byte[] byMACAddr = new byte[8];
			oByteBuffer.get(byMACAddr);
			byte[]  byModeFlag = new byte[1];
			oByteBuffer.get(byModeFlag);
			if(((byModeFlag[0] & 0x40) > 0) || ((byModeFlag[0] & 0x20) > 0)) {
				Log.w(TAG, "DeviceFinder: Status NG! (ParseRecvKeepAliveData)");
				MyLog.e("DeviceFinder", "DeviceFinder: Status NG! (ParseRecvKeepAliveData)");
				return false;
			}
	    }
		return true;
	}
	
	/**
	 * Classifies a UDP reply by key and notify code alone. Connected and not-connected both count
	 * as search replies, 0x8001 counts as keep-alive, and anything else, or a PC key, gives ERROR.
	 */
	private synchronized static int ParseRecvDataType(byte[] byBuffer) {
		int dataType = DeviceFinder.RECEIVE_DATATYPE_ERROR;

		ByteBuffer oByteBuffer = ByteBuffer.wrap(byBuffer);
		oByteBuffer.order(ByteOrder.BIG_ENDIAN);
		
	    // Offset 0 : Key Code
		int nKeyCode = oByteBuffer.getInt();
		if(0x56454E53 != nKeyCode && 0x73734E52 != nKeyCode) {
			Log.w(TAG, "DeviceFinder: Key Code Not Correct (ParseRecvDataType)!");
			MyLog.e("Service", "DeviceFinder: Key Code Not Correct (ParseRecvDataType)!");
			return dataType;
		}
		
	    // 4 : Get Notify Code, then check the data type
		switch(oByteBuffer.getShort()){
		case NOTIFY_CODE_NOT_CONNECTED:
			dataType = DeviceFinder.RECEIVE_DATATYPE_SEARCH;
			break;
		case NOTIFY_CODE_CONNECTED:
			dataType = DeviceFinder.RECEIVE_DATATYPE_SEARCH;
			break;
		case NOTIFY_CODE_KEEP_ALIVE:
			dataType = DeviceFinder.RECEIVE_DATATYPE_KEEPALIVE;
			break;
		default:
			break;
		}
			
		return dataType;
	}

	/**
	 * TCP receiver loop on nPC2Port: it accepts one connection at a time, reads exactly RECV_SIZE
	 * bytes, and adds any host that parses. It runs until m_bLoopRecv is cleared or the server
	 * socket cannot be set up; in both cases the finally block closes every socket.
	 */
	private void ReceiveData(int nPC2Port) {
		ServerSocket oServerSocket = null;
		InputStream oInputStream = null;
		Socket oClientSocket = null;
		
		byte[] byBuffer = new byte[DeviceFinder.RECV_SIZE];
			
		try {
			try
		    {
				oServerSocket = new ServerSocket(nPC2Port);
			}
			catch (IOException e){
				MyLog.e(TAG, "DeviceFinder: error occurs while creating the server socket", e);
				// The toast runs later on the handler's thread, so the IOException below is
				// rethrown without waiting for the UI.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
					    // UI work has to run on the handler's thread.
						try{
							MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_open_port), 5000);
					    }catch(Throwable e){
					    	MyLog.e(TAG, "DeviceFinder: error occurs while if por msg not found", e);
					    	e.printStackTrace();
					    }
					}
				};
				handler.post(runnable);
				
				Log.e(TAG, "DeviceFinder: Device Finding(Receiving) Socket Creation Failed!", e);
				MyLog.e(TAG, "DeviceFinder: Device Finding(Receiving) Socket Creation Failed!", e);
				setReceivingError(enmErrorDeveceFinderReceiving.errCreateSocket);
				// Rethrown to the outer catch, which logs it and lets the finally block clean up,
				// so the thread ends.
				throw e;
			}
		
			try {
				oServerSocket.setReuseAddress(true);
				oServerSocket.setSoTimeout(DeviceFinder.ACCEPT_WAITING_TIME);
			}
			catch (SocketException e){
				Log.e(TAG, "DeviceFinder: Device Finding(Receiving) Socket Option Setting Failed!", e);
				MyLog.e(TAG, "DeviceFinder: Device Finding(Receiving) Socket Option Setting Failed!", e);
				setReceivingError(enmErrorDeveceFinderReceiving.errSetSocketOption);
				throw e;
			}
			
			// Because accept times out after 500 ms, this flag is checked at least twice a second
			// while idle.
			while(m_bLoopRecv) {
				try	{
					oClientSocket = oServerSocket.accept();
					MyLog.addLog(TAG, "Receive: Begin", false );
				}
				catch (SocketTimeoutException e1) {
					continue;
				}
				catch (IOException e){
					Log.e(TAG, "DeviceFinder: Device Finding(Receiving) Accept() Failed!", e);
					MyLog.e(TAG, "DeviceFinder: Device Finding(Receiving) Accept() Failed!", e);
					// A failed accept is logged and the loop goes on, so one bad connection does
					// not stop the receiver.
					continue;
	    		}
				
				try {
					oClientSocket.setReuseAddress(true);
				}
				catch (SocketException e) {
					Log.e(TAG, "DeviceFinder: Device Finding(Receiving) Client Option Setting Failed!", e);
					MyLog.e(TAG, "DeviceFinder: Device Finding(Receiving) Client Option Setting Failed!", e);
	    			try {
	    				oClientSocket.close();
	    			}
	    			catch (IOException e1) {
	    			}
					continue;
				}
				
				try {
					oInputStream = oClientSocket.getInputStream();
				}
				catch (IOException e) {
					Log.e(TAG, "DeviceFinder: Device Finding(Receiving) Input Stream Getting Failed!", e);
					MyLog.e(TAG, "DeviceFinder: Device Finding(Receiving) Input Stream Getting Failed!", e);
	    			try {
	    				oClientSocket.close();
	    			}
	    			catch (IOException e1) {
	    			}
					continue;
				}
				
    			int nRead;
				int nReadSize = 0;
				try {
    				// Reads until RECV_SIZE bytes arrive or the peer closes. Example: reads of 60
    				// and then 44 fill the buffer; a close after 60 bytes leaves nReadSize at 60.
    				while(nReadSize < DeviceFinder.RECV_SIZE) {
    					nRead = oInputStream.read(byBuffer, nReadSize, DeviceFinder.RECV_SIZE - nReadSize);
						if(nRead == -1) {
							break;
						}
						nReadSize += nRead;
    				} 
				}
				catch (IOException e) {
					Log.e(TAG, "DeviceFinder: Device Finding(Receiving) Reading Failed!", e);
					MyLog.e(TAG, "DeviceFinder: Device Finding(Receiving) Reading Failed!", e);
					
	    			try {
	    				oInputStream.close();
	    			}
	    			catch (IOException e1) {
	    			}
	    			
	    			try {
	    				oClientSocket.close();
	    			}
	    			catch (IOException e1) {
	    			}
					continue;
				}

				// Replies shorter than RECV_SIZE are dropped without parsing or error; the
				// connection is still closed below.
				if(nReadSize == DeviceFinder.RECV_SIZE) {
					//Pasrse
					MyLog.addLog(TAG, "Pasrse: Begin", false );
					HostInfo oRemoteHostInfo = ParseRecvSearchData(byBuffer);
					if(oRemoteHostInfo != null) {
						 try{
			                   // The hex dump is built only for the log; errors while building it
			                   // are ignored so that the host is still added.
			                   String dataStr = "";
			                   int strLen = DeviceFinder.RECV_SIZE;
			                   
			                   for(int i=0;i<strLen;i++){
			                       dataStr += String.format("0x%02X ", byBuffer[i]);
			                   }

			                   MyLog.addLog(TAG, "Broadcast-Response packet:" + dataStr, false );
						 }catch(Exception e){
						 }
						
						m_ConManager.addHostInfo(oRemoteHostInfo);
					}
					else {
						Log.e(TAG, "DeviceFinder: Incrrect device finding packet received!");
						MyLog.e(TAG, "DeviceFinder: Incrrect device finding packet received!");
						setReceivingError(enmErrorDeveceFinderReceiving.errUnknownPkt);
					}
					MyLog.addLog(TAG, "Pasrse: Over", false );
				}
				
				MyLog.addLog(TAG, "Receive: Over", false );
				
				// Operation End
				oInputStream.close();
				oInputStream = null;
				
				oClientSocket.close();
				oClientSocket = null;
			}
		}
		catch (IOException e) {
			MyLog.e(TAG, "DeviceFinder: error occured while device finding loop", e);
			e.printStackTrace();
		}
		finally {
			try {
				// Closes whatever is still open when the loop exits, including the server socket,
				// which frees nPC2Port for a restart.
				if(oInputStream != null) {
					oInputStream.close();
				}
				
				if(oClientSocket != null) {
					if(!oClientSocket.isClosed()) {
						oClientSocket.close();
					}
				}
				
				if(oServerSocket != null) {
					if(!oServerSocket.isClosed()) {
						oServerSocket.close();
					}
				}
			}
			catch (IOException e) {
				Log.e(TAG, "DeviceFinder: DeviceFinder (Receiving) Faile to close the TCP sockets for device finding!", e);
				MyLog.e(TAG, "DeviceFinder: DeviceFinder (Receiving) Faile to close the TCP sockets for device finding!", e);
				e.printStackTrace();
			}
		}
	}
	
	// Receives the UDP responses to the search and keep alive commands
	private void ReceiveDataUDP(int nPC2Port) {
		byte[] byreceiveBuffer;
		
		try {
			byreceiveBuffer = new byte[DeviceFinder.RECV_SIZE_UDP];

			try {
				// Create socket
				m_dataSocket = new DatagramSocket(nPC2Port);
				try {
					if( ServiceBindActivity.curContext != null && m_dataSocket != null ) {
						ConnectivityManager oConnMgr = 
								(ConnectivityManager)ServiceBindActivity.curContext.getSystemService( Context.CONNECTIVITY_SERVICE );
						
						if(oConnMgr != null) {
							int n;
							NetworkInfo oNetworkInfo = null;
							boolean bfound = false;
							Network[] allNetworks = oConnMgr.getAllNetworks();
							// First looks for the network whose toString matches
							// OSUtils.getMapleNetworkId(); n keeps that index for the bind below.
							for(n = 0; n < allNetworks.length; n++) {
								//find the Wi-Fi network among multiple networks
			        			if(allNetworks[n].toString().equals(OSUtils.getMapleNetworkId())) {
			        				bfound = true;
			                        break;
			        			}
							}
							
				        	// Bind the socket to the Wi-Fi network.
							if(bfound){
								// The matched network is used only if it is Wi-Fi; otherwise the
								// socket stays unbound and no fallback is tried.
								oNetworkInfo = oConnMgr.getNetworkInfo(allNetworks[n]);
								if(oNetworkInfo!=null && oNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
									// Network.bindSocket is called through reflection; a missing
									// method or a failed invoke throws into the catch below.
									Method bindSocketMethod = Network.class.getDeclaredMethod("bindSocket", DatagramSocket.class);
									if(bindSocketMethod != null){
										bindSocketMethod.invoke(allNetworks[n], m_dataSocket);
									}
								}
							}else{
								// With no match, the socket is bound to the first Wi-Fi network
								// listed and the search stops there.
								if(allNetworks!=null){
									for (Network network : allNetworks) {
										oNetworkInfo = oConnMgr.getNetworkInfo(network);
										if(oNetworkInfo!=null 
												&& oNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
											Method bindSocketMethod = Network.class.getDeclaredMethod("bindSocket", DatagramSocket.class);
											if(bindSocketMethod != null){
												bindSocketMethod.invoke(network, m_dataSocket);
											}
											break;
										}
									}
								}
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					MyLog.e("DeviceFinder", "bindSocket(DatagramSocket - receive) Exception!!", e);
					//If binding the socket fails, the receiving process still goes on.
				}
			}catch (SocketException e1) {
				MyLog.e(TAG, "DeviceFinder: error occurs while creating the DatagramSocket", e1);
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// UI work has to run on the handler's thread.
						try{
							MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_open_port), 5000);
						}catch(Throwable e){
							MyLog.e(TAG, "DeviceFinder: error occurs while if por msg not found", e);
							e.printStackTrace();
						}
					}
				};
				handler.post(runnable);

				Log.e(TAG, "DeviceFinder: Device Finding(Receiving) Socket Creation Failed!", e1);
				MyLog.e(TAG, "DeviceFinder: Device Finding(Receiving) DatagramSocket Creation Failed!", e1);
				setReceivingError(enmErrorDeveceFinderReceiving.errCreateSocket);
				throw e1;
			}

			try {
				// The 500 ms receive timeout lets the loop re-check m_bLoopRecvUDP, so
				// StopServerReceivingUDP's join returns soon after the flag is cleared.
				m_dataSocket.setReuseAddress(true);
				m_dataSocket.setSoTimeout(DeviceFinder.ACCEPT_WAITING_TIME);
			}catch (SocketException e) {
				Log.e(TAG, "DeviceFinder: Device Finding(Receiving) DatagramSocket Option Setting Failed!", e);
				MyLog.e(TAG, "DeviceFinder: Device Finding(Receiving) DatagramSocket Option Setting Failed!", e);
				setReceivingError(enmErrorDeveceFinderReceiving.errSetSocketOption);
				throw e;
			}
			
			while(m_bLoopRecvUDP) {
				// Zeroing the buffer makes a short datagram leave zeros behind it instead of bytes
				// from the previous packet.
				for(int i = 0; i < DeviceFinder.RECV_SIZE_UDP; i++) {
					byreceiveBuffer[i] = 0;
				}
				
				DatagramPacket oDatagramPacket = new DatagramPacket(byreceiveBuffer, DeviceFinder.RECV_SIZE_UDP);
				try {
					m_dataSocket.receive(oDatagramPacket);
					int nRecvPacketLen = oDatagramPacket.getLength();

					if(nRecvPacketLen >= 8) { //received at least the key code, notify code and status
						int dataType = ParseRecvDataType(byreceiveBuffer);
						String dataStr = "";
						switch(dataType){
						case DeviceFinder.RECEIVE_DATATYPE_SEARCH:
							// Search replies must be exactly 124 bytes; any other length is only
							// logged.
							if(nRecvPacketLen == DeviceFinder.RECV_SIZE_UDP){
								MyLog.addLog(TAG, "Pasrse receive response search UDP packet after broadcast : Begin", false );
								HostInfo oRemoteHostInfo = ParseRecvSearchData(byreceiveBuffer);
								if(oRemoteHostInfo != null) {
									try{
										for(int i=0;i<DeviceFinder.RECV_SIZE_UDP;i++){
											dataStr += String.format("0x%02X ", byreceiveBuffer[i]);
										}

										MyLog.addLog(TAG, "Broadcast-Response UDP search packet:" + dataStr, false );
									}catch(Exception e){
									}
									// Skips hosts with interface version 256 to 511 whose action
									// mode has 0x20 set. Example: version 300 with mode 0x20 is
									// not added, and version 5 is always added.
									if(oRemoteHostInfo.getIFVersion() < 256 || oRemoteHostInfo.getIFVersion() > 511
											|| (oRemoteHostInfo.getActionMode() & 0x20) <= 0){
										m_ConManager.addHostInfo(oRemoteHostInfo);
									}
								}
								else {
									Log.e(TAG, "DeviceFinder: Incorrect device finding UDP packet received!");
									MyLog.e(TAG, "DeviceFinder: Incrrect device finding UDP packet received!");
									setReceivingError(enmErrorDeveceFinderReceiving.errUnknownPkt);
								}
								MyLog.addLog(TAG, "Pasrse receive response search UDP packet after broadcast : Over", false );
							}else{//DatagramPacket length is not equals to DeviceFinder.RECV_SIZE_UDP
								MyLog.addLog(TAG, "Lost Datagrams which size is not correct,error packet size="+nRecvPacketLen, false);
								try{
									for(int i=0;i<DeviceFinder.RECV_SIZE_UDP;i++){
										dataStr += String.format("0x%02X ", byreceiveBuffer[i]);
									}
									MyLog.addLog(TAG, "error UDP packet:" + dataStr, false );
								}catch(Exception e){
								}
							}
						break;
						case DeviceFinder.RECEIVE_DATATYPE_KEEPALIVE:
							MyLog.addLog(TAG, "Pasrse receive response keep alive UDP packet after broadcast : Begin", false );
							//Pasrse
							if(ParseRecvKeepAliveData(byreceiveBuffer)) {
								m_bKeepAliveReceived = true;
							}
							try{
								for(int i=0;i<DeviceFinder.RECV_SIZE_UDP;i++){
									dataStr += String.format("0x%02X ", byreceiveBuffer[i]);
								}

								MyLog.addLog(TAG, "Broadcast-Response keep alive UDP packet:" + dataStr, false );
							}catch(Exception e){
							}
							MyLog.addLog(TAG, "Pasrse receive response keep alive UDP packet after broadcast : Over", false );
						break;
						default:
							MyLog.addLog(TAG, "Pasrse receive response UDP packet type Error.", false );
						break;
						}
					}else{//DatagramPacket length < 8
						MyLog.addLog(TAG, "Pasrse receive response UDP packet Length Error.", false );
					}
				}catch (SocketTimeoutException e1) {
					// A timeout is the normal idle case and just loops back to the flag check.
					continue;
				}
				catch (IOException e){
					// Other receive errors are logged and the loop goes on, so one bad datagram
					// does not stop the thread.
					e.printStackTrace();
					MyLog.addLog(TAG, "ReceiveDataUDP : IOException", false );
					
					StackTraceElement[] stackElements = e.getStackTrace();
					for(int i=0;i<stackElements.length;i++){
						MyLog.addLog(TAG, "ReceiveDataUDP: IOException.e="+stackElements[i].toString(), false);
					}
				}
			}//while
		}
		catch (IOException e) {
			MyLog.e(TAG, "DeviceFinder: error occured while ReceiveDataUDP", e);
			e.printStackTrace();
		}
		finally{
			// Closing here also cuts off scanner-format sends, which go through this same socket.
			if(m_dataSocket != null){
				m_dataSocket.close();
			}
		}
	}
	
	
	/**
	 * Starts ReceiveData on a thread named "ReceiveData" and returns true, or returns false if a
	 * receiver thread is already recorded or the thread cannot be created.
	 */
	protected boolean StartServerReceiving(final int nPC2Port) {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" Start");

		if(m_threadRecv != null) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" m_threadRecv != null end");
			return false;
		}
		// The flag is set before the thread starts, so the loop's first check sees true.
		m_bLoopRecv = true;
		
		try {
	    	m_threadRecv = new Thread(null, new Runnable() {
	    		public void run() {
	    			try {
	    				ReceiveData(nPC2Port);
	    			} catch(Throwable e) {
	    				Log.e(TAG, "Unknown error in the server receiving thread.", e);
	    				MyLog.e(TAG, "Unknown error in the server receiving thread.", e);
	    				e.printStackTrace();
	    			}
	    		}
	    	}, "ReceiveData");
	        m_threadRecv.start();
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" end");

	        return true;
		} catch(Throwable e) {
			Log.e(TAG, "Failed to start server receiving thread.", e);
			MyLog.e(TAG, "Failed to start server receiving thread.", e);
			e.printStackTrace();
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" throw end");

			return false;
		}
	}
	
	/**
	 * Reports the loop flag, so it stays true until StopServerReceiving even if the thread has
	 * already ended on a socket error.
	 */
	public boolean isServerReceivingStarted() {
		return m_bLoopRecv;
	}
	
	/**
	 * Same start-once rule as StartServerReceiving, for the UDP receiver, which also creates the
	 * socket that scanner-format sends use.
	 */
	protected boolean StartServerReceivingUDP(final int nPC2Port) {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" Start");
		
		MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StartServerReceivingUDP begin", false);

		if(m_threadRecvUDP != null) {
			MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StartServerReceivingUDP: m_threadRecvUDP != null", false);
			MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StartServerReceivingUDP Over", false);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" m_threadRecvUDP != null end");

			return false;
		}
		m_bLoopRecvUDP = true;
		
		try {
	    	m_threadRecvUDP = new Thread(null, new Runnable() {
	    		public void run() {
	    			try {
	    				ReceiveDataUDP(nPC2Port);
	    			} catch(Throwable e) {
	    				Log.e(TAG, "Unknown error in the server receiving UDP thread.", e);
	    				MyLog.e(TAG, "Unknown error in the server receiving UDP thread.", e);
	    				e.printStackTrace();
	    			}
	    		}
	    	}, "ReceiveDataUDP");
	        m_threadRecvUDP.start();
	        MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StartServerReceivingUDP Over", false);
	        MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" end");

	        return true;
		} catch(Throwable e) {
			Log.e(TAG, "Failed to start server receiving UDP thread.", e);
			MyLog.e(TAG, "Failed to start server receiving UDP thread.", e);
			e.printStackTrace();
			
			StackTraceElement[] stackElements = e.getStackTrace();
			for(int i=0;i<stackElements.length;i++){
				MyLog.addLog(TAG, "StartServerReceivingUDP: Throwable.e="+stackElements[i].toString(), false);
			}

	        MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StartServerReceivingUDP Over", false);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" throw end");
			return false;
		}
	}
	
	/**
	 * Like isServerReceivingStarted, this reflects the flag and not whether the UDP thread is
	 * alive.
	 */
	public boolean isServerReceivingUDPStarted() {
		return m_bLoopRecvUDP;
	}
	
	/**
	 * Clears the flag first, then waits for the thread. The wait is short because accept times out
	 * every 500 ms, though a connection still being read can extend it. Returns false if no thread
	 * was started or if the join was interrupted.
	 */
	protected boolean StopServerReceiving() {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" Start");

		m_bLoopRecv = false;
		
		// The flag is cleared even when no thread exists, so isServerReceivingStarted reports
		// false afterwards.
		if (m_threadRecv == null) {
			return false;
		}
		
		try {
			m_threadRecv.join();
			m_threadRecv = null;
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" end");

			return true;
		}
		catch (InterruptedException e) {
			Log.e(TAG, "DeviceFinder: DeviceFinder (Receiving) Faile to join the thread!", e);
			MyLog.e(TAG, "DeviceFinder: DeviceFinder (Receiving) Faile to join the thread!", e);
			e.printStackTrace();
			setReceivingError(enmErrorDeveceFinderReceiving.errJoinThread);

			// The thread reference is dropped even when the join was interrupted, so a later start
			// can create a new thread while the old one may still be finishing.
			m_threadRecv = null;
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" throw end");
			return false;
		}
	}
	
	/**
	 * UDP counterpart of StopServerReceiving: it clears m_bLoopRecvUDP, joins the thread and nulls
	 * its reference. The thread's own finally block closes m_dataSocket.
	 */
	protected boolean StopServerReceivingUDP() {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" Start");

		MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StopServerReceivingUDP begin", false);

		m_bLoopRecvUDP = false;
		
		if(m_threadRecvUDP == null) {
			MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StopServerReceivingUDP: m_threadRecvUDP == null", false);
			MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StopServerReceivingUDP over", false);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" m_threadRecvUDP == null end");

			return false;
		}
		
		try {
			// The join returns within about one receive timeout, 500 ms, once the flag is false.
			m_threadRecvUDP.join();
			m_threadRecvUDP= null;
			MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StopServerReceivingUDP over", false);

			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" end");

			return true;
		}
		catch (InterruptedException e) {
			Log.e(TAG, "DeviceFinder: DeviceFinder (ReceivingUDP) Faile to join the thread!", e);
			MyLog.e(TAG, "DeviceFinder: DeviceFinder (ReceivingUDP) Faile to join the thread!", e);
			e.printStackTrace();
			setReceivingError(enmErrorDeveceFinderReceiving.errJoinThread);

			m_threadRecvUDP = null;
			
			StackTraceElement[] stackElements = e.getStackTrace();
			for(int i=0;i<stackElements.length;i++){
				MyLog.addLog(TAG, "StopServerReceivingUDP: Throwable.e="+stackElements[i].toString(), false);
			}

			MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";StopServerReceivingUDP over", false);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" throw Start");
			return false;
		}
	}
}
