/*
 * Connects to a host over TCP with a password handshake, then receives the files the host pushes,
 * saves each one in a save folder and registers it with FileManager. Two worker threads do the
 * work. StartConnectDevice runs connectDeviceLoop, which retries connectPC and may open
 * PasswordView to ask for a password. StartFileTransfer runs reeceiveFilesLoop, which reads and
 * writes through the socket streams that a successful connectPC left open. For each file that loop
 * calls receiveFileNameAndACK, then getProperFilePath to pick a free name, then
 * receiveAndSaveFile, and clients hear about progress and results through Message objects. The
 * volatile loop flags are the stop signals: each Stop method clears its flag, notifies m_bDlgShown
 * to cut short any wait, and joins the thread.
 */
package com.belnonex.pfu.net;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.RefreshFile;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class FileTransfer {

    /**
     * Milliseconds allowed for the TCP connect in connectPC; connectDeviceLoop also sleeps this
     * long between failed connection attempts.
     */
    private static final int CONNECT_TIME_OUT = 3000;
	
	/**
	 * Socket read timeout in milliseconds, so each read in recvData returns about ten times a
	 * second and the loop can check the stop flags and its own 5 second limit.
	 */
	private static final int TIME_OUT = 100;
	/**
	 * Written first in every outgoing packet and required first in every incoming one; on a
	 * mismatch the parsers reject the packet.
	 */
	private static final int TEL_VERSION = 1;
	/**
	 * Connection request length before the host name: 4 version + 4 reserved + 4 name length + 2
	 * category + 2 version + 8 MAC + 4 reserved + 16 password = 44 bytes.
	 */
	private static final int FIX_SIZE_OF_REQ = 44;
	/**
	 * Length of the host's connection answer; ParseConnectAnswer uses only its first 12 bytes.
	 */
	private static final int SIZE_OF_REQ_ANSWER = 16;
	/**
	 * Fixed header of a file name packet; ParseFileNamePkt reads its first 16 bytes, and the name
	 * of nFileNameSize bytes follows it on the stream.
	 */
	private static final int FIX_SIZE_OF_FILENAME_REQ = 20;
	/**
	 * Both ACKs have the same 16-byte layout: version, four reserved bytes, status, reserved int.
	 */
	private static final int SIZE_OF_FILENAME_ACK = 16;
	/**
	 * Header of each file data packet; one of its fields holds the whole packet length, so
	 * ParseFileData subtracts this value to get the payload size.
	 */
	private static final int FIX_SIZE_OF_FILEDATA_REQ = 24;
	private static final int SIZE_OF_FILEDATA_ACK = 16;
	
	private static final int SENDING_STATUS_CANCEL = 1;
	/**
	 * Value of the last-packet field in a data header; it ends receiveAndSaveFile's loop early.
	 */
	private static final int SENDING_LAST = 1;
	
	private static final int STATUS_OK = 0x00000000;
	/**
	 * Equals -1 as an int; ParseConnectAnswer returns it for a bad header, and connectPC's switch
	 * maps it through its default branch.
	 */
	private static final int STATUS_FAILED = 0xFFFFFFFF;

	/**
	 * Status codes that can come back in the connection answer; connectPC maps each one to an
	 * enmFileTransferErr.
	 */
	private static final int RECV_STATUS_PASSWORD_NG = 0x00020001;
	private static final int RECV_STATUS_TOO_MANY_DEVICE = 0x00020002;
	private static final int RECV_STATUS_SENDING_BUSY = 0x00020003;  
	private static final int RECV_STATUS_SENDING_FAILED = 0x00020004;
	/**
	 * Status values this class puts into the file name ACK.
	 */
	private static final int FILE_NM_CHK_DUPLICATED = 0x00030001;
	private static final int FILE_NM_CHK_SIZE_TOO_LARGE = 0x00030002;
	private static final int FILE_NM_CHK_CNT_TOO_MANY = 0x00030003;
	/**
	 * FILE_DT_CANCEL_FAILED has the same bits as STATUS_FAILED.
	 */
	private static final int FILE_DT_CHK_SAVE_FAILED = 0x00040001;
	private static final int FILE_DT_CANCEL_FAILED = 0xFFFFFFFF;
	
	/**
	 * Bytes passed to each skip() call; skipGarbageData repeats the call while available() reports
	 * bytes, so one drain can remove more than this.
	 */
	private static final int SKIP_SIZE = 8192;
	
	/**
	 * States of the password prompt shared by connectDeviceLoop and the callers of
	 * setStartInputPassword, setPassword and setCancelInputPassword: INIT before the prompt opens,
	 * WAIT while it is open, then OK or CANCEL.
	 */
	private static final int PSW_INPUT_INIT = 0x00000000;
	private static final int PSW_INPUT_OK = 0x00000001;
	private static final int PSW_INPUT_CANCEL = 0x00000002;
	private static final int PSW_INPUT_WAIT = 0x000000FF;
	
	private static final String TAG = "FileTransfer";

	
	/**
	 * Static, so every instance shares it: recvData sets it when a read ends short while
	 * MainActivity.m_bBackPressed is set, and receiveAndSaveFile treats it as a failed packet and
	 * clears it.
	 */
	private static boolean m_bLastFileDataError = false;
    
	/**
	 * Last recorded error, read across threads by getErrorDescription and both loops. Only a few
	 * paths put it back to errNone, so a value can still be present after the step that set it.
	 */
	private volatile enmFileTransferErr m_err = enmFileTransferErr.errNone;
	private volatile enmTransferringStatus m_TXStatus;
	/**
	 * When true, reeceiveFilesLoop leaves at its next pass without setting the reconnect status.
	 */
	private volatile boolean m_bStopFileTransFromUI;
	
	private Thread m_threadConnect;
	private Thread m_threadTransfer;

	/**
	 * Static and replaced by each new instance; the static clearCache reaches the context through
	 * it.
	 */
	private static ConnectionManager m_ConManager;
	/**
	 * Taken from the manager at construction; its address, port, MAC and password flag drive
	 * connectPC and connectDeviceLoop.
	 */
	private HostInfo m_targetHost;
	
	/**
	 * Opened by a successful connectPC and kept open for reeceiveFilesLoop, which closes and
	 * clears all three when it ends.
	 */
	private Socket m_Socket = null;
	private InputStream m_Input = null;
	private OutputStream m_Output = null;
	
	/**
	 * Run flags for the two worker loops; recvData also stops reading when both are false and
	 * leaves its buffer partly filled.
	 */
	private volatile boolean m_bConnectLoop = false;
	private volatile boolean m_bFileTransferLoop = false;

	/**
	 * One of the PSW_INPUT_ values; it tells connectDeviceLoop how the password prompt ended.
	 */
	private int m_nStatusPasswordInput = PSW_INPUT_INIT;
	/**
	 * Password from the last setPassword call; connectDeviceLoop uses it as passwordHash after an
	 * OK.
	 */
	private byte[] m_bytePassword = null;
	/**
	 * Payload buffer reused across data packets; receiveFileData reallocates it only when a
	 * packet's payload size differs, so a run of 8192-byte packets shares one array.
	 */
	private byte[] m_byteFileData = null;
	
	/**
	 * Holds a password per host MAC address, so a later connection can skip the prompt.
	 */
	private PasswordManager m_pswManager;
	
    /**
     * A null target host is only logged here; connectDeviceLoop rejects it later with
     * CON_STATUS_CONNECTFAILED.
     */
    protected FileTransfer(ConnectionManager _conManager)
    {
        m_bStopFileTransFromUI = false;
        m_ConManager = _conManager;
        m_targetHost = m_ConManager.getHostInfoToConnect();
        
        if (m_targetHost == null)
    	{
    	    Log.e("Service", "Target host is not specified.");
    	    MyLog.e("Service", "Target host is not specified.");
    	}
        
        m_pswManager = new PasswordManager(m_ConManager);
    }

    /**
     * Marks the prompt OK even for a null argument; the clone keeps later changes to the caller's
     * array out of the connection request.
     */
    protected void setPassword(byte[] _byt)
    {
		m_nStatusPasswordInput = PSW_INPUT_OK;
		
		if (_byt == null)
			m_bytePassword = null;
    	else
    	    m_bytePassword = _byt.clone();
    }
    
    /**
     * CANCEL makes connectDeviceLoop set CON_STATUS_CONNECTCANCELED and return.
     */
    protected void setCancelInputPassword()
    {
        m_nStatusPasswordInput = PSW_INPUT_CANCEL;
        m_bytePassword = null;
    }

    /**
     * WAIT makes connectDeviceLoop poll every 100 ms until setPassword or setCancelInputPassword
     * changes the state; if this is not called within the 10 second wait, the prompt counts as
     * cancelled.
     */
    protected void setStartInputPassword()
    {
        m_nStatusPasswordInput = PSW_INPUT_WAIT;
    }

    protected void setStopFileTransFromUI(boolean _bStop)
    {
        m_bStopFileTransFromUI = _bStop;
    }

    /**
     * Gives a localized message for the PC failure, wrong password and too-many-devices errors and
     * null for any other m_err; only the if that matches m_err assigns desc.
     */
    protected String getErrorDescription()
    {
        String desc = null;
        
        if (m_err.compareTo(enmFileTransferErr.errConPCFailed) == 0)
            desc = m_ConManager.getString(R.string.connection_failure_PC_sending);
        
        if (m_err.compareTo(enmFileTransferErr.errConIncorrectPassword) == 0)
            desc = m_ConManager.getString(R.string.connection_failure_password_NG);

        if (m_err.compareTo(enmFileTransferErr.errConTooManyDevice) == 0)
            desc = m_ConManager.getString(R.string.connection_failure_too_many_dev);

        return desc;
    }
    
    private void setError(enmFileTransferErr _err)
    {
    	m_err = _err;
    }
    
    private void setConStatus(ConnectionManager.enmConnectionStatus _status)
    {
    	m_ConManager.setConStatus(_status);
    }
    
    /**
     * START and END are only stored; CANCELED and ERROR also show a service dialog naming the
     * current file and send message 208 or 207 to clients, so m_FileInfo must be set before either
     * is used.
     */
    private void setTXStatus(enmTransferringStatus _TXStatus)
    {
    	m_TXStatus = _TXStatus;
    	
    	if (m_TXStatus.compareTo(enmTransferringStatus.TX_STATUS_END) == 0)
    		{ ; }
    	
    	if (m_TXStatus.compareTo(enmTransferringStatus.TX_STATUS_CANCELED) == 0)
    	{
    		String errMsg = String.format(m_ConManager.getString(R.string.file_transferring_canceled),
    		        m_FileInfo.strFileName);
    		m_ConManager.doShowServiceDialog(errMsg);
    		
    		Message msg = Message.obtain(null, 208);
    		
    		m_ConManager.sendMsgToClients(msg);
    	}

    	if (m_TXStatus.compareTo(enmTransferringStatus.TX_STATUS_ERROR) == 0)
    	{
    		String errMsg = String.format(m_ConManager.getString(R.string.file_transferring_failed),
                    m_FileInfo.strFileName);
    		m_ConManager.doShowServiceDialog(errMsg);
    		
    		Message msg = Message.obtain(null, 207);
    		
    		m_ConManager.sendMsgToClients(msg);
    	}
    }
    
	/**
	 * Builds the request in the FIX_SIZE_OF_REQ layout, followed by the host name in the platform
	 * default charset. A shorter MAC is padded with zeros to 8 bytes and a shorter password to 16
	 * bytes; a null password sends 16 zero bytes. Example: a 6-byte MAC and a 5-byte name give 44
	 * + 5 = 49 bytes, with two zero bytes after the MAC.
	 */
	private static byte[] PrepareConnectRequest(
				byte[] bytePassword,
				String strHostName,
				byte[] byteMAC,
				int nDisplayCat)
    {
    	ByteBuffer bfrTemp;
    	byte[] byteHostName = null;
    	
    	if (strHostName != null)
    	{
    		byteHostName = strHostName.getBytes();
    		bfrTemp = ByteBuffer.allocate(FIX_SIZE_OF_REQ + byteHostName.length);
    	}
    	else
    	{
    		bfrTemp = ByteBuffer.allocate(FIX_SIZE_OF_REQ);
    	}
    	
    	bfrTemp.order(ByteOrder.BIG_ENDIAN);
    	
    	//nReq Version
    	bfrTemp.putInt(TEL_VERSION);

    	//nReserved
    	byte[] byteReserved = new byte[4];
    	bfrTemp.put(byteReserved);
    	
    	//uSizeofPCName
    	if (byteHostName != null)
    		bfrTemp.putInt(byteHostName.length);
    	else
    		bfrTemp.putInt(0);
    	
    	//nCategory
    	bfrTemp.putShort((short)nDisplayCat);
    	
    	//uVersion
    	bfrTemp.putShort((short)4096);
    	
    	//bytMac
    	bfrTemp.put(byteMAC);
    	// Pads the MAC field to its fixed 8 bytes.
    	for (int i = 0; i < 8 - byteMAC.length; i ++)
    		bfrTemp.put((byte)0);
    	
    	//uReserved
    	bfrTemp.putInt(0);
    	
    	//bytePassword
    	if (bytePassword == null)
    	{
    		for (int i = 0; i < 16; i ++)
    			bfrTemp.put((byte)0);
    	}
    	else
    	{
    		bfrTemp.put(bytePassword);
    		for (int i = 0; i < 16 - bytePassword.length; i ++)
    			bfrTemp.put((byte)0);
    	}
    	
    	//bytePCName
    	if (byteHostName != null)
    		bfrTemp.put(byteHostName);

    	// The allocation matches the bytes written, so the backing array is the whole packet.
    	return bfrTemp.array();	
    }
    
	/**
	 * Returns the status int of the answer, or STATUS_FAILED when the version differs or the tag
	 * does not start with 'A','C','D'. The fourth tag byte and the last four bytes are ignored.
	 */
	private static int ParseConnectAnswer(byte[] byteData)
	{
		ByteBuffer bfrTmp;
				
		bfrTmp = ByteBuffer.wrap(byteData);
		
		bfrTmp.order(ByteOrder.BIG_ENDIAN);
		
		int nTmp = bfrTmp.getInt();
		if (TEL_VERSION != nTmp)
			return STATUS_FAILED;

    	byte[] byt = new byte[4];
    	bfrTmp.get(byt);
    	
    	if (byt[0] != 'A' || byt[1] != 'C' || byt[2] != 'D')
    		return STATUS_FAILED;
    	
		return bfrTmp.getInt();
	}
    
	/**
	 * Holds the state of the file being received: nSize and nFileNameSize come from the name
	 * packet, strFileName from the decoded name, strFileFullPath from getProperFilePath, and
	 * bCancelled and bLastSent from the latest data header.
	 */
	private static class FileInfo
	{
		public boolean bCancelled;
		public boolean bLastSent;
		public int nSize;
		public int nFileNameSize;
		public String strFileName;
		public String strFileFullPath;
	}
	
	/**
	 * Replaced by each receiveFileNameAndACK call, and null after a name packet that fails to
	 * parse.
	 */
	private FileInfo m_FileInfo;
	
	/**
	 * Reads version, "SFN" tag, file size and name length; returns null on a version or tag
	 * mismatch. The name string is filled in later by receiveFileNameAndACK.
	 */
	private static FileInfo ParseFileNamePkt(byte[] byteData)
    {
	
		ByteBuffer bfrTmp;
		
		bfrTmp = ByteBuffer.wrap(byteData);
		
		bfrTmp.order(ByteOrder.BIG_ENDIAN);

		int nTmp = bfrTmp.getInt();
		if (TEL_VERSION != nTmp)
			return null;

    	byte[] byt = new byte[4];
    	bfrTmp.get(byt);

    	if (byt[0] != 'S' || byt[1] != 'F' || byt[2] != 'N')
    		return null;
    	
    	FileInfo fi = new FileInfo();
    	
    	fi.nSize = bfrTmp.getInt();
    	fi.nFileNameSize = bfrTmp.getInt();
    	
    	return fi;
    }
    
	/**
	 * Answer to a file name packet: version, four zero bytes, the status, then a zero int.
	 */
	private static byte[] PrepareFileNameACK(int nStatus)
	{
    	ByteBuffer bfrTemp;

    	bfrTemp = ByteBuffer.allocate(SIZE_OF_FILENAME_ACK);
    	
    	bfrTemp.order(ByteOrder.BIG_ENDIAN);
    	
    	//nReq Version
    	bfrTemp.putInt(TEL_VERSION);

    	//nReserved
    	byte[] byteReserved = new byte[4];
    	bfrTemp.put(byteReserved);
    	
    	//nStatus
    	bfrTemp.putInt(nStatus);

    	//uReserved
    	bfrTemp.putInt(0);

    	return bfrTemp.array();
	}
	
    /**
     * Answer to file data, in the same 16-byte layout as PrepareFileNameACK.
     */
    private static byte[] PrepareFileDataACK(int nStatus)
    {
    	ByteBuffer bfrTemp;

    	bfrTemp = ByteBuffer.allocate(SIZE_OF_FILEDATA_ACK);
    	
    	bfrTemp.order(ByteOrder.BIG_ENDIAN);
    	
    	//nReq Version
    	bfrTemp.putInt(TEL_VERSION);

    	//nReserved
    	byte[] byteReserved = new byte[4];
    	bfrTemp.put(byteReserved);
    	
    	//nStatus
    	bfrTemp.putInt(nStatus);

    	//uReserved
    	bfrTemp.putInt(0);

    	return bfrTemp.array();
    }
    
	/**
	 * Checks pPackage's version and "SFD" tag, copying the four tag bytes into sFSD, which the
	 * caller passes as a 4-byte array. It sets m_FileInfo.bCancelled and bLastSent from the header
	 * and returns the length field minus 24, so 8216 gives 8192. It returns 0 on a version or tag
	 * mismatch and also when the length field is exactly 24; receiveFileData treats 0 as a bad
	 * packet.
	 */
	private int ParseFileData(byte[] pPackage, byte[] sFSD)
    {
		ByteBuffer bfrTmp;
		int nTmp, nDataSize = 0;
		
		bfrTmp = ByteBuffer.wrap(pPackage);
		bfrTmp.order(ByteOrder.BIG_ENDIAN);
		
		nTmp = bfrTmp.getInt();
		if (nTmp != TEL_VERSION)
			return 0;
		
		bfrTmp.get(sFSD);
		if (sFSD[0] != 'S' || sFSD[1] != 'F' || sFSD[2] != 'D')
			return 0;

		// The cancel field is compared with 1 and the last-packet field with SENDING_LAST, which
		// is also 1.
		m_FileInfo.bCancelled = (bfrTmp.getInt() == 1);
		m_FileInfo.bLastSent = (bfrTmp.getInt() == SENDING_LAST);
		nDataSize = bfrTmp.getInt() - FIX_SIZE_OF_FILEDATA_REQ;

		return nDataSize;
    }
	

	/**
	 * Fills pBuffer completely, retrying the 100 ms read timeouts, and throws
	 * SocketTimeoutException once 5 seconds pass with no bytes arriving. When both loop flags are
	 * off it returns early without an exception, leaving the rest of the buffer unchanged.
	 */
	private void recvData(byte[] pBuffer) throws IOException
	{
		int nRead = 0, nBufferSize = pBuffer.length;
		int nRecv;
		long curTime = System.currentTimeMillis();
		
		while (nRead < nBufferSize)
		{
			// Checked before every read, so the Stop methods end a pending read within about one
			// read timeout.
			if ((!m_bConnectLoop) && (!m_bFileTransferLoop))
				break;
			if ((System.currentTimeMillis() - curTime) >= 5000)
		    {		
				throw new SocketTimeoutException("Connection close prematurely");
		    }

			try
			{
				nRecv = m_Input.read(pBuffer, nRead, nBufferSize - nRead);
			}
			catch (SocketTimeoutException ste)
			{
				// A read timeout only means no data yet; the loop tries again until the 5 second
				// limit.
				nRecv = 0;
			}
			
			// A -1 at end of stream is handled like no data, so a closed connection ends through
			// the 5 second timeout.
			if (nRecv <= 0)
				continue;
			
			nRead += nRecv;
			// This sets curTime to the current time, so the 5 second window restarts after each
			// chunk that arrives.
			curTime += System.currentTimeMillis() - curTime;
		}

		// A short read while the back-press flag is set is reported through the static flag
		// instead of an exception.
		if (MainActivity.m_bBackPressed == true && nRead < nBufferSize) {
			m_bLastFileDataError = true;
		}
	}
	
	/**
	 * Discards whatever is already buffered on the input, so leftover bytes are not parsed as the
	 * next header; a failure is only logged.
	 */
	private void skipGarbageData()
	{
		try
    	{
			while (m_Input.available() > 0)
				m_Input.skip(SKIP_SIZE);
    	}
    	catch (IOException e)
    	{
    		Log.w("Service", "File transferring: Failed to skip the garbage received.", e);
    		MyLog.e("Service", "File transferring: Failed to skip the garbage received.", e);
    	}
	}
	
	/**
	 * Opens a socket to the host's first port, sends the connection request and reads the 16-byte
	 * answer. On STATUS_OK it returns true with m_Socket, m_Input and m_Output left open. On any
	 * failure it records an enmFileTransferErr, closes what was opened and returns false. Each
	 * inner catch sets its specific error before rethrowing, so the outer catches only log.
	 */
	private boolean connectPC(byte[] byaPassword, String strHostName,
			byte[] byaMAC,
			int type)
    {
        InetAddress address;
        
        try
        {
            // An unknown host returns before any socket exists, so there is nothing to close.
            address = InetAddress.getByName(m_targetHost.getIPAddress());
        }
        catch (UnknownHostException e)
        {
            Log.e("Service", "File transferring: Host to connect is unknown.", e);
            MyLog.e("Service", "File transferring: Host to connect is unknown.", e);
            e.printStackTrace();
            setError(enmFileTransferErr.errConUnknownTarget);
            return false;
        }
        
        try
        {
        	try
    		{
        		m_Socket = new Socket();
        		InetSocketAddress socketAddress = 
                        new InetSocketAddress(address.getHostAddress(), m_targetHost.getPort1());
        		m_Socket.connect(socketAddress, CONNECT_TIME_OUT);
    		}
        	catch (IOException e)
    		{
                Log.e("Service", "File transferring: Socket creation failed.", e);
                MyLog.e("Service", "File transferring: Socket creation failed.", e);
    			setError(enmFileTransferErr.errConCreateSocket);
    			throw e;
    		}
        	
        	try
        	{
        		m_Socket.setReuseAddress(true);
        		// The short read timeout is what lets recvData poll the stop flags.
        		m_Socket.setSoTimeout(TIME_OUT);
        	}
        	catch (IOException e)
        	{
        	    Log.e("Service", "File transferring: Failed to set socket option.", e);
        	    MyLog.e("Service", "File transferring: Failed to set socket option.", e);
        		setError(enmFileTransferErr.errConSetSocketOption);
        		throw e;
        	}
        	
        	try
        	{
        		m_Input = m_Socket.getInputStream();
        	}
        	catch (IOException e)
        	{
        	    Log.e("Service", "File transferring: Failed to get the input stream.", e);
        	    MyLog.e("Service", "File transferring: Failed to get the input stream.", e);
        		setError(enmFileTransferErr.errConGetInputStream);
        		throw e;
        	}

        	// Draining before the request is sent keeps old bytes from being read as the answer.
        	skipGarbageData();
        	
        	int nStatus = STATUS_FAILED;
        	
        	try
        	{
        		m_Output = m_Socket.getOutputStream();
        	}
        	catch (IOException e)
        	{
                Log.e("Service", "File transferring: Failed to get the output stream.", e);
                MyLog.e("Service", "File transferring: Failed to get the output stream.", e);
        		setError(enmFileTransferErr.errConGetOutputStream);
        		throw e;
        	}
        	
        	try
        	{
        		m_Output.write(PrepareConnectRequest(byaPassword, strHostName, byaMAC, type));
        	}
        	catch (IOException e1)
        	{
        	    Log.e("Service", "File transferring: Failed to send the connection requirement packet.", e1);
        	    MyLog.e("Service", "File transferring: Failed to send the connection requirement packet.", e1);
        		setError(enmFileTransferErr.errConWritePacket);
        		
        		throw e1;
        	}
        	
        	byte[] buff = new byte[SIZE_OF_REQ_ANSWER];
        	try
        	{
        		// recvData throws SocketTimeoutException after 5 seconds without data; the first
        		// outer catch takes it.
        		recvData(buff);
        	}
        	catch (IOException e)
        	{
        	    Log.w("Service", "File transferring: Failed to read the connection acknowledgement packet.", e);
        	    MyLog.e("Service", "File transferring: Failed to read the connection acknowledgement packet.", e);
        		setError(enmFileTransferErr.errConReadPacket);
        		throw e;
        	}
        	
        	// Example: status 0x00020001 becomes errConIncorrectPassword, which connectDeviceLoop
        	// treats as a password retry; the -1 from a malformed answer becomes
        	// errIncorrectConnectionAnswer.
        	nStatus = ParseConnectAnswer(buff);
        	
            if (nStatus == STATUS_OK)
            {
                return true;
            }

        	switch (nStatus)
        	{
        	case RECV_STATUS_PASSWORD_NG:
        		Log.d("Service", "File transferring: Password is incorrect.");
        		setError(enmFileTransferErr.errConIncorrectPassword);
        		break;
                
            case RECV_STATUS_TOO_MANY_DEVICE:
                Log.d("Service", "File transferring: Too many devices connected to the host.");
                setError(enmFileTransferErr.errConTooManyDevice);
                break;
                    
        	case RECV_STATUS_SENDING_BUSY:
        		Log.d("Service", "File transferring: Host is busy.");
        		setError(enmFileTransferErr.errConPCBusy);
        		break;
        		
        	case RECV_STATUS_SENDING_FAILED:
        	    Log.d("Service", "File transferring: Failed to set up the connection on the host.");
        	    MyLog.e("Service", "File transferring: Failed to set up the connection on the host.");
        		setError(enmFileTransferErr.errConPCFailed);
        		break;
        		
        	default:
        		Log.w("Service", "File transferring: Connection acknowledgement packet is incorrect.");
        		MyLog.e("Service", "File transferring: Connection acknowledgement packet is incorrect.");
        		setError(enmFileTransferErr.errIncorrectConnectionAnswer);
            }
        }
        catch (SocketTimeoutException e)
        {
            // This catch must stay ahead of the IOException one because SocketTimeoutException is
            // a subclass. m_err already holds errConCreateSocket for a connect timeout or
            // errConReadPacket for an answer timeout.
            Log.w("Service", "File transferring: Timeout occurred during connection.");
            MyLog.e("Service", "File transferring: Timeout occurred during connection.", e);
        }
        catch (IOException e)
        {
            MyLog.e("Service", "File transferring: Failed while transferring.", e);
            e.printStackTrace();
        }

        // release the socket and streams of the failed attempt
        try
        {
            // Nulling the fields keeps a later attempt or reeceiveFilesLoop from using the streams
            // of this failed attempt.
            if (m_Input != null)
            {
                m_Input.close();
                m_Input = null;
            }
            if (m_Output != null)
            {
                m_Output.close();
                m_Output = null;
            }
            if (m_Socket != null)
            {
                if (!m_Socket.isClosed())
                    m_Socket.close();
                m_Socket = null;
            }
        }
        catch (IOException e)
        {
            Log.w("Service", "File transferring: Failed to close the socket and streams.", e);
            MyLog.e("Service", "File transferring: Failed to close the socket and streams.", e);
            e.printStackTrace();
        }

        return false;
    }
    
    /**
     * Retries connectPC until it succeeds, the password prompt is cancelled, a retry limit is
     * reached or m_bConnectLoop is cleared, and reports the result through setConStatus. When
     * StopConnectDevice clears the flag between attempts, the while condition ends the loop
     * without setting any status.
     */
    private void connectDeviceLoop()
    {
        MyLog.addLog(TAG, "Current Thread id :"
                + Thread.currentThread().getId() + ";connectDeviceLoop() : Begin", false);
	    if (m_targetHost == null)
	    {
	        Log.w("Service", "File transferring: Target host information disappeared.");
        	setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);
	        MyLog.e("Service", "File transferring: Target host information disappeared.");        	
            MyLog.addLog(TAG, "Current Thread id :"
                    + Thread.currentThread().getId() + ";connectDeviceLoop() : Over 1", false);
        	return;
	    }
	    
	    String strMAC = m_targetHost.getMacAddress();
	    if (strMAC == null)
	    {
	        Log.w("Service", "File transferring: Target host MAC address disappeared.");
	        MyLog.e("Service", "File transferring: Target host MAC address disappeared.");
        	setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);
            MyLog.addLog(TAG, "Current Thread id :"
                + Thread.currentThread().getId() + ";connectDeviceLoop() : Over 2", false);
	        return;
	    }

	    // Null when local network information is unavailable; the log message treats this as WIFI
	    // being off.
	    LocalHostInfo localHost = LocalHostInfo.getInstance(m_ConManager);
		
	    if (localHost == null)
	    {
	        Log.w("Service", "File transferring: WIFI is off during connecting to the host.");
	        setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);
	        MyLog.addLog(TAG, "Current Thread id :"
	            + Thread.currentThread().getId() + ";connectDeviceLoop() : Over 3", false);
	    	return;
	    }
		
	    String myHostName = localHost.getHostName();
	    byte[] byaMAC = localHost.getMACAddressBytes();
	    int type = localHost.getScreenType();
		
	    byte[] passwordHash = null;

	    // Retry limits. With no stored password the limits are 3 wrong passwords and 20 other
	    // failures; with one stored, 4 each. Example: an unreachable host with no stored password
	    // gets 20 connectPC calls, with a 3 second sleep after each of the first 19.
	    int maxPswRetryTime = 3;
	    int maxRetryTime = 20;
		
	    // The password stored for this host's MAC, or null if none is stored.
	    passwordHash = m_pswManager.getPassword(strMAC);

	    if (passwordHash != null)
	    {
	        maxPswRetryTime = 4;
	        maxRetryTime = 4;
	    }
		
	    int nRetryTimes = 0;
	    int nPswRetryTimes = 0;
        
	    // Clears PasswordView's static password text before any prompt opens.
	    PasswordView.m_strOrgPassword = "";
		
		while (m_bConnectLoop)
		{
		    // The prompt opens only when the host needs a password and none is held; a wrong
		    // password resets passwordHash to null so this branch runs again on the next pass.
		    if ((m_targetHost.getNeedPassword() == true) && (passwordHash == null))
		    {
		        m_nStatusPasswordInput = PSW_INPUT_INIT;
                PasswordView.setPasswordType(PasswordView.PASSWORD_TYPE_HOST);
		        Intent itPswInput = new Intent(ServiceBindActivity.curContext, PasswordView.class);
		        itPswInput.setFlags(1350893568);
		        
		        m_ConManager.doProgressActivity(itPswInput);
		        
		        // Waits up to 10 seconds on m_bDlgShown; StopConnectDevice notifies the same
		        // object, so a stop ends the wait at once.
		        synchronized (m_ConManager.m_bDlgShown)
		        {
		        	try
		        	{			        	
		        		if (m_bConnectLoop == true)
		        			m_ConManager.m_bDlgShown.wait(10000);
		        	}
		        	catch (Throwable e)
		        	{
		        	    Log.e("Service", "Failed to wait password activity.");
		        	    MyLog.e("Service", "Failed to wait password activity.", e);
		        		e.printStackTrace();
		        	}
		        }

		        // If nothing moved the state off INIT during the wait, the prompt counts as
		        // cancelled.
		        if (m_nStatusPasswordInput == PSW_INPUT_INIT)
		        	m_nStatusPasswordInput = PSW_INPUT_CANCEL;
		        
		        // Polls every 100 ms while the prompt is open; clearing m_bConnectLoop ends the
		        // polling.
		        while (m_nStatusPasswordInput == PSW_INPUT_WAIT && m_bConnectLoop == true)
		        {
		        	try
		        	{
		        		Thread.sleep(100);
		        	}
		        	catch (Throwable e)
		        	{
		        	    MyLog.e("Service", "Failed while thread sleep.", e);
		        		e.printStackTrace();
		        	}
		        }
		        // A stop during the prompt counts as a cancel, so the method returns with
		        // CONNECTCANCELED.
		        if (!m_bConnectLoop)
		        {
		        	m_nStatusPasswordInput = PSW_INPUT_CANCEL;
				}

		        if (m_nStatusPasswordInput == PSW_INPUT_CANCEL)
		        {
		        	Log.d("Service", "File transferring: Password input had been canceled by the user.");
			        setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
		        	return;
		        }
		        
		        // Null when setPassword received null, in which case connectPC sends 16 zero
		        // bytes.
		        passwordHash = m_bytePassword;
		    }
			
		    if (connectPC(passwordHash, myHostName, byaMAC, type))
		    {				
		        // Saved only after the host accepted it, so a rejected password is not kept for
		        // this MAC.
		        m_pswManager.setPassword(strMAC, passwordHash);
		        
		        // Clears a wrong-password error from an earlier attempt so getErrorDescription
		        // stops reporting it.
		        if (m_err.compareTo(enmFileTransferErr.errConIncorrectPassword) == 0)
		            m_err = enmFileTransferErr.errNone;
		        
				try
				{
					Thread.sleep(100);
				}
				catch (Throwable e)
				{
				    MyLog.e("Service", "Failed while thread sleep.", e);
					e.printStackTrace();
				}

				MyLog.addLog(TAG, "setConStatus(enmConnectionStatus.CON_STATUS_CONNECTED) Begin", false);
		        
		        setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED);
		        
				MyLog.addLog(TAG, "setConStatus(enmConnectionStatus.CON_STATUS_CONNECTED) Over", false);
		        
		        break;
		    }
			else if (m_err.compareTo(enmFileTransferErr.errConIncorrectPassword) == 0)
			{
				// Example: with the limit at 3, the third wrong password sets CONNECTFAILED and
				// ends the loop.
				nPswRetryTimes ++;
				passwordHash = null;
				if (nPswRetryTimes < maxPswRetryTime)
					continue;
					
		        Log.d("Service", "File transferring: Connection retry is over.");
		        setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);
		        break;
			}
		    else
		    {
				// Counts failures other than a wrong password, such as a refused connection, a
				// timeout or a busy host.
				nRetryTimes ++;
		        if (nRetryTimes < maxRetryTime)
				{
					try
					{
					    // The sleep is skipped once the loop is stopping, so the while condition
					    // ends it without a 3 second delay.
					    if (m_bConnectLoop == true)
					    {
						    Thread.sleep(CONNECT_TIME_OUT);
					    }
					}
					catch (Throwable e)
					{
					    MyLog.e("Service", "Failed while thread sleep.", e);
						e.printStackTrace();
					}
					
		        	continue;
				}
		        
		        Log.d("Service", "File transferring: Connection retry is over.");
		        setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);
		        break;
		    }
        }
		
        MyLog.addLog(TAG, "Current Thread id :"
                + Thread.currentThread().getId() + ";connectDeviceLoop() : Over", false);
    }

    /**
     * Sets m_bConnectLoop before the thread starts so connectDeviceLoop's while condition holds.
     * True means only that the thread started; the connection result arrives through setConStatus,
     * and any Throwable from the loop is logged and ends the thread.
     */
    protected boolean StartConnectDevice()
    {
        MyLog.addLog(TAG, "Current Thread id :"
                + Thread.currentThread().getId() + ";StartConnectDevice() : Begin", false);

	    m_bConnectLoop = true;
    	try
    	{
    		m_threadConnect = new Thread(null, new Runnable()
    		{
    			public void run()
    		    {
    				try
    				{
    					connectDeviceLoop();
    				}
    				catch (Throwable e)
					{
    				    Log.e("Service", "Unknown error in device connecting thread.", e);
    				    MyLog.e("Service", "Unknown error in device connecting thread.", e);
						e.printStackTrace();
					}
    		    }  
    		}, "Connect Device");
            m_threadConnect.start();
            MyLog.addLog(TAG, "Current Thread id :"
                    + Thread.currentThread().getId() + ";StartConnectDevice() : Over", false);
            return true;
    	}
    	catch (Throwable e)
    	{
    	    Log.e("Service", "Failed to start device connecting thread.", e);
    	    MyLog.e("Service", "Failed to start device connecting thread.", e);
    		e.printStackTrace();
    	}
    	
    	return false;
    }
	
	/**
	 * Clears the flag, notifies m_bDlgShown to end a password wait, and blocks until the thread
	 * ends, so calling it from the connect thread itself would wait forever. Returns false if no
	 * thread was started or the join was interrupted; an interrupt also sets errConJoinThread.
	 */
	protected boolean StopConnectDevice()
    {
    	m_bConnectLoop = false;
    	
    	if (m_threadConnect == null)
    		return false;
    	
    	try
    	{
    		synchronized (m_ConManager.m_bDlgShown)
            {
            	m_ConManager.m_bDlgShown.notify();
            }
    		
    		m_threadConnect.join();
    		m_threadConnect = null;
            return true;
    	}
    	catch (InterruptedException e)
    	{
    	    Log.e("Service", "Faile to join device connecting thread!", e);
    	    MyLog.e("Service", "Faile to join device connecting thread.", e);
    		e.printStackTrace();
    	}
    	
    	setError(enmFileTransferErr.errConJoinThread);
    	m_threadConnect = null;
        return false;
    }
    
	/**
	 * Reads one file name packet, checks the name and free space, and answers with a file name
	 * ACK. It returns true only when that ACK was written with status OK or DUPLICATED and the
	 * existence check did not throw. It returns false when no packet came (m_err left as it was),
	 * for a bad packet (errTXFileNameReading, no ACK), for too little space (ACK SIZE_TOO_LARGE,
	 * errTXFreeSpaceNotEnough) or when the ACK write fails.
	 */
	private boolean receiveFileNameAndACK(String strSavePath)
	{
		MyLog.addLog(TAG, "receiveFileNameAndACK() Begin", false);
		
		int nFSNSize = FIX_SIZE_OF_FILENAME_REQ;
		int nStatus = FILE_NM_CHK_DUPLICATED;
		byte[] byteFileName;
		byte[] buff = new byte[nFSNSize];
		int nZero = 0;      // an all-zero header means no file name packet has arrived
		try
		{
			recvData(buff);
			for(int i = 0;i < buff.length; i++)
			{
			    if(buff[i] == 0)
			        nZero = nZero + 1;
			}
			// An all-zero buffer is what recvData leaves when it returns early because both loop
			// flags are off.
			if(nZero == nFSNSize)
			{
			    MyLog.addLog(TAG, "receiveFileNameAndACK() len == byteData.length",false);
			    return false;
			}
	        
		}
		catch (SocketTimeoutException se)
		{
		    // A timeout leaves m_err unchanged, so reeceiveFilesLoop goes on to check whether the
		    // host is still alive.
		    MyLog.addLog(TAG, "receiveFileNameAndACK() SocketTimeoutException", false);
		    return false;
		}
		catch (IOException e)
		{
		    Log.w("Service", "File transferring: Failed to read the file name packet.", e);
		    MyLog.e("Service", "File transferring: Failed to read the file name packet.", e);
			e.printStackTrace();
			setError(enmFileTransferErr.errTXFileNameReading);
			return false;
		}

		m_FileInfo = ParseFileNamePkt(buff);
		if (m_FileInfo == null || m_FileInfo.nFileNameSize == 0)
		{
		    // Draining lets the next header start at a fresh packet after the bad one.
		    skipGarbageData();
		    Log.w("Service", "File transferring: The file name packet received is not correct.");
		    MyLog.e("Service", "File transferring: The file name packet received is not correct.");
		    setError(enmFileTransferErr.errTXFileNameReading);
			return false;
		}

		byteFileName = new byte[m_FileInfo.nFileNameSize];
		try
		{
			recvData(byteFileName);
		}
		catch (IOException e)
		{
			skipGarbageData();
		    Log.w("Service", "File transferring: Failed to read the file name part of the packet.", e);
		    MyLog.e("Service", "File transferring: Failed to read the file name part of the packet.", e);
			e.printStackTrace();
			setError(enmFileTransferErr.errTXFileNameReading);
			return false;
		}
		// Bytes left after the name are dropped before the ACK goes out, so the next read starts
		// at a new packet.
		skipGarbageData();
		
		try
		{
			m_FileInfo.strFileName = new String(byteFileName, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		    Log.w("Service", "File transferring: Failed to convert the file name to unicode string.", e);
		    MyLog.e("Service", "File transferring: Failed to convert the file name to unicode string.", e);
			e.printStackTrace();
			setError(enmFileTransferErr.errTXFileNameReading);
			return false;
		}

		// Rejects names such as "../x.pdf" or "sub/x.pdf" that would place the file anywhere but
		// directly in the save folder; no ACK is sent for them.
		if (!isFileInFolder(strSavePath, m_FileInfo.strFileName))
		{
		    Log.w("Service", "File transferring: The file name received does not name a file in the save folder.");
		    MyLog.e("Service", "File transferring: The file name received does not name a file in the save folder.");
		    setError(enmFileTransferErr.errTXFileNameReading);
		    return false;
		}

		File sd;
		// Free space is measured on the root save path when external storage is mounted, otherwise
		// on the app's files directory, not on strSavePath itself.
		boolean bSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		long nAvailSize = 0;           

		try
		{
		    sd = (bSDCardExist) ? new File(PreferenceManager.getRootSavePath())
		                : m_ConManager.getFilesDir();
		    StatFs stat = new StatFs(sd.getPath());
		    long availableBlocks = (long) stat.getAvailableBlocks();
		    // The long product avoids int overflow: 4096-byte blocks times 1,000,000 free blocks
		    // is 4,096,000,000 bytes, above the int maximum.
		    nAvailSize = ((long) stat.getBlockSize() * availableBlocks);
		}
		catch (IllegalArgumentException e)
		{
		    Log.e("Service", "File transferring: Failed to get the free space on the SD card.", e);
		    MyLog.e("Service", "File transferring: Failed to get the free space on the SD card.", e);
		    e.printStackTrace();
		    // nAvailSize stays 0 here, so any file with a positive size is then refused as too
		    // large and errTXFreeSpaceNotEnough replaces this error.
		    setError(enmFileTransferErr.errTXGetFreeSpaceFailed);
		}

		//check the size of the saved file
		if (nAvailSize < m_FileInfo.nSize)
		{
			// Example: 500 MB announced with 200 MB free gives SIZE_TOO_LARGE, and the method
			// returns false after the ACK.
			nStatus = FILE_NM_CHK_SIZE_TOO_LARGE;
		    Log.w("Service", "File transferring: The free space on the SD card is not sufficient.");
			setError(enmFileTransferErr.errTXFreeSpaceNotEnough);
		}
		else
		{
			//check if the file is already exist
			nStatus = STATUS_OK;
		}

		boolean bNameOK = false;
		
		if (nStatus == STATUS_OK)
		{
			String strfullPath = strSavePath + File.separator + m_FileInfo.strFileName;
            try{
    			if (new File(strfullPath).exists())
    			{
    				// A duplicate is reported to the host but still accepted, since bNameOK stays
    				// true; getProperFilePath then picks another name.
    				nStatus = FILE_NM_CHK_DUPLICATED;
    			    Log.d("Service", "File transferring: Duplicated file had been found.");
    			}
    			bNameOK = true;
            }
            catch (Throwable e)
            {
                Log.e("Service", "File transferring: Whether target file exists couldn't be checked.", e);
                MyLog.e("Service", "File transferring: Whether target file exists couldn't be checked.", e);
                e.printStackTrace();
                bNameOK = false;
            }
		}
		
		// Sent with whatever status was reached, including SIZE_TOO_LARGE, so the host always gets
		// an answer once the name is valid.
		buff = PrepareFileNameACK(nStatus);
		try
		{
			m_Output.write(buff);
		}
		catch (IOException e)
		{
            Log.e("Service", "File transferring: Failed to write file name acknowledgment packet to the socket.", e);
            MyLog.e("Service",
                    "File transferring: Failed to write file name acknowledgment packet to the socket.",
                    e);
			e.printStackTrace();
			setError(enmFileTransferErr.errTXFileNameWriting);
            return false;
		}

		MyLog.addLog(TAG, "receiveFileNameAndACK() Over", false);
		return bNameOK;
	}
    
	/**
	 * Compares canonical paths and accepts the name only if the resolved file sits directly inside
	 * the folder. Example: "a.pdf" gives true; "" resolves to the folder itself, whose parent is
	 * one level up, so it gives false. An IOException while resolving also gives false.
	 */
	private static boolean isFileInFolder(String strSavePath, String strFileName)
	{
		try
		{
			File base = new File(String.valueOf(strSavePath)).getCanonicalFile();
			File target = new File(strSavePath + File.separator + strFileName).getCanonicalFile();
			File parent = target.getParentFile();
			return parent != null && parent.equals(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Reads the 24-byte header into sFSD, its tag into sFSDH, then the payload into
	 * m_byteFileData, and returns that shared array, which the next call overwrites. Returns null
	 * with errTXFileDataReading on a read error or a bad header. ParseFileData also updates
	 * m_FileInfo's cancel and last flags here.
	 */
	private byte[] receiveFileData(byte[] sFSD, byte[] sFSDH)
	{
		byte[] byteFileData = null;
		try
		{
			recvData(sFSD);
		}
		catch (IOException e)
		{
		    Log.e("Service", "File transferring: Failed to read fix part of the file data packet.", e);
		    MyLog.e("Service", "File transferring: Failed to read fix part of the file data packet.", e);
			e.printStackTrace();
			setError(enmFileTransferErr.errTXFileDataReading);
			return null;
		}
		
		int nDataSize = ParseFileData(sFSD, sFSDH);
		if (nDataSize == 0)
		{
			//parse fielsize err. skip the data err!
		    Log.w("Service", "File transferring: The fix part of the file data packet is incorrect.");
		    setError(enmFileTransferErr.errTXFileDataReading);
			return null;
		}

		// Reallocation happens only when the payload size changes from the previous packet.
		if (m_byteFileData == null || m_byteFileData.length != nDataSize)
			m_byteFileData = new byte[nDataSize];
		try
		{
			recvData(m_byteFileData);
		}
		catch (IOException e)
		{
		    Log.e("Service", "File transferring: Failed to read data part of the file data packet.", e);
		    MyLog.e("Service", "File transferring: Failed to read data part of the file data packet.", e);
			e.printStackTrace();
			setError(enmFileTransferErr.errTXFileDataReading);
			return null;
		}
		byteFileData = m_byteFileData;
		
		return byteFileData;
	}
	
	/**
	 * Returns false and sets errTXFileDataWriting when the ACK cannot be written.
	 */
	private boolean sendFileDataACK(int nStatus)
	{
		byte[] buff = PrepareFileDataACK(nStatus);
		try
		{
			m_Output.write(buff);
		}
		catch (IOException e)
		{
            Log.e("Service", "File transferring: Failed to write data acknowledgement packet.", e);
            MyLog.e("Service", "File transferring: Failed to write data acknowledgement packet.", e);
			e.printStackTrace();
			setError(enmFileTransferErr.errTXFileDataWriting);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes data packets to m_FileInfo.strFileFullPath until nSize bytes arrive, the host marks a
	 * packet last, or the transfer loop stops, and sends clients progress messages along the way.
	 * After a save failure it acks FILE_DT_CHK_SAVE_FAILED at once and keeps reading the remaining
	 * packets without writing them. Returns true only when the host did not cancel and the data
	 * arrived complete.
	 */
	private boolean receiveAndSaveFile(String strSavePath)
    {
		int nFileSize = m_FileInfo.nSize;
		// A zero size returns before any status, dialog or message.
		if (nFileSize == 0)
		{
		    return false;
		}
		setTXStatus(enmTransferringStatus.TX_STATUS_START);
		
		// Set by reeceiveFilesLoop from getProperFilePath before this method is called.
		String strSavedFile = m_FileInfo.strFileFullPath;
		File saveFile = new File(strSavedFile);
		FileOutputStream fos = null;
		byte[] byteFile;
		byte[] sFSD = new byte[FIX_SIZE_OF_FILEDATA_REQ];
		byte[] sFSDH = new byte[4];

		boolean bSaveFailed = false;

		try
		{
			fos = new FileOutputStream(saveFile);
		}
		catch (Throwable e)
		{
		    Log.e("Service", "File transferring: Failed to create the file stream to save the data.", e);
		    MyLog.e("Service", "File transferring: Failed to create the file stream to save the data.", e);
		    e.printStackTrace();
		    fos = null;
		}

		// If the file could not be opened, whatever the open left is deleted, the name is rebuilt
		// from the formatter output plus the original extension, and getProperFilePath picks a
		// free path in the same folder.
		if (fos == null)
		{
		    try
		    {
		    	if (saveFile.exists())
		    		saveFile.delete();
		    }
		    catch (Exception e)
            {
                Log.e("Service", "File transferring: Failed to delete the file name created by the filestream.");
            }
		    
			try
			{
				Date date = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("");
                String dateString = formatter.format(date);
                int nPos = m_FileInfo.strFileName.lastIndexOf(".");
                String strExt = new String(m_FileInfo.strFileName.substring(nPos));
                m_FileInfo.strFileName = dateString + strExt;
                m_FileInfo.strFileFullPath = getProperFilePath(strSavePath);
            }
            catch (Exception e)
            {
                Log.e("Service", "File transferring: Failed to get the file name or the path to save the data.", e);
                setError(enmFileTransferErr.errTXFileDataSaveFailed);
                setTXStatus(enmTransferringStatus.TX_STATUS_ERROR);
	            // bSaveFailed makes the loop below read without writing and keeps the final ACKs
	            // from being sent again.
	            sendFileDataACK(FILE_DT_CHK_SAVE_FAILED);
	            bSaveFailed = true;
            }
			
		    try
			{
		    	saveFile = new File(m_FileInfo.strFileFullPath);
				fos = new FileOutputStream(saveFile);
			}
			catch (Throwable e)
			{
			    Log.e("Service", "File transferring: Failed to create the file stream to save the data.", e);
			    MyLog.e("Service", "File transferring: Failed to create the file stream to save the data.", e);
				e.printStackTrace();
				
				setError(enmFileTransferErr.errTXFileDataSaveFailed);
				setTXStatus(enmTransferringStatus.TX_STATUS_ERROR);
	            sendFileDataACK(FILE_DT_CHK_SAVE_FAILED);
	            bSaveFailed = true;
			}
		}

		//show transaction progress dialog if the screen dialog is not in moving state.
		Intent intent = new Intent(ServiceBindActivity.curContext, ProgressActivity.class);
		intent.setFlags(1082458112);
		intent.putExtra("fileName", new String(m_FileInfo.strFileName));
		intent.putExtra("fileSize", nFileSize);
	
		boolean bShowProgess = false;
		// While MoveFileActivity.m_isMoving is set the dialog is held back; the loop opens it once
		// moving ends.
		if (!MoveFileActivity.m_isMoving)
		{
			m_ConManager.doProgressActivity(intent);
		    bShowProgess = true;
		}

        // Waits up to 3 seconds or until m_bDlgShown is notified; skipped when the transfer loop
        // has already stopped.
        synchronized (m_ConManager.m_bDlgShown)
        {
        	try
        	{
        		if (m_bFileTransferLoop == true)
        			m_ConManager.m_bDlgShown.wait(3000);
        	}
        	catch (Throwable e)
        	{
        	    MyLog.e("Service", "Failed while m_ConManager.m_bDlgShown wait.", e);
        		e.printStackTrace();
        	}
        }

		// This Bundle is reused for every later 204 message; only sizeTransfered changes.
		Bundle data = new Bundle();
		data.putString("fileName", new String(m_FileInfo.strFileName));
		data.putInt("fileSize", nFileSize);
		data.putInt("sizeTransfered", 0);
		
		Message msg = Message.obtain(null, 204);
		msg.setData(data);
		m_ConManager.sendMsgToClients(msg);		
		
		Message msgStartDT = Message.obtain(null, 301);
		msgStartDT.obj = m_ConManager.getHostInfoToConnect();
		m_ConManager.sendMsgToClients(msgStartDT);
		
		// Set for the whole receive and cleared after the end messages; no return lies between the
		// two.
		ConnectionManager.m_isReceivingFile = true;
		
		// Reset so the last-packet flag of the previous file does not end this loop at once.
		m_FileInfo.bLastSent = false;
		
		int nReaded = 0;
		int nCnt = 0;
		while (   nReaded < nFileSize
			   && m_bFileTransferLoop
			   && !m_FileInfo.bLastSent)
		{
			if (!MoveFileActivity.m_isMoving && bShowProgess == false)
			{
				m_ConManager.doProgressActivity(intent);
				bShowProgess = true;
				
		        synchronized (m_ConManager.m_bDlgShown)
		        {
		        	try
		        	{
		        		m_ConManager.m_bDlgShown.wait(3000);
		        	}
		        	catch (Throwable e)
		        	{
		        	    MyLog.e("Service", "Failed while m_ConManager.m_bDlgShown wait.", e);
		        		e.printStackTrace();
		        	}
		        }
		        
		        data.putInt("sizeTransfered", nReaded);
				msg = Message.obtain(null, 204);
				msg.setData(data);
				m_ConManager.sendMsgToClients(msg);
			}
			
			byteFile = receiveFileData(sFSD, sFSDH);
			// The static flag marks a packet cut short by recvData; clearing it here lets the next
			// file start clean.
			if (byteFile == null || m_bLastFileDataError)
			{
				//failed in reading the file data from the host
				m_bLastFileDataError = false;
				Log.e("Service", "File transferring: No file data packet from the host.");
				setError(enmFileTransferErr.errTXFileDataReading);
				break;
			}
	
			nReaded += byteFile.length;
			// Clamps a final overshoot. Example: size 10000, 8192 already read, another 8192
			// arrive, giving 16384; the copy keeps 10000 - 8192 = 1808 bytes and nReaded becomes
			// 10000.
			if (nReaded > nFileSize)
			{
				byteFile = Arrays.copyOf(byteFile, nFileSize - (nReaded - byteFile.length));
				nReaded = nFileSize;
			}
			
			// Packets after a cancel or save failure are still read, which keeps the stream
			// aligned, but are not written.
			if (!m_FileInfo.bCancelled && !bSaveFailed && fos != null)
			{
				try
				{
					fos.write(byteFile);
				}
				catch (IOException e)
				{
                    Log.e("Service", "File transferring: Failed to write to the file stream.", e);
                    MyLog.e("Service", "File transferring: Failed to write to the file stream.", e);
					e.printStackTrace();
					setError(enmFileTransferErr.errTXFileDataSaveFailed);
					setTXStatus(enmTransferringStatus.TX_STATUS_ERROR);
                    sendFileDataACK(FILE_DT_CHK_SAVE_FAILED);
                    bSaveFailed = true;
				}
			}
			
			// One 204 message every 8 packets; with 8192-byte payloads that is about every 64 KB.
			nCnt ++;
			if (nCnt >= 8)
			{
				data.putInt("sizeTransfered", nReaded);
				msg = Message.obtain(null, 204);
				msg.setData(data);
				m_ConManager.sendMsgToClients(msg);
				nCnt = 0;
			}
		}
		
		if (fos != null)
		{
			try
			{
				fos.flush();
				fos.close();
			}
			catch (IOException e)
			{
			    Log.e("Service", "File transferring: Failed to close the file stream.", e);
			    MyLog.e("Service", "File transferring: Failed to close the file stream.", e);
				e.printStackTrace();
				
				setError(enmFileTransferErr.errTXFileDataSaveFailed);
				setTXStatus(enmTransferringStatus.TX_STATUS_ERROR);
				// A close failure is acked only if no failure ACK was sent before.
				if (bSaveFailed == false)
				{
		            if (m_FileInfo.bCancelled)
			            sendFileDataACK(FILE_DT_CANCEL_FAILED);
		            else
			            sendFileDataACK(FILE_DT_CHK_SAVE_FAILED);
		            bSaveFailed = true;
				}
			}
		}
		
		// The end messages go out on every path, successful or not.
		Message msgEnd = Message.obtain(null, 205);
		
		m_ConManager.sendMsgToClients(msgEnd);

		Message msgEndDT = Message.obtain(null, 302);
		msgEndDT.obj = m_ConManager.getHostInfoToConnect();
		m_ConManager.sendMsgToClients(msgEndDT);
		
		ConnectionManager.m_isReceivingFile = false;
		
		// This failure was already acked when it happened.
		if (bSaveFailed)
		{
			Log.d("Service", String.format("File transferring: Failed to save the file: %s.", m_FileInfo.strFileName));
			return false;
		}

		// Covers a loop ended by a read error, a stop, or a last packet before nSize bytes.
		// Example: size 20000 with the last flag arriving after 16384 bytes gives a failed ACK and
		// ERROR.
		if ( nReaded != nFileSize && !m_FileInfo.bCancelled)
		{
		    sendFileDataACK(FILE_DT_CHK_SAVE_FAILED);
			setTXStatus(enmTransferringStatus.TX_STATUS_ERROR);
			
			String errMsg = String.format("File transferring: File %s transferring failed.", m_FileInfo.strFileName);
            Log.d("Service", errMsg);
            MyLog.e("Service", errMsg);
			return false;
		}
		
		// The only STATUS_OK ACK; a host-cancelled transfer is acked OK as well and then gets the
		// CANCELED status.
		if (!sendFileDataACK(STATUS_OK))
		{
			setTXStatus(enmTransferringStatus.TX_STATUS_ERROR);
			Log.d("Service", String.format("File transferring: File %s transferring failed.", m_FileInfo.strFileName));
		}
		else
		{
			if (m_FileInfo.bCancelled)
			{
				setTXStatus(enmTransferringStatus.TX_STATUS_CANCELED);
				Log.d("Service",
				      String.format("File transferring: File %s transferring canceled by the host.",
				                     m_FileInfo.strFileName));
			}
			else
			{
				setTXStatus(enmTransferringStatus.TX_STATUS_END);
				Log.d("Service",
				      String.format("File transferring: File %s transferring finished.",
				                    m_FileInfo.strFileName));
			}
		}
		
		// Complete and not cancelled gives true, even when the OK ACK could not be written.
		return !m_FileInfo.bCancelled;
	}

	/**
	 * Returns a path in strSavePath for m_FileInfo.strFileName that does not exist on disk and,
	 * unless the cloud type is "Do not sync", does not match any name in the first entry of
	 * FileManager.mTraceList. When the plain name is taken it tries variants built from the
	 * counter nSub, starting at 1, placed between the base name and the extension. Returns null
	 * for a null folder or when a check throws.
	 */
	private String getProperFilePath(String strSavePath)
	{
	    if (strSavePath == null)
	    	return null;
	    
	    boolean isExist;
		String strFullPath = strSavePath + File.separator + m_FileInfo.strFileName;
		
		try{
            isExist = new File(strFullPath).exists();
         
			if (!isExist)
			{
				// With syncing off, the disk alone decides whether the name is free.
				if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
				{
					return strFullPath;
				} 
				else
				{
					boolean isNew = true;
					// A missing or empty trace list counts as new, so only the disk check applies.
					if (FileManager.mTraceList != null && FileManager.mTraceList.size() > 0)
					{
						if (FileManager.mTraceList.get(0) != null && FileManager.mTraceList.get(0).m_SubFileList != null) 
						{                 
						    for (BaseFileInfo item : FileManager.mTraceList
						                                .get(0).m_SubFileList)
						    {
					            if (item != null && item.getName() != null) 
					            {
					                if (m_FileInfo.strFileName.equals(item.getName())) 
					                {
					                    isNew = false;
					                    break;
					                }
					            }
						    }
						}
					} 
					else
					{
						isNew = true;
					}
					
					if (isNew) 
					{
						return strFullPath;				
					}
				}
			}
        }
        catch (Throwable e)
        {
            Log.e("Service", "Failed to check result file whether exists.");
            MyLog.e("Service", "Failed to check result file whether exists.", e);
            e.printStackTrace();
            return null;
        }
		
		int nPos = m_FileInfo.strFileName.lastIndexOf(".");
		String strName;
		String strExt;
		
		// Without a dot the whole name is the base and the counter goes at the end.
		if (nPos == -1)
		{
		    strName = new String(m_FileInfo.strFileName);
		    strExt = "";
		}
		else
		{
		    strName = new String(m_FileInfo.strFileName.substring(0, nPos));
		    strExt = new String(m_FileInfo.strFileName.substring(nPos));
		}
		
		int nSub = 1;
		while (true)
		{
			String strFileName;
			
			if (nPos == -1)
			{
				strFullPath = strSavePath + File.separator + strName +
						      String.format("", nSub);
				strFileName = strName + String.format("", nSub);
			}
			else
			{
				strFullPath = strSavePath + File.separator + strName + 
						      String.format("", nSub) + strExt;
				strFileName = strName + String.format("", nSub) + strExt;
			}
			try
			{
				isExist = new File(strFullPath).exists();
			
				if (!isExist)
				{
					if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
					{
						// With syncing off the first free variant ends the loop, and the path is
						// returned after it.
						break;
					}
					else
					{
						boolean isNew = true;
						if (FileManager.mTraceList != null && FileManager.mTraceList.size() > 0)
						{
							if (FileManager.mTraceList.get(0) != null && FileManager.mTraceList.get(0).m_SubFileList != null) 
							{                 
							    for (BaseFileInfo item : FileManager.mTraceList
							                                .get(0).m_SubFileList)
							    {
						            if (item != null && item.getName() != null) 
						            {
						                if (strFileName.equals(item.getName())) 
						                {
						                    isNew = false;
						                    break;
						                }
						            }
							    }
							}
						} 
						else
						{
							isNew = true;
						}
						
						if (isNew) 
						{
							return strFullPath;				
						}
					}
				}
        	}
        	catch (Throwable e)
            {
                Log.e("Service", "Failed to check result file whether exists.");
                MyLog.e("Service", "Failed to check result file whether exists.", e);
                e.printStackTrace();
                return null;
            }
			// Moves on to the next variant after a name that is taken on disk or in the list.
			nSub++;
		}
        return strFullPath;
	}
	
	/**
	 * Deletes each entry directly inside the external cache directory, or the internal one when
	 * there is no external directory; File.delete leaves directories that are not empty. Failures
	 * are logged per file and the rest are still tried.
	 */
	private static void clearCache()
	{
	    File[] files = null;
	    
	    try
	    {
	        File cacheDir = m_ConManager.getExternalCacheDir();
	        if (cacheDir == null)
	            cacheDir = m_ConManager.getCacheDir();
	        
	        files = cacheDir.listFiles();
	    }
	    catch (Throwable e)
        {
            Log.w("Service", "File transferring: Failed to get the temporary files list.", e);
            MyLog.e("Service", "File transferring: Failed to get the temporary files list.", e);
            e.printStackTrace();
        }
	    
	    if (files == null)
	        return;
	    
	    for (int i = 0; i < files.length; i ++)
	    {
	        try
	        {
	            files[i].delete();
	        }
	        catch (Throwable e)
	        {
	            String strMesssage = String.format(
	                        "File transferring: Failed to delete file %s.",
	                        files[i].getAbsolutePath());
	            
	            Log.w("Service", strMesssage, e);
	            MyLog.e("Service", strMesssage, e);
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Repeats, for each file, name and ACK, a unique path, receive and save, then addFile, a
	 * notify on FileManager.m_list and message 206. When no usable name packet comes it either
	 * keeps waiting, shows a dialog and goes on, or ends. It always closes the socket and streams
	 * before returning, and sets CON_STATUS_CONNECTING when it ended for a connection reason while
	 * still running.
	 */
	private void reeceiveFilesLoop(String strSavePath)
	{
	    MyLog.addLog(TAG, "reeceiveFilesLoop() : Begin", false);

	    // Cleared only by the stop check, so any other way out of the loop asks for a reconnect.
	    boolean bReconnect = true;
		
		//Loop : 1)receiveFileNameAndACK() -> 2)receiveAndSaveFile() -> 3)addFile
		//Stopped by other threads through m_bFileTransferLoop or StopFileTransFromUI
		while (true)
		{
			if (!m_bFileTransferLoop || m_bStopFileTransFromUI)
			{
				bReconnect = false;
				break;
			}

            // While this static flag is set the loop goes straight back without reading.
            if (RefreshFile.m_bRefreshFiles)
            {
                MyLog.addLog(TAG, "trigger UDP received(scan papers). -> Check refresh files -> continue!!!", false);
                continue;
            }
            
		    if (receiveFileNameAndACK(strSavePath))
			{
				// The plain path is used only for the dialog when getProperFilePath returns null.
				String strfullPath = strSavePath + File.separator + m_FileInfo.strFileName;

				m_FileInfo.strFileFullPath = getProperFilePath(strSavePath);
				
				FileManager fm = FileManager.getInstance(m_ConManager);
				
				if (m_FileInfo.strFileFullPath == null)
	            {
	                String strMsg = String.format(m_ConManager.getString(R.string.file_save_failed), strfullPath);
	                
	                m_ConManager.doShowServiceDialog(strMsg);
	            }
				else
				{
					// A failed, cancelled or zero-size receive leaves no file behind, since the
					// path is deleted here.
					if (!receiveAndSaveFile(strSavePath))
					{
						File f = new File(m_FileInfo.strFileFullPath);
				        if (f.exists())
				        {
				        	try
				        	{
				        		f.delete();
				        	}
				        	catch (SecurityException se)
				        	{
				        		MyLog.e("Service", "Failed to deleted the file", se);
				        		se.printStackTrace();
				        	}
				        }
				        continue;
					}

					if (!fm.addFile(m_ConManager.getApplicationContext(), m_FileInfo.strFileFullPath, true, false))
					{
					    //file insert failed.
						String strMsg = String.format(
							m_ConManager.getString(R.string.file_add_to_db_failed), m_FileInfo.strFileFullPath);
						m_ConManager.doShowServiceDialog(strMsg);
						
						continue;
					}
					
					// Wakes any thread waiting on FileManager.m_list.
					synchronized (FileManager.m_list) {
						FileManager.m_list.notifyAll();
					}
					
					Message msgBtnAll = Message.obtain(null, 206);
					m_ConManager.sendMsgToClients(msgBtnAll);				
				}
			}
		    else
		    {
		        // A bad name packet while running ends the loop and asks for a reconnect; once the
		        // loop is stopped it falls through to the dialog below, and the next pass exits.
		        if (m_err == enmFileTransferErr.errTXFileNameReading && m_bFileTransferLoop)
		        {
		            MyLog.addLog(TAG, "reeceiveFilesLoop() m_err == enmFileTransferErr.errTXFileNameReading", false);
		            break;
		        }
		        
		        // Too little space: the host already got SIZE_TOO_LARGE, so the user is told, the
		        // error is cleared and the loop waits for the next file.
		        if (m_err.compareTo(enmFileTransferErr.errTXFreeSpaceNotEnough) == 0)
		        {
		            String strMsg = m_ConManager.getString(R.string.err_msg_disk_full);
		            m_ConManager.doShowServiceDialog(strMsg);
		            m_err = enmFileTransferErr.errNone;
		            Message msg = Message.obtain(null, 209);
		            m_ConManager.sendMsgToClients(msg);
		            continue;
		        }
		            
		        // Errors that end with a dialog and leave the connection in use; the error is
		        // cleared first.
		        if (   m_err.compareTo(enmFileTransferErr.errTXGetFreeSpaceFailed) == 0
		            || m_err.compareTo(enmFileTransferErr.errTXFileNameReading) == 0
		            || m_err.compareTo(enmFileTransferErr.errTXFileNameWriting) == 0)
		        {
                    String strMsg = String.format(m_ConManager.getString(R.string.file_save_failed), "");
                    
                    m_ConManager.doShowServiceDialog(strMsg);
                    m_err = enmFileTransferErr.errNone;
                    continue;
		        }
		        
		        // Reached when no name came and no error above applies. The host must still be in
		        // the manager's list under its MAC and have sent feedback within 35 seconds;
		        // otherwise the loop ends and asks for a reconnect.
		        String strMAC = m_targetHost.getMacAddress();
		        
			    HostInfo hostTarget = null;
		        if (m_ConManager.getHostList() != null && m_ConManager.getHostList().size() > 0)
			    {
			        hostTarget = m_ConManager.getHostList().get(strMAC);
                }
			    
			    if(hostTarget == null)
			    {
                    MyLog.addLog(TAG, "reeceiveFilesLoop() hostTarget is null", false);
                    break;
			    }
			    
			    Date dateFeedBack = hostTarget.getTimeFeedback();
			    long lFeedBack = 0;
			    // A null feedback date counts as time 0, so the 35 second check ends the loop.
			    if (dateFeedBack != null)
			        lFeedBack = dateFeedBack.getTime();
			    
			    Date dateCur = Calendar.getInstance().getTime();
			    long lCurDate = dateCur.getTime();
			    
			    // Example: feedback 40 seconds ago gives 40000 > 35000, so the loop ends; feedback
			    // 20 seconds ago keeps it waiting.
			    if(lCurDate - lFeedBack > 35 * 1000)
			    {
                    MyLog.addLog(TAG, "reeceiveFilesLoop() lCurDate - lFeedBack > 35 * 1000", false);
                    break;
                }
			}
		}
		
		try
		{
		    if (m_Input != null)
		    {
		        m_Input.close();
		        m_Input = null;
		    }
		    if (m_Output != null)
            {
		        m_Output.close();
		        m_Output = null;
            }
            if (m_Socket != null)
            {
                if (!m_Socket.isClosed())
                    m_Socket.close();
                m_Socket = null;
            }
		}
		catch (IOException e)
		{
            Log.e("Service", "File transferring: Failed to close the socket and stream.", e);
            MyLog.e("Service", "File transferring: Failed to close the socket and stream.", e);
			e.printStackTrace();
		}

        // Skipped for a stop from either flag, so a deliberate stop does not set the connecting
        // status.
        if (bReconnect && m_bFileTransferLoop)
        {
            MyLog.addLog(TAG, "reeceiveFilesLoop() : Reconnect", false);
            
        	setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTING);
        }
		MyLog.addLog(TAG, "reeceiveFilesLoop() : Over", false);
	}

	
	/**
	 * Sets m_bFileTransferLoop before the thread starts; strDir is captured by the anonymous
	 * Runnable. True means only that the thread started, and any Throwable from the loop is logged
	 * and ends the thread.
	 */
	protected boolean StartFileTransfer(String strDir)
	{
		m_bFileTransferLoop = true;
    	try
    	{
    		m_threadTransfer = new Thread(null, new Runnable()
    		{
    			public void run()
    		    {
    				try
    				{
 				        reeceiveFilesLoop(strDir);
    				}
    				catch (Throwable e)
    			    {
    				    Log.e("Service", "Unknown error in the file transferring thread.", e);
    				    MyLog.e("Service", "Unknown error in the file transferring thread.", e);
     				    e.printStackTrace();
    			    }
    		    }  
    		}, "Receive Files");
    		m_threadTransfer.start();
    		return true;
    	}
    	catch (Throwable e)
    	{
    	    Log.e("Service", "Failed to start the file transferring thread.", e);
    	    MyLog.e("Service", "Failed to start the file transferring thread.", e);
     		e.printStackTrace();
     		
     		return false;
    	}
	}
	
	/**
	 * Same pattern as StopConnectDevice: clear the flag, notify m_bDlgShown, and join, which must
	 * not be called from the transfer thread itself. An interrupted join sets errTXFileJoinThread
	 * and still drops the thread reference.
	 */
	protected boolean StopFileTransfer()
	{
		m_bFileTransferLoop = false;
    	
    	if (m_threadTransfer == null)
    		return false;
    	
    	try
    	{
    		synchronized (m_ConManager.m_bDlgShown)
            {
            	m_ConManager.m_bDlgShown.notify();
            }
    		
    		m_threadTransfer.join();
    		m_threadTransfer = null;
    		
    		return true;
    	}
    	catch (InterruptedException e)
    	{
    	    Log.e("Service", "Faile to join the file transferring thread!", e);
    	    MyLog.e("Service", "Faile to join the file transferring thread.", e);
    		e.printStackTrace();
    	}
    	
    	setError(enmFileTransferErr.errTXFileJoinThread);
    	m_threadTransfer = null;
      	return false;
	}
	
    /**
     * Values kept in m_err: the errCon values come from connecting and the errTX values from
     * receiving, and reeceiveFilesLoop and getErrorDescription branch on them.
     */
    private enum enmFileTransferErr
	{
	    errNone,
	    errConUnknownTarget,
		errConCreateSocket,
		errConSetSocketOption,
		errConGetInputStream,
		errConGetOutputStream,
		errConWritePacket,
		errConReadPacket,
	    errConIncorrectPassword,
	    errConPCBusy,
	    errConPCFailed,
	    errConTooManyDevice,
	    errIncorrectConnectionAnswer,
	    errConJoinThread,
	    errTXFileNameReading,
	    errTXFileNameWriting,
		errTXGetFreeSpaceFailed,
		errTXFreeSpaceNotEnough,
		errTXTooManyFiles,
		errTXFileDataReading,
		errTXFileDataWriting,
		errTXFileDataSaveFailed,
		errTXFileJoinThread
	}
	
    
    /**
     * Values passed to setTXStatus; only CANCELED and ERROR lead to a dialog and a client message.
     */
    private enum enmTransferringStatus
    {
    	TX_STATUS_START,
    	TX_STATUS_END,
    	TX_STATUS_CANCELED,
    	TX_STATUS_ERROR;
    }
}
