package com.belnonex.pfu.net;
import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.util.MyLog;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class is controller class of connection to device's
 * AppIF.
 *
 */
public class SSDevCtl {

    public static ConnectionManager m_ConManager;

    public volatile boolean m_bConnectLoop = false;
    public volatile boolean m_bConnecting = false;
    public volatile boolean m_bCancelConnect = false;

    private volatile boolean m_bTriggerLoop = false;

    public static boolean TrigShutdown = false;

    private int m_nTriggerPort = 0;

    private boolean m_bReserved = false;

    private static HostInfo m_targetDevice = null;
    private HostManager m_hostManager = null;

    private int m_nNetTimeout_s = 30000;

    private boolean m_isWifiProcessThreadBegin = false;

    /**
     * To reserve scanner for setup.
     *
     */
    private boolean reserveSetupScanner(SSResult que,
                                        int coolDownTime) {
        boolean bRet = false;
        MyLog.addLog("SSDevCtl",
                "Current Thread id :" + Thread.currentThread().getId() + ";" +
                        "reserveSetupScanner(SSResult result) : " +
                        "Begin" ,false);
        que.clear();

        HostInfo hinfo = SSDevCtl.m_targetDevice;
        // Device information is checked
        if ( null == hinfo ) {
            Log.w("SSDevCtl", "Target device information disappeared.");
            que.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
            MyLog.addLog("SSDevCtl",
                    "Current Thread id :" + Thread.currentThread().getId() + ";" +
                            "reserveSetupScanner(SSResult result) : " +
                            "OverErr : " + "Target device information disappeared." ,false);
            return false;
        }

        // Device mac address is checked
        String strMac = hinfo.getMacAddress();
        if ( null == strMac ) {
            Log.w("SSDevCtl", "Reserve Scanner: Target device MAC address disappeared.");
            que.m_errMethodCall = SSResult.enmCallErr.errConUnknownTargetAddr;
            MyLog.addLog("SSDevCtl",
                    "Current Thread id :" + Thread.currentThread().getId() + ";" +
                            "reserveSetupScanner(SSResult result) : " +
                            "OverErr : " + "Target device MAC address disappeared." ,false);
            return false;
        }

        // Status is checked
        int nStatus;
        if ( SSDevCtl.m_targetDevice.getIFVersion() < 6 ) {
            nStatus = SSDevCtl.m_targetDevice.getStatus();
        } else {
            nStatus = SSDevCtl.m_targetDevice.getOccupiedStatus();
        }
        if ( 1 != nStatus &&
                2 != nStatus &&
                3 != nStatus && SSDevCtl.m_targetDevice.getNotifyCode() == 1 &&
                4 != nStatus &&
                7 != nStatus &&
                SSDevCtl.m_targetDevice.getIFVersion() >= 6 ) {
            Log.w("SSDevCtl", "Reserve Scanner: Target device status is occupied");
            que.m_errMethodCall = SSResult.enmCallErr.errOccupiedByTool;
            MyLog.addLog("SSDevCtl",
                    "Current Thread id :" + Thread.currentThread().getId() + ";" +
                            "reserveSetupScanner(SSResult result) : " +
                            "OverErr : " + "Target device status is occupied by tool." ,false);
            return false;
        }

        LocalHostInfo localInfo = LocalHostInfo.getInstance(m_ConManager);
        if ( null == localInfo ) {
            Log.w("SSDevCtl", "Reserve Scanner: WIFI is off during connecting to the host.");
            que.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
            MyLog.addLog("SSDevCtl",
                    "Current Thread id :" + Thread.currentThread().getId() + ";" +
                            "reserveSetupScanner(SSResult result) : " +
                            "OverErr : " + "Target device MAC address disappeared." ,false);
            return false;
        }

        int nLocalIp = localInfo.getIP();

        boolean bComplete;
        byte[] szPsw = new byte[48];
        int nRetry = 0;
        int nPasswordFailCt = 0;

        while ( m_bConnectLoop ) {
            // Connect Application Interface
            boolean bOpen = doConnectAppIF(que,false);

            if (!bOpen) {
                Log.e("debug", "the connect if is err!");
                MyLog.addLog("SSDevCtl",
                        "Current Thread id :" + Thread.currentThread().getId() + ";" +
                                "doConnectAppIF false : Over",false);
                return false;
            }


            while ( nRetry < 2 && m_bConnectLoop ) {
                bComplete = tryReserveScanner(szPsw, nLocalIp,
                        m_nTriggerPort, coolDownTime, que);
                if ( bComplete ) {
                    bRet = true;
                    m_hostManager.setPassword(strMac, szPsw);
                    // Close Connection
                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    MyLog.addLog("SSDevCtl",
                            "Current Thread id :" + Thread.currentThread().getId() + ";" +
                                    "reserveSetupScanner(SSResult result) : " +
                                    "Over",false);
                    doCloseAppIF();
                    return bRet;
                }
                if(que.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut){
                    return bRet;
                }

                if ( -4 == que.m_nStatus ) {
                    Log.d("SSDevCtl",
                            "Reserve Scanner: Used by other.");
                    que.m_errMethodCall = SSResult.enmCallErr.errOccupied;
                    MyLog.addLog("SSDevCtl",
                            "Current Thread id :" + Thread.currentThread().getId() + ";" +
                                    "reserveSetupScanner(SSResult result) : " +
                                    "OverErr : " + "Used by other." ,false);
                    doCloseAppIF();
                    return bRet;

                } else if ( -3 == que.m_nStatus
                        || -2 == que.m_nStatus) {
                    nPasswordFailCt++;
                    if ( nPasswordFailCt >= 3 ) {
                        Log.d("SSDevCtl",
                                "Reserve Scanner: Connection retry is over.");
                        que.m_errMethodCall = SSResult.enmCallErr.errReserveScannerPSWIncorrect;
                        MyLog.addLog("SSDevCtl",
                                "Current Thread id :" + Thread.currentThread().getId() + ";" +
                                        "reserveSetupScanner(SSResult result) : " +
                                        "OverErr : " + "Connection retry is over." ,false);
                        doCloseAppIF();
                        return bRet;
                    }
                    szPsw = null;
                    break;
                }
                nRetry++;
                if ( 2 <= nRetry ) {
                    Log.d("SSDevCtl",
                            "Reserve Scanner: Connection retry is over.");
                    MyLog.addLog("SSDevCtl",
                            "Current Thread id :" + Thread.currentThread().getId() + ";" +
                                    "reserveSetupScanner(SSResult result) : " +
                                    "OverErr : " + "Connection retry is over." ,false);
                    doCloseAppIF();
                    return bRet;
                }
                // retry interval
                try {
                    Thread.sleep(3000);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            doCloseAppIF();
        }

        if (que.m_errMethodCall != SSResult.enmCallErr.errAISockTimeOut) {
            que.m_errMethodCall = SSResult.enmCallErr.errReserveScannerCancelled;
        }
        MyLog.addLog("SSDevCtl",
                "Current Thread id :" + Thread.currentThread().getId() + ";" +
                        "reserveSetupScanner(SSResult result) : " +
                        "Over",false);
        return bRet;
    }

    /**
     * Connects to the device for setup.
     *
     * @return false if a connect or trigger loop is already running,
     *         otherwise the result of the connection
     */
    protected synchronized boolean StartConnectSetupDevice(int coolDownTime) {
        boolean bRet = true;
        MyLog.addLog("SSDevCtl",
                "Current Thread id :" + Thread.currentThread().getId() + ";" +
                        "StartConnectSetupDevice() : " +
                        "Begin",false);
        if ( !m_bConnectLoop && !m_bTriggerLoop ) {
            m_bConnectLoop = true;
            TrigShutdown = false;

            m_bConnecting = true;
            m_bCancelConnect = false;

            try {
                bRet = connectSetupDevice(coolDownTime);
                m_bConnecting = false;
            } catch (Throwable e) {
                MyLog.e("SSDevCtl", "connectSetupDevice: exception.", e);
                m_bConnecting = false;
                Log.e("SSDevCtl",
                        "Unknown error in device connecting thread.", e);
            }
        }else
            bRet = false;
        MyLog.addLog("SSDevCtl",
                "Current Thread id :" + Thread.currentThread().getId() + ";" +
                        "StartConnectSetupDevice() : " +
                        "Over",false);
        return bRet;
    }

    public boolean startSetScloudWiFiNetwork(SSDeviceWifiSetting ssDeviceWifiSetting) {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "Method Begin", false);

        int errCode;
        SSResult result = new SSResult();
        if (m_isWifiProcessThreadBegin) {
            MyLog.addLog("SSDevCtl", "Get set Scloud Wifi Network thread has run.", false);
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "Method End", false);
            result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
            return false;
        }

        if (!checkSCloudWifiSetting(ssDeviceWifiSetting)) {
            MyLog.addLog("SSDevCtl", "param is invalid.", false);
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "Method End", false);
            result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            return false;
        }

