package com.belnonex.pfu.net;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.WaitNotifyObject;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Timer;

public class SSDevCtl
{
    private static final int GET_HARDWARE_STATUS_INTER = 300;
    public static final String TAG = "SSDevCtl";

    private static final int PSW_INPUT_INIT = 0;
    private static final int PSW_INPUT_OK = 1;
    private static final int PSW_INPUT_CANCEL = 2;
    private static final int PSW_INPUT_WAIT = 0xFF;
    private static final int SCAN_WAIT = 0x1;
    private static final int SCAN_CONTINUE = 0x2;
    private static final int SCAN_END = 0x3;
    private static final int SCAN_ERR = 0x4;
    private static final int SCAN_BTR_CHG_TMP_STOP = 0x5;
    private static final int SCAN_BTR_POWER_ZERO = 0x6;
    private static final int SCAN_CANCEL = 0x7;

    private static final int TRIGGER_WAIT_TIMEOUT = 10000;

    private static final String FIRM_PATH = "Firm/84830M00.xmf";
    private static final String LOCAL_SCANNER_FIRM_VERSION = "0M00";
    private static final String LOCAL_SCANNER_FIRM_VERSION_HEADER_0JXX = "0J";
    private static final String LOCAL_SCANNER_FIRM_VERSION_HEADER_0KXX = "0K";
    private static final String LOCAL_SCANNER_FIRM_VERSION_HEADER_0LXX = "0L";

    /**
     * IX1300 begin
     */
    private static final String IX1300_FIRM_PATH = "Firm/iX1300_0F00.bin";
    private static final String IX1300_LOCAL_SCANNER_FIRM_VERSION = "0F00";
    private static final String IX1300_LOCAL_SCANNER_FIRM_VERSION_HEADER_0BXX = "0B";
    private static final String IX1300_LOCAL_SCANNER_FIRM_VERSION_HEADER_0CXX = "0C";
    private static final String IX1300_LOCAL_SCANNER_FIRM_VERSION_HEADER_0DXX = "0D";
    private static final String IX1300_LOCAL_SCANNER_FIRM_VERSION_HEADER_0EXX = "0E";
    public static final int FRIM_UPDATE_INDICATOR_LEN = 300000;
    public static final int IX1300_FRIM_UPDATE_INDICATOR_LEN = 300000;
    private static final int FIRM_UPDATE_NEED_BATTERY_LEVEL = 80;
    private static final int IX1300_WAIT_FIRM_UPDATE_TIME = 270000;
    private static final int FIRM_UPDATING_UPDATE_UI_INTERVAL = 1000;
    public static final String SCANSNAP_IX1300_ENCRYPTION_KEY_CODE = "<ENCRYPTION_KEY_PLACEHOLDER>";
    /**
     * IX1300 end
     */

    private static final int WAIT_FIRM_UPDATE_TIME = 120000;
    public static final int FIRM_UPDATED_SEARCH_SCANNER_INTERVAL = 10000;
    /**
     * One block is 1048576 bytes (1024 * 1024).
     */
    private static final int FIRM_UPDATE_SEND_ONE_BLOCK = 1048576;

    public static final int LONG_PAGE_SCAN_INVIAID = -1;
    public static final int LONG_PAGE_SCAN_OFF = 0;
    public static final int LONG_PAGE_SCAN_ON = 1;
    public static final int JAM_CHECK_BTR_LEVEL = 2;

    /**
     * Answers of this many bytes are treated as placeholder data by the scanner command code.
     */
    private static final int m_nScannerCmdAnswerDummyLength = 24;

    private static final int AUTO_CLEAR_BATTERY_SAVE_MODE_FLAG_TIME = 15000;

    public static String m_strProductName = null;
    public static Boolean m_bScanStopEnforce = false;
    public static boolean m_bScanCanceled = false;
    /**
     * Static, but assigned in every constructor, so the most recently created instance decides the
     * manager and target seen by all code.
     */
    public static ConnectionManager m_ConManager = null;
    private static HostInfo m_targetDevice = null;
    public static int m_nFileCount = 0;
    public static boolean m_bWaitToEndJob = false;
    private static byte[] m_byteMACAddress = null;
    public static boolean TrigShutdown = false;
    public static boolean m_bHopperEmptyNoErr = false;
    public static String m_strFolderPath = null;

