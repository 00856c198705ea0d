package com.belnonex.pfu.net;

import android.util.Log;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class is defined to execute commands from Application and communicate with scanner
 *
 */
public class SSDevCtl
{
    /**
     * Shared by the static request builders, which take the device address bytes from it. If it
     * yields no address, every request builder returns null.
     */
    public static ConnectionManager m_ConManager;
    /**
     * The app-interface and scanner-interface connections each keep a socket with its own streams.
     * Each socket object also serves as the lock for its exchanges, so it must be set before any
     * send.
     */
    private Socket m_AppIFSocket = null;
    private InputStream m_AppIFInput = null;
    private OutputStream m_AppIFOutput = null;
    private Socket m_ScannerIFSocket = null;
    private InputStream m_ScannerIFInput = null;
    private OutputStream m_ScannerIFOutput = null;

    /**
     * This method is used to set battery save mode.
     * @param err  One place to save error information.
     * @return true when setting power mode succeeds, otherwise false
     */
    private boolean setBatterySaveMode(SSResult err)
    {
        // Builds the set-battery-save command, sends it on the scanner connection, and waits for a
        // 40-byte answer. It returns true only if the send, the length check, the answer parse and
        // the scanner status check all succeed. On any failure err.m_errMethodCall or the status
        // fields say which step failed.
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setBatterySaveMode Begin", false);
        err.clear();
        // Bytes that are not assigned below stay zero. The mss_fid[2] = 0 line restates that
        // default.
        byte[] mss_fid = new byte[8];
        byte[] stuBatterySaveParaPkt = new byte[40];
        mss_fid[0] = -21;
        mss_fid[5] = 4;
        mss_fid[2] = 0;
        // A null result means the command could not be built. It is reported as
        // errLocalInfoUnknown without touching the socket.
        byte[] scannerCmd = prepareScannerCmdRequest(mss_fid,0,prepareSetBatterySaveData(),false);
        if (scannerCmd == null)
        {
            err.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setBatterySaveMode OverErr : packetToSend is null", false);
            return false;
        }

        // Send scanner command and get response.
        synchronized (this.m_ScannerIFSocket)
        {
            // Runs before the write, so anything it drains cannot be mistaken for the reply read
            // below.
            skipGarbageData(this.m_ScannerIFInput);

            try
            {
                MyLog.addLog("SSDevCtl", "Socket communication begin(setBatterySaveMode)", false);
                this.writeData(this.m_ScannerIFOutput, scannerCmd, 0, 0);
            }
            catch (IOException e)
            {
                Log.w("SSDevCtl", "Failed to send the Battery Save Mode command.", e);
                MyLog.e("SSDevCtl", "startJob: Failed to send the Battery Save Mode command.", e);
                err.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : Failed to send the Battery Save Mode command.(IOException," + e.getMessage() + ")", false);
                StackTraceElement ste[] = e.getStackTrace();
                for (int i = 0; i < ste.length; i++)
                {                	
                	MyLog.addLog("SSDevCtl", "IOException.e=" + ste[i].toString(), false);
                }
                return false;
            }

            // Read setBatterySave command answer
            try
            {
                // This timeout argument is four times the 30000 used for the app-interface
                // replies. Any read shorter than the full 40-byte buffer is treated as a failure
                // before parsing.
                int nRead = this.recvData(this.m_ScannerIFSocket, this.m_ScannerIFInput, stuBatterySaveParaPkt, 120000, 0);
                if (nRead < 40)
                {
                    Log.w("SSDevCtl", "setBatterySaveMode: Answer Packet Length is not enough. ");
                    err.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setBatterySaveMode Over Err :Answer Packet Length is not enough.", false);
                    return false;
                }
            }
            catch (SocketTimeoutException e)
            {
                Log.w("SSDevCtl", "Failed to read the Battery Save Mode command answer.(SocketTimeoutException)", e);
                MyLog.e("SSDevCtl", "setBatterySaveMode: Failed to read the Start Job command answer.(SocketTimeoutException)", e);
                err.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : Failed to read the Battery Save Mode command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
                return false;
            }
            catch (IOException e)
            {
                Log.w("SSDevCtl", "Failed to read the Battery Save Mode command answer.(IOException)", e);
                MyLog.e("SSDevCtl", "startJob: Failed to read the Battery Save Mode command answer.(IOException)", e);
                err.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : Failed to read the Battery Save Mode command answer.(IOException," + e.getMessage() + ")", false);
                StackTraceElement ste[] = e.getStackTrace();
                for (int i = 0; i < ste.length; i++)
                {        
                	MyLog.addLog("SSDevCtl", "IOException.e=" + ste[i].toString(), false);
                }	
                return false;
            }

            // The hex dump is for the log only. Any exception while building it is swallowed, so
            // logging can never fail the command. It runs only after the length check has passed,
            // so all 40 bytes are filled.
            try
            {
                String strTemp = "";
                for (int i = 0; i < 40; i++)
                {
                    strTemp = strTemp + String.format("0x%02X ", stuBatterySaveParaPkt[i]);
                }
                MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";" + "setBatterySaveMode" + "-Response packet:" + strTemp,false);
            }
            catch (Exception e)
            {
            }

            // Parse response packet.
            if (!this.parseScannerCommandAnswer(stuBatterySaveParaPkt, err))
            {
                Log.w("SSDevCtl", "setBatterySaveMode: Status field of answer is " + err.m_nStatus);
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";Battery Save Mode Over Err : setBatterySaveMode: Status field of answer is " + err.m_nStatus, false);
                return false;
            }