        m_isWifiProcessThreadBegin = true;
        try {
            if(!m_bReserved){
                errCode = -1610612733;
            }else{
                String securityKey =
                        "NONE".compareToIgnoreCase(ssDeviceWifiSetting.m_cipherType) == 0 ? null : ssDeviceWifiSetting.m_securityKey;
                errCode =
                        Net_Profile_Register_ForSSCloud(
                                m_nNetTimeout_s,
                                ssDeviceWifiSetting.m_ssid,
                                ssDeviceWifiSetting.m_authType,
                                ssDeviceWifiSetting.m_cipherType,
                                securityKey);
            }
            Thread.sleep(1000);
            Message msg = Message.obtain(null, 406);
            msg.obj = new SSDeviceWifiError(errCode);
            m_ConManager.sendMsgToClients(msg);

            m_isWifiProcessThreadBegin = false;
        } catch (Throwable e) {
            MyLog.addLog("SSDevCtl", "Unknown error in device Set Scloud Wifi Network thread. ", false);
            m_isWifiProcessThreadBegin = false;
        }

        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";" + "Method End", false);
        return true;
    }

    private boolean checkSCloudWifiSetting(SSDeviceWifiSetting wifiSetting) {

        if (wifiSetting == null ||
                wifiSetting.m_ssid == null || wifiSetting.m_ssid.length() == 0 || wifiSetting.m_ssid.length() > 32) {
            return false;
        }

        if (wifiSetting.m_authType == null || wifiSetting.m_authType.compareToIgnoreCase("") == 0) {
            wifiSetting.m_authType = "";
        } else if (wifiSetting.m_authType.compareToIgnoreCase("OPEN") == 0) {
            wifiSetting.m_authType = "OPEN";
        } else if (wifiSetting.m_authType.compareToIgnoreCase("SHARED") == 0) {
            wifiSetting.m_authType = "SHARED";
        } else if (wifiSetting.m_authType.compareToIgnoreCase("WPA") == 0) {
            wifiSetting.m_authType = "WPA";
        } else if (wifiSetting.m_authType.compareToIgnoreCase("WPA2") == 0) {
            wifiSetting.m_authType = "WPA2";
        } else if (wifiSetting.m_authType.compareToIgnoreCase("MIX") == 0) {
            wifiSetting.m_authType = "MIX";
        } else {
            return false;
        }

        if (wifiSetting.m_cipherType == null || wifiSetting.m_cipherType.compareToIgnoreCase("") == 0) {
            wifiSetting.m_cipherType = "";
        } else if (wifiSetting.m_cipherType.compareToIgnoreCase("NONE") == 0) {
            wifiSetting.m_cipherType = "NONE";
        } else if (wifiSetting.m_cipherType.compareToIgnoreCase("WEP") == 0) {
            wifiSetting.m_cipherType = "WEP";
        } else if (wifiSetting.m_cipherType.compareToIgnoreCase("TKIP") == 0) {
            wifiSetting.m_cipherType = "TKIP";
        } else if (wifiSetting.m_cipherType.compareToIgnoreCase("AES") == 0) {
            wifiSetting.m_cipherType = "AES";
        } else if (wifiSetting.m_cipherType.compareToIgnoreCase("AUTO") == 0) {
            wifiSetting.m_cipherType = "AUTO";
        } else {
            return false;
        }

        if (wifiSetting.m_securityKey == null) {
            wifiSetting.m_securityKey = "";
        } else if (wifiSetting.m_securityKey.length() > 64) {
            return false;
        }

        int check_result = check_SecKeyWithEncrypt(wifiSetting.m_cipherType, wifiSetting.m_securityKey);

        if (check_result == 1) {
            return false;
        } else if (check_result == 2) {
            return false;
        }

        if (wifiSetting.m_authType.compareToIgnoreCase("") != 0) {
            if (wifiSetting.m_cipherType.compareToIgnoreCase("") == 0 ||
                    (wifiSetting.m_securityKey.compareToIgnoreCase("") == 0
                            && (wifiSetting.m_authType.compareToIgnoreCase("OPEN") != 0
                            || wifiSetting.m_cipherType.compareToIgnoreCase("NONE") != 0))) {
                return false;
            }
        } else {
            if (wifiSetting.m_cipherType.compareToIgnoreCase("") != 0) {
                return false;
            } else if (wifiSetting.m_securityKey.compareToIgnoreCase("") == 0) {
                wifiSetting.m_authType = "OPEN";
                wifiSetting.m_cipherType = "NONE";
            }
        }

        return true;
    }

    /**
     * Add Network Profile For SSCloud
     *
     * @param nTimeout_s
     *            Time out
     * @param strESSID
     *            ESSID
     * @param strAuthentication
     *            Authentication
     * @param strEncryption
     *            Encryption
     * @param strEncryKey
     *            Encryption key
     * @return 0 on success, otherwise an error code.
     */
    int Net_Profile_Register_ForSSCloud(
            int nTimeout_s,
            String strESSID,
            String strAuthentication,
            String strEncryption,
            String strEncryKey) {

        // Check input param
        if (null == strESSID || null == strAuthentication || null == strEncryption) {
            return -1610612732;
        }

        // Initialize stAPProfile
        APP_SFC_WIFI_BASE_ST stAPProfile = new APP_SFC_WIFI_BASE_ST();

        // Copy ESSID to stAPProfile
        byte[] bytesArrayESSID = strESSID.getBytes();
        int nESSIDSize = bytesArrayESSID.length <= stAPProfile.ap_essid_cz.length ? bytesArrayESSID.length
                : stAPProfile.ap_essid_cz.length;
        System.arraycopy(bytesArrayESSID, 0, stAPProfile.ap_essid_cz, 0, nESSIDSize);

        // Copy Authentication to stAPProfile
        byte[] bytesAuthentication = strAuthentication.getBytes();
        int nAuthenticationSize = bytesAuthentication.length <= stAPProfile.ap_wifi_sec_st.ap_auth_cz.length ? bytesAuthentication.length
                : stAPProfile.ap_wifi_sec_st.ap_auth_cz.length;
        System.arraycopy(
                bytesAuthentication, 0, stAPProfile.ap_wifi_sec_st.ap_auth_cz, 0,
                nAuthenticationSize);

        // Copy Encryption to stAPProfile
        byte[] bytesEncryption = strEncryption.getBytes();
        int nEncryptionSize = bytesEncryption.length <= stAPProfile.ap_wifi_sec_st.ap_ciphers_cz.length ? bytesEncryption.length
                : stAPProfile.ap_wifi_sec_st.ap_ciphers_cz.length;
        System.arraycopy(
                bytesEncryption, 0, stAPProfile.ap_wifi_sec_st.ap_ciphers_cz, 0,
                nEncryptionSize);

        // Encrypt Key

        // 1.Get subKey
        String subKey_Encrypt = "pFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfupFusCANsNapFiPfu";
        // 2.Encrypt
        if (strEncryKey != null
                && false == svEncryption(strEncryKey, strEncryKey.length(),
                stAPProfile.ap_wifi_sec_st.ap_seckey_cz,
                192, subKey_Encrypt, 11)) {
            return -1610612728;
        }

        // The result of setting the profile is not reported to the caller
        SSResult result = new SSResult();
        doSetProFileForScloud(stAPProfile,nTimeout_s,result);
        return 0;
    }

    /**
     * Encryption the password string
     *
     *
     * @param strSrcKey
     *            Source password
     * @param nSrcLen
     *            Number of characters to encrypt
     * @param sOutKey
     *            Result pass word
     * @param nBufMaxLen
     *            Maximum size of the result
     * @param strSubKey
     *            Subkey
     * @param nSubUnit
     *            Value added to each character
     * @return If it's true, password is encrypted successfully.
     */
    private static boolean svEncryption(
            String strSrcKey,
            int nSrcLen,
            byte[] sOutKey,
            int nBufMaxLen,
            String strSubKey,
            int nSubUnit) {

        if (null == strSrcKey) {
            return false;
        }
        byte[] srcKey = strSrcKey.getBytes();
        if (null == srcKey) {
            return false;
        }
        if (null == sOutKey) {
            return false;
        }
        if (null == strSubKey) {
            return false;
        }
        byte[] subKey = strSubKey.getBytes();
        if (null == subKey) {
            return false;
        }

        // Each source character becomes three decimal digits
        int divisor = nBufMaxLen % 3;
        int nSubKeyMax = strSubKey.length();
        int ret = 0;
        if (nSrcLen * 3 > nBufMaxLen) {
            ret = -1;
        } else if (0 != divisor) {
            ret = -2;
        } else if (nSubKeyMax < nSrcLen) {
            ret = -3;
        } else if (nSubUnit > 99) {
            ret = -5;
        }

        String strResult = "";
        if (0 == ret) {
            for (int i = 0, j = 0; i < nSrcLen; i++, j++) {
                int temp = (int) srcKey[i] + (int) subKey[j] + nSubUnit;
                String strTemp = String.format("%03d", temp);
                strResult += strTemp;
            }
            byte[] resultBuffer = strResult.getBytes();
            int nBufSize = resultBuffer.length <= sOutKey.length ? resultBuffer.length : sOutKey.length;
            System.arraycopy(resultBuffer, 0, sOutKey, 0, nBufSize);

        } else {
            return false;
        }
        return true;
    }

    /**
     * To prepare command for setting WiFi.
     *
     *
     * @param cmdId
     *            Command ID
     * @param mode
     *            Mode
     * @param content
     *            Command content, at most 4080 bytes
     * @return The command bytes, or null if the command can't be built.
     */
    private byte[] prepareSetWifiCMD(int cmdId, int mode, byte[] content){

        //Create buffer for the command
        ByteBuffer buffer = ByteBuffer.allocate(4132);
        buffer.order(ByteOrder.BIG_ENDIAN);

        //binary packet size
        buffer.putInt(4132);

        //binary key code
        buffer.putInt(SSDef.KEY_CODE);

        //binary header length
        buffer.putInt(64);


        //binary payload length
        buffer.putInt(0);

        //Get MAC Address and set it into array
        byte[] macAddress = getMACAddressBytes(m_ConManager);

        if (macAddress == null) {
            MyLog.addLog("SSDevCtl",
                    "prepareSetWifiCMD: " +
                            "WIFI is off during connecting.", false);
            return null;
        }
        buffer.put(macAddress);

        //Device ID
        buffer.put((byte)0);

        //port ID
        buffer.put((byte)0);

        //sequence ID
        buffer.putInt(0);

        //trigger ID
        buffer.putInt(0);

        //attribute ID
        buffer.put((byte) 0x00);

        //command Format ID
        buffer.put((byte)0x00);

        //payload block size
        buffer.putShort((short)4096);

        ByteBuffer payload = ByteBuffer.allocate(4096);
        payload.order(ByteOrder.LITTLE_ENDIAN);

        //command ID
        payload.putInt(cmdId);

        //command Version
        payload.putInt(0);

        //size info
        payload.putInt(0);

        //mode
        payload.putInt(mode);

        //content
        if(content != null){
            int length = content.length;
            if(length > 4080 ){
                return null;
            }
            else if(length == 4080){
                payload.put(content);
            }else{
                payload.put(content);
                byte[] dummyContents=new byte[4080 - length];
                payload.put(dummyContents);
            }

        }else{
            byte[] dummyContents=new byte[4080];
            payload.put(dummyContents);
        }

        buffer.put(payload.array());

        return buffer.array();
    }


    /**
     * check Security Key
     *
     * @param strEncryption
     *            Encryption
     * @param strEncryKey
     *            Encryption key
     * @return 0 if the key is valid, 1 if its length is wrong,
     *         2 if it isn't hexadecimal or a parameter is null.
     */
    public int check_SecKeyWithEncrypt(String strEncryption, String strEncryKey){
        int result = 2;
        if(strEncryption==null||strEncryKey==null){
            return result;
        }

        int nLength = strEncryKey.length();
        if( 0 == "WEP".compareToIgnoreCase(strEncryption)){
            if(nLength!=5&&nLength!=10&&nLength!=13&&nLength!=26){
                result =  1;
            }else{
                if(nLength==10||nLength==26){

                    int nCount=strEncryKey.length();
                    char[]  mychar=new char[nCount];
                    strEncryKey.getChars(0, nCount, mychar, 0);

                    for(int i=0;i<nCount;i++){
                        if((mychar[i]>='0'&&mychar[i]<='9')||(mychar[i]>='a'&&mychar[i]<='f')||(mychar[i]>='A'&&mychar[i]<='F')){
                            continue;
                        }
                        else{
                            result =  2;
                            return result;
                        }
                    }
                }
                result =  0;
            }
        }else if(0 == "TKIP".compareToIgnoreCase(strEncryption) || 0 == "AES".compareToIgnoreCase(strEncryption) || 0 == "AUTO".compareToIgnoreCase(strEncryption)){
            if(nLength<8||nLength>64){
                result =  1;
            }else{
                if(nLength==64){
                    int nCount=strEncryKey.length();
                    char[]  mychar=new char[nCount];
                    strEncryKey.getChars(0, nCount, mychar, 0);

                    for(int i=0;i<nCount;i++){
                        if((mychar[i]>='0'&&mychar[i]<='9')||(mychar[i]>='a'&&mychar[i]<='f')||(mychar[i]>='A'&&mychar[i]<='F')){
                            continue;
                        }
                        else{
                            result =  2;
                            return result;
                        }
                    }
                }
                result =  0;
            }
        }else{
            result =  0;
        }
        return result;
    }

    /**
     * Set AP Profile for sscloud
     * @param stAPProfile APP_SFC_WIFI_BASE_ST information for profile
     * @param coolDownTime value passed on to setProFileForScloud
     * @param result result of the call
     * @return true if the profile was set
     */
    private boolean doSetProFileForScloud(
            APP_SFC_WIFI_BASE_ST stAPProfile,
            int coolDownTime,
            SSResult result) {
        boolean bStart;
        result.clear();
        MyLog.addLog("SSDevCtl", "Method begin.",false);
        // Connect Application Interface
        bStart = doConnectAppIF(result, true);
        if (bStart) {
            bStart = setProFileForScloud(stAPProfile,coolDownTime,result);
            doCloseAppIF();
        }
        MyLog.addLog("SSDevCtl", "Method end.",false);
        return bStart;
    }
}