    private static final int AUTO_DISCONNECT_WAIT_TIME = 900000;

    private Socket m_AppIFSocket = null;
    private InputStream m_AppIFInput = null;
    private OutputStream m_AppIFOutput = null;

    private static final int APP_CMN_AUTH_EXTENDED = 3;
    private static final int APP_CMN_AUTH_SHIFT_MAX = 99;
    static final String APP_FSL_FILEKEY_DATA = "<FILE_KEY_PLACEHOLDER>";
    static final int APP_FSL_FILEKEY_SHIFT = 11;

    public static short nIFVersion = 0;

    private Socket m_ScannerIFSocket = null;
    private InputStream m_ScannerIFInput = null;
    private OutputStream m_ScannerIFOutput = null;
    
    private Socket clntSock = null;
    private InputStream clntSock_in = null;
    private OutputStream clntSock_out = null;
   
    public volatile boolean m_bConnectLoop = false;
    public volatile boolean m_bConnecting = false;
    public volatile boolean m_bCancelConnect = false;    
    private Thread m_threadConnect = null;
    private volatile boolean m_bTriggerLoop = false;
    private volatile boolean m_bStopTriggerLoop = false;
    private Thread m_threadTrigger = null;
    public Boolean m_bScanProcessing = false;
    private Thread m_threadScan = null;
    public ScanSnapSettings m_scanSettings = null;
    private int m_nFeedSettings = 0;
    private boolean m_bMultiFeed = true;
    private boolean m_bSaveImage = true;

    /**
     * IX1300 begin
     */
    private int m_nIX1300FeedSettings = -1;
    private int m_nUTurnFeedSettings = 0;
    private int m_nReTurnFeedSettings = 0;
    private boolean m_bIX1300DuplicateNoPaper = false;
    private int m_nLongPageMode = LONG_PAGE_SCAN_INVIAID;
    /**
     * IX1300 end
     */
    private String m_strDir = null;
    private HostManager m_hostManager = null;
    private int m_nStatusPasswordInput = PSW_INPUT_INIT;
    private byte[] m_readBytes = null;
    private byte[] m_readFileBytes = null;
    /**
     * 1024 * 1024 * 100 = 104857600 bytes.
     */
    public static final long m_nDiskMaxAvailableSize = (long) 1024 * 1024 * 100;
    public static final long m_nMaxPageNumber = 1000;
    private byte[] m_PDFHeadFooterByte = null;
    private SSHardStatus m_hardStatus = null;
    private SSSense m_sense = null;

    private byte[] m_bytePassword = null;
    private int m_nTriggerPort = 0;
    private Timer m_timerDisconnect = null;
    public static boolean m_bEmergencyStopWait = true;
    private SSResult m_result = new SSResult();
    private boolean m_bReserved = false;

    private int m_nScanPageCount = 1;
    private int m_nPageCountErrorDisplay = 0;
    private boolean bMultiFeedDetected;
    public boolean m_bErrCannotRead;
    private boolean m_bFrontPageWhite;
    
    private String m_strFileToSave = null;
    private boolean m_bAutoDisconnectStarted = false;
    public PDFCreater m_Creator = null;
    private String strImagePageFront = null;
    private String strImagePageReverse = null;
    public String pdfFile = null;
    public boolean b_pdfCreated = false;
    private int LogMode;

    private String m_strCreatorInfo;
    private boolean bScanErrActivityShow = false;
    private boolean m_bScanOver = false;
    private int m_nScanStatus = 0;
    public static Object m_getHardwareStatusObject = new Object();
    private Timer m_getHardwareStatusTimer = null;
    private boolean m_bBatterySaveAdvanceNotitify = false;
    private boolean m_bFoundBtrErrInScan = false;
    private boolean m_bMultiFeedDetecting_Norn = false;
    private DocumentFile documentFile = null;
    private int saveImage = 1;
    private volatile boolean b_showCancelReadErrdialog = true;
    
    private Thread m_threadFirmUpdate = null;
    private boolean m_isProcessFirmUpdateCMD = false;
    private HostInfo m_firmUpdateHost = null;
    public static Boolean m_bFirmUpdateProcessing = false;
    public static Object m_firmUpdateStartWaitObj = new Object();
    private static Object m_firmUpdateSearchWaitObj = new Object();
    private static WaitNotifyObject m_firmReserveWaitObj = new WaitNotifyObject(false);
    private static WaitNotifyObject m_firmUpdateCmdWaitObj = new WaitNotifyObject(false);
    private int m_nUpdateCnt = 0;

