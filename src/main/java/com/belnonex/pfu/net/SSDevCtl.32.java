package com.belnonex.pfu.net;

import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SSDevCtl
{
    /**
     * Static, so every instance shares one target device.
     */
    private static HostInfo m_targetDevice = null;
    private Socket m_AppIFSocket = null;
    private InputStream m_AppIFInput = null;
    private OutputStream m_AppIFOutput = null;

    /**
     * Ring buffer of the last nCapacity sequence IDs. Once it is full, each put overwrites the
     * oldest entry.
     */
    class SequenceID_FIFO
    {
        /**
         * nCapacity must be at least 1, or the first put indexes an empty array. Slots start at 0,
         * so isOccupyed(0) is true until every slot has been overwritten.
         */
        public SequenceID_FIFO(int nCapacity)
        {
            m_nBufs = new int[nCapacity];
            for(int i = 0; i < nCapacity; i++)
            {
                m_nBufs[i] = 0;
            }
        }

        public void put(int nNum)
        {
            m_nBufs[m_nPos] = nNum;
            m_nPos++;
            if (m_nPos == m_nBufs.length)
            {
                m_nPos = 0;
            }
        }

        /**
         * Linear scan over all slots; duplicates are allowed and any match counts.
         */
        public boolean isOccupyed(int nNum)
        {
            for(int i = 0; i < m_nBufs.length; i++)
            {
                if (m_nBufs[i] == nNum)
                {
                    return true;
                }
            }
            return false;
        }

        int m_nPos = 0;
        int[] m_nBufs;
    }

    /**
     * Sends profile st with command 4119 and waits up to timeOut for a 4116-byte answer. Returns
     * true only if the parse succeeds and the scanner status is 0; otherwise
     * result.m_errMethodCall records the reason.
     */
    private boolean setProFileForScloud(APP_SFC_WIFI_BASE_ST st, int timeOut, SSResult result)
    {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method Begin", false);
        byte[] cmdPacketToSend = null; //local known command
        byte[] answerPacket = null; //network get ,need to be parse
        int cmdPacketLength = 0;
        int answerPacketLength = 0;
        // Cleared first so error fields describe only this call.
        result.clear();
        if (m_targetDevice == null)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err : target device disappear", false);
            return false;
        }
        if (st == null)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err : param is null", false);
            return false;
        }
        
        // 4116 is the fixed answer size: a 20-byte header (length, key code, status, task id,
        // source id, object type, parameter length) plus up to 4096 parameter bytes.
        answerPacketLength = 4116;
        answerPacket = new byte[answerPacketLength];
        // Payload size; it must match the 248-byte buffer built by changeProFileForScloudToByte.
        int bufsize = 248;
        byte[] bufets = changeProFileForScloudToByte(st);
        if (bufets == null)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err : param is null", false);
            return false;
        }
        cmdPacketToSend = prepareSetWifiCMD(4119, 
                bufsize,
                bufets);
        if (cmdPacketToSend == null)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err : packetToSend is null", false);
            return false;
        }
        //go to comm
        synchronized(m_AppIFSocket)
        {
            // Skipping input, writing and reading all happen under the socket lock, so another
            // exchange on the same connection cannot interleave with this request/answer pair.
            skipGarbageData(m_AppIFInput);
            try
            {
                writeData(m_AppIFOutput, cmdPacketToSend, 0, cmdPacketLength);
            } 
            catch (IOException e)
            {
                MyLog.addLog("SSDevCtl", " Failed to send the set Profile for Scloud command.", false);
                result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err :Failed to send the set Profile for Scloud command.(IOException," + e.getMessage() + ")", false);
                return false;
            }
            try
            {
                // Any answer shorter than 4116 bytes is rejected before parsing, since the parser
                // requires the full fixed size.
                int recvlen = recvData(m_AppIFSocket, m_AppIFInput, answerPacket, timeOut, 0);
                if (recvlen < answerPacketLength)
                {
                    result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err : set Profile for Scloud Answer Packet Length is not enough.", false);
                    return false;
                }
            } 
            catch (SocketTimeoutException e)
            {
                MyLog.addLog("SSDevCtl", " Failed to read the set Profile for Scloud command answer.(SocketTimeoutException)", false);
                result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err : Failed to read the set Profile for Scloud command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
                return false;
            }
            catch (IOException e)
            {
                MyLog.addLog("SSDevCtl", " Failed to read the set Profile for Scloud command answer.(IOException)", false);
                result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err : Failed to read the set Profile for Scloud command answer.(IOException," + e.getMessage() + ")", false);
                return false;                
            }

            if(parseSetProFileForScloud(answerPacket, result) == false)
            {
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err : Status field of answer is " + result.m_nStatus, false);
                return false;
            }
            if (result.m_nScanStatus != 0)
            {
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End Err : Scanner Status field of answer is " + result.m_nScanStatus, false);
                return false;
            }
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method End ", false);
        return true;
        }
    }
    
    /**
     * Validates in order: array size, declared length, key code, header status, parameter length,
     * then the echoed command code. The first mismatch sets errParamCheckFailed.
     */
    private boolean parseSetProFileForScloud(byte[] pAnswerPacket, SSResult result)
    {
        result.clear();
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method Begin", false);
        
        if (pAnswerPacket == null || pAnswerPacket.length != 4116)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";method Over  Err : Failed to check param", false);
            return false;
        }
        if (m_targetDevice == null)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";method Over  Err : target device disparear", false);
            return false;
        }
        final byte[] answerPacket = pAnswerPacket;
        
        // The outer header is big-endian, but the parameter block read below is little-endian.
        ByteBuffer bb = ByteBuffer.wrap(answerPacket);
        bb.order(ByteOrder.BIG_ENDIAN);
        int packetLength = bb.getInt();
        if (4116 != packetLength)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";method Over  Err : Failed to check param", false);
            return false;
        }
        int keycode = bb.getInt();
        if (SSDef.KEY_CODE != keycode)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";method Over  Err : Failed to check param", false);
            return false;
        }
        result.m_nStatus= bb.getInt();
        if (result.m_nStatus != 0)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";method Over  Err : Failed to check param", false);
            return false;
        }
        // skip task id, source id and object type
        bb.getInt();
        bb.get();
        bb.get();
        short nParamLen = bb.getShort();
        // The bounds keep the parameter block inside the 4096 bytes left after the 20-byte header,
        // and long enough for the command code and result. A negative short also fails the lower
        // bound.
        if (nParamLen > 4096 || nParamLen < 16)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";method Over  Err : Failed to check param", false);
            return false;
        }
        byte[] param = new byte[nParamLen];
        bb.get(param);
        
        ByteBuffer chw3 = ByteBuffer.wrap(param);
        chw3.order(ByteOrder.LITTLE_ENDIAN);
        // The answer must echo the command code that was sent (4119).
        int nCommandCode = chw3.getInt();
        if (4119 != nCommandCode)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";method Over  Err : Failed to check param", false);
            return false;
        }
        // The Wi-Fi operation result is stored in result, and a non-zero value also sets
        // errParamCheckFailed.
        result.m_nWifiOpeResult = chw3.getInt();
        if (result.m_nWifiOpeResult != 0)
        {
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";method Over  Err : Failed to check param", false);
            return true;
        }
        else
        {
             MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Method Over", false);
             return true;
        }
    }
    
    private byte[] changeProFileForScloudToByte(APP_SFC_WIFI_BASE_ST st)
    {
        // The eight fields are copied in this order into exactly 248 bytes. If their lengths sum
        // to more, put throws BufferOverflowException; if they sum to less, the tail stays zero.
        ByteBuffer bb = ByteBuffer.allocate(248);
        // Byte order has no effect on byte-array puts; it would only matter for multi-byte values.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(st.ap_essid_cz);
        bb.put(st.rsv1_cz);
        bb.put(st.ap_wifi_sec_st.ap_auth_cz);
        bb.put(st.ap_wifi_sec_st.rsv1_cz);
        bb.put(st.ap_wifi_sec_st.ap_ciphers_cz);
        bb.put(st.ap_wifi_sec_st.rsv2_cz);
        bb.put(st.ap_wifi_sec_st.ap_seckey_cz);
        bb.put(st.ap_wifi_sec_st.rsv3_cz);
        return bb.array();        
    }
}
