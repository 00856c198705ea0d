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
 * 底层 TCP/IP 通信接口 This class is for device control.
 * 
 */
public class SSDevCtl 
{
    /**
     * Static, so one manager is shared by every instance; DoEndJob and doEndJob clear its
     * continue-scan flag on every path.
     */
    public static ConnectionManager m_ConManager;

    private Socket m_ScannerIFSocket = null;

    private InputStream m_ScannerIFInput = null;

    private OutputStream m_ScannerIFOutput = null;

    /**
     * Read as the data portion by requestSense and getHardwareStatus once their answer status
     * checks pass.
     */
    private byte[] m_readBytes = null; 
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// (11)End Job ///////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * 
     * 
     * End Job 
     * 
     */
    private boolean endJob(SSResult result) 
    {
        MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";endJob Begin", false);
        int c = 0;
        result.clear();
        // Only byte 0 of the 6-byte CDB is set; the request carries transfer length 0 and no
        // outgoing data.
        byte[] cdbCommand = new byte[6];
        cdbCommand[c++] = -42;
        // The End Job answer must fill all 40 bytes; nothing beyond that is read.
        byte[] sDataToReceive = new byte[40];// 0x28
        byte[] sDataToSend = null;

        byte[] packetToSend = prepareScannerCmdRequest(cdbCommand, 0,
                sDataToSend, false);
        if (packetToSend == null) 
        {
            result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";endJob Over  Err : packetToSend is null", false);
            return false;
        }

        // m_ScannerIFSocket must be non-null here, since synchronizing on null throws
        // NullPointerException. The lock keeps this write and read pair from interleaving with
        // other exchanges locked on the same socket object.
        synchronized (m_ScannerIFSocket) 
        {
            // Drains leftover input before sending so stale bytes are not taken as this command's
            // answer.
            skipGarbageData(m_ScannerIFInput);
            try 
            {
                MyLog.addLog("SSDevCtl", "Socket communication begin(endJob)", false);
                writeData(m_ScannerIFOutput, packetToSend, 0, 0);
            } 
            catch (IOException e) 
            {
                Log.w("SSDevCtl", "Failed to send the End Job command.", e);
                MyLog.e("SSDevCtl", "endJob: Failed to send the End Job command.", e);
                result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";endJob Over  Err : Failed to send the End Job command.(IOException,"+e.getMessage() +")", false);
                StackTraceElement[] messages = e.getStackTrace();
                int length = messages.length;
                for(int i =0 ;i<length;i++)
                {
                    MyLog.addLog("SSDevCtl", "IOException.e="+messages[i].toString(), false);
                } 
                return false;
            }

            try 
            {		
                int nReceived = recvData(m_ScannerIFSocket, m_ScannerIFInput,
                        sDataToReceive, 120000, 0);
                MyLog.addLog("SSDevCtl", "Socket communication end(endJob)", false);    
                // A short answer is an error even if its status would have parsed.
                if (nReceived < sDataToReceive.length) 
                {
                    Log.w("SSDevCtl",
                            "endJob: Answer Packet Length is not enough. ");
                    result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";endJob Over  Err : Answer Packet Length is not enough.", false);
                    return false;
                }
            } 
            catch (SocketTimeoutException e) 
            {
                Log.w("SSDevCtl", "Failed to read the End Job command answer.(SocketTimeoutException)", e);
                MyLog.e("SSDevCtl", "endJob: Failed to read the End Job command answer.(SocketTimeoutException)", e);
                result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";endJob Over  Err : Failed to read the End Job command answer.(SocketTimeoutException,"+e.getMessage() +")", false);
                return false;
            } 
            catch (IOException e) 
            {
                Log.w("SSDevCtl", "Failed to read the End Job command answer.(IOException)", e);
                MyLog.e("SSDevCtl", "endJob: Failed to read the End Job command answer.(IOException)", e);
                result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";endJob Over  Err : Failed to read the End Job command answer.(IOException,"+e.getMessage() +")", false);
                StackTraceElement[] messages = e.getStackTrace();
                int length = messages.length;
                for(int i =0 ;i<length;i++)
                {
                    MyLog.addLog("SSDevCtl", "IOException.e="+messages[i].toString(), false);
                } 
                return false;
            }
            try {
                int nResult = 0;
                String returnStr = "";
                while (nResult < 40) 
                {
                    // The bound 40 must stay equal to sDataToReceive.length. Any exception here is
                    // ignored, so the hex dump never changes the result.
                    String tempStr = String.format("0x%02X ", sDataToReceive[nResult]);
                    returnStr = returnStr + tempStr;
                    nResult += 1;
                }
                MyLog.addLog("Service", 
                        "Current Thread id :" + Thread.currentThread().getId() +
                        ";endJob-Response packet:" + returnStr, false);    
            } 
            catch (Exception e) 
            {
            }
            if (!parseScannerCommandAnswer(sDataToReceive, result)) 
            {
                Log.w("SSDevCtl", "endJob: Status field of answer is " + result.m_nStatus);
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";endJob Over  Err : Status field of answer is " + result.m_nStatus, false);
                return false;
            }
            // A good status field is not enough; a nonzero scanner status also fails.
            if (result.m_nScanStatus != 0) 
            {
                Log.w("SSDevCtl","endJob: Scanner Status field of answer is "+ result.m_nScanStatus);
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";endJob Over  Err : Scanner Status field of answer is " + result.m_nScanStatus, false);
                return false;
            }
        }
        
        MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";endJob Over", false);
        // Runs only on full success and after the lock is released; every failure path returns
        // earlier without starting the timer.
        startAutoDisconnectTimer();
        return true;
    }
    
    /**
     * 
     * 停止扫描 DoEndJob 
     * 
     */
    private boolean DoEndJob(SSResult result, boolean isDisconnect) 
    {
        result.clear();
        boolean rc = true;

        // Reconnects if any one of socket, input or output is null; endJob synchronizes on the
        // socket and needs it set.
        if ((m_ScannerIFInput == null) || (m_ScannerIFOutput == null)
                || (m_ScannerIFSocket == null))
        {
            rc = doConnectScannerIF(result);
        }
        
        if (rc) 
        {
            // With the bound at 1 this runs exactly once. If the bound is raised, only a socket
            // timeout causes another attempt; success or any other error stops the loop.
            for (int nRetry = 0; nRetry < 1; nRetry++) 
            {
                rc = endJob(result);
                if (rc || (result.m_errMethodCall != SSResult.enmCallErr.errSISockTimeOut)) 
                {
                    break;
                }
            }
            // Only reached when connected, so a failed connect never triggers a close.
            if (isDisconnect) 
            {
                doCloseScannerIF();
            }
        }
        // Cleared on every path, including when connecting fails.
        m_ConManager.setContinueScan(false);
        return rc;
    }
    
    /**
     * 
     * do end job 
     * 
     */
    private boolean doEndJob(SSResult result)
    {
        // Unlike DoEndJob this does not connect first. The socket must already be open or endJob
        // throws NullPointerException at its synchronized block.
        result.clear();
        MyLog.addLog("SSDevCtl", "doEndJob begin.", false);    
        boolean rc = true;
        
        // Runs exactly once; a higher bound would retry only after a socket timeout.
        for (int nRetry = 0; nRetry < 1; nRetry ++)
        {            
            rc = endJob(result);                    
            if (rc || result.m_errMethodCall != SSResult.enmCallErr.errSISockTimeOut)
            {
                break;
            }          
        }
        if (!m_ConManager.isContinueScan())
        {
            doCloseScannerIF();
        }
        m_ConManager.setContinueScan(false);
        MyLog.addLog("SSDevCtl", "doEndJob end.", false);    
        return rc;
    }
    
    /**
     * 
     * Parses the 18 byte Request Sense data into the sense object.
     * 
     */
    private boolean parseRequestSenseDataRead(byte[] sDataRead, SSSense clsSense, SSResult result) 
    {
        MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";parseRequestSenseDataRead : Begin", false);
        result.clear();
        // Exactly 18 (0x12) bytes are required. Any other length, including empty, fails without
        // touching clsSense.
        if ((sDataRead == null) || (sDataRead.length != 0x12) || (clsSense == null))
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";parseRequestSenseDataRead : Over  Err : Fialed to check param", false);
            return false;
        }
        byte nValue = 0;
        ByteBuffer buffRead = ByteBuffer.wrap(sDataRead);
        buffRead.order(ByteOrder.BIG_ENDIAN);
        // Bytes 0 and 1 are skipped, and byte 2 carries the flags and sense key. For example, 0x63
        // gives bEOM and bILI true and nSenseKey 3.
        nValue = buffRead.get();
        nValue = buffRead.get();
        nValue = buffRead.get();
        clsSense.bEOM = (nValue & 0x40) > 0;
        clsSense.bILI = (nValue & 0x20) > 0;
        clsSense.nSenseKey = (byte) (nValue & 0xF);
        
        // Bytes 3 to 6 form a signed big-endian int; for example, 00 00 01 00 gives 256.
        clsSense.nInformation = buffRead.getInt();
        // Byte 7 is read and discarded and bytes 8 to 11 are skipped, so code and qualifier come
        // from bytes 12 and 13. Bytes 14 to 17 are not read.
        nValue = buffRead.get();
        buffRead.getInt();
        
        clsSense.nSenseCode = buffRead.get();
        clsSense.nSenseQualifier = buffRead.get();
        MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";parseRequestSenseDataRead : Over", false);    
        return true;
    }
    
    /**
     * 
     * 
     * Request Sense 
     * 
     */
    private boolean requestSense(SSSense clsSense, SSResult result) 
    {	
        MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : Begin", false);    
        int c = 0;
        result.clear();
        if (clsSense == null) 
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : OverErr : sense is null", false);
            return false;
        }
        byte[] cdbCommand = new byte[6];
        // 6-byte CDB with the allocation length 18 in byte 4. It matches the 18 passed as transfer
        // length and the size parseRequestSenseDataRead demands.
        cdbCommand[c++] = 3;
        c = 4;
        cdbCommand[c++] = 18;
        // 58 equals the 40-byte answer size used elsewhere here plus the 18 requested bytes; a
        // shorter read fails below.
        byte[] sDataToReceive = new byte[58];
        byte[] sDataToSend = null;

        byte[] packetToSend = prepareScannerCmdRequest(cdbCommand, 18,
                sDataToSend, false);
        if (packetToSend == null) 
        {
            result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : OverErr : packetToSend is null", false);
            return false;
        }

        // Drains leftover input so stale bytes are not taken as the sense answer.
        skipGarbageData(m_ScannerIFInput);
        try 
        {
            MyLog.addLog("SSDevCtl", "Socket communication begin(requestSense)", false);
            writeData(m_ScannerIFOutput, packetToSend, 0, 0);
        } 
        catch (IOException e)
        {
            Log.w("SSDevCtl", "Failed to send the Request Sense command.", e);
            MyLog.e("SSDevCtl", "requestSense: Failed to send the Request Sense command.", e);
            result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : OverErr :Failed to send the Request Sense command.(IOException,"+e.getMessage() +")", false);
            StackTraceElement[] messages = e.getStackTrace();
            int length = messages.length;
            for(int i =0 ;i<length;i++)
            {
                MyLog.addLog("SSDevCtl", "IOException.e="+messages[i].toString(), false);
            }    
            return false;
        }
        
        try {
            int nReceived = recvData( m_ScannerIFSocket, m_ScannerIFInput, sDataToReceive, 120000, 0);
            MyLog.addLog("SSDevCtl", "Socket communication end(requestSense)", false);
            if (nReceived < sDataToReceive.length) 
            {
                Log.w("SSDevCtl", "requestSense: Answer Packet Length is not enough. ");
                result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : OverErr : Answer Packet Length is not enough.", false);    
                return false;
            }
        } 
        catch (SocketTimeoutException e) 
        {
            Log.e("SSDevCtl", "Failed to read the Request Sense command answer.(SocketTimeoutException)", e);
            MyLog.e("SSDevCtl", "requestSense: Failed to read the Request Sense command answer.(SocketTimeoutException)", e);
            result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : OverErr : Failed to read the Request Sense command answer.(SocketTimeoutException,"+e.getMessage() +")", false);
            return false;
        } 
        catch (IOException e) 
        {
            Log.e("SSDevCtl", "Failed to read the Request Sense command answer.(IOException)", e);
            MyLog.e("SSDevCtl", "requestSense: Failed to read the Request Sense command answer.(IOException)", e);
            result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : OverErr : Failed to read the Request Sense command answer.(IOException,"+e.getMessage() +")", false);    
            StackTraceElement[] messages = e.getStackTrace();
            int length = messages.length;
            for(int i =0 ;i<length;i++)
            {
                MyLog.addLog("SSDevCtl", "IOException.e="+messages[i].toString(), false);
            }
            return false;
        }
        try {
            int nResult = 0;
            String returnStr = "";
            // The bound 58 must stay equal to sDataToReceive.length; errors in this dump are
            // ignored.
            while (nResult < 58) 
            {
                String tempStr = String.format("0x%02X ", sDataToReceive[nResult]);
                returnStr = returnStr + tempStr;
                nResult += 1;
            }
            
            MyLog.addLog("Service", 
                    "Current Thread id :" + Thread.currentThread().getId() + 
                    ";requestSense-Response packet:" + returnStr, false);
        } 
        catch (Exception e)
        {
        }
        if (!parseScannerCommandAnswer(sDataToReceive, result)) 
        {
            Log.w("SSDevCtl", "requestSense: Status field of answer is "+ result.m_nStatus);
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : OverErr : Status field of answer is " + result.m_nStatus, false);    
            return false;
        }
        if (result.m_nScanStatus != 0) 
        {
            Log.w("SSDevCtl",
                    "requestSense: Scanner Status field of answer is "
                            + result.m_nScanStatus);
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : OverScanner Status field of answer is " + result.m_nScanStatus, false);    
            return false;
        }
        MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";requestSense : Over", false);
        // The sense data comes from m_readBytes, not from sDataToReceive. It must hold exactly 18
        // bytes, and the parse clears result again before filling clsSense.
        return parseRequestSenseDataRead( m_readBytes, clsSense, result);
  
    }

    /**
     * 
     * Request Sense, connecting first if needed 
     * 
     */
    private boolean doRequestSense(boolean isDisconnect, SSSense clsSense, SSResult result) 
    {
        MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() + ";doRequestSense begin", false);    
        boolean rc = true;
        if ((m_ScannerIFInput == null) || (m_ScannerIFOutput == null)
                || (m_ScannerIFSocket == null))
        {
            rc = doConnectScannerIF(result);
        }
        if (rc) 
        {
            // rc becomes the sense result, and the close below still happens when the sense fails.
            rc = requestSense(clsSense, result);
            if (isDisconnect) 
            {
                doCloseScannerIF();
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() + ";doRequestSense end", false);
        return rc;
    }
    
    /**
     * 
     * Parses the 32 byte Get Hardware Status data into the status object.
     * 
     */
    private boolean parseGetHardwareStatusDataRead(byte[] sDataRead, SSHardStatus clsStatus, SSResult result) 
    {
        MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";parseGetHardwareStatusDataRead Begin ", false);
        result.clear();
        // Exactly 32 bytes are required; a null or wrong-sized array leaves clsStatus untouched.
        if ((clsStatus == null) || (sDataRead == null)
                || (sDataRead.length != 32)) 
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";parseGetHardwareStatusDataRead Over  Err : Failed to check param", false);
            return false;
        }

        byte nValue = 0;
        ByteBuffer buffRead = ByteBuffer.wrap(sDataRead);
        buffRead.order(ByteOrder.BIG_ENDIAN);
        
        // Bytes 0 and 1 are skipped; bit 7 of byte 2 sets bTOP.
        nValue = buffRead.get();
        nValue = buffRead.get();
        nValue = buffRead.get();
        clsStatus.bTOP = (nValue & 0x80) > 0;
        // Byte 3 gives bit 7 bHE, bit 5 bADFC and bit 0 bEXIT. Masking 0x80 works on a negative
        // byte: 0x80 widens to -128, and -128 & 0x80 is 128.
        nValue = buffRead.get();
        clsStatus.bHE = (nValue & 0x80) > 0;
        clsStatus.bADFC = (nValue & (byte) 32) > 0;
        clsStatus.bEXIT = (nValue & (byte) 1) > 0;
        // Byte 4 gives bit 7 bSLEP, bit 5 bST_LGSW and bit 0 bST_SW.
        nValue = buffRead.get();
        clsStatus.bSLEP = (nValue & 0x80) > 0;
        clsStatus.bST_LGSW = (nValue & (byte) 32) > 0; 
        clsStatus.bST_SW = (nValue & (byte) 1) > 0;
        // Byte 5 is skipped; bit 0 of byte 6 sets bDFEED.
        nValue = buffRead.get();
        nValue = buffRead.get();
        clsStatus.bDFEED = (nValue & (byte) 1) > 0;
        nValue = buffRead.get();
        
        // Byte 7 is compared as a whole code rather than as bits, so at most one of these four
        // flags is true; 93 is 0x5D.
        clsStatus.bMultiFeedOverlaped = (nValue == 0x55); 
        clsStatus.bMAX_READ_LEN_ERR = (nValue == 0x31);
        clsStatus.bPAGE_NUM_ERR = (nValue == 93);
        clsStatus.bPAPER_LEN_ERR = (nValue == 0x5E);
        // Bytes 8 to 13 are skipped; byte 14 holds bits 3 to 6 for the scan flags.
        nValue = buffRead.get();
        nValue = buffRead.get();
        nValue = buffRead.get();
        nValue = buffRead.get();
        nValue = buffRead.get();
        nValue = buffRead.get();
        nValue = buffRead.get();
        clsStatus.bSCAN_CANCEL = (nValue & (byte) 8) > 0;
        clsStatus.bNON_SEP = (nValue & (byte) 16) > 0;
        clsStatus.bCONTINUE = (nValue & (byte) 32) > 0;
        clsStatus.bSCAN_END = (nValue & (byte) 64) > 0;
        // Bytes 15 and 16 are skipped; bit 5 of byte 17 sets bBTR_CHG_TMP_STOP.
        nValue = buffRead.get();
        nValue = buffRead.get();
        nValue = buffRead.get();
        clsStatus.bBTR_CHG_TMP_STOP = (nValue & (byte) 32) > 0;
        // Byte 18 is kept whole. It is signed, so values above 0x7F show as negative in
        // nBTR_POWER.
        nValue = buffRead.get();
        clsStatus.bBTR_POWER_ZERO = nValue == 0; 
        byte nBTR_POWER = nValue;
        clsStatus.nBTR_POWER = nBTR_POWER;
        // Bytes 19 and 20 are skipped, and bits 1 and 0 of byte 21 are used. Bytes 22 to 31 are
        // not read.
        nValue = buffRead.get();
        nValue = buffRead.get();
        nValue = buffRead.get();
        clsStatus.bDIS_MFDTCT = (nValue & (byte) 2) > 0;
        clsStatus.bSAVE_MFIMG = (nValue & (byte) 1) > 0;
        MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() + ";parseGetHardwareStatusDataRead Over ", false);    
        return true;
    }
    
    /**
     * 
     * 
     * Get Hardware Status 
     * 
     */
    private boolean getHardwareStatus(SSHardStatus clsStatus, SSResult result) 
    {
        MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Begin ", false);
        int c = 0;
        result.clear();
        if (clsStatus == null) 
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Over  Err : status is null", false);
            return false;
        }
        // 10-byte CDB with allocation length 32 in byte 8. It matches the transfer length and the
        // 32 bytes parseGetHardwareStatusDataRead requires.
        byte[] cdbCommand = new byte[10];
        cdbCommand[c++] = -62;
        c = 8;
        cdbCommand[c++] = 32;
        byte[] sDataToReceive = new byte[40];
        byte[] sDataToSend = null;
        byte[] packetToSend = prepareScannerCmdRequest(cdbCommand, 32,
                sDataToSend, false);
        if (packetToSend == null) 
        {
            result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Over  Err : packetToSend is null", false);    
            return false;
        }

        synchronized (m_ScannerIFSocket) 
        {
            skipGarbageData(m_ScannerIFInput);

            try 
            {
                MyLog.addLog("SSDevCtl", "Socket communication begin(getHardwareStatus)", false);    
                writeData( m_ScannerIFOutput, packetToSend, 0, 0);
            } 
            catch (IOException e) 
            {
                Log.w("SSDevCtl", "Failed to send the Get Hardware Status command.", e);
                MyLog.e("SSDevCtl", "getHardwareStatus: Failed to send the Get Hardware Status command.", e);    
                result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Over  Err : Failed to send the Get Hardware Status command.(IOException,"+e.getMessage() +")", false);
                StackTraceElement[] messages = e.getStackTrace();
                int length = messages.length;
                for(int i =0 ;i<length;i++)
                {
                    MyLog.addLog("SSDevCtl", "IOException.e="+messages[i].toString(), false);
                }
                return false;
            }

            try 
            {
                // The 40-byte answer must arrive in full; the 32 status bytes are taken from
                // m_readBytes afterwards.
                int nReceived = recvData(m_ScannerIFSocket, m_ScannerIFInput, sDataToReceive, 120000, 0);
                if (nReceived < sDataToReceive.length) 
                {
                    Log.w("SSDevCtl", "getHardwareStatus: Answer Packet Length is not enough. ");
                    result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Over  Err : Answer Packet Length is not enough.", false);    
                    return false;
                }
            } 
            catch (SocketTimeoutException e) 
            {
                Log.w("SSDevCtl", "Failed to read the Get Hardware Status command answer.(SocketTimeoutException)", e);
                MyLog.e("SSDevCtl", "getHardwareStatus: Failed to read the Get Hardware Status command answer.(SocketTimeoutException)", e);
                result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Over  Err : Failed to read the Get Hardware Status command answer.(SocketTimeoutException,"+e.getMessage() +")", false);    
                return false;
            } 
            catch (IOException e) 
            {
                Log.w("SSDevCtl", "Failed to read the Get Hardware Status command answer.(IOException)", e);
                MyLog.e("SSDevCtl", "getHardwareStatus: Failed to read the Get Hardware Status command answer.(IOException)", e);
                result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Over  Err : Failed to read the Get Hardware Status command answer.(IOException,"+e.getMessage() +")", false);    
                StackTraceElement[] messages = e.getStackTrace();
                int length = messages.length;
                for(int i =0 ;i<length;i++)
                {
                    MyLog.addLog("SSDevCtl", "IOException.e="+messages[i].toString(), false);
                }
                return false;
            }			
            try {
                int nResult = 0;
                String returnStr = "";
                // The bound 40 must stay equal to sDataToReceive.length; errors in this dump are
                // ignored.
                while (nResult < 40) 
                {
                    String tempStr = String.format("0x%02X ", sDataToReceive[nResult]);
                    returnStr = returnStr + tempStr;
                    nResult += 1;
                }
                
                MyLog.addLog("Service", 
                        "Current Thread id :" + Thread.currentThread().getId() + 
                        ";getHardwareStatus-Response packet:" + returnStr, false);
            } 
            catch (Exception e) 
            {
            }
            // This command checks its answer with its own parser rather than
            // parseScannerCommandAnswer.
            if (!parseScannerGetHardwareStatusCommandAnswer(sDataToReceive, result)) 
            {
                Log.w("SSDevCtl", "getHardwareStatus: Status field of answer is "+ result.m_nStatus);
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Over  Err : parseScannerGetHardwareStatusCommandAnswer false", false);    
                return false;
            }

            if (result.m_nScanStatus != 0) 
            {
                Log.w("SSDevCtl","getHardwareStatus: Scanner Status field of answer is "+ result.m_nScanStatus);
                MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Over  Err : Scanner Status field of answer is "+ result.m_nScanStatus, false);    
                return false;
            }
            
            MyLog.addLog("SSDevCtl","Current Thread id :"+ Thread.currentThread().getId() + ";getHardwareStatus Over ", false);    
            //dump
            try 
            {                
                String returnStr2 = "";
                // If m_readBytes is null the exception is ignored here, and the parse below fails
                // with errParamCheckFailed.
                for (int i = 0; i < m_readBytes.length; i ++) 
                {
                    String tempStr = String.format("0x%02X ", m_readBytes[i]);
                    returnStr2 = returnStr2 + tempStr;                        
                }
                MyLog.addLog("Service", "Current Thread id :"+ Thread.currentThread().getId() + 
                    "------------------------------------------->;getHardwareStatus-Response packet:"+ returnStr2, false);    
            } 
            catch (Exception e) 
            {
            }
            //dump
            return  parseGetHardwareStatusDataRead(m_readBytes, clsStatus, result);
        }
        
    }
}