    public static final int RESERVE_SCANNER_HOST_TPYE_TYPE_MOBILE = 1;
    public static final int RESERVE_SCANNER_HOST_TPYE_TYPE_FIRMUPDATE_TOOL = 2;
    public static final int RESERVE_SCANNER_HOST_TPYE_TYPE_WIFI_TOOL = 3;
    private Timer m_updateUITimer = null;
    private Timer m_searchTimer = null;
    private int m_nUpdateTriggerPort = 0;

    private int m_NetDisConnectTimeout_s = 3000;
    private int m_nNetTimeout_s = 30000;
    private boolean m_isWifiProcessThreadBegin = false;

    protected SSDevCtl(ConnectionManager conManager) {
        m_ConManager = conManager;
        m_targetDevice = m_ConManager.getHostInfoToConnect();
        if ( null == m_targetDevice )
        {
            Log.e(TAG, "Target device is not specified.");
        }
        else
        {
            // nIFVersion is static and changes only when a target exists. With no target it keeps
            // the value from the previous instance.
            nIFVersion = m_targetDevice.getIFVersion();
        }
        
        m_hostManager = new HostManager(m_ConManager);
        // the trigger port follows the receive port and wraps into the dynamic range
        m_nTriggerPort = PreferenceInfo.getInstance().getRecvPort() + 1;
        // A receive port of 65535 gives 65536, which wraps to 49152.
        if (m_nTriggerPort > 65535)
            m_nTriggerPort = 49152;
    }

    private void setConStatus(ConnectionManager.enmConnectionStatus status) {
        m_ConManager.setConStatus(status);
    }