            // A well-formed answer is still a failure unless the separate scanner status is also
            // 0.
            if (err.m_nScanStatus != 0)
            {
                Log.w("SSDevCtl", "startJob: Scanner Status field of answer is " + err.m_nScanStatus);
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setBatterySaveMode Over Scanner Status field of answer is " + err.m_nScanStatus, false);
                return false;
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setBatterySaveMode Over", false);
        return true;
    }
    
    /**
     * Prepare request data for battery save mode 
     * 
     * @return Data to be sent when setting battery save mode
     */
    private static byte[] prepareSetBatterySaveData()
    {
        // Produces 4 bytes: one mapped value followed by three zeros. Byte order has no effect,
        // because only single bytes are put.
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.BIG_ENDIAN);
        PreferenceInfo info = PreferenceInfo.getInstance();       
            // Preference values 0 to 6 map to the bytes 1, 3, 5, 10, 15, 60 and 0xFF. Any other
            // value falls back to 15, the same as value 4.
            if (info.getPowerOffTime() == 0)
                buf.put((byte) 1);
            else if (info.getPowerOffTime() == 1)
                buf.put((byte) 3);
            else if (info.getPowerOffTime() == 2)
                buf.put((byte) 5);
            else if (info.getPowerOffTime() == 3)
                buf.put((byte) 10);
            else if (info.getPowerOffTime() == 4)
                buf.put((byte) 15);
            else if (info.getPowerOffTime() == 5)
                buf.put((byte) 60);
            else if (info.getPowerOffTime() == 6)
                buf.put((byte) -1);
            else
                buf.put((byte) 15);
            buf.put((byte) 0);
            buf.put((byte) 0);
            buf.put((byte) 0);
        return buf.array();
    }

    /**
     * Upload (up to one packet) scanned data from scanner to service.
     * 
     * @param div           Either 0x20, 0x40, or 0x80.
     * @param tot_raw_size  Total size of the uploaded data.
     * @param offset        Offset within the uploaded data at which this packet's data begins.
     * @param this_raw_data Buffer to hold this packet's data
     * @param this_raw_size Actual size of data in this packet.
     * @return success (true) or failure (false).
     */
    public boolean doXferData(int div,          // UINT32
                                long tot_raw_size,  // UINT32
                                int offset,       // UINT32
                                byte[] this_raw_data,
                                int this_raw_size,  // UINT32
                                SSResult err)       // OUT type mid_err* type
    {
        // Opens the app-interface connection, sends one data packet and closes the connection
        // again. Everything runs under the lock on this, so only one transfer or firmware update
        // uses the app connection at a time.
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doXferData Begin ", false);
        boolean bRet = true;
        err.clear();
        synchronized (this)
        {
    	    MyLog.addLog("SSDevCtl", "doConnectAppIF." , false);
    	    
            // If the connection fails, nothing is opened, so nothing is closed. err keeps the
            // connect error.
            if (doConnectAppIF(err, false) != true)
            {
                bRet = false;
                MyLog.addLog("SSDevCtl", "doConnectAppIF failed." , false);
            }
            else 
            {
                MyLog.addLog("SSDevCtl", "doConnectAppIF succeed." , false);
                
                bRet = xferData(div, tot_raw_size, offset, this_raw_data, this_raw_size, err);
                if (bRet == false)
                {
                    if (err.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut)
                    {
                        MyLog.addLog("SSDevCtl", "doCloseAppIF begin." , false);
                        MyLog.addLog("SSDevCtl", "doCloseAppIF end." , false);
                    }
                }
                // Closes after every successful connect, whether the transfer worked or not, so
                // the next call always starts from a fresh connection.
                doCloseAppIF();
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doXferData Over ", false);

        return bRet;
    }

    /**
     * Transfer the scanned data.
     * 
     * @return success (true) or failure (false).
     */
    private boolean xferData(int div, // UINT32
                            long tot_raw_size, // UINT32
                            int offset, // UINT32
                            byte[] this_raw_data,
                            int this_raw_size, // UINT32
                            SSResult err)
    {
        // err is cleared again here. Only the outcome of this exchange is left in it, not anything
        // from the connect step.
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";xferData Begin", false);
        err.clear();

        byte[] packetToSend = prepareXferDataRequest(div, tot_raw_size, offset,this_raw_data, this_raw_size);
        if (packetToSend == null)
        {
            err.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";xferData Over Err : packetToSend is null", false);
            return false;
        }

        // Send scanner command and get response.
        synchronized (this.m_AppIFSocket)
        {
            skipGarbageData(this.m_AppIFInput);

            try
            {
                this.writeData(this.m_AppIFOutput, packetToSend, 0, 0);
            }
            catch (IOException e)
            {
                Log.w("SSDevCtl", "Failed to send the xfer data requirement.", e);
                MyLog.e("SSDevCtl", "xferData : Failed to send the xfer data requirement.", e);
                err.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";xferData Over Err : Failed to send the xfer data requirement.(IOException," + e.getMessage() + ")", false);
                StackTraceElement ste[] = e.getStackTrace();
                for (int i = 0; i < ste.length; i++)
                {		
                	MyLog.addLog("SSDevCtl", "IOException.e=" + ste[i].toString(), false);
                }
                return false;
            }

            // Read xfer data command answer
            byte[] stuScannerAsnPkt = new byte[32];
            try
            {
                // Replies on the app interface are a fixed 32 bytes. A short read is reported as
                // errAIIllegalAnswerLength rather than being parsed.
                int nRead = this.recvData(this.m_AppIFSocket,this.m_AppIFInput, stuScannerAsnPkt, 30000, 0);
                if (nRead < 32)
                {
                    Log.w("SSDevCtl", "xferData: Answer Packet Length is not enough. ");
                    err.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";xferData Over Err : Answer Packet Length is not enough.", false);
                    return false;
                }
            }
            catch (SocketTimeoutException e)
            {
                Log.w("SSDevCtl", "Failed to read the xfer data answer packet.(SocketTimeoutException)", e);
                MyLog.e("SSDevCtl", "xferData: Failed to read the xfer data answer packet.(SocketTimeoutException)", e);
                err.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";xferData OverErr : Failed to read the xfer data answer packet.(SocketTimeoutException," + e.getMessage() + ")",false);
                return false;
            }
            catch (IOException e)
            {
                Log.w("SSDevCtl", "Failed to read the xfer data answer packet.(IOException)", e);
                MyLog.e("SSDevCtl", "xferData: Failed to read the xfer data answer packet.(IOException)", e);
                err.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";xferData OverErr : Failed to read the xfer data answer packet.(IOException," + e.getMessage() + ")",false);
                StackTraceElement ste[] = e.getStackTrace();
                for (int i = 0; i < ste.length; i++)
                {	         
                	MyLog.addLog("SSDevCtl", "IOException.e=" + ste[i].toString(), false);
                }
                return false;
            }

            // The dump covers the full 32 bytes, which are known to be read by this point.
            // Failures here are ignored for the same reason as the other dumps.
            try
            {
                String strTemp = "";
                for (int i = 0; i < 32; i++)
                {
                    strTemp = strTemp + String.format("0x%02X ", stuScannerAsnPkt[i]);
                }
                MyLog.addLog("Service","Current Thread id :" + Thread.currentThread().getId() + ";" + "xferData" + "-Response packet:" + strTemp,false);
            }
            catch (Exception e)
            {
            }

            // Parse response packet.
            if (!parseXferDataPacket(this_raw_size, stuScannerAsnPkt, err))
            {
                Log.w("SSDevCtl", "Failed to parse the xfer data answer packet.");
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";xferData Over Err : Failed to parse the xfer data answer packet.", false);
                return false;
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";xferData Over ", false);
        return true;
    }

    /**
     * Prepare request data for xfer data
     * 
     * @return Packet to be sent when send xfer data requirement
     */
    private static byte[] prepareXferDataRequest(int div, long tot_raw_size, int offset,byte[] this_raw_data, int this_raw_size)
    {
        // div must be exactly one of these three values. Anything else yields null, which the
        // caller reports as errLocalInfoUnknown.
        if (div != 0x80 && div != 0x40 && div != 0x20)
            return null;

        // A null buffer is accepted and skips this length check. The packet is still sized with
        // this_raw_size, and that payload area is left as zero bytes.
        if (this_raw_data != null && this_raw_data.length != this_raw_size)
            return null;
        // Rejects a packet that would run past the end of the whole upload. For example,
        // tot_raw_size 100, offset 80 and this_raw_size 30 need 110 bytes, so null is returned.
        if (tot_raw_size < offset + this_raw_size)
            return null;

        // The fixed part is 48 bytes only when macBytes is 6 bytes long: 16 header + 6 address + 2
        // pad + 4 + 4 + 4 single bytes + 12 for three ints. For example, this_raw_size 1000 gives
        // a 1048-byte packet whose msg_len field is also 1048. A longer address array makes a
        // later put throw BufferOverflowException.
        int nPacketLen = 48 + this_raw_size;
        ByteBuffer buf = ByteBuffer.allocate(nPacketLen);
        buf.order(ByteOrder.BIG_ENDIAN);

        buf.putInt(nPacketLen); // msg_hdr.msg_len
        buf.putInt(SSDef.KEY_CODE); // msg_hdr.msg_key
        buf.putInt(0x50); // msg_hdr.msg_type
        buf.putInt(0); // msg_hdr.proc_id

        byte[] macBytes = getMACAddressBytes(m_ConManager);
        if (macBytes == null)
        {
            Log.w("SSDevCtl", "prepareXferDataRequest: WIFI is off during connecting.");
            return null;
        }
        buf.put(macBytes); // eu_hdr.spc_dev_addr
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.putInt(0); // eu_hdr.spc_error
        buf.putInt(0); // eu_hdr.spc_dev_type
        buf.put((byte) 0); // eu_hdr.syst_info.sys_status
        buf.put((byte) 1); // eu_hdr.syst_info.scan_mode
        buf.put((byte) div); // param.div
        buf.put((byte) 0); // param.reserved
        // tot_raw_size arrives as a long carrying an unsigned 32-bit value. The cast keeps the low
        // 32 bits, so values up to 0xFFFFFFFF go out with the same bit pattern.
        buf.putInt((int) tot_raw_size); // param.tot_raw_size
        buf.putInt(offset); // param.offset
        buf.putInt(this_raw_size); // param.this_raw_size
        if (this_raw_data != null)
            buf.put(this_raw_data);
        return buf.array();
    }

    /**
     * Parse the xfer data answer packet.
     * 
     * @param this_raw_size Actual size of scanned data for this packet.
     * @param mid_err      One place to save error information.
     * @return flag of data parse result.
     */
    static private boolean parseXferDataPacket(int this_raw_size, byte[] arrData, SSResult mid_err) // OUT type mid_err* type
    {
        // Fails with errParamCheckFailed unless the buffer is exactly 32 bytes. The msg_len field
        // must then also read 32, and the key must match SSDef.KEY_CODE.
        mid_err.clear();

        // packet length check
        if (arrData == null || arrData.length != 32)
        {
            mid_err.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            return false;
        }

        ByteBuffer buf = ByteBuffer.wrap(arrData);
        buf.order(ByteOrder.BIG_ENDIAN);

        if (32 != buf.getInt()) // msg_hdr.msg_len
        {
            mid_err.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
            return false;
        }
        if (SSDef.KEY_CODE != buf.getInt()) // msg_hdr.msg_key
        {
            mid_err.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
            return false;
        }
        mid_err.m_nStatus = buf.getInt();
        buf.getInt(); // proc_id, not used
        // Reads offset 16, just after proc_id. The call succeeds only if the status is 0 and the
        // scanner echoes the same this_raw_size that was sent. m_nStatus is stored before that
        // test, so the caller can see it even when only the size differs.
        int nThisRawSize = buf.getInt(); // param_recv_data.this_raw_size

        return mid_err.m_nStatus == 0 && this_raw_size == nThisRawSize;
    }

    /**
     * Start firmware update. 
     * @return firmware update result.
     */
    public boolean doFirmUpdate(SSResult err)
    {
        // Same connect, send and always-close pattern as doXferData, but it sends the firmware
        // update request instead of a data packet.
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doFirmUpdate Begin ", false); 
        boolean bRet = true;
        err.clear();
        synchronized (this)
        {
            // start connection to App AP
            MyLog.addLog("SSDevCtl", "doConnectAppIF." , false);
            if (!doConnectAppIF(err, false))
            {
            	MyLog.addLog("SSDevCtl", "doConnectAppIF failed." , false);
                bRet = false;
            }
            else
            {
                MyLog.addLog("SSDevCtl", "doConnectAppIF succeed." , false);
                bRet = firmUpdate(err);
                if(!bRet)
                {
                	if (err.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut)
                    {
                        MyLog.addLog("SSDevCtl", "doCloseAppIF begin." , false);
                        MyLog.addLog("SSDevCtl", "doCloseAppIF end." , false);
                    }   
                }
            	// Closes after every successful connect, whatever firmUpdate returned.
            	doCloseAppIF();
            }                                              
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doFirmUpdate Over ", false);
        return bRet;
    }

    /**
     * Start firmware update. 
     * @return firmware update result.
     */
    private boolean firmUpdate(SSResult err)
    {
        // Sends the fixed 48-byte firmware update request and accepts only a 32-byte answer whose
        // status is 0.
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";firmUpdate Begin", false);
        err.clear();

        byte[] packetToSend = prepareFirmUpdateRequest();
        if (packetToSend == null)
        {
            err.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";firmUpdate Over Err : packetToSend is null", false);
            return false;
        }

        // Send scanner command and get response.
        synchronized (this.m_AppIFSocket)
        {
            skipGarbageData(this.m_AppIFInput);

            try
            {
                this.writeData(this.m_AppIFOutput, packetToSend, 0, 0);
            }
            catch (IOException e)
            {
                Log.w("SSDevCtl", "Failed to send the firm update requirement.", e);
                MyLog.e("SSDevCtl", "firmUpdate : Failed to send the firm update requirement.", e);
                err.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";firmUpdate Over Err : Failed to send the firm update requirement.(IOException," + e.getMessage() + ")", false);
                StackTraceElement ste[] = e.getStackTrace();
                for (int i = 0; i < ste.length; i++)
                {
                	MyLog.addLog("SSDevCtl", "IOException.e=" + ste[i].toString(), false);
                }
                return false;
            }

            // Read firm update command answer
            byte[] stuScannerAsnPkt = new byte[32];
            try
            {
                int nRead = this.recvData(this.m_AppIFSocket,this.m_AppIFInput, stuScannerAsnPkt, 30000, 0);
                if (nRead < 32)
                {
                    Log.w("SSDevCtl", "firmUpdate: Answer Packet Length is not enough. ");
                    err.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";firmUpdate Over Err : Answer Packet Length is not enough.", false);
                    return false;
                }
            }
            catch (SocketTimeoutException e)
            {
                Log.w("SSDevCtl", "Failed to read the firm update answer packet.(SocketTimeoutException)", e);
                MyLog.e("SSDevCtl", "firmUpdate: Failed to read the firm update answer packet.(SocketTimeoutException)", e);
                err.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";firmUpdate OverErr : Failed to read the firm update answer packet.(SocketTimeoutException," + e.getMessage() + ")",false);
                return false;
            }
            catch (IOException e)
            {
                Log.w("SSDevCtl", "Failed to read the firm update answer packet.(IOException)", e);
                MyLog.e("SSDevCtl", "firmUpdate: Failed to read the firm update answer packet.(IOException)", e);
                err.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";firmUpdate OverErr : Failed to read the firm update answer packet.(IOException," + e.getMessage() + ")",false);
                StackTraceElement ste[] = e.getStackTrace();
                for (int i = 0; i < ste.length; i++)
                {
                  	MyLog.addLog("SSDevCtl", "IOException.e=" + ste[i].toString(), false);
                }
                return false;
            }

            // The log-only dump here follows the same rule: errors are swallowed and the command
            // result is unaffected.
            try
            {
                String strTemp = "";
                for (int i = 0; i < 32; i++)
                {
                    strTemp = strTemp + String.format("0x%02X ", stuScannerAsnPkt[i]);
                }
                MyLog.addLog("Service","Current Thread id :" + Thread.currentThread().getId() + ";" + "firmUpdate" + "-Response packet:" + strTemp,false);
            }
            catch (Exception e)
            {
            }

            // Parse response packet.
            if (!parseFirmUpatePacket(stuScannerAsnPkt, err))
            {
                Log.w("SSDevCtl", "Failed to parse the firm update answer packet.");
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";firmUpdate Over Err : Failed to parse the firm update answer packet.", false);
                return false;
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";firmUpdate Over ", false);
        return true;
    }

    /**
     * Prepare request data for firm update
     * @return Packet to be sent when send firm update requirement
     */
    private static byte[] prepareFirmUpdateRequest()
    {
        ByteBuffer buf = ByteBuffer.allocate(48);
        buf.order(ByteOrder.BIG_ENDIAN);

        buf.putInt(48); // msg_hdr.msg_len
        buf.putInt(SSDef.KEY_CODE); // msg_hdr.msg_key
        buf.putInt(0x51); // msg_hdr.msg_type
        buf.putInt(0); // msg_hdr.proc_id

        // This request is also exactly 48 bytes only for a 6-byte address: 16 + 6 + 2 + 8 + 16. A
        // null address means the request is not built, and firmUpdate reports errLocalInfoUnknown.
        byte[] macBytes = getMACAddressBytes(m_ConManager);
        if (macBytes == null)
        {
            Log.w("SSDevCtl", "prepareFirmUpdateRequest: WIFI is off during connecting.");
            return null;
        }
        buf.put(macBytes); // eu_hdr.spc_dev_addr
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.putInt(0); // eu_hdr.spc_error
        buf.putInt(0); // eu_hdr.spc_dev_type
            
        buf.putInt(1);
        buf.putInt(0);
        buf.putInt(0);
        buf.putInt(0);
        return buf.array();
    }

    /**
     * Parse the firm update answer packet.
     * 
     * @param arrData         Packet to be processed.
     * @param mid_err      One place to save error information.
     * @return flag of parse result.
     */
    static private boolean parseFirmUpatePacket(byte[] arrData,SSResult mid_err) // OUT type mid_err* type
    {
        mid_err.clear();
        // packet length check
        if (arrData == null || arrData.length != 32)
        {
            mid_err.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            return false;
        }

        ByteBuffer buf = ByteBuffer.wrap(arrData);
        buf.order(ByteOrder.BIG_ENDIAN);

        if (32 != buf.getInt()) // msg_hdr.msg_len
        {
            mid_err.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
            return false;
        }
        if (SSDef.KEY_CODE != buf.getInt()) // msg_hdr.msg_key
        {
            mid_err.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
            return false;
        }
        // Only the first 12 bytes are checked. Any later bytes of the 32-byte answer are ignored.
        mid_err.m_nStatus = buf.getInt();

        return mid_err.m_nStatus == 0;
    }

    /**
     * Get scanner name, model, sn, url(scanner address) and OS version.
     * @return Get scanner info.
     */
    private boolean doGetScannerInfo(int transId, SSScannerInfo scanner, SSResult result)
    {
        // The scanner connection is closed only if it was opened. When the connect fails, its
        // error stays in result and false is returned.
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doGetScannerInfo() : Begin", false);
        result.clear();
        boolean bRet = false;

        // The assignment inside the condition keeps the connect result. It becomes the return
        // value if getScannerInfo is never reached.
        if ((bRet = doConnectScannerIF(result)) == true)
        {
            bRet = getScannerInfo(transId, scanner, result);

            doCloseScannerIF();
        }

        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doGetScannerInfo() : Over", false);
        return bRet;
    }    

}
