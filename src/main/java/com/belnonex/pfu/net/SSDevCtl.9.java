package com.belnonex.pfu.net;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SSDevCtl {
    public static ConnectionManager	m_ConManager = null;
    /**
     * This is static, so all instances and the static prepareScanParameters share the target set
     * by the last inquiry. Flags parsed from the vital product data feed the scan parameter
     * encoding.
     */
    private static HostInfo m_targetDevice;
    private Socket m_ScannerIFSocket = null;
    private InputStream m_ScannerIFInput = null;
    private OutputStream m_ScannerIFOutput = null;
    private byte[] m_readBytes = null;

    /**
     * Parse the inquiry parameter.Set the target device flag information, etc.
     *
     * @param pzByte inquiry return data
     * @param nInqType Result of the inquiry type
     * @param rSSResult exception information
     * @return boolean
     */
    private boolean parseInquiryReadData(byte[] pzByte, int nInqType, SSResult rSSResult) {
        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseInquiryReadData : Begin "+nInqType, false);
        rSSResult.clear();
        // Read Data
        ByteBuffer bbInqRepData;

        // 2 : vital product data (JBMS)
        if (nInqType == 2)
        {

            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseInquiryReadData : INQUIRY_STATUS_STANDARD ", false);
            // 144 bytes
            if (pzByte == null || pzByte.length != 144) {
                rSSResult.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
                MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseInquiryReadData Over  Err : Failed to check param", false);
                return false;
            }
            // This is checked after the length, so a wrong-size buffer reports errParamCheckFailed
            // even when there is no target.
            if(m_targetDevice==null){
                rSSResult.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
                MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseInquiryReadData Over  Err : target device disparear", false);
                return false;
            }


            // wrap the buffer for easier parsing
            bbInqRepData = ByteBuffer.wrap(pzByte);
            bbInqRepData.order(ByteOrder.BIG_ENDIAN);

            // Vital Product Inquiry: skip the fields before the scanner function flags
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getShort();

            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getShort();

            bbInqRepData.get();
            // After the skips above, this byte is at offset 89: 7*4+2 = 30, then 14*4+2 = 88, plus
            // one skipped byte. Masking with 0x10 promotes the byte to a non-negative int, so the
            // test still works when the high bit is set.
            byte scanmodeFunctionFlags2 = bbInqRepData.get();
            // The model checks match substrings of the lowercased product name stored by the
            // standard inquiry. A type 0 inquiry must run first for these flags to reflect the
            // device.
            if (m_targetDevice.getProductName().contains("ix100")) {
                boolean isSupportRotate = (scanmodeFunctionFlags2 & 0x10) > 0;
                m_targetDevice.setSupportRotate(isSupportRotate);
            }

            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getShort();
            bbInqRepData.get();
            bbInqRepData.get();
            bbInqRepData.get();
            bbInqRepData.get();

            // This is offset 108: 89 + 1, then 3*4+2 = 104, then four single bytes. Duplex is
            // reported only when both the 0x10 and 0x08 bits are set.
            byte additionalFunctionFlags4 = bbInqRepData.get();
            if (m_targetDevice.getProductName().contains("ix100")) {
                boolean u4 = (additionalFunctionFlags4 & 0x10) > 0 ? true : false;
                boolean u6 = (additionalFunctionFlags4 & 0x08) > 0 ? true : false;
                boolean isSupportDuplex = u4 && u6;
                m_targetDevice.setSupportDualScan(isSupportDuplex);

                MyLog.addLog("SSDevCtl", "Check Dual Scan end , is "+m_targetDevice.isSupportDualScan(), false);
            }

            bbInqRepData.getInt();
            bbInqRepData.getInt();
            bbInqRepData.getInt();
            // This is offset 121, three ints after flag byte 4. Bit 0x04 gives manual feed and bit
            // 0x08 gives continuous scan, and both apply only to ix1500 and ix1600.
            byte additionalFunctionFlags7 = bbInqRepData.get();

            if (m_targetDevice.getProductName().contains("ix1500") ||
                    m_targetDevice.getProductName().contains("ix1600")) {
                boolean isSupportManualFeed = (additionalFunctionFlags7 & 0x04) > 0;
                boolean isSupportContinuous = (additionalFunctionFlags7 & 0x08) > 0;
                m_targetDevice.setSupportManualFeed(isSupportManualFeed);
                m_targetDevice.setSupportContinuous(isSupportContinuous);
            }

        }
        // 0 : standard inquiry
        else if(nInqType == 0)
        {
            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseInquiryReadData : INQUIRY_STATUS_STANDARD ", false);
            // 96 bytes
            if (pzByte == null || pzByte.length != 96) {
                rSSResult.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
                MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseInquiryReadData Over  Err : Failed to check param", false);
                return false;
            }
            if(m_targetDevice==null){
                rSSResult.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
                MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseInquiryReadData Over  Err : target device disparear", false);
                return false;
            }

            // wrap the buffer for easier parsing
            bbInqRepData = ByteBuffer.wrap(pzByte);
            bbInqRepData.order(ByteOrder.BIG_ENDIAN);

            // Standard Inquiry Data: skip the 8 header bytes before the vendor
            bbInqRepData.getInt();
            bbInqRepData.getInt();

            // Bytes 8-15 hold the vendor, 16-31 the product and 32-35 the revision. They are
            // decoded with the platform default charset, and any padding inside the fields is
            // kept.
            byte[] byBuffer = new byte[8];
            bbInqRepData.get(byBuffer);
            String strTmp = new String(byBuffer);
            m_targetDevice.setVendor(strTmp);

            byBuffer = new byte[16];
            bbInqRepData.get(byBuffer);
            strTmp = new String(byBuffer);
            // The name is lowercased so every model test can compare against lowercase names such
            // as "ix1300".
            m_targetDevice.setProductName(strTmp.toLowerCase());

            byBuffer = new byte[4];
            bbInqRepData.get(byBuffer);
            strTmp = new String(byBuffer);
            m_targetDevice.setRevision(strTmp);
        }
        else
        {
            rSSResult.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseInquiryReadData Over  Err : Failed to check param", false);
            return false;
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseInquiryReadData : Over", false);
        return true;
    }

    /**
     * Main Inquiry Command. Sends the SCSI packet header and the inquiry command to the
     * scanner I/F and obtains the return data, which contains the device information.
     * Errors are set to rSSResult.m_errMethodCall.
     *
     * @param nInqType inquiry type
     * @param rSSResult exception information
     * @return boolean inquery result (true: success, false: failure)
     */
    private boolean inquiry(int nInqType, SSResult rSSResult) {

        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : Begin", false);
        boolean bRet = false;
        rSSResult.clear();

        if(m_targetDevice==null){
            rSSResult.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : OverErr : target device disappear", false);
            return false;
        }
        byte[] bInqCmd = new byte[6];
        // operation code : inquiry
        bInqCmd[0] = (byte)0x12;

        int nAllocLen = 0;

        if (nInqType == 0)
        {
            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : INQUIRY_STATUS_STANDARD", false);
            // 96byte
            nAllocLen = 96;
            // Byte 4 is the allocation length: 0x60 = 96 here and 0x90 = 144 below. It matches
            // nAllocLen and the exact length parseInquiryReadData demands.
            bInqCmd[4] = (byte)0x60;
        }
        else if (nInqType == 2)
        {
            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : INQUIRY_STATUS_VITAL_PRODUCT_DATA_JBMS", false);
            // 144byte
            nAllocLen = 144;
            // Setting bit 0 of byte 1 and putting page code 0xF0 in byte 2 requests a vital
            // product data page instead of the standard data.
            bInqCmd[1] = (byte)0x01;
            bInqCmd[2] = (byte)0xF0;
            bInqCmd[4] = (byte)0x90;
        }
        else
        {
            // Any other type gets the standard 96-byte request, but parseInquiryReadData then
            // rejects that type with errParamCheckFailed.
            nAllocLen = 96;
            bInqCmd[4] = (byte)0x60;
        }
        // answer packet (40 bytes)
        byte[] bInqRes = new byte[40];

        // Build Send Packet
        byte[] pzPacketToSend = prepareScannerCmdRequest(bInqCmd, nAllocLen, null, false);
        if(pzPacketToSend == null) {
            rSSResult.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : OverErr : packetToSend is null", false);
            return false;
        }

        // Sending and receiving both happen under the socket lock, so another command cannot
        // interleave with this exchange.
        synchronized(m_ScannerIFSocket) {

            // Leftover bytes are drained first so that the 40-byte answer read below belongs to
            // this command.
            skipGarbageData(m_ScannerIFInput);

            try {
                writeData(m_ScannerIFOutput,pzPacketToSend, 0, 0);
            } catch (IOException e) {
                Log.w("SSDevCtl", "Failed to send the inquiry command.", e);
                MyLog.e("SSDevCtl", "inquiry: Failed to send the inquiry command.", e);
                rSSResult.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : OverErr :Failed to send the inquiry command.(IOException,"+e.getMessage()+")", false);
                StackTraceElement[] ste=e.getStackTrace();
                for(int i=0;i<ste.length;i++)
                {
                    MyLog.addLog("SSDevCtl","IOException.e="+ste[i].toString(),false);
                }
                 return false;
            }

            try {
                int nRecved = recvData(m_ScannerIFSocket,m_ScannerIFInput, bInqRes, 120000, 0);
                // A short answer fails here, before it is dumped or parsed.
                if(nRecved < 40)
                {
                    Log.w("SSDevCtl", "inquiry: Answer Packet Length is not enough. ");
                    rSSResult.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : OverErr : Answer Packet Length is not enough.", false);
                    return false;
                }
            }
            catch(SocketTimeoutException e) {
                Log.w("SSDevCtl", "Failed to read the inquiry command answer.(SocketTimeoutException)", e);
                MyLog.e("SSDevCtl", "inquiry: Failed to read the inquiry command answer.(SocketTimeoutException)", e);
                rSSResult.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : OverErr : Failed to read the inquiry command answer.(SocketTimeoutException,"+e.getMessage()+")", false);
                return false;
            }
            catch(IOException e) {
                Log.w("SSDevCtl", "Failed to read the inquiry command answer.(IOException)", e);
                MyLog.e("SSDevCtl", "inquiry: Failed to read the inquiry command answer.(IOException)", e);
                rSSResult.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : OverErr : Failed to read the inquiry command answer.(IOException,"+e.getMessage()+")", false);
                StackTraceElement[] ste=e.getStackTrace();
                for(int i=0;i<ste.length;i++)
                {
                    MyLog.addLog("SSDevCtl","IOException.e="+ste[i].toString(),false);
                }
                return false;
            }
            // dump the answer packet to the log
            try{
                String hexDumpStr = "";
                String temp = "";
                for(int i=0;i<40;i++)
                {
                    temp = String.format("0x%02X ", bInqRes[i]);
                    hexDumpStr = hexDumpStr + temp;
                }
                MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId()+";inquiry-Response packet:" + hexDumpStr, false);
            }catch (Exception e){
                // logging failure is ignored
            }

            if (parseScannerInquiryCommandAnswer(bInqRes, rSSResult) == false) {
                Log.w("SSDevCtl", "inquiry: Status field of answer is "+rSSResult.m_nStatus);
                MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : OverErr : Status field of answer is "+rSSResult.m_nStatus, false);
                return false;
            }

            // A good transport status is not enough; a nonzero scanner status also fails the
            // inquiry.
            if(rSSResult.m_nScanStatus != 0) {
                Log.w("SSDevCtl", "inquiry: Scanner Status field of answer is "+rSSResult.m_nScanStatus);
                MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : OverErr : Scanner Status field of answer is "+rSSResult.m_nScanStatus, false);
                return false;
            }

            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";inquiry(SSResult result) : Over", false);
            // The inquiry data comes from m_readBytes, not from the answer packet. Its length must
            // equal nAllocLen (96 or 144) or parsing fails.
            bRet = parseInquiryReadData(m_readBytes, nInqType, rSSResult);


        }

        return bRet;
    }

    /**
     * do inquiry by calling inquiry. do Connect before calling, do disconnect after calling.
     *
     * @param nInqType mode A or mode B
     * @param rSSResult exception information
     * @return boolean inquiry status
     */
    private boolean doInquiry(int nInqType, SSResult rSSResult) {
        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";doInquiry(SSResult result) : Begin", false);
        boolean bRet = false;
        rSSResult.clear();

        // The interface is closed only when the connect succeeded, so each inquiry runs on its own
        // connection.
        bRet = doConnectScannerIF(rSSResult);
        if(bRet)
        {
            bRet =  inquiry(nInqType, rSSResult);
            doCloseScannerIF();
        }

        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";doInquiry(SSResult result) : Over", false);
        return bRet;
    }

    /**
     * Whether the app was called by an external app in e-Scan mode.
     *
     * @return true if external app call and e-Scan mode
     */
    public static boolean isExternalAppCallEScan() {
        // A null instance counts as not an external e-Scan call.
        CarrySettingControl carrySetting = CarrySettingControl.getInstance(m_ConManager);
        return carrySetting != null && carrySetting.isExternalAppCall() && carrySetting.isEScanMode();
    }

    /**
     * prepare scanParam.
     *
     * @param scanParams params
     * @param settings scan settings
     * @return byte[]
     */
    private static byte[] prepareScanParameters(SSScanParams scanParams, ScanSnapSettings settings) {
        ByteBuffer bbParam = null;
        byte[] abParam = null;

        // Auto color detection counts only when both the color and gray choices are also enabled.
        // This also decides the buffer size below.
        boolean enableAutoColorDetect = ((scanParams.bAutoColorDetect) && scanParams.bColorDetectColor && scanParams.bColorDetectGray);
        if(enableAutoColorDetect)
        {
            // 128 bytes hold the 32-byte header plus two 48-byte window descriptor blocks, and 80
            // bytes hold the header plus one (32 + 48 = 80, 32 + 2*48 = 128). A wndDescBlks array
            // longer than the buffer allows makes put throw BufferOverflowException, and a shorter
            // one leaves the tail zero.
            bbParam = ByteBuffer.allocate(128);
        }else{
            bbParam = ByteBuffer.allocate(80);
        }

        bbParam.order(ByteOrder.BIG_ENDIAN);

        // Paper Side: f_fullduplex(1byte)
        if (SSDevCtl.m_targetDevice!=null && SSDevCtl.m_targetDevice.getProductName()!=null && SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
            // The paper side byte is 1 for ix1300 and 0 for every other model.
            bbParam.put((byte) (((1))));
        }else{
            bbParam.put((byte) (((0))));
        }

        // Paper Handling(1byte)
        bbParam.put((byte) scanParams.nPaperHanling);

        // Over Scan: f_overscan(1byte)
        bbParam.put((byte) (scanParams.bOverScan?1:0));

        // Auto Length Detect / Name Card: f_autolen(1byte)
        if (scanParams.bAutoLenDetect) {
            bbParam.put((byte) 1);
        }else if (scanParams.bNameCard) {
            bbParam.put((byte) 2);
        }else {
            bbParam.put((byte) 0);
        }

        // Multifeed: f_multifeed(1byte)
        int nMultFD = (scanParams.bMutiFeedDetectByDevice?0:0x80);
        nMultFD = scanParams.bStopScanWhenMultiFeed?(nMultFD|0x40):nMultFD;
        nMultFD = scanParams.bMutiFeedUseSupersonic?(nMultFD | 0x10):nMultFD;
        nMultFD = scanParams.bMutiFeedUsePaperLenChk?(nMultFD | 0x08):nMultFD;
        bbParam.put((byte)nMultFD);

        // Auto Size Detect: f_autopaperdetect(1byte)
        bbParam.put((byte) scanParams.nAutoSizeDetect);

        // Continued Scan: f_continued(1byte)
        if(SSDevCtl.m_targetDevice!=null && SSDevCtl.m_targetDevice.getProductName()!=null
           && (SSDevCtl.m_targetDevice.getProductName().contains("ix500") ||
                SSDevCtl.m_targetDevice.getProductName().contains("ix1500") ||
                SSDevCtl.m_targetDevice.getProductName().contains("ix1600") ) ) {
            // For ix500, ix1500 and ix1600 the low bit follows stop-on-multifeed together with the
            // ultrasonic check, not bContinueScan.
            if(scanParams.bStopScanWhenMultiFeed && scanParams.bMutiFeedUseSupersonic) {
                bbParam.put((byte) 0xC1);
            }else{
                bbParam.put((byte) 0xC0);
            }
        }else if(SSDevCtl.m_targetDevice!=null && SSDevCtl.m_targetDevice.getProductName()!=null
                &&  SSDevCtl.m_targetDevice.getProductName().contains("ix100")) {
            if(scanParams.bContinueScan) {
                bbParam.put((byte) 0xC1);
            }else{
                bbParam.put((byte) 0x80);
            }
        }else if(SSDevCtl.m_targetDevice!=null && SSDevCtl.m_targetDevice.getProductName()!=null
                &&  SSDevCtl.m_targetDevice.getProductName().contains("ix1300")){
                    // settings is dereferenced only for ix1300, so it may be null for other
                    // models. Paper handling 2 writes 0x80 and any other value writes 0xC1.
                    if(settings.getPaperHandling() == 2) {
                        bbParam.put((byte) 0x80);
                    }else {
                        bbParam.put((byte) 0xC1);
                    }
        }

        // f_LightExposureRangeAdjust(1byte)
        bbParam.put((byte) (scanParams.bAutoColorDetect ? 0xC1 : 0x80));
        // Remove Blank Page(1byte)
        if (scanParams.bDelWhitePage) {
            bbParam.put((byte) 0xE0);
        }else {
            bbParam.put((byte) 0x80);
        }

        // f_smart(1byte)
        if(SSDevCtl.m_targetDevice!=null && SSDevCtl.m_targetDevice.getProductName()!=null
                && (SSDevCtl.m_targetDevice.getProductName().contains("ix500") ||
                    SSDevCtl.m_targetDevice.getProductName().contains("ix1500") ||
                    SSDevCtl.m_targetDevice.getProductName().contains("ix1600"))){
            bbParam.put((byte) 0xC8);
        }else if(SSDevCtl.m_targetDevice!=null && SSDevCtl.m_targetDevice.getProductName()!=null
                &&  SSDevCtl.m_targetDevice.getProductName().contains("ix100")) {
            bbParam.put((byte) 0xC8);
        }else{
            bbParam.put((byte) 0xC8);
        }
        //paper size detect: D.f_paperlendetect(1byte)
        bbParam.put((byte) (scanParams.bPaperLengthDection ? 0xA0 : 0x80));

        // Carrier Sheet: f_carrysheet(1byte)
        bbParam.put((byte) (scanParams.bBleedThroughReduction ? 0xC0 : 0x80));

        // Carrier Sheet: f_adjedgeshadow(1byte)
        if (scanParams.bBleedThroughReduction) {
            bbParam.put((byte) 0x80);
        }else if (isExternalAppCallEScan()) {
            bbParam.put((byte) 0x80);
        }else {
            bbParam.put((byte) 0);
        }

        // ScanStartTriggerSource(1byte)
        if (scanParams.bTRANSFER_MODE) {
            // 128 is 0x80, written only when bTRANSFER_MODE is set.
            bbParam.put((byte) 128);
        }else {
            bbParam.put((byte) 0);
        }
        // reserved_a byte
        bbParam.put((byte)0);

        // device specific (2byte); nothing is written for other devices
        if(SSDevCtl.m_targetDevice!=null && SSDevCtl.m_targetDevice.getProductName()!=null
                &&  (SSDevCtl.m_targetDevice.getProductName().contains("ix500")
                    || SSDevCtl.m_targetDevice.getProductName().contains("ix1300")
                    || SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                    || SSDevCtl.m_targetDevice.getProductName().contains("ix1600"))) {
            bbParam.putShort((short)0);
        }else if(SSDevCtl.m_targetDevice!=null && SSDevCtl.m_targetDevice.getProductName()!=null
                &&  SSDevCtl.m_targetDevice.getProductName().contains("ix100")){
            if( SSDevCtl.m_targetDevice.isSupportDualScan()){
                // 128 + 1 = 0x81 when the vital product inquiry reported duplex support.
                bbParam.put((byte)(128+1));
            }else{
                bbParam.put((byte)(0));
            }
            if(SSDevCtl.m_targetDevice.isSupportRotate()){
                bbParam.put((byte)(0));
            }else{
                bbParam.put((byte)(0));
            }
        }

        // Two more zero bytes follow the device specific field for every model.
        bbParam.putShort((short) 0);

        // funcmask
        bbParam.putInt(0);
        // reserved
        bbParam.putInt(0);
        // reserved byte
        bbParam.put((byte)0);

        // ScanSpeedAdj(1byte)
        if(SSDevCtl.m_targetDevice!=null && SSDevCtl.m_targetDevice.getProductName()!=null
                &&  SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
            // Paper handling 2 on ix1300 writes 0x30 with paper protection and 0x20 without. Every
            // other case writes 0.
            if (settings.getPaperHandling() == 2) {
                if (settings.isPaperProtection()) {
                    bbParam.put((byte) 0x30);
                } else {
                    bbParam.put((byte) 0x20);
                }
            } else {
                bbParam.put((byte) 0);
            }
        } else {
            bbParam.put((byte) 0);
        }

        // FuncMask2-3(2byte)
        bbParam.putShort((short) 0);
        // f_Functionmask5(1byte)
        bbParam.put((byte) ((0<<7) | (0<<6) | (48)));

        // Scan Window Descriptor Block
        for (int i = 0; i < scanParams.wndDescBlks.length; i++) {
            // Window ID(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nWndID);
            // f_dataformat(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nDataFormat);
            // f_XResolution(2byte)
            bbParam.putShort((short)(scanParams.wndDescBlks[i].nXRes));
            // f_YResolution(2byte)
            bbParam.putShort((short)(scanParams.wndDescBlks[i].nYRes));
            // Composition(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nImageComposition);
            // Compression Type(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nImageCompressionType);
            // Compression Argument(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nCompressionArg);

            // f_nextwindow(1byte)
            bbParam.put((byte) 0x00);

            // width(4bytes)
            bbParam.putInt((int)scanParams.wndDescBlks[i].nPaperWidth);
            // f_length(4bytes)
            bbParam.putInt((int)scanParams.wndDescBlks[i].nPaperLength);

            // f_gammafunc_stdval(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nGAMMA);
            // f_bright(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nBrightness);
            // f_contrast(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nContrast);
            // f_shadow(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nShadow);
            // f_highlight(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nHighlight);
            // f_unsharpmask(1byte)
            bbParam.put((byte)(scanParams.wndDescBlks[i].bUnSharpMask?1:0));
            // f_sRGB(1byte)
            bbParam.put((byte)(scanParams.wndDescBlks[i].bsRGB?1:0));
            // Double Resolution(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nDoubleRes);
            // f_binarylevel(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nThreshold);
            // f_gradationmethod(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nAutoBinaryMode);
            // f_gradationdensity(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nBinaryDensity);

            // f_DetectBlankPage(2byte)
            bbParam.putShort((short)0x0000);

            // f_JPEGquality(1byte)
            bbParam.put((byte) 0x00);
            // make thumbnail(1byte)
            if(scanParams.wndDescBlks[i].bMakeThumbnail) {
                // The thumbnail flag is 1 or 0, and the thumbnail fields after it are written
                // either way, so the block stays 48 bytes.
                bbParam.put((byte)1);
            } else {
                bbParam.put((byte)0);
            }

            // f_ThumbnailComposition(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nThumbnailComposition);

            // f_ThumbnailCompressiontype(1byte)
            bbParam.put((byte)scanParams.wndDescBlks[i].nThumbnailCompressionType);

            // f_ThumbnailN(1byte)
            bbParam.put((byte) 0x00);

            // f_ThumbnailWidth(4byte)
            bbParam.putInt((int)scanParams.wndDescBlks[i].nThumbnailWidth);

            // f_ThumbnailHeight(4byte)
            bbParam.putInt((int)scanParams.wndDescBlks[i].nThumbnailLength);

            // f_lightexposure(4byte)
            bbParam.putInt(0);
        }

        // This returns the whole backing array, including any bytes left zero at the end.
        abParam = bbParam.array();
        return abParam;
    }

}
