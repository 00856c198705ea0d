package com.belnonex.pfu.net;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SSDevCtl
{
    /**
     * This is static and shared by all instances, so connectScannerIF reads whatever target was
     * set last.
     */
    private static HostInfo m_targetDevice = null;

    // Scanner I/F - TCP connection resources.
    private Socket m_ScannerIFSocket = null;
    private InputStream m_ScannerIFInput = null;
    private OutputStream m_ScannerIFOutput = null;

    // Trigger I/F - TCP connection resources.
    private Socket clntSock = null;
    private InputStream clntSock_in = null;
    private OutputStream clntSock_out = null;

    // Loop terminating flag.
    public volatile boolean m_bConnectLoop = false;

    // DoRead.
    private boolean DoRead(SSReadParams readParam, SSResult result) {
        byte[] readPacket = null;
        byte[] packet = null;
        int nExpectedDataLen = 0;
        byte[] bufCommandAnswer = new byte[40];

        result.clear();

        MyLog.addLog("SSDevCtl", "DoRead begin.", false);
        if (readParam == null) {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            return false;
        }

        // Expected data length depends on the data type.
        switch (readParam.nDataType) {
            // Only type 0 takes its length from the caller. Other known types have a fixed answer
            // data size, and unknown types leave the expected length at 0.
            case 0:
                nExpectedDataLen = readParam.nTransferLen;
                break;
            case 131:
                nExpectedDataLen = 4;
                break;
            case 128:
                nExpectedDataLen = 32;
                break;
            case 129:
                nExpectedDataLen = 8;
                break;
            default:
                // Nop.
                break;
        }

        // Accomplish to prepare.
        MyLog.addLog("SSDevCtl", "prepare read comannd begin.", false);
        packet = prepareReadCommand(readParam);

        readPacket = prepareScannerCmdRequest(packet, nExpectedDataLen, null, false);
        // A null packet from either prepare step is reported as errLocalInfoUnknown, and nothing
        // is sent.
        if (readPacket == null) {
            result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            return false;
        }
        MyLog.addLog("SSDevCtl", "prepare read comannd end.", false);
        // Packet send.
        skipGarbageData(m_ScannerIFInput);
        try {
            MyLog.addLog("SSDevCtl","Socket communication begin(DoRead)",false);
            writeData(m_ScannerIFOutput, readPacket, 0, 0);
        } catch (IOException e) {
            Log.w("SSDevCtl", "Failed to send the READ command.", e);
            MyLog.e("SSDevCtl", "DoRead: Failed to send the READ command." , e);
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
            + ";DoRead Over  Err : Failed to send the READ command.(IOException," + e.getMessage() + ")", false);
            result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
            StackTraceElement[] stacks = e.getStackTrace();
            for (int i = 0; i < stacks.length; i++){
            	MyLog.addLog("SSDevCtl", "IOException.e="+stacks[i].toString(),false);
            }
            return false;
        }

        // Read the answer.
        try {
            // The answer must fill all 40 bytes of bufCommandAnswer. The READ answer is given up
            // to 120000 ms, far longer than the connect ACK.
            int nTotalBytesRcvd = recvData(m_ScannerIFSocket, m_ScannerIFInput,
                    bufCommandAnswer, 120000, 0);
            MyLog.addLog("SSDevCtl", "DoRead recvData nTotalBytesRcvd: " + nTotalBytesRcvd, false);
            // A short answer is rejected before parsing, so the parser never sees unfilled bytes.
            if(nTotalBytesRcvd < 40){
                Log.w("SSDevCtl", "DoRead: Answer Packet Length is not enough. ");
                result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                return false;
            }
        } catch (SocketTimeoutException e) {
            Log.w("SSDevCtl", "Failed to read the READ command answer.(SocketTimeoutException)", e);
            MyLog.e("SSDevCtl", "DoRead: Failed to read the READ command answer.(SocketTimeoutException)" , e);
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
            		+ ";DoRead Over  Err : Failed to read the READ command answer.(SocketTimeoutException,"+e.getMessage()+")", false);
            result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
            return false;
        } catch (IOException e) {
            Log.w("SSDevCtl", "Failed to read the READ command answer.(IOException)", e);
            MyLog.e("SSDevCtl", "DoRead: Failed to read the READ command answer.(IOException)" , e);
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
            + ";DoRead Over  Err : Failed to read the READ command answer.(IOException,"+e.getMessage()+")",false);
            result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
            StackTraceElement[] stacks = e.getStackTrace();
            for (int i = 0; i < stacks.length; i++){
            	MyLog.addLog("SSDevCtl", "IOException.e="+stacks[i].toString(),false);
            }
            return false;
        }

        // Dump the answer packet; logging failures are ignored.
        try {
			// This is a 40-byte hex dump, for example "0x00 0x1F ...". Any error while building or
			// logging it is ignored, so the read result does not depend on logging.
			String v = "";
			for (int i = 0; i < 40; i++){
				v+=String.format("0x%02X ", bufCommandAnswer[i]);
			}
			MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId()
			+ ";DoRead-Response packet:" + v, false);
		} catch (Exception e) {
		}

        // Check the answer.
        if (parseScannerReadCommandAnswer(readParam, bufCommandAnswer, result) == false) {
            Log.w("SSDevCtl", "DoRead: Status field of answer is " + result.m_nStatus);
            MyLog.addLog("SSDevCtl", "DoRead end.", false);
            return false;
        }

        // A good status field is not enough: a nonzero scanner status also fails the read, while
        // the fields stay in result for the caller.
        if (result.m_nScanStatus != 0x00) {
            Log.w("SSDevCtl", "DoRead: Scanner Status field of answer is " + result.m_nScanStatus);
            MyLog.addLog("SSDevCtl", "DoRead end.", false);
            return false;
        }
        MyLog.addLog("SSDevCtl", "DoRead end.", false);
        return true;
    }

    private static boolean parseScannerIFAnswer(byte[] sIFAnswer, SSResult result)
    {
        // result is cleared first, so its error fields describe only this call.
        result.clear();

        // The connection ACK must be exactly 16 bytes: three big-endian ints (length, key, status)
        // are checked, and the fourth int is not read.
        if (   (sIFAnswer == null)
            || (sIFAnswer.length != 16)) {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            return false;
        }

        ByteBuffer buf = ByteBuffer.wrap(sIFAnswer);
        buf.order(ByteOrder.BIG_ENDIAN);

        int len = buf.getInt();
        if (16 != len) {
            result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
            return false;
        }

        int key = buf.getInt();
        if (SSDef.KEY_CODE != key) {
            result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
            return false;
        }

        // The status is stored before it is tested, so a caller can log the nonzero value after a
        // false return.
        result.m_nStatus = buf.getInt();
        if (0 != result.m_nStatus) {
            return false;
        }

        return true;
    }

    // Connect the scanner interface.
    private boolean connectScannerIF(SSResult result)
    {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
        + ";connectScannerIF(SSResult result) : Begin", false);
        result.clear();

        // The static target is copied once, so a concurrent reset to null after this check cannot
        // break the address lookup.
        HostInfo targetDevice = m_targetDevice;
        if(targetDevice == null){
            Log.w("SSDevCtl", "Target device information disappeared.");
            result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
            + ";connectScannerIF(SSResult result) : OverErr : Target device information disappeared", false);
            return false;
        }

        InetAddress hostAddr = null;
        try {
            hostAddr = InetAddress.getByName(targetDevice.getIPAddress());
        } catch (UnknownHostException e1) {
            Log.e("SSDevCtl", "Device to connect is unknown.", e1);
            MyLog.e("SSDevCtl", "connectScannerIF: Device to connect is unknown." , e1);
            result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTargetAddr;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
            + ";connectScannerIF(SSResult result) : OverErr : Device to connect is unknown", false);
            return false;
        }

        boolean bRet = true;
        byte[] sIFAnswerBuf = new byte[16];

        try {
            int retrycount = 0;
            do {
                try {
                    m_ScannerIFSocket = new Socket();
                    // Binding is done on the unconnected socket, before connect, so that binding
                    // takes effect for this connection.
                    LocalHostInfo.bindSocket(ServiceBindActivity.curContext, m_ScannerIFSocket);
                    m_ScannerIFSocket.connect(new InetSocketAddress(
                    		hostAddr.getHostAddress(), m_targetDevice.getPort1()), 3000);
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
                    +";connectScannerIF: SourcePort: " + m_ScannerIFSocket.getLocalPort()+" DestinationPort: "+m_ScannerIFSocket.getPort(), false);
                    break;
                } catch (IOException e2) {
                    retrycount++;
                    Log.e("SSDevCtl", "SI: Socket creation failed.", e2);
                    MyLog.e("SSDevCtl", "connectScannerIF: Socket creation failed." , e2);
                    result.m_errMethodCall = SSResult.enmCallErr.errSIConCreateSocket;
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
                    + ";connectScannerIF(SSResult result) :Err : Socket creation failed.", false);
                    if (retrycount == 3) {
                    	StackTraceElement[] stacks = e2.getStackTrace();
                        for (int i = 0; i < stacks.length; i++){
                        	MyLog.addLog("SSDevCtl", "IOException.e="+stacks[i].toString(),false);
                        }
                    	throw e2;
                    }
                }
            }
            while (retrycount < 3);

            try {
                // Reads on this socket block at most 100 ms each. The 40-byte answer and the ACK
                // are read through recvData, which is passed its own longer timeout.
                m_ScannerIFSocket.setSoTimeout(100);
            } catch (IOException e3) {
                Log.e("SSDevCtl", "SI: Failed to set socket option.", e3);
                MyLog.e("SSDevCtl", "connectScannerIF: Failed to set socket option." , e3);
                result.m_errMethodCall = SSResult.enmCallErr.errSIConSetSocketOption;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
                + ";connectScannerIF(SSResult result) : Err : Socket creation failed.", false);
                throw e3;
            }

            try {
                m_ScannerIFInput = m_ScannerIFSocket.getInputStream();
            } catch (IOException e4) {
                Log.e("SSDevCtl", "SI: Failed to get the input stream.", e4);
                MyLog.e("SSDevCtl", "connectScannerIF: Failed to get the input stream." , e4);
                result.m_errMethodCall = SSResult.enmCallErr.errSIConGetInputStream;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
                + ";connectScannerIF(SSResult result) : Err : Failed to get the input stream.", false);
                throw e4;
            }

            try {
                m_ScannerIFOutput = m_ScannerIFSocket.getOutputStream();
            } catch (IOException e5) {
                Log.e("SSDevCtl", "SI: Failed to get the output stream.", e5);
                MyLog.e("SSDevCtl", "connectScannerIF: Failed to get the output stream." , e5);
                result.m_errMethodCall = SSResult.enmCallErr.errSIConGetOutputStream;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
                + ";connectScannerIF(SSResult result) :Err : Failed to get the output stream.",false);
                throw e5;
            }

            try {
                int nTotalBytesRcvd = recvData(m_ScannerIFSocket, m_ScannerIFInput,
                        sIFAnswerBuf, 3000, 2);;
                // A short ACK is still dumped below, but bRet false skips parsing it and leads to
                // the cleanup.
                if(nTotalBytesRcvd < 16){
                    Log.w("SSDevCtl", "connectScannerIF: Answer Packet Length is not enough. ");
                    result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                    bRet = false;
                }
            } catch (SocketTimeoutException e) {
                Log.w("SSDevCtl", "SI: Failed to read the connection ACK packet.(SocketTimeoutException)", e);
                MyLog.e("SSDevCtl", "connectScannerIF: Failed to read the connection ACK packet.(SocketTimeoutException)" , e);
                result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
                + ";connectScannerIF(SSResult result) :Err : Failed to read the connection ACK packet.(SocketTimeoutException,"+e.getMessage()+")", false);
                throw e;
            } catch (IOException e) {
                Log.w("SSDevCtl", "SI: Failed to read the connection ACK packet.(IOException)", e);
                MyLog.e("SSDevCtl", "connectScannerIF: Failed to read the connection ACK packet.(IOException)" , e);
                result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
                + ";connectScannerIF(SSResult result) :Err : Failed to read the connection ACK packet.(IOException,"+e.getMessage()+")", false);
                StackTraceElement[] stacks = e.getStackTrace();
                for (int i = 0; i < stacks.length; i++){
                	MyLog.addLog("SSDevCtl", "IOException.e="+stacks[i].toString(),false);
                }
                throw e;
            }

            // Dump the ACK packet; logging failures are ignored.
            try {
    			String v = "";
    			for (int i = 0; i < 16; i++){
    				v+=String.format("0x%02X ", sIFAnswerBuf[i]);
    			}
    			MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId()
    			+ ";connectScannerIF-Response packet:" + v, false);
    		} catch (Exception e) {
    		}

            if(bRet == true){
                if (parseScannerIFAnswer(sIFAnswerBuf, result) == false) {
                    Log.w("SSDevCtl", "SI: Scanner interface connection ACK packet is incorrect.");
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
                    + ";connectScannerIF(SSResult result) : Err : SI: Scanner interface connection ACK packet is incorrect.", false);
                    bRet = false;
                }
            }
        } catch (SocketTimeoutException e) {
            // Inner handlers have already set a specific error code before rethrowing. The generic
            // code is used only when none was set, so the cause is not overwritten.
            if (result.m_errMethodCall == SSResult.enmCallErr.errNone) {
                result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
            }
            Log.w("SSDevCtl", "SI: Timeout occurred during connection.");
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
            + ";connectScannerIF(SSResult result) : Err : SI: Timeout occurred during connection.", false);
            bRet = false;
        } catch (IOException e) {
            if (result.m_errMethodCall == SSResult.enmCallErr.errNone) {
                result.m_errMethodCall = SSResult.enmCallErr.errSISockIOException;
            }
            e.printStackTrace();
            bRet = false;
        }

        // Every failure path closes and nulls the streams and socket, so callers never see a
        // half-open scanner interface.
        if(bRet == false){
            try {
                if (m_ScannerIFInput != null) {
                    m_ScannerIFInput.close();
                    m_ScannerIFInput = null;
                }
                if (m_ScannerIFOutput != null) {
                    m_ScannerIFOutput.close();
                    m_ScannerIFOutput = null;
                }
                if (m_ScannerIFSocket != null) {
                    if (!m_ScannerIFSocket.isClosed()) {
                        m_ScannerIFSocket.close();
                    }
                    m_ScannerIFSocket = null;
                }
            } catch (IOException e) {
                Log.e("SSDevCtl", "SI: Failed to close the socket and streams.", e);
                MyLog.e("SSDevCtl", "connectScannerIF: Failed to close the socket and streams." , e);
                // A close failure is recorded only when no earlier error is set, so the first
                // cause is kept.
                if (result.m_errMethodCall == SSResult.enmCallErr.errNone) {
                    result.m_errMethodCall = SSResult.enmCallErr.errSISockClose;
                }
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
                + ";connectScannerIF(SSResult result) : Err : Failed to close the socket and streams.(IOException,"+e.getMessage()+")", false);
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
        + ";connectScannerIF(SSResult result) : Over", false);
        return bRet;
    }

    // Connect the scanner interface loop.
    private boolean doConnectScannerIF(SSResult result)
    {
        boolean bRet = true;

        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
        + ";doConnectScannerIF(SSResult result) : Begin", false);

        result.clear();

        int count = 0;
        // The loop stops when m_bConnectLoop is cleared (it is volatile so another thread's change
        // is seen), when a connect succeeds, or after 100 failed calls. If the flag is already
        // false, no connect is tried and true is returned.
        while (   (m_bConnectLoop == true)
               && (bRet == true)
               && (connectScannerIF(result) == false)
              )
        {
            // Retry connection.

            count++;

            // A failure sets bRet false before the loop condition is checked again, so
            // connectScannerIF runs at most 100 times. Each call can try up to three sockets,
            // giving up to 300 connects.
            if (count >= 100) {
                Log.d("SSDevCtl", "SI: Connection retry is over.");
                bRet = false;
            }
        }

        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
        + ";doConnectScannerIF(SSResult result) : OverConnection retry is over. count = "+String.valueOf(count)+"times!!", false);

        return bRet;
    }

    private boolean doCloseServerSockIO()
    {
        try {
            if (clntSock_in != null) {
                // The input side is shut down rather than closed, because closing a socket's
                // stream closes the whole socket while the output is still in use.
                if (! clntSock.isInputShutdown()) {
                    clntSock.shutdownInput();
                }
                clntSock_in = null;
            }
            if (clntSock_out != null) {
                // Closing a socket's output stream also closes the socket, so the isClosed check
                // below is what keeps the socket from being closed twice.
                clntSock_out.close();
                clntSock_out = null;
            }
            if (clntSock != null) {
                if (! clntSock.isClosed()) {
                    clntSock.close(); // Close socket.
                }
                clntSock = null;
            }
        } catch (IOException e) {
            Log.e("SSDevCtl", "Failed to close the streams and client socket of the trigger interface.", e);
            MyLog.e("SSDevCtl", "triggerServerLoop: Failed to close the streams and client socket of the trigger interface." , e);
            // The first failure returns at once, so fields after the failing step keep their old
            // values.
            return false;
        }

        return true;
    }

}