    private static void skipGarbageData(InputStream stream) {
        MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";skipGarbageData Begin ",
                false);
        // A null stream returns without error, after the begin line has been logged.
        if (stream == null) {
            return;
        }
        try {
            // available() counts only bytes already buffered, so data arriving after this loop is
            // not skipped. skip() may skip fewer than 8192 bytes, which is why it repeats.
            while (stream.available() > 0) {
                stream.skip(8192L);
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to skip the garbage received.", e);
            MyLog.e(TAG, "skipGarbageData: Failed to skip the garbage received.", e);
            MyLog.addLog(TAG,
                    "Current Thread id :" + Thread.currentThread().getId()
                    + ";skipGarbageData OverErr :  Failed to skip the garbage received.", false);
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
                MyLog.addLog(TAG, "IOException.e=" + stackTrace[i].toString(), false);
            }
        }
        MyLog.addLog(TAG, "Current Thread id :" + Thread.currentThread().getId() + ";skipGarbageData Over ",
                false);
    }

    /**
     * Reads until the buffer is full, retrying on socket timeouts up to maxRetries times.
     */
    private int recvData(Socket socket, InputStream stream, byte[] buffer, int timeoutMs, int maxRetries)
            throws IOException {
        // Every exit except a full buffer throws, so callers never see a short read. A zero-length
        // buffer skips the loop and still throws "Data receiving Failed".
        if (buffer == null || stream == null || socket == null) {
            throw new IOException("socket has been closed !");
        }
        // The timeout applies to each read and stays set on the socket after this method returns.
        // With no data at all, the total wait is about (maxRetries + 1) * timeoutMs; for example,
        // 3 retries at 5000 ms is 20000 ms.
        socket.setSoTimeout(timeoutMs);
        Date startDate = new Date();
        int nTotalBytesRcvd = 0;
        int nRetryCount = 0;
        // Clearing m_bConnectLoop or setting scan_interrupt ends the wait between reads, and the
        // call then falls through to the failure throw below.
        while (nTotalBytesRcvd < buffer.length && m_bConnectLoop && nRetryCount <= maxRetries
                && !ConnectionManager.scan_interrupt) {
            int nRead;
            try {
                nRead = stream.read(buffer, nTotalBytesRcvd, buffer.length - nTotalBytesRcvd);
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "recvData: SocketTimeoutException");
                MyLog.addLog(TAG, "recvData: SocketTimeoutException", false);
                // The count is never reset when bytes arrive, so timeouts add up across the whole
                // call, not per stall.
                nRetryCount++;
                // With maxRetries = 2, the third timeout is rethrown as SocketTimeoutException.
                // The first two only loop again.
                if (nRetryCount == maxRetries + 1) {
                    long duration = new Date().getTime() - startDate.getTime();
                    MyLog.addLog(TAG,
                            "recvData: wait time = " + socket.getSoTimeout()
                            + "ms; Duration between input.read and exception = " + duration + "ms", false);
                    throw e;
                }
                nRead = 0;
            } catch (IOException e) {
                Log.e(TAG, "IOException");
                long duration = new Date().getTime() - startDate.getTime();
                MyLog.addLog(TAG,
                        "recvData: wait time = " + socket.getSoTimeout()
                        + "ms; Duration between input.read and exception = " + duration + "ms", false);
                MyLog.addLog(TAG, "recvData: IOException", false);
                MyLog.addLog(TAG, "recvData: nTotalBytesRcvd: " + nTotalBytesRcvd, false);
                throw e;
            }
            // End of stream means the peer closed the connection. Bytes already received are
            // dropped and IOException is thrown below.
            if (nRead == -1) {
                Log.e(TAG, "recvData: Data Receiving Error!");
                break;
            }
            if (nRead > 0) {
                nTotalBytesRcvd += nRead;
            }
            if (nTotalBytesRcvd >= buffer.length) {
                return nTotalBytesRcvd;
            }
        }
        // Reached after end of stream or a stop flag, since the retry limit itself throws from the
        // catch above.
        Log.e(TAG, "recvData: Data Receiving Retries Over!");
        MyLog.addLog(TAG, "recvData: Data Receiving Retries Over", false);
        MyLog.addLog(TAG, "recvData: nTotalBytesRcvd: " + nTotalBytesRcvd, false);
        throw new IOException("Data receiving Failed !");
    }

    /**
     * Writes the data, retrying after retryIntervalMs on failure up to maxRetries times.
     */
    private boolean writeData(OutputStream stream, byte[] data, int retryIntervalMs, int maxRetries)
            throws IOException {
        if (data == null || stream == null) {
            throw new IOException("output is null or byteData is null");
        }
        int nRetryCount = 0;
        // Each attempt resends the whole array.
        while (nRetryCount <= maxRetries && m_bConnectLoop && !ConnectionManager.scan_interrupt) {
            boolean bWritten;
            try {
                stream.write(data);
                bWritten = true;
            } catch (IOException e) {
                Log.w(TAG, "writeData: Packet Sending Failed. Retry...", e);
                MyLog.e(TAG, "writeData: Packet Sending Failed. Retry...", e);
                // With maxRetries = 2 there are at most three attempts and two pauses, and the
                // third failure is rethrown.
                if (++nRetryCount > maxRetries) {
                    Log.e(TAG, "writeData: Packet Sending Retries Failed!", e);
                    throw e;
                }
                try {
                    // An interrupt during the pause is caught and printed, and the next attempt
                    // goes ahead.
                    Thread.sleep(retryIntervalMs);
                } catch (Throwable sleepEx) {
                    sleepEx.printStackTrace();
                }
                bWritten = false;
            }
            if (bWritten) {
                return true;
            }
        }
        // false only when the stop flags end the loop before any write succeeds. Write failures
        // throw instead.
        return false;
    }

    /**
     * Parses a 16-byte big-endian answer: length, key code, status.
     */
    private static boolean parseAppIFAnswer(byte[] answer, SSResult result) {
        // Cleared first so that no error or status from an earlier call survives a failed parse.
        result.clear();
        if (answer != null && answer.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(answer);
            buffer.order(ByteOrder.BIG_ENDIAN);
            // The length field counts the whole 16-byte answer, including itself.
            if (16 != buffer.getInt()) {
                result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
                return false;
            }
            if (SSDef.KEY_CODE != buffer.getInt()) {
                result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
                return false;
            }
            // A non-zero status returns false with m_errMethodCall left cleared, so callers can
            // tell a device refusal from a malformed answer.
            result.m_nStatus = buffer.getInt();
            return result.m_nStatus == 0;
        }
        // Null input and any length other than 16 both land here.
        result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
        return false;
    }
}
